/*
 * Keeps one process-wide AuthSetting in a static field, writes it as XML to a private app file and
 * reads it back when the field is empty. getAuthSetting returns the cached object or falls back to
 * loadAuth, which parses the file through setAuthSetting(String), so a successful load also fills
 * the cache. saveAuth writes nothing until some setAuthSetting overload has run.
 */
package com.calvezo.app.activity.helper;

import android.content.Context;

import com.calvezo.app.model.AuthSetting;
import com.calvezo.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class AccountHelper {

    public final static String AUTH_FILENAME = "CalvezoAuth.xml";

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+"
    );

    private static AuthSetting mAuthSetting;

    public static boolean checkEmail(String email) {
        // matches() requires the whole string to fit, not just a substring.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    public static void saveAuth(Context context) {
        if (mAuthSetting != null) {
            String xmlData = mAuthSetting.toXml();
            try {
                // MODE_PRIVATE replaces any earlier file content rather than appending.
                FileOutputStream fos = context.openFileOutput(AUTH_FILENAME, Context.MODE_PRIVATE);
                fos.write(xmlData.getBytes());
                fos.close();
            } catch (Exception e){
                // Write failures are only logged; the caller gets no signal.
                Log.d("AccountHelper: " + e.getMessage());
            }
        }
    }
    
    public static AuthSetting getAuthSetting(Context context) {
        return mAuthSetting != null ? mAuthSetting : loadAuth(context);
    }

    private static AuthSetting loadAuth(Context context){
        AuthSetting authSetting = null;
        try {
            FileInputStream fis = context.openFileInput(AUTH_FILENAME);

            StringBuilder xml = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(fis), 8192);

            try {
                // Lines are appended with no separator, and reading stops at end of stream or as
                // soon as ready() reports nothing more buffered.
                while (true){
                    String line = reader.readLine();

                    if (line != null){
                        xml.append(line);
                    } else {
                        break;
                    }

                    if (!reader.ready()){
                        break;
                    }
                }

            } finally {
                if (reader != null){
                    reader.close();
                }
            }

            // An empty file leaves the result null and the cache untouched.
            if (xml.toString().length() > 0){
                AccountHelper.setAuthSetting(xml.toString());
                authSetting = AccountHelper.mAuthSetting;
            }

        } catch (Exception ignored){
        }
        // Null when the file is missing, empty, or any read or parse step throws, since every
        // exception is swallowed.
        return authSetting;
    }

    public static void setAuthSetting(String login, String password) {
        setAuthSetting(login, password, false);
    }

    /**
     * Updates an existing object in place, so references already handed out by getAuthSetting see
     * the new values.
     */
    public static void setAuthSetting(String login, String password, boolean isStayLogged) {
        if (mAuthSetting == null) {
            mAuthSetting = new AuthSetting(login, password, isStayLogged);
        } else {
            mAuthSetting.setLogin(login);
            mAuthSetting.setPassword(password);
            mAuthSetting.setStayLogged(isStayLogged);
        }
    }

    public static void setAuthSetting(String xml) {
        // Replaces the cached object instead of updating it.
        mAuthSetting = new AuthSetting(xml);
    }

}
