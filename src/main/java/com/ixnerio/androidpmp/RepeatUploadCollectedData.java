package com.ixnerio.androidpmp;

import android.app.IntentService;
import android.content.Intent;

import com.ixnerio.backend.HTTPOperations;
import com.ixnerio.backend.JSONRelated;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RepeatUploadCollectedData extends IntentService {
    private static final Logger logger = Logger.getLogger(RepeatUploadCollectedData.class);
	private OpsPermissionDatabase storage;

    public RepeatUploadCollectedData() {
        super("RepeatUploadCollectedData");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	storage = OpsPermissionDatabase.getInstance(this);
    	JSONRelated.retrieveAllPermissionsAndOps(storage.getAllPermissionsAndOps());
    	try {
			HTTPOperations.httpPost(getApplicationContext());
		} catch (Exception e) {
			logger.e(e);
		}
    }
}
