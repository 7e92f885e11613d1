/*
 * An activity that resets saved op choices in bulk for one group of packages at a time. onCreate
 * fills three lists once. Database packages are split by the FLAG_SYSTEM bit into system and
 * non-system, and the third-party library entries are read from the database. Each reset handler
 * walks one list and stores UNKNOWN for every op that has a saved setting, logging each change.
 * Packages added after the activity is created are not in the lists.
 */
package com.ixnerio.androidpmp;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixnerio.pojos.SelectionHistory;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class SettingsResetPage extends Activity {

	/**
	 * Non-system database packages, walked by resetProtected.
	 */
	private List<String> protectedAppsList;
	/**
	 * Database packages whose installed ApplicationInfo has FLAG_SYSTEM set, walked by
	 * resetSystem.
	 */
	private List<String> systemAppsList;
	/**
	 * Third-party library entries from the database, which reset3PL passes to the reset as package
	 * keys.
	 */
	private List<String> protectedThirdPartyLibList;
	private OpsPermissionDatabase mDatabase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_reset_page);
		mDatabase = OpsPermissionDatabase.getInstance(this);
		
		// Must follow the assignment of mDatabase, which fillPackageLists reads.
		fillPackageLists();
		
	}

	protected void fillPackageLists() {
		final PackageManager packageManager = getPackageManager();
        protectedAppsList = Lists.newArrayList();
        systemAppsList = Lists.newArrayList();
        //collect launchable apps, then sort the database's packages into system and protected lists
        Set<String> tentativeUnprotectedApps = Sets.newHashSet();
        List<ApplicationInfo> installedApps= packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : installedApps) {
            // Only packages that have a launch intent are collected.
            if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
            	tentativeUnprotectedApps.add(applicationInfo.packageName);
            }
        }
        
      Set<String> controllableApps = mDatabase.getAllAppPackages();
      for (String package_name : controllableApps) {
          try {
          // A listed package that is no longer installed throws NameNotFoundException and is
          // caught below. It lands in neither list, so this page can't reset it.
          ApplicationInfo appInfo = packageManager.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
          if((appInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=0){
        	  //system app
              systemAppsList.add(package_name);
          }
          else{
        	  protectedAppsList.add(package_name);
          }	
          // After the loop the set holds only launchable apps that the database does not list.
          tentativeUnprotectedApps.remove(package_name);
          } catch (PackageManager.NameNotFoundException e) {
                 }
      }
      

      protectedThirdPartyLibList = mDatabase.getAllThirdPartyLibs();
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_reset_page, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The View argument is not read. Exceptions from the reset propagate out unhandled, and
	 * packages after a failing one are not reset.
	 */
	public void resetProtected(View v) throws JsonParseException, JsonMappingException, IOException{
		final PackageManager packageManager = getPackageManager();
		for(String mPkgKey : protectedAppsList){
			resetAllPermissionsForSingleApp(mPkgKey,mDatabase,packageManager);
		}
	}

	public void resetSystem(View v) throws JsonParseException, JsonMappingException, IOException{
		
		final PackageManager packageManager = getPackageManager();
		for(String mPkgKey : systemAppsList){
			resetAllPermissionsForSingleApp(mPkgKey,mDatabase,packageManager);
		}
	}
	
	public void reset3PL(View v) throws JsonParseException, JsonMappingException, IOException{

		final PackageManager packageManager = getPackageManager();
		for(String mPkgKey : protectedThirdPartyLibList){
			resetAllPermissionsForSingleApp(mPkgKey,mDatabase,packageManager);
		}
		
	}
	
	/**
	 * Sets every op with a saved setting for this package to Util.UNKNOWN, which
	 * getReadablePermission shows as "Ask". If the package is gone, the reset still runs
	 * without a version name.
	 */
	private void resetAllPermissionsForSingleApp(final String mPkgKey,
			final OpsPermissionDatabase mDatabase,
			final PackageManager packageManager) throws JsonParseException,
			JsonMappingException, IOException {
		// Stays empty when the package is not installed, and the reset still runs.
		String versionName ="";
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(mPkgKey,
					PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		AppSettings opSettings = mDatabase.getSavedSettings(mPkgKey);
		// Only ops with a saved setting are reset, so a package with no settings stores nothing.
		Set<Integer> opCodes =  opSettings.getKeys();
		for(int op : opCodes)
		{
			// Looked up on every pass, though the result is the same for each op.
			String appName = mDatabase.getCommonName(mPkgKey);
			// Each change goes through storeModeAndLog, so it is both stored and logged with the
			// inside-app source tag.
			mDatabase.storeModeAndLog(new SelectionHistory(mPkgKey, appName, versionName, op, Util.UNKNOWN,
					OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP));
		}
	}

}
