/*
 * Shows the faking advisory layout under the title "Replacement Data"; SettingsPage opens it from
 * its replacement-data list.
 */
package com.ixnerio.androidpmp.ui.pages;

import android.app.Activity;
import android.os.Bundle;

import com.ixnerio.androidpmp.R;

public class IdentifierReplacementDataPage extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_faking_advisory_page);
            setTitle("Replacement Data");
        }

}
