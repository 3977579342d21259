package com.calvezo.app.api.util.android;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Location;
import com.calvezo.app.api.util.HttpResponse;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.calvezo.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * - HTTP Helper class.
 * This class abstracts the implementation details of calling HTTP resources
 * And simplifies the interface for a series of common functions.
 * 
 */
public class HttpClient {
	
	/**
	 * Send a GET request to some URL. <br>
	 * Note:This method blocks, and cannot be run on the UI thread.
	 * 
	 * @param url
	 *            the location of the Resource
	 * @return the response code, message and body
	 */
	public static HttpResponse get(String url) {
		return request(url, null);
	}

	/**
	 * Send a POST request to some URL.<br>
	 * 
	 * Note:This method blocks, and cannot be run on the UI thread.
	 * 
	 * @param url
	 *            the location of the Resource
	 * @param body
	 *            the request body
	 * @return the response code, message and body
	 */	
	public static HttpResponse post(String url, String body) {
		return request(url, body);
	}	

	/** Actual HTTP request */
	public static HttpResponse request(String ourl, String pdata) {
		URL url;
		HttpURLConnection urlConnection = null;
		OutputStream out = null;
		HttpResponse hr = new HttpResponse("", "Bad Request", 400);
		try {
			url = new URL(ourl);
			urlConnection = (HttpURLConnection) url.openConnection();
			try {
				urlConnection.setDoInput(true);
				if (pdata != null) {
					urlConnection.setDoOutput(true);
				}
				if (pdata != null) {
					urlConnection.setRequestMethod("POST");
				} else {
					urlConnection.setRequestMethod("GET");
				}
				urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
				urlConnection.setRequestProperty("Accept-Language", API.androidDeviceLanguage);
				urlConnection.setRequestProperty("User-Agent", API.getUserAgent());
				if (pdata != null) {
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				}
				// Add geo position
				Location userPosition = API.getInstance().getLocation();

				if (userPosition != null && userPosition.isValid()) {
					urlConnection.setRequestProperty("Geo-Position",
							 userPosition.getLatitude() + ";" + userPosition.getLongitude());
				}

				// Explicit connect and read timeouts
				urlConnection.setConnectTimeout(10000); 
				urlConnection.setReadTimeout(10000);
				urlConnection.setInstanceFollowRedirects(true);
				if (pdata != null) {

					try {
						out = urlConnection.getOutputStream();
						out.write(pdata.getBytes("UTF-8"));
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								Log.d("POST: " + e.getMessage());
							}
						}
					}
				}
				// Check Response Code
				hr.setResponseCode(urlConnection.getResponseCode());
				hr.setResponseMessage(urlConnection.getResponseMessage());
				InputStream errorStream = urlConnection.getErrorStream();
				if (errorStream != null) {
					String reason = parseErrorReason(errorStream);
					if (!reason.equals("")) {
						hr.setResponseMessage(reason);
					}
				}
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
				// Read Stream and Parse Response
				hr.setContent(readStream(in));
				in.close();
			} catch (Exception e) {
				Log.d("HttpClient: " + e.getMessage());
			} finally {
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			Log.d("HttpClient: " + e.getMessage());
		}
		return hr;
	}

	private static String readStream(BufferedInputStream in) throws Exception {
		StringBuilder bo = new StringBuilder();
		String line;
		BufferedReader r1 = new BufferedReader(new InputStreamReader(in), 8192);
		try {
			while((line = r1.readLine()) != null) {
				bo.append(line);
			}
		} finally {
			if (r1 != null) {
				r1.close();
			}
		}
		return bo.toString();
	}

	// Helper for Error Parsing
	private static String parseErrorReason(InputStream err) {
		BufferedInputStream es1 = new BufferedInputStream(err);
		try {
			// Read the JSON response for error
			String s = readStream(es1);
			if (s.length() > 0){
				// Parse JSON Response
				JSONTokener jsonParser = new JSONTokener(s);
				if (jsonParser.more()) {
					Object jsonObject = jsonParser.nextValue();
					
					JSONObject res = (JSONObject) jsonObject;
					if (res != null) {
						return res.getString("reason");
					}
				}
			}
		} catch (Exception e) {
			Log.d("HttpClient: " + e.getMessage());
		}
		return "";
	}	

	/**
	 * Connection string for the downloader: a copy of the given one; an HTTPS connection string
	 * stays HTTPS.<br>
	 * 
	 * @param httpsConnectionString
	 *            HTTPS connection string
	 */
	public static String getHttpConnectionString(String httpsConnectionString) {
		String connectionString = null;
		if (httpsConnectionString != null) {
				connectionString = new String(httpsConnectionString);
		}
		return connectionString;
	}

}
