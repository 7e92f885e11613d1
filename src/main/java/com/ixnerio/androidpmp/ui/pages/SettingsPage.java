/*
 * Settings screen with two lists: six fixed actions and one "Faking Data Information" row.
 * onCreate sorts the database's app packages into system and non-system lists and loads
 * third-party library names before wiring the lists. onItemClick tells the lists apart by adapter
 * type and either opens another page or starts one or more reset routines. Each reset runs on its
 * own new thread and walks one list, storing Util.UNKNOWN for every saved op of each package. The
 * lists are filled only in onCreate and are only read by the threads afterward.
 */
package com.ixnerio.androidpmp.ui.pages;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixnerio.androidpmp.AppSettings;
import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.OpsPermissionDatabase;
import com.ixnerio.androidpmp.R;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.androidpmp.ui.adapters.ReplacementDataListViewAdapter;
import com.ixnerio.androidpmp.ui.adapters.SettingsPageListViewAdapter;
import com.ixnerio.pojos.SelectionHistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class SettingsPage extends ListActivity implements OnItemClickListener {

    private OpsPermissionDatabase mDatabase;
    private Logger logger = Logger.getLogger(SettingsPage.class);
    /**
     * Database packages that are installed without the system flag.
     */
    private List<String> protectedAppsList;
    /**
     * Database packages that are installed with the system flag set.
     */
    private List<String> systemAppsList;
    /**
     * Names from the database's third-party library list, which reset3PL uses as package keys.
     */
    private List<String> protectedThirdPartyLibList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_page);


        mDatabase = OpsPermissionDatabase.getInstance(this);

        setTitle("Settings");

        // Must run after mDatabase is set, since it reads the database's packages and libraries.
        fillPackageLists();

        ArrayList<String> replacementDataItemElements = new ArrayList<String>(
                Arrays.asList("Faking Data Information"));

        SettingsPageListViewAdapter adapterSettingsItems = new SettingsPageListViewAdapter(this,
                R.layout.listview_row);
        setListAdapter(adapterSettingsItems);


        ReplacementDataListViewAdapter adapterReplacementDataItems = new ReplacementDataListViewAdapter(
                this, R.layout.listview_row, replacementDataItemElements);
        // Of the two setListAdapter calls, the later one is what ListActivity keeps; the two named
        // lists get their adapters directly below.
        setListAdapter(adapterReplacementDataItems);

        ListView lv_settings = (ListView) findViewById(R.id.listview_settings);
        lv_settings.setAdapter(adapterSettingsItems);

        ListView lv_replacementData = (ListView) findViewById(R.id.listView_replacementdata);
        lv_replacementData.setAdapter(adapterReplacementDataItems);

        // Both lists share this listener, and onItemClick separates them by adapter class because
        // positions in each start at 0.
        ListView lv1 = (ListView) findViewById(R.id.listview_settings);
        lv1.setOnItemClickListener(this);

        ListView lv2 = (ListView) findViewById(R.id.listView_replacementdata);
        lv2.setOnItemClickListener(this);
    }

    private void fillPackageLists() {
        // Filter apps based on system/protected
        PackageManager packageManager = this.getPackageManager();
        protectedAppsList = Lists.newArrayList();
        systemAppsList = Lists.newArrayList();
        Set<String> tentativeUnprotectedApps = Sets.newHashSet();

        // Only installed packages that have a launch intent go into the tentative set.
        for(ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)){
            if(packageManager.getLaunchIntentForPackage(info.packageName)!= null)
                tentativeUnprotectedApps.add(info.packageName);
        }

        // A database package that is no longer installed throws NameNotFoundException, and it is
        // left out of both lists.
        for(String pkgName: mDatabase.getAllAppPackages()){
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                // The system bit of the flags decides the list: an app with FLAG_SYSTEM set goes
                // to systemAppsList, any other app to protectedAppsList.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    systemAppsList.add(pkgName);
                else
                    protectedAppsList.add(pkgName);
                tentativeUnprotectedApps.remove(pkgName);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        protectedThirdPartyLibList = mDatabase.getAllThirdPartyLibs();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        if (parent.getAdapter() instanceof SettingsPageListViewAdapter) {
            switch (pos) {
                case 0:
                    Intent i = new Intent(this, AboutPage.class);
                    startActivity(i);
                    break;
                case 1:
                    i = new Intent(this, FeedbackEmailPage.class);
                    startActivity(i);
                    break;
                // This starts three threads at once, so the three resets run in parallel and the
                // click returns before any of them finishes.
                case 2:
                    resetProtected();
                    resetSystem();
                    reset3PL();
                    break;
                case 3:
                    resetProtected();
                    break;

                case 4:
                    resetSystem();
                    break;

                case 5:
                    reset3PL();
                    break;
            }


        } else if (parent.getAdapter() instanceof ReplacementDataListViewAdapter) {
            switch (pos) {
                case 0:
                    Intent i = new Intent(this, IdentifierReplacementDataPage.class);
                    startActivity(i);
                    break;
            }
        }

    }

    public void resetProtected() {
        // The reset runs off the UI thread. A failure for one package is printed, and the loop
        // moves on to the next package.
        Thread th = new Thread() {
            public void run() {
                logger.e("starting protected thread");
                PackageManager packageManager = getPackageManager();
                logger.e("got package manager one");

                // Iterates the list built in onCreate; packages installed since then are not
                // included.
                for (String mPkgKey : protectedAppsList) {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, mDatabase, packageManager);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                logger.e("done protected");
            }
        };
        th.setName("Protected Thread");
        th.start();
    }

    public void resetSystem() {

        Thread th = new Thread() {
            public void run() {
                logger.e("starting system thread");
                PackageManager packageManager = getPackageManager();
                logger.e("Got package manager");

                for (String mPkgKey : systemAppsList) {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, mDatabase, packageManager);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                logger.e("Done system");
            }
        };
        th.setName("System Thread");
        th.start();
    }

    public void reset3PL() {
        Thread th = new Thread() {
            public void run() {
                logger.e("starting 3PL");
                PackageManager packageManager = getPackageManager();
                logger.e("got package manager");
                // Library names go through the same per-package reset, so a name that is not an
                // installed package resets its ops with an empty version.
                for (String mPkgKey : protectedThirdPartyLibList) {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, mDatabase, packageManager);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                logger.e("Done 3PL");
            }

        };
        th.setName("3PL Thread");
        th.start();
    }

    /**
     * If the version lookup fails, versionName stays "" and the ops are still stored. Every op in
     * the saved settings gets Util.UNKNOWN, the same mode AppInformationPage's reset uses.
     */
    private void resetAllPermissionsForSingleApp(String mPkgKey,
                                                 OpsPermissionDatabase mDatabase,
                                                 PackageManager packageManager) throws JsonParseException, JsonMappingException, IOException {
        String versionName = "";
        try {
            PackageInfo info = packageManager.getPackageInfo(mPkgKey, PackageManager.GET_META_DATA);
            versionName=  info.versionName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppSettings opSettings = mDatabase.getSavedSettings(mPkgKey);
        Set<Integer> opCodes = opSettings.getKeys();
        // Each op is stored separately, so an exception ends this package's loop partway, and the
        // caller's catch then moves on to the next package.
        for (int op : opCodes) {
            // The common name is read again for each op rather than once per package.
            String appName = mDatabase.getCommonName(mPkgKey);
            mDatabase.storeModeAndLog(new SelectionHistory(mPkgKey, appName, versionName,
                    op, Util.UNKNOWN, OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP));
        }
    }
}
