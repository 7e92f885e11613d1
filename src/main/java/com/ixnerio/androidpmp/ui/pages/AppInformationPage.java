/*
 * Lists the ops of one app and opens AppConfigPage for the op the user taps. The package, label
 * and version arrive as intent extras and are forwarded on each tap along with the op code, found
 * by row position in the app's saved settings. Back goes to MainActivity. A reset handler taking a
 * View sets every saved op back to Util.UNKNOWN and then refreshes the list.
 */
package com.ixnerio.androidpmp.ui.pages;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.ixnerio.androidpmp.AppSettings;
import com.ixnerio.androidpmp.MainActivity;
import com.ixnerio.androidpmp.OpsPermissionDatabase;
import com.ixnerio.androidpmp.R;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.androidpmp.ui.adapters.PackageInfoPageListViewAdapter;
import com.ixnerio.pojos.SelectionHistory;

import java.io.IOException;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class AppInformationPage extends ListActivity implements OnItemClickListener {

	/**
	 * The same strings as AppConfigPage's keys, which lets AppConfigPage's back handler fill this
	 * page's extras.
	 */
	public static final String APP_PACKAGE_NAME   = "package name";
	public static final String APP_LABEL = "app label";
	public static final String APP_VERSION = "app version";

	private OpsPermissionDatabase mDatabase;
	private PackageInfoPageListViewAdapter adapter;
	private String mPkgKey;
	private String mAppLabel;
	private String mAppVersion;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_app_information_page);

		final Intent intent = getIntent();
		mPkgKey = intent.getStringExtra(APP_PACKAGE_NAME);
		mAppLabel = intent.getStringExtra(APP_LABEL);
		mAppVersion = intent.getStringExtra(APP_VERSION);

		mDatabase = OpsPermissionDatabase.getInstance(this);
		// The title is the database's common name for the package, not the label extra.
		setTitle(mDatabase.getCommonName(mPkgKey));
		adapter = new PackageInfoPageListViewAdapter(this,
				R.layout.listview_row, mPkgKey);
		setListAdapter(adapter);

		final ListView lv_protection = (ListView) findViewById(R.id.listView_protections);
		lv_protection.setAdapter(adapter);

		ListView lv = (ListView) findViewById(R.id.listView_protections);
		lv.setOnItemClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {

		boolean result = true;

		switch(keycode) {
			case KeyEvent.KEYCODE_BACK:
				final Intent i = new Intent(this, MainActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought
				// forward and the activities above it, this one included, are closed instead of a
				// new copy being stacked.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			default:
				result = super.onKeyDown(keycode, e);
				break;
		}
		return result;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent i = new Intent(this, AppConfigPage.class);
        // Settings are fetched again on each tap, and row pos maps to the op at index pos in them,
        // so this holds only while the list shows ops in that same order.
        int op = mDatabase.getSavedSettings(mPkgKey).getOpByIdx(pos);
		i.putExtra(AppConfigPage.PACKAGE_NAME_TAG, mPkgKey);
        i.putExtra(AppConfigPage.OP,op);
        i.putExtra(AppConfigPage.APP_LABEL,mAppLabel);
		i.putExtra(AppConfigPage.APP_VERSION, mAppVersion);
		startActivity(i);
	}
	
	/**
	 * Stores Util.UNKNOWN for every op key saved for this package, then refreshes the list.
	 * Exceptions propagate, so a failure partway leaves the earlier ops already changed.
	 */
	public void resetProtectedPermissionsToDefault(View v) throws JsonParseException, JsonMappingException, IOException {
		
		AppSettings opSettings = mDatabase.getSavedSettings(mPkgKey);
		Set<Integer> opCodes = opSettings.getKeys();
		for(int op : opCodes){
			// The name comes from the database rather than mAppLabel, and it is looked up again
			// for each op.
			String appName = mDatabase.getCommonName(mPkgKey);
			mDatabase.storeModeAndLog(new SelectionHistory(mPkgKey,appName,mAppVersion,op,Util.UNKNOWN,
					OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP));
		}
		
		// Asks the list to redraw its rows once every op has been stored; an exception thrown
		// earlier skips this.
		adapter.notifyDataSetChanged();
	}

}
