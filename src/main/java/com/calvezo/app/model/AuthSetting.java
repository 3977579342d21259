package com.calvezo.app.model;

import android.util.Xml;

import com.calvezo.util.Log;

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stores authorization data.
 *
 */
public class AuthSetting {
    private String mLogin;
    private String mPassword;
    private boolean mStayLogged;

    /**
     * Deny auto generate default constructor.
     */
    private AuthSetting() {
    }

    /**
     * Create AuthSetting.
     *
     * @param login of CalveZo account.
     * @param password of CalveZo account.
     * @param stayLogged stay logged in after application restart.
     */
    public AuthSetting(String login, String password, boolean stayLogged) {
        this.mLogin = login;
        this.mPassword = password;
        this.mStayLogged = stayLogged;
    }

    /**
     * Restore AuthSetting from serialized object.
     *
     * @param XMLAuth serialized object.
     */
    public AuthSetting(String XMLAuth) {
        // Fields keep their defaults (null login and password, false) for any tag that is missing
        // or fails to parse.
        this();
        parseXml(XMLAuth);
    }

    /**
     * Return CalveZo account login.
     *
     * @return CalveZo account login.
     */
    public String getLogin() {
        return mLogin;
    }

    /**
     * Set CalveZo account login.
     *
     * @param login of CalveZo account.
     */
    public void setLogin(String login) {
        mLogin = login;
    }

    /**
     * Return CalveZo account password.
     *
     * @return CalveZo account password.
     */
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Check if stay logged in enabled.
     *
     * @return stay logged in set.
     */
    public boolean isStayLogged() {
        return mStayLogged;
    }

    /**
     * Enable/disable stay logged in feature.
     *
     * @param stayLogged true to stay logged in.
     */
    public void setStayLogged(boolean stayLogged) {
        mStayLogged = stayLogged;
    }

    @Override
    public String toString() {
        // The output includes the password in plain text.
        return "login: '" + mLogin + "' password: '" + mPassword + "' stayLogged: '" + Boolean.toString(mStayLogged) + "'";
    }

    /**
     * Return authorization data packed to xml.
     *
     * @return serialized xml object.
     */
    public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Stays empty if serialization fails, so callers get "" rather than null.
        String ret = "";
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "settings" );
            serializer.startTag("", "auth" );
            serializer.startTag("", "login");
            // Login and password are written as text, so a null value is expected to fail here and
            // give "".
            serializer.text(mLogin);
            serializer.endTag("", "login");
            serializer.startTag("", "password");
            serializer.text(mPassword);
            serializer.endTag("", "password");
            serializer.startTag("", "staylogged");
            serializer.text(Boolean.toString(mStayLogged));
            serializer.endTag("", "staylogged");
            serializer.endTag("", "auth");
            serializer.endTag("", "settings");
            serializer.endDocument();
            ret = writer.toString();
        } catch (Exception e) {
            Log.d("AuthSetting: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Call xml parser on input string.
     *
     * @param xmlAuth serialized object.
     */
    private void parseXml(String xmlAuth) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xmlAuth));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){
                String name;
                // Tags are matched by name anywhere in the document, not only inside
                // settings/auth; a later duplicate tag overrides an earlier one.
                if(eventType == XmlPullParser.START_TAG){
                    name = parser.getName();
                    if (name.equals("login")) {
                        setLogin(parser.nextText());
                    }
                    if (name.equals("password")) {
                        setPassword(parser.nextText());
                    }
                    if (name.equals("staylogged")) {
                        // Any value other than "true", ignoring case, reads as false.
                        setStayLogged(Boolean.parseBoolean(parser.nextText()));
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // A parse error keeps whatever fields were read before it.
            Log.d("AuthSetting: " + e.getMessage());
        }
    }
}
