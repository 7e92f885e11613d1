/*
 * Highlights the row whose mode equals the one stored for a single package and op, reading that
 * mode from OpsPermissionDatabase each time the base adapter asks.
 */
package com.ixnerio.androidpmp.ui.adapters;

import android.content.Context;

import com.ixnerio.androidpmp.OpsPermissionDatabase;

import java.util.List;

public class AppConfigPageListViewAdapter extends ConfigPageListViewAdapter{
	
	private final int mOp;
	private final String mPkgName;
	
	public AppConfigPageListViewAdapter(Context context, int textViewResourceId,
			List<Integer> allPermissionValues, String pkgName, int op) {
		super(context, textViewResourceId, allPermissionValues);
		mOp = op;
		mPkgName = pkgName;
	}

	@Override
	protected int getCurrValue(Context context) {
		return OpsPermissionDatabase.getInstance(context).getMode(mPkgName, mOp);
	}

}
