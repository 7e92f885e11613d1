package com.ixnerio.androidpmp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.OpsPermissionDatabase;

/**
 * Registered by PMPService: a newly installed app gets empty settings under its uid, and a
 * removed app loses its settings. An update (EXTRA_REPLACING) keeps them.
 */
public class PMPPackageChangeBroadcastReceiver extends BroadcastReceiver {

	private static final Logger logger = Logger.getLogger(PMPPackageChangeBroadcastReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String pkgName = intent.getData().getSchemeSpecificPart();
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
			return;
		OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(context);
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			logger.w("package added: " + pkgName);
			database.addSettings(pkgName, intent.getIntExtra(Intent.EXTRA_UID, -1));
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			logger.w("package removed: " + pkgName);
			database.removeSettings(pkgName);
		}
	}
}
