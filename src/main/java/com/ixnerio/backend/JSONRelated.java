package com.ixnerio.backend;

import com.ixnerio.androidpmp.AppSettings;
import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the stored permissions into the JSON that HTTPOperations.httpPost sends.
 */
public class JSONRelated {

	private static final Logger logger = Logger.getLogger(JSONRelated.class);
	private static JSONObject collectedData = new JSONObject();

	/**
	 * Every package's ops and modes, by readable name: {"com.app": {"Contacts(Reading)": "Deny"}}.
	 * The result is also kept for the next upload.
	 */
	public static JSONObject retrieveAllPermissionsAndOps(HashMap<String, AppSettings> allSettings) {
		JSONObject all = new JSONObject();
		try {
			synchronized (allSettings) {
				for (Map.Entry<String, AppSettings> app : allSettings.entrySet()) {
					JSONObject ops = new JSONObject();
					for (int op : app.getValue().getKeys()) {
						ops.put(Util.opToString(op), Util.getReadablePermission(app.getValue().get(op)));
					}
					all.put(app.getKey(), ops);
				}
			}
		} catch (JSONException e) {
			logger.e(e);
		}
		collectedData = all;
		return all;
	}

	public static JSONObject getCollectedData() {
		return collectedData;
	}
}
