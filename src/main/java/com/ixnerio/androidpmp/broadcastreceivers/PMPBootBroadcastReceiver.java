/*
 * Starts PMPService whenever this receiver is handed a broadcast. The intent's action is never
 * checked, so any broadcast routed here has the same effect.
 */
package com.ixnerio.androidpmp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.PMPService;

public class PMPBootBroadcastReceiver extends BroadcastReceiver {

	private static final Logger logger = Logger.getLogger(PMPBootBroadcastReceiver.class);
	
	public PMPBootBroadcastReceiver() {
	
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.w("boot broadcast command received");
		
		// Start PMPService
		Intent startPMPServiceIntent = new Intent(context, PMPService.class);
		// Calling startService while the service is already running sends it another start
		// request. It does not create a second instance.
		context.startService(startPMPServiceIntent);
	}
	
}
