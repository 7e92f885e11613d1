/*
 * Shows the permission modes one app may get for one op, and stores the mode the user taps.
 * onCreate reads the package, op, label and version from the launching intent, builds the mode
 * list and hands that same list to the adapter. onItemClick later picks the stored value from that
 * list by row position and highlights the tapped row. Back returns to AppInformationPage, passing
 * the package, label and version so it can rebuild itself.
 */
package com.ixnerio.androidpmp.ui.pages;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.ixnerio.androidpmp.OpsPermissionDatabase;
import com.ixnerio.androidpmp.R;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.androidpmp.ui.adapters.AppConfigPageListViewAdapter;
import com.ixnerio.androidpmp.ui.adapters.ConfigPageListViewAdapter;
import com.ixnerio.pojos.SelectionHistory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class AppConfigPage extends ListActivity implements OnItemClickListener
{
	/**
	 * These key strings equal AppInformationPage's, so both pages read the same extras from the
	 * intents they exchange.
	 */
	public static final String PACKAGE_NAME_TAG   = "package name";
	public static final String APP_LABEL = "app label";
	public static final String APP_VERSION = "app version";
	public static final String OP = "op";
	/**
	 * Highlight color for the tapped row; every other row is set transparent.
	 */
	public static final int    bgColor = Color.rgb(51, 181, 229);

	private String mPkgKey;
	private OpsPermissionDatabase mDatabase;
	private List<Integer> allPermissionValues;
	private int mOp;
	private String mAppLabel;
	private String mAppVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_config_page);

		final Intent intent = getIntent();
		mDatabase = OpsPermissionDatabase.getInstance(this);
		mPkgKey = intent.getStringExtra(PACKAGE_NAME_TAG);
        // A missing op extra gives -1, which is then passed on to Util.canFake, Util.opToString
        // and the stored record.
        mOp = intent.getIntExtra(OP,-1);
        mAppLabel = intent.getStringExtra(APP_LABEL);
		mAppVersion = intent.getStringExtra(APP_VERSION);
		ListView list_config = (ListView) findViewById(R.id.listView_config);
		list_config.setOnItemClickListener(this);

		// Permission modes offered for this op; the fake mode only where the op supports it
		if(Util.canFake(mOp)){
			// List order is display order, and onItemClick reads the stored value with get(pos).
			// Here Fake comes before Ask.
			allPermissionValues = Arrays.asList(Util.ON, Util.OFF, Util.FAKE, Util.UNKNOWN);
		}
		else{
			allPermissionValues = Arrays.asList(Util.ON, Util.OFF, Util.UNKNOWN);
		}

		// The title pairs the database's common name for the package with the op's display name.
		setTitle(String.format("%s (%s)", mDatabase.getCommonName(mPkgKey), Util.opToString(mOp)));
		ConfigPageListViewAdapter adapter = new AppConfigPageListViewAdapter(this,
                R.layout.listview_row, allPermissionValues, mPkgKey, mOp);
		setListAdapter(adapter);

		ListView lv = (ListView) findViewById(R.id.listView_config);
		lv.setAdapter(adapter);
	}

	/**
	 * Back always opens AppInformationPage with the package, label and version, and consumes the
	 * key by returning true. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {

		boolean result = true;

		switch(keycode) {
			case KeyEvent.KEYCODE_BACK:
				final Intent i = new Intent(this, AppInformationPage.class);
				i.putExtra(AppInformationPage.APP_PACKAGE_NAME, mPkgKey);
				i.putExtra(AppInformationPage.APP_LABEL,mAppLabel);
				i.putExtra(AppInformationPage.APP_VERSION, mAppVersion);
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
		// This recolors children by list index 0 to size-1 and relies on getChildAt, which counts
		// visible children, so it assumes every mode row is on screen with the first at child 0.
		for (int i = 0; i < allPermissionValues.size(); i++) {
			if (i == pos) {
				parent.getChildAt(i).setBackgroundColor(bgColor);
			} else {
				parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			}

		}
		try {
			// The stored mode is the list entry at the tapped position. With a fakeable op, row 2
			// stores Util.FAKE and row 3 stores Util.UNKNOWN, while without faking, row 2 stores
			// Util.UNKNOWN. The record is tagged as chosen from inside the app.
			mDatabase.storeModeAndLog(new SelectionHistory(mPkgKey,mAppLabel,mAppVersion,mOp,
                    allPermissionValues.get(pos),OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP));
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
