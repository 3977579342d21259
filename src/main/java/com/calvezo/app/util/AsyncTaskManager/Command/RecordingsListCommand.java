/*
 * Builds one list: first every server recording as a Dvr, then records from the local database
 * appended after them. Any exception, including a malformed JSON entry, makes the whole result
 * null rather than a partial list.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.localrecordings.DvrDatabaseHelper;
import com.calvezo.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * Loads the user's recordings on the server, then the downloaded ones the server no longer
 * lists. Result: Vector&lt;Dvr&gt;, or null.
 */
public class RecordingsListCommand implements ICommand {

    @Override
    public Object run() {
        try {
            if (!API.isAvailable()) {
                API.getInstance().init();
            }
            JSONArray list = API.getInstance().getRecordings();
            if (list == null) {
                return null;
            }
            Vector<Dvr> result = new Vector<Dvr>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                // Only "id" is required, since getInt throws when it is absent. A missing
                // status_code becomes -1, missing URLs become null, and other missing fields take
                // the opt defaults.
                result.add(new Dvr(d.getInt("id"), d.optInt("channel_id"), d.optString("title"), d.optLong("start"),
                        d.optString("duration"), d.optInt("status_code", -1), d.optString("stream_url", null),
                        d.optString("download_url", null)));
            }
            // Downloaded recordings the server no longer has come from the local database.
            DvrDatabaseHelper localRecordings = DvrDatabaseHelper.getInstance(CalveZoTV.getInstance());
            if (localRecordings != null) {
                // The helper receives the current user and the server recordings built so far, as
                // an array.
                result.addAll(localRecordings.getDvrList(API.getInstance().getUser(),
                        result.toArray(new Dvr[result.size()])));
            }
            return result;
        }
        catch (Exception e) {
            Log.d("RecordingsListCommand: " + e.getMessage());
            return null;
        }
    }
}
