/*
 * Checks a server for version information each time the service gets an intent. onCreate must run
 * first, since it sets the Handler, context, package manager and database that onHandleIntent uses
 * on the worker thread. A null response ends the run. Otherwise the device API level is checked
 * against the server minimum and stored as a flag, the installed versionCode is compared with the
 * server version to decide on a toast and a notification, and the third-party library list is
 * saved to the database.
 */
package com.ixnerio.androidpmp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.ixnerio.backend.HTTPOperations;
import com.ixnerio.pojos.GetMinVersionResponse;
import com.ixnerio.pojos.OtherInfo;

import java.util.HashMap;

import org.json.JSONException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RepeatGETRequestIntentService extends IntentService {
    private static final Logger logger = Logger.getLogger(RepeatGETRequestIntentService.class);
	/**
	 * Created in onCreate on the main thread, so the update toast posted to it runs there and not
	 * on the worker thread of onHandleIntent.
	 */
	Handler mHandler;
	Context mContext;
	NotificationManager notificationManager;
	public static final int notificationID = 15214;
	public OpsPermissionDatabase storage;
	private static PackageManager mPackageManager;

    private int TOASTDELAY = 100;

    public RepeatGETRequestIntentService() {

        super(RepeatGETRequestIntentService.class.getSimpleName());
    }

    public void onCreate(){
    	super.onCreate();
    	mHandler = new Handler();
    	mContext = getApplicationContext();
        mPackageManager = mContext.getPackageManager();
        storage = OpsPermissionDatabase.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
    	String LatestPMPBundleVersionNo = null;
    	String MinSDKVersionForPMP = null;
    	String DownloadURL = null;

    	// This is a network call on the worker thread. On null only the log line runs, so the
    	// third-party step inside the else branch is skipped as well.
    	GetMinVersionResponse resp = HTTPOperations.httpGetMinVersion();
    	if(resp==null)
    	{
    		logger.e("got a null response from the http get");
    	}
    	else{
    		// Turned into text because checkIfUserSDKOutdated parses it back with
    		// Integer.parseInt.
    		MinSDKVersionForPMP = String.valueOf(resp.getMinSdkVersion());
    		LatestPMPBundleVersionNo = resp.getBundleVersion();
    		DownloadURL = resp.getDownloadUrl();
    		try {
    			// The SDK flag is written before the update check. If either throws one of the
    			// three caught types, the toast and notification are skipped, but the third-party
    			// step below still runs.
    			checkIfUserSDKOutdated(MinSDKVersionForPMP);
    			if(checkIfUpdateRequired(LatestPMPBundleVersionNo))
    			{
    				// tell the user about the update and post a notification that opens the download URL
        			mHandler.post(new Runnable() {
        			     @Override
        			     public void run() {
        			         Toast.makeText(RepeatGETRequestIntentService.this, "An update to ProtectMyPrivacy(PMP) is available! Swipe down from the top to download.", Toast.LENGTH_LONG).show();
        			     }
        			});
    				Intent resultIntent = new Intent(Intent.ACTION_VIEW);
    				resultIntent.setData(Uri.parse(DownloadURL));
    				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, so
    				// the notification opens this run's URL.
    				PendingIntent pending = PendingIntent.getActivity(this, 0, resultIntent,PendingIntent.FLAG_CANCEL_CURRENT);

    				NotificationCompat.Builder mBuilder =
    				 new NotificationCompat.Builder(this)
    				 .setSmallIcon(R.drawable.ic_pmp)
    				 .setContentTitle("New PMP version available!")
    				 .setContentText("Please click here to upgrade.")
    				 .setContentIntent(pending);
    				// Notifying with the fixed id 1 replaces any earlier notification with that
    				// id, so repeated runs show one entry.
    				NotificationManager mNotifyMgr = 
    				        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    				// Builds the notification and issues it.
    				mNotifyMgr.notify(1, mBuilder.build());

    			}
    			
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

    		//now on to check for 3rd party libraries
    		try {
				// If fetching throws JSONException, nothing is stored and the error is dropped.
				HashMap<String, String> thirdPartyList = HTTPOperations.getThirdPartyList();
				storage.setThirdPartyPackageNames(thirdPartyList);
			} catch (JSONException e) {
			}
    	}
    }

/**
 * True only when the server value parses above the installed versionCode: installed 12 against
 * "13" gives true, and against "12" gives false. A null server value gives false, and a
 * non-numeric one throws NumberFormatException.
 */
private boolean checkIfUpdateRequired(String LatestPMPBundleVersionNo) throws PackageManager.NameNotFoundException {
	PackageInfo pinfo = mPackageManager.getPackageInfo(mContext.getPackageName(), 0);
	int currentBundleVersion = pinfo.versionCode;
	if((LatestPMPBundleVersionNo!=null)&&(currentBundleVersion<Integer.parseInt(LatestPMPBundleVersionNo)))
	{
		return true;
	}
	return false;
}

/**
 * The flag is "1" when the device API level is below the minimum, so SDK_INT 19 against "21" gives
 * "1".
 */
private void checkIfUserSDKOutdated(String minSDKVersionForPMP) throws JSONException, ClassNotFoundException {
	String outdatedSDKFlag;
	if(Build.VERSION.SDK_INT<Integer.parseInt(minSDKVersionForPMP))
		outdatedSDKFlag = "1";
	else
		outdatedSDKFlag = "0";
	try {
		// readOtherInfoFromDataFile returns null when the file is missing or unreadable.
		// setMinSDKFlag then throws NullPointerException, and the catch below writes a fresh
		// record.
		OtherInfo oi = Util.readOtherInfoFromDataFile(mContext);
		oi.setMinSDKFlag(outdatedSDKFlag);
		Util.writeOtherInfoToDataFile(oi, mContext);
	} catch (Exception e) {
		//if the other info file could not be read, write a fresh one with the current flag
		Util.writeOtherInfoToDataFile(new OtherInfo("0",outdatedSDKFlag) , mContext);
	}

	
}
}
