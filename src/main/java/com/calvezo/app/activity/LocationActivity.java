/*
 * Lets the user choose a city and sends that choice to the server as a location command. Search
 * first goes through the platform Geocoder. If the geocoder fails, the screen switches to picking
 * a country from a spinner and a city from the bundled cities.xml asset. Geocoding and XML parsing
 * run on GeocoderThread, a worker with its own Looper; the UI queues requests on it, and each new
 * request drops the ones still waiting. Results return through GeoHandler, which holds the
 * activity weakly and calls handleGeoMessage on the main thread. A success reply or a skip closes
 * the screen with result 1; a server error shows a dialog instead.
 */
package com.calvezo.app.activity;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.adapter.LocationAdapter;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.util.AsyncTaskManager.Command.LocationCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class LocationActivity extends BaseActivity {

    /**
     * GET, GET_CITIES and QUIT go to the worker's handler; RESULT, FAIL, RESULT_CITIES and LOADING
     * go back to GeoHandler on the UI side.
     */
    private static final int HANDLER_GEOCODER_GET           = 1;
    private static final int HANDLER_GEOCODER_QUIT          = 2;
    private static final int HANDLER_GEOCODER_RESULT        = 3;
    private static final int HANDLER_GEOCODER_FAIL          = 4;
    private static final int HANDLER_GEOCODER_GET_CITIES    = 5;
    private static final int HANDLER_GEOCODER_RESULT_CITIES = 6;
    private static final int HANDLER_GEOCODER_LOADING       = 7;

    /**
     * Upper bound on the addresses asked of the geocoder for each query, counted before duplicates
     * are removed.
     */
    private static final int GEOCODER_MAX_RESULT = 15;

    private Geocoder           mGeocoder;

    private LinearLayout mSearchCityHolder;
    private LinearLayout mSearchCountryHolder;
    private TextView           mSearchText;
    private Spinner            mCountrySpinner;
    private Button             mSkipButton;
    private ListView           mListView;
    private LocationAdapter    mListAdapter;
    /**
     * Country names and codes are parallel lists from resources, matched by index in
     * getCodeByCountry; the cities map is filled lazily from the XML asset on the worker thread.
     */
    private List<String>       mCountryNames  = new ArrayList<String>();
    private List<String>       mCountryCodes  = new ArrayList<String>();
    private Map<String,List<String>> mCitiesMap = new HashMap<String,List<String>>();
    private GeoHandler         mGeoListener;
    private GeocoderThread     mGeocoderThread;
    // the first geocoder result answers the initial probe request and is dropped
    private boolean            mGeocoderTest  = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        setupBackActionBar(R.string.location_title);
        init();
    }

    @Override
    protected void onDestroy() {
        // Queues QUIT so the worker's looper stops; if the worker has not created its handler yet,
        // nothing is sent.
        mGeocoderThread.quit();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the skip button: result 1 and finish.
        skip();
    }

    private void init() {
        initView();
        Collections.addAll(mCountryNames, getContext().getResources().getStringArray(R.array.countries_names));
        Collections.addAll(mCountryCodes, getContext().getResources().getStringArray(R.array.countries_codes));
        // Geocoder results are requested in US English whatever the device locale is.
        mGeocoder       = new Geocoder(getContext(), Locale.US);
        // Created on the main thread, so GeoHandler delivers to the UI looper.
        mGeoListener    = new GeoHandler(this);
        mGeocoderThread = new GeocoderThread();
        // Started only after mGeoListener exists, because run() sends a probe search at once and
        // that search posts its result to mGeoListener.
        mGeocoderThread.start();
    }

    private void initView() {
        mSearchCityHolder    = (LinearLayout) findViewById(R.id.location_city_search_holder);
        mSearchCountryHolder = (LinearLayout) findViewById(R.id.location_country_search_holder);
        mSearchText          = (TextView) findViewById(R.id.location_search_text);
        if (mSearchText != null) {
            // Every edit sends the whole current text to the worker as a new search.
            mSearchText.addTextChangedListener(mSearcgTextWatcher);
        }
        // This spinner receives its adapter and selection listener only in the FAIL branch of
        // handleGeoMessage.
        mCountrySpinner   = (Spinner) findViewById(R.id.location_country_spinner);
        mSkipButton  = (Button) findViewById(R.id.location_skip_button);
        if (mSkipButton != null) {
            mSkipButton.setOnClickListener(mOnSkipButtonClickListener);
        }
        mListView = (ListView) findViewById(R.id.location_list);
        if (mListView != null) {
            mListAdapter = new LocationAdapter(getContext());
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(mItemClickListener);
        }
    }

    private View.OnClickListener mOnSkipButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            skip();
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Items are Address objects after a geocoder search and plain city names after a
            // country is chosen.
            Object object = mListAdapter.getItem(position);
            if (object == null) {
                return;
            }
            if (object instanceof Address) {
                final Address address = (Address) object;
                sendLocationRequest(address.getCountryCode(), address.getLocality());
            } else if (object instanceof String) {
                if (mCountrySpinner == null) {
                    return;
                }
                String city    = (String) object;
                // A city name needs its country code, which is taken from the spinner's selected
                // name; the code may be null if that name is not in the list.
                String country = (String) mCountrySpinner.getSelectedItem();
                String code    = getCodeByCountry(country);
                sendLocationRequest(code, city);
            }
        }
    };

    private void skip() {
        // Success in onLocation also ends here, so the caller gets result 1 for both skip and a
        // saved location.
        setResult(1);
        finish();
    }

    private void sendLocationRequest(final String countryCode, final String city) {
        // The outcome arrives in onTaskComplete under the command name "Location".
        final Task task = new Task(new LocationCommand(countryCode, city));
        task.setMessage(getContext().getString(R.string.loading_location));
        getAsyncTaskManager().setupTask(task);
    }

    private TextWatcher mSearcgTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            String text = editable.toString();
            // Empty text is ignored, and each new search drops any search still waiting in the
            // worker's queue.
            mGeocoderThread.geoRequestHandle(text);
        }
    };

    private AdapterView.OnItemSelectedListener mCountrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            String selected = (String) parent.getItemAtPosition(position);
            if (selected != null) {
                String code = getCodeByCountry(selected);
                if (code != null) {
                    // Runs on the worker; the first request may parse the whole XML asset.
                    mGeocoderThread.geoCitiesHandle(code);
                }
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    };

    /**
     * Runs on the worker thread. Any geocoder exception sends FAIL, which switches the UI to
     * country mode; a successful call is deduplicated and sent even when the list is empty.
     */
    private void geoRequest(String locationName) {
        if (mGeocoder != null) {
            List<Address> addresses = new ArrayList<Address>();
            try {
                addresses = mGeocoder.getFromLocationName(locationName, GEOCODER_MAX_RESULT);
            } catch (Exception e) {
                Log.d("geoRequest: " + e.getMessage());
                mGeoListener.sendMessage(Message.obtain(mGeoListener, HANDLER_GEOCODER_FAIL));
                return;
            }
            addresses = getFilteredAddresses(addresses);
            mGeoListener.sendMessage(Message.obtain(mGeoListener, HANDLER_GEOCODER_RESULT, addresses));
        }
    }

    /**
     * Runs on the worker. Null and empty names are dropped; if the code has no cities, nothing is
     * posted and the list keeps its earlier content.
     */
    private void geoRequestCities(String countryCode) {
        List<String> cities = getCitiesByCode(countryCode);
        List<String> result = new ArrayList<String>();
        if (cities == null || cities.size() <= 0) {
            return;
        }
        for (String city : cities) {
            if (city == null || city.length() <= 0) {
                continue;
            }
            result.add(city);
        }
        mGeoListener.sendMessage(Message.obtain(mGeoListener, HANDLER_GEOCODER_RESULT_CITIES, result));
    }

    private List<String> getCitiesByCode(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        // Parsed once, on first demand; if parsing stores nothing, the next request parses again.
        if (mCitiesMap.size() <= 0) {
            parseCitiesFromXml();
        }
        return mCitiesMap.get(countryCode);
    }

    private void parseCitiesFromXml() {
        // Posts LOADING first so a toast shows while the asset is read.
        mGeoListener.sendMessage(Message.obtain(mGeoListener, HANDLER_GEOCODER_LOADING));
        List<String> citiesList = new ArrayList<String>();
        XmlPullParser parser    = Xml.newPullParser();
        String lastCode = "";
        try {
            parser.setInput(getAssets().open("cities.xml"), "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String code = parser.getAttributeValue(null, "code");
                    if (name.equals("city") && code != null && code.length() > 0) {
                        // Groups consecutive city elements by code; for example A,A,B stores A as
                        // two cities and, after the loop, B as one. Because a code must be
                        // non-empty, the first city always opens a group.
                        if (!lastCode.equals(code)) {
                            // The group that has just ended is stored; the final run is stored
                            // after the loop.
                            if (citiesList.size() > 0) {
                                // Copied because citiesList is cleared and reused for the next
                                // group.
                                List<String> temp = new ArrayList<String>(citiesList);
                                mCitiesMap.put(lastCode, temp);
                            }
                            citiesList.clear();
                            lastCode = code;
                        }
                        // nextText returns the element's text and moves the parser to its end tag.
                        citiesList.add(parser.nextText());
                    }
                }
                eventType = parser.next();
            }
            if (citiesList.size() > 0) {
                mCitiesMap.put(lastCode, new ArrayList<String>(citiesList));
            }
        } catch (Exception e) {
            Log.d("parseCitiesFromXml: " + e.getMessage());
        }
    }

    /**
     * Keeps only addresses that have a locality and a country code, and drops later entries with
     * the same locality plus country name; two "Paris"/"France" results keep only the first.
     */
    private List<Address> getFilteredAddresses(final List<Address> input) {
        List<Address> result = new ArrayList<Address>();
        List<String> keys    = new ArrayList<String>();
        if (input == null || input.size() <= 0) {
            return result;
        }
        for (Address address : input) {
            if (null != address && null != address.getLocality() && null != address.getCountryCode()) {
                String key = address.getLocality() + address.getCountryName();
                if (!keys.contains(key)) {
                    result.add(address);
                    keys.add(key);
                }
            }
        }
        return result;
    }

    static class GeoHandler extends Handler {

        /**
         * Weak, so queued results do not keep a destroyed activity alive; messages that arrive
         * after it has been collected are dropped.
         */
        private final WeakReference<LocationActivity> mActivity;

        public GeoHandler(final LocationActivity activity) {
           mActivity = new WeakReference<LocationActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            LocationActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleGeoMessage(msg);
            }
        }
    }

    private void handleGeoMessage(final Message msg) {
        // LOADING does not return, so it also reaches the probe check below.
        if (msg.what == HANDLER_GEOCODER_LOADING) {
            Toast.makeText(getContext(), R.string.location_loading_cities, Toast.LENGTH_LONG).show();
        }

        if (msg.what == HANDLER_GEOCODER_FAIL) {
            // A failure clears the probe flag and switches to country mode, setting up the
            // spinner's adapter and listener; this is repeated on every FAIL.
            mGeocoderTest = false;
            if (mCountrySpinner != null) {
                mCountrySpinner.setOnItemSelectedListener(mCountrySelectedListener);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                        R.array.countries_names, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mCountrySpinner.setAdapter(adapter);
            }
            mSearchCityHolder.setVisibility(View.GONE);
            mSearchCountryHolder.setVisibility(View.VISIBLE);
            return;
        }
        // Swallows the first non-FAIL message after start, which is normally the reply to the "NY"
        // probe search.
        if (mGeocoderTest) {
            mGeocoderTest = false;
            return;
        }
        if (msg.what == HANDLER_GEOCODER_RESULT && msg.obj != null) {
            @SuppressWarnings("unchecked")
            List<Address> result = (List<Address>) msg.obj;
            // An empty result leaves the list that is already shown in place.
            if (result.size() > 0) {
                mListAdapter.setAddressList(result);
            }
        }
        if (msg.what == HANDLER_GEOCODER_RESULT_CITIES && msg.obj != null) {
            @SuppressWarnings("unchecked")
            List<String> result = (List<String>) msg.obj;
            if (result.size() > 0) {
                mListAdapter.setCitiesList(result);
            }
        }
    }

    private String getCodeByCountry(final String country) {
        if (mCountryCodes == null || mCountryNames == null || country == null) {
            return null;
        }
        // Matches by position; a name at index 3 returns the code at index 3. The catch covers a
        // code list shorter than the name list.
        int id = mCountryNames.indexOf(country);
        if (id != -1) {
            try {
                return mCountryCodes.get(id);
            } catch (Exception e) {
                Log.d("getCodeByCountry: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Worker thread: run() prepares a Looper, creates mHandler, queues the probe search and loops
     * until QUIT. mHandler is null until run() starts, so requests sent earlier are dropped.
     */
    private class GeocoderThread extends Thread implements Handler.Callback {

        private Handler mHandler;

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler(this);
            // Probe search whose reply is discarded through mGeocoderTest, or which switches the
            // screen to country mode if it fails.
            geoRequestHandle("NY");
            Looper.loop();
        }

        public void geoRequestHandle(final String text) {
            if (mHandler != null && text != null && text.length() > 0) {
                // Clears waiting messages so that only the latest search runs; a search already
                // running still finishes.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendMessage(Message.obtain(mHandler, HANDLER_GEOCODER_GET, text));
            }
        }

        public void geoCitiesHandle(final String code) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendMessage(Message.obtain(mHandler, HANDLER_GEOCODER_GET_CITIES, code));
            }
        }

        public void quit() {
            if (mHandler != null) {
                // Not cleared first, so QUIT waits behind any requests already queued.
                mHandler.sendEmptyMessage(HANDLER_GEOCODER_QUIT);
            }
        }

        @Override
        public boolean handleMessage(final Message msg) {
            synchronized (mGeocoderThread) {
                return handleAction(msg);
            }
        }
        
        private boolean handleAction(final Message msg) {
            // Stays false for unknown codes, which lets the Handler fall through to its own
            // handleMessage.
            boolean result = false;
            // handle search request
            if (msg.what == HANDLER_GEOCODER_GET) {
                result = true;
                try {
                    geoRequest((String) msg.obj);
                } catch (Exception e) {
                    Log.d("handleGet: " + e.getMessage());
                }
            }
            // handle cities request
            if (msg.what == HANDLER_GEOCODER_GET_CITIES) {
                result = true;
                try {
                    geoRequestCities((String) msg.obj);
                } catch (Exception e) {
                    Log.d("handleGetCities: " + e.getMessage());
                }
            }
            // quit order
            if (msg.what == HANDLER_GEOCODER_QUIT) {
                result = true;
                try {
                    // Drops what is still queued, then stops the looper, which ends run().
                    mHandler.removeCallbacksAndMessages(null);
                    Looper.myLooper().quit();
                } catch (Exception e) {
                    Log.d("handleQuit: " + e.getMessage());
                }
            }
            return result;
        }
    }

    @Override
    public void onTaskComplete(final Task task) {
        super.onTaskComplete(task);
        if (task == null) {
            Log.d("Location onTaskComplete: null");
        } else if (task.getCommandName().equals("Location")) {
            onLocation(task);
        }
    }

    private void onLocation(final Task task) {
        // A cancelled task is ignored, and the screen stays open.
        if (task != null && !task.isCancelled()) {
            HttpResponse response = null;
            try {
                response = (HttpResponse) task.get();
            } catch (Exception e) {
                Log.d("onLocation: " + e.getMessage());
            }
            // A failed get or an empty response closes the screen as if the user had skipped.
            if (response == null) {
                skip();
                return;
            }
            final int code = response.getResponseCode();
            // A 2xx code closes the screen; 500 shows a fixed server-error text; any other code
            // shows the code and message, for example "404: Not Found".
            if (code >= 200 && code < 300) {
                skip();
            } else if (code == 500) {
                showLocationErrorDialog(getResources().getString(R.string.location_server_error));
            } else {
                showLocationErrorDialog(response.getResponseCode() + ": " + response.getResponseMessage());
            }
        }
    }

    private void showLocationErrorDialog(final String message) {
        // An empty message shows no dialog.
        if (message == null || message.length() <= 0) {
            return;
        }
        try {
            // The dialog cannot be cancelled and OK only dismisses it, so the screen stays open
            // and the user can choose again.
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.buttons_ok, null)
                .setCancelable(false)
                .show();
        } catch (Exception e) {
            Log.d("showLocationErrorDialog: " + e.getMessage());
        }
    }
}
