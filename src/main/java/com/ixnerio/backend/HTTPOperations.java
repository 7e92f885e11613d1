package com.ixnerio.backend;

import android.content.Context;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.pojos.GetMinVersionResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to PMP's backend: the update check, the third-party library list and the upload of the
 * collected data.
 */
public class HTTPOperations {

	/** The backend's address, the one setting that points PMP at its server. */
	public static final String SERVER_URL = "http://localhost:8180/";

	private static final Logger logger = Logger.getLogger(HTTPOperations.class);
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * @return the server's minimum SDK and latest version, or null when it can't be had
	 */
	public static GetMinVersionResponse httpGetMinVersion() {
		try {
			return mapper.readValue(new URL(SERVER_URL + "min_version.json"), GetMinVersionResponse.class);
		} catch (IOException e) {
			logger.e(e);
			return null;
		}
	}

	/**
	 * @return library package prefix to common name, or null when the server can't be reached
	 */
	public static HashMap<String, String> getThirdPartyList() throws JSONException {
		String body;
		try {
			InputStream in = new URL(SERVER_URL + "third_party_list.json").openStream();
			body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
		} catch (Exception e) {
			logger.e(e);
			return null;
		}
		JSONObject json = new JSONObject(body);
		HashMap<String, String> prefixToName = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String prefix = keys.next();
			prefixToName.put(prefix, json.getString(prefix));
		}
		return prefixToName;
	}

	/**
	 * Sends what JSONRelated collected last.
	 */
	public static void httpPost(Context context) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + "upload").openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		OutputStream out = conn.getOutputStream();
		out.write(JSONRelated.getCollectedData().toString().getBytes("UTF-8"));
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("upload refused: " + conn.getResponseCode());
		conn.disconnect();
	}
}
