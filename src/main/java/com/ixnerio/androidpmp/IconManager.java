/*
 * Supplies a bitmap icon for a package key, looking it up through the PackageManager unless the
 * permission database marks the key as a third-party library. Library keys, unknown package names
 * and icons that are not BitmapDrawables all fall back to the app's own ic_pmp resource.
 */
package com.ixnerio.androidpmp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class IconManager {
	private static IconManager instance;
	
	private static final Logger logger =  Logger.getLogger(IconManager.class);
	
	private final OpsPermissionDatabase db;
	private final PackageManager mPackageManager;
	private final Context mContext;
	
	private IconManager(Context con) {
		this.db = OpsPermissionDatabase.getInstance(con);
		this.mPackageManager = con.getPackageManager();
		 mContext = con;
	}
	
	/**
	 * Lazily creates one shared instance from the first Context passed; later calls ignore their
	 * argument.
	 */
	public static IconManager getInstance(Context con) {
		if (instance == null) {
			instance = new IconManager(con);
		}
		
		return instance;
	}
	
	public BitmapDrawable getIcon(String pkgKey) {
		if (! db.isThirdPartyLibraryKey(pkgKey)) {
			try {
				ApplicationInfo info = mPackageManager.getApplicationInfo(pkgKey, PackageManager.GET_META_DATA);
				if (info != null) {
					Drawable d = info.loadIcon(mPackageManager);
					return drawableToBitmap(d);
				}
			} catch (PackageManager.NameNotFoundException e) {
				logger.e(e);
			}
		} 
		return new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeResource(mContext.getResources(), 
				R.drawable.ic_pmp));
	}
	
	/**
	 * Non-bitmap drawables are not converted; they are replaced by the ic_pmp icon.
	 */
	public BitmapDrawable drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return (BitmapDrawable) drawable;
		} else { 
			return new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeResource(mContext.getResources(), 
					R.drawable.ic_pmp));
		}
	}
}
