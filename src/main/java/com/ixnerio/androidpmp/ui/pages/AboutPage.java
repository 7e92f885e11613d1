/*
 * Shows the about text and the app's version in one padded TextView.
 */
package com.ixnerio.androidpmp.ui.pages;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ixnerio.androidpmp.R;

/**
 * What PMP is, and its version.
 */
public class AboutPage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the package info can't be found, the version stays empty and the page still shows.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView text = new TextView(this);
		// The padding is in pixels, not dp.
		text.setPadding(24, 24, 24, 24);
		text.setText(getString(R.string.about_text) + "\n\n" + getString(R.string.version, version));
		setContentView(text);
	}
}
