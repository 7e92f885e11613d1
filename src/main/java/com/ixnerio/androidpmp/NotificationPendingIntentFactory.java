/*
 * Packs a request and the mode picked in one notification action into an intent that starts
 * PMPService, and reads such an intent back into a response; both methods use the same extra keys.
 */
package com.ixnerio.androidpmp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixnerio.pojos.PermissionModeRequestCommand;
import com.ixnerio.pojos.PermissionModeResponse;

/**
 * The intents behind the notification's actions: each starts PMPService with the user's answer
 * to one request.
 */
public class NotificationPendingIntentFactory {

	public static final String IS_RESPONSE_TAG = "is response";
	private static final String COMMAND_TAG = "command";
	private static final String MODE_TAG = "mode";

	public static PendingIntent createFromRequest(Context context, PermissionModeRequestCommand cmd,
			int mode, int requestCode) {
		Intent intent = new Intent(context, PMPService.class);
		intent.putExtra(IS_RESPONSE_TAG, true);
		intent.putExtra(COMMAND_TAG, cmd);
		intent.putExtra(MODE_TAG, mode);
		// With flags 0, an equal intent (extras are not compared) and the same requestCode give
		// back the existing pending intent with its old extras, so each action needs its own code.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	public static PermissionModeResponse parseIntent(Intent intent) {
		return new PermissionModeResponse(intent.getIntExtra(MODE_TAG, Util.UNKNOWN),
				(PermissionModeRequestCommand) intent.getSerializableExtra(COMMAND_TAG));
	}
}
