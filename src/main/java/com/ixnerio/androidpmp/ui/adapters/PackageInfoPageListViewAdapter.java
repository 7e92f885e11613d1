/*
 * Supplies the info list for one package: its saved ops in order, and for each op the mode stored
 * for that package as a readable label.
 */
package com.ixnerio.androidpmp.ui.adapters;

import android.content.Context;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.OpsPermissionDatabase;
import com.ixnerio.androidpmp.Util;

import java.util.List;

public class PackageInfoPageListViewAdapter extends InfoPageListViewAdapter {

	private static final Logger logger = Logger.getLogger(PackageInfoPageListViewAdapter.class);
	private final OpsPermissionDatabase db;
	private final List<String> opList;
	private final String pkgName;

	public PackageInfoPageListViewAdapter(Context context, int textViewResourceId,
			String pkgName) {
		// Settings are read here for the list passed up and again below for the opList field, both
		// through getSavedSettings for the same package.
		super(context, textViewResourceId,
				OpsPermissionDatabase.getInstance(context).getSavedSettings(pkgName).getOpsInOrder());
		db = OpsPermissionDatabase.getInstance(context);
		opList = db.getSavedSettings(pkgName).getOpsInOrder();
		this.pkgName = pkgName;
	}

	@Override
	protected String loadPermission(int op) {
		return Util.getReadablePermission(db.getMode(pkgName, op));
	}

}
