/*
 * Keeps the API session state in static fields, so every instance and the static helpers share one
 * token, base URL, affiliate id and clock offset. setBaseUrl must run first to derive the api,
 * ajax and checkout URLs. The url and ajaxUrl helpers then join a cleaned path with encoded query
 * parameters, and for API calls they add the session key and affiliate id. setServerTime records
 * how far the server clock is from the device clock, for converting server times.
 */
package com.calvezo.app.api.model;

import android.text.TextUtils;

import com.calvezo.app.api.util.Url;
import com.calvezo.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class Session {
    private static long _diffTime = 0;
    private static String _baseUrl = "";
    private static String _url = "";
    private static String _ajaxUrl = "";
    private static String _checkoutUrl = "";
    private static String _affiliateId = "";
    private static String _session = "";
    
    public static String getSession() {
        return _session;
    }

    public void setSession(String token) {
        _session = token;
    }
    
    public void setAffiliateId(String value) {
        _affiliateId = value;
    }
    
    public String getAffiliateId() {
        return _affiliateId;
    }

    public static long getDiffTime() {
        return _diffTime;
    }

    public static long getUserTime() {
        // Integer division already yields whole seconds, so the rounding leaves the value
        // unchanged.
        return Math.round((double) (System.currentTimeMillis() / 1000));
    }

    public void setServerTime(long serverTime) {
        // Positive when the server is ahead, and Dvr subtracts this from server start times.
        _diffTime = (serverTime - getUserTime());
    }

    public void setBaseUrl(String url) {
        _baseUrl = url;
        _url = _baseUrl + "/api/";
        _ajaxUrl = _baseUrl + "/ajax/";
        _checkoutUrl = _baseUrl + "/checkout";
    }
    
    public static String url(String method) {
        String result;
        String token = getSession();
        if (token != null && token.length() > 0) {
            // The affiliate id is appended only when a session key is present.
            result = _url + _checkUrlPath(method) + "?session_key=" + Url.encode(token);
            if(!TextUtils.isEmpty(_affiliateId)) {
                result += "&affid=" + Url.encode(_affiliateId);
            }
        } else {
            result = _url + _checkUrlPath(method);
        }
        
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
	public static String url(String method, Hashtable params) {
        String token = getSession();
        String url = _url + _checkUrlPath(method);
        String separator = "?";
        if(!TextUtils.isEmpty(token)) {
            url += separator + "session_key=" + Url.encode(token);
            separator = "&";
        }
        if (params.size() != 0) {
            // Removes these keys from the caller's own table, so any values placed there are
            // dropped in favour of the session and affiliate values.
            params.remove("session_key");
            params.remove("affid");
            Enumeration keys = params.keys();
            // Hashtable keys come in no fixed order, so parameter order in the URL can vary.
            // Example: token T, params {k=v} and affiliate A give the API URL plus
            // list?session_key=T&k=v&affid=A.
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                url += separator + key + "=" + Url.encode((String) params.get(key));
                separator = "&";
            }
            // The affiliate id is added only when params is non-empty.
            if(!TextUtils.isEmpty(_affiliateId)) {
                url += separator + "affid=" + Url.encode(_affiliateId);
            }
        }
        
        return url;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
	public static String getParams(Hashtable params) {
        String result = "";
        
        // Yields key=value pairs joined by & with no leading ?, and an empty string for null or
        // empty params.
        if (params != null && params.size() > 0) {
            Enumeration keys = params.keys();
            String separator = "";

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                result += separator + key + "=" + Url.encode((String) params.get(key));
                separator = "&";
            }
        }

        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
	public static String ajaxUrl(String method, Hashtable params) {
        // Unlike url, this adds no session key or affiliate id.
        String url = _ajaxUrl + _checkUrlPath(method);
        
        if (params.size() != 0) {
            Enumeration keys = params.keys();
            String separator = "?";
            
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                url += separator + key + "=" + Url.encode((String) params.get(key));
                separator = "&";
            }
        }
        
        return url;
    }

    public String getCheckoutUrl() {
        return _checkoutUrl;
    }
    
    public String getHomeUrl() {
        return _baseUrl;
    }
    
    public static String getApiUrl() {
        return _url;
    }
    
	// Strips a leading slash and any query part from an API path
	private static String _checkUrlPath(String result) {
		// Example: " /list?x=1 " is trimmed, loses its slash and then its query, giving list.
		result = result.trim();
		if (result.charAt(0) == '/') {
			result = result.substring(1);
		}

		int pos = result.indexOf('?');
		if (pos != -1) {
			Log.d("URL Builder: Path have parameters! Removing...");
			result = result.substring(0, pos);
		}
		if (result.length() == 0) {
			Log.d("URL Builder: Path is empty!");
		}
		return result;
	}
}
