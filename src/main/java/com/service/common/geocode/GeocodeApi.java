/*
 * Callers build a query string, append the key with appendApiKey, pass the string to fetch, and
 * then hand the body to parseResponse. Each result it returns goes to parseResult, which produces
 * an AddressParts. Every method is static and no state is kept between calls. Failures show up in
 * three ways: network errors as IOException, malformed JSON as JSONException, and a service
 * refusal or empty answer as null.
 */
package com.service.common.geocode;

import android.content.Context;
import android.net.Uri;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import com.service.placepicker.EditTextPlace.AddressParts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of a web geocoding service that answers in the JSON form of the Google Geocoding API:
 * {"status": "OK", "results": [{"formatted_address": ..., "address_components": [{"long_name": ...,
 * "types": [...]}]}]}. The base URL and the API key are settings, read from the system properties
 * URL_SETTING and KEY_SETTING, so that another service of the same form can answer.
 */
public class GeocodeApi {
	/**
	 * Both settings are JVM system properties, so they apply to every call in the process once
	 * set.
	 */
	public static final String URL_SETTING = "geocode.url";
	public static final String KEY_SETTING = "geocode.key";
	private static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/geocode/json";

	/**
	 * Sends a GET of the base URL followed by query ("?latlng=...") and returns the body as text.
	 */
	public static String fetch(String query) throws IOException {
		// The query is appended unchanged, so it must begin with "?" and be URL-encoded by the
		// caller.
		URL url = new URL(System.getProperty(URL_SETTING, DEFAULT_URL) + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// For an HTTP error status HttpURLConnection throws IOException here, so an error
			// reply never reaches parseResponse.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			connection.disconnect();
		}
	}

	/**
	 * Returns the results of a reply, or null when the reply is empty, has no results or has a
	 * status other than OK (those other than ZERO_RESULTS are logged).
	 */
	public static JSONArray parseResponse(Context context, String response) throws JSONException {
		if (StringUtils.isEmpty(response)) {
			return null;
		}
		JSONObject reply = new JSONObject(response);
		// A missing status reads as "", which is neither OK nor ZERO_RESULTS, so it is logged.
		String status = reply.optString("status");
		if (!"OK".equals(status)) {
			if (!"ZERO_RESULTS".equals(status)) {
				ErrorHandler.logException(new IOException(status + " " + reply.optString("error_message")), context);
			}
			return null;
		}
		JSONArray results = reply.optJSONArray("results");
		// An empty results array is treated like a missing one, so callers only ever get null or
		// at least one result.
		return results == null || results.length() == 0 ? null : results;
	}

	/**
	 * Splits the result's one-line address into street and city at its postal code.
	 */
	public static AddressParts parseResult(JSONObject result) {
		String zip = "";
		JSONArray components = result.optJSONArray("address_components");
		for (int i = 0; components != null && i < components.length(); i++) {
			JSONObject component = components.optJSONObject(i);
			JSONArray types = component.optJSONArray("types");
			for (int j = 0; types != null && j < types.length(); j++) {
				// Every component is scanned and the last one typed postal_code wins; when none
				// has that type, zip stays "".
				if ("postal_code".equals(types.optString(j))) {
					zip = component.optString("long_name");
				}
			}
		}
		return new AddressParts(result.optString("formatted_address"), zip);
	}

	/**
	 * Appends "&key=" and the API key setting, when there is one.
	 */
	public static StringBuilder appendApiKey(StringBuilder url) {
		String key = System.getProperty(KEY_SETTING);
		if (!StringUtils.isEmpty(key)) {
			// Uri.encode percent-encodes the key. The "&" assumes the builder already holds a
			// query started with "?".
			url.append("&key=").append(Uri.encode(key));
		}
		return url;
	}
}
