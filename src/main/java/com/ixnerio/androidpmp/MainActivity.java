/*
 * Main screen that sorts packages into four tabs (protected, system, unprotected, third-party
 * libraries) and, when a row is tapped, opens a detail page or launches the app. onCreate prepares
 * the data files, runs the SDK and first-run checks, then starts and binds PMPService. Only once
 * the service connects are the package lists, adapters, pager and tabs built. Tab selection stores
 * the page in selectedPage and swaps the list's adapter, and onItemClick reads selectedPage to
 * pick which list a row position indexes. Every layout set here must contain a ListView with id
 * android.R.id.list, because onContentChanged requires one.
 */
package com.ixnerio.androidpmp;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixnerio.androidpmp.ui.adapters.ApplicationAdapter;
import com.ixnerio.androidpmp.ui.adapters.TabsPagerAdapter;
import com.ixnerio.androidpmp.ui.pages.AppInformationPage;
import com.ixnerio.androidpmp.ui.pages.SettingsPage;
import com.ixnerio.pojos.InstalledAppList;
import com.ixnerio.pojos.OtherInfo;
import com.ixnerio.rootTools.RootTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener, AdapterView.OnItemClickListener {
	
	/**
	 * Static, so one value is shared across the whole process through the accessors below.
	 */
	private static String pmpPackageName;
	private static Logger logger =  Logger.getLogger(MainActivity.class);

	/**
	 * Page numbers equal tab positions, so they must match the order of the tabs array.
	 */
	private static final int PROTECTED_PAGE_NUM = 0;
	private static final int SYSTEM_APPS_PAGE_NUM = 1;
	private static final int UNPROTECTED_PAGE_NUM = 2;
	private static final int THIRD_PARTY_LIBRARY_PAGE_NUM = 3;

	public static String getPMPPackageName() {
		return pmpPackageName;
	}

	public static void setPMPPackageName(String name) {
		pmpPackageName = name;
	}

	private ViewPager viewPager;
	private TabsPagerAdapter tabAdapter;
	private PackageManager packageManager;
	private ActionBar actionBar;
	private String[] tabs = { "Protected", "System Apps", "Unprotected", "Third Party Library" };
	private List<String> protectedAppPackageNameList;
	private List<String> unprotectedAppPackageNameList;
	private List<String> protectedThirdPartyLibList;
	private List<String> systemAppPackageNameList;
	private ServiceConnection pmpServiceConn;
	/**
	 * Written by onTabSelected and read by onItemClick.
	 */
	private int selectedPage = PROTECTED_PAGE_NUM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A fresh file is written only where none is stored yet: checkUserSDK and
		// checkIfFirstInstalled read it back, and the update check keeps its min-SDK flag in it.
		if (Util.readOtherInfoFromDataFile(this) == null) {
			Util.writeOtherInfoToDataFile(new OtherInfo("0","0"), this);
		}
		// A freshly constructed InstalledAppList is written on every create; any exception is only
		// logged, and startup continues.
		try {
			InstalledAppList appList = new InstalledAppList();
			Util.writeInstalledAppListToFile(appList, this);
		} catch (Exception e) {
			logger.e(e);
		}
		//Check if the user sdk version is supported else cancel the application and show a toast.
		checkUserSDK(this);
		//Check if this is the first run
		checkIfFirstInstalled(this);

		// All list building waits for the service connection, so packageManager, the lists and the
		// adapters stay null until then.
		pmpServiceConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
				// Setting the layout again fires onContentChanged, which re-binds mList to the new
				// view tree.
				setContentView(R.layout.activity_main);
				packageManager = getPackageManager();
				// Order matters: packageManager must be set before the lists are filled, and the
				// lists must exist before setupAdapters wraps them.
				fillPackageLists();
				setupAdapters();


				tabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
				viewPager = (ViewPager) findViewById(R.id.pager);
				viewPager.setAdapter(tabAdapter);

				actionBar = getActionBar();
				actionBar.setHomeButtonEnabled(false);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

				// The first tab added becomes selected and onTabSelected runs at once, so the
				// pager and adapters must already exist here.
				for (String tab_name : tabs) {
					actionBar.addTab(actionBar.newTab().setText(tab_name)
							.setTabListener(MainActivity.this));

				}

			}

			@Override
			public void onServiceDisconnected(ComponentName className) {

			}
		};

		// Starting the service before binding keeps it running after onDestroy unbinds.
		startService(new Intent(this, PMPService.class));
		bindService(new Intent(this, PMPService.class), pmpServiceConn, BIND_AUTO_CREATE);
	}

	/**
	 * Candidate unprotected apps are all installed packages that have a launch intent. Each
	 * database package that is still installed goes to the system list when FLAG_SYSTEM is set,
	 * otherwise to the protected list, and leaves the candidates. Database entries no longer
	 * installed are skipped. E.g. launchable {a, b} and database {a, c} with c uninstalled gives
	 * protected [a] (a non-system), unprotected [b], and c nowhere.
	 */
	protected void fillPackageLists() {
		OpsPermissionDatabase mDatabase= OpsPermissionDatabase.getInstance(this);
		protectedAppPackageNameList = Lists.newArrayList();
		systemAppPackageNameList = Lists.newArrayList();
		Set<String> tentativeUnprotectedApps = Sets.newHashSet();

		for (ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
				tentativeUnprotectedApps.add(info.packageName);
			} 
		}

		for (String pkgName : mDatabase.getAllAppPackages()) {
			try {
				ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
				
				if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					systemAppPackageNameList.add(pkgName);
				} else {
					protectedAppPackageNameList.add(pkgName);
				}
				tentativeUnprotectedApps.remove(pkgName);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
		}

		// Copied from a HashSet, so the unprotected list has no defined order.
		unprotectedAppPackageNameList = Lists.newArrayList(tentativeUnprotectedApps);
		protectedThirdPartyLibList = mDatabase.getAllThirdPartyLibs();
		logger.e(protectedAppPackageNameList.toString());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Nulling the connection makes a second onDestroy skip unbindService.
		if (pmpServiceConn != null) {
			unbindService(pmpServiceConn);
			pmpServiceConn = null;
		}

		super.onDestroy();
	}

	/**
	 * position indexes the list behind the current tab, so it relies on setupAdapters having
	 * wrapped that same list. Any exception, such as NameNotFoundException for a package removed
	 * since the lists were filled, is logged and the click does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			switch (selectedPage) {
			case PROTECTED_PAGE_NUM:
				Intent intent = new Intent(this, AppInformationPage.class);

				if(intent!=null){
					String pkgKey = protectedAppPackageNameList.get(position);
					// Protected apps pass package name, label and version; the system case passes
					// no version and the library case only the name.
					ApplicationInfo info =  packageManager.getApplicationInfo(pkgKey, PackageManager.GET_META_DATA);
					PackageInfo packageInfo = packageManager.getPackageInfo(pkgKey, PackageManager.GET_META_DATA);
					String label = packageManager.getApplicationLabel(info).toString();
					String version = packageInfo.versionName;
					intent.putExtra("package name", pkgKey);
					intent.putExtra("app label", label);
					intent.putExtra("app version", version);
					startActivity(intent);
				}
				break;
			case SYSTEM_APPS_PAGE_NUM:
				Intent intent2 = new Intent(this, AppInformationPage.class);

				if(intent2!=null){
					String systemPkgName = systemAppPackageNameList.get(position);
					ApplicationInfo info = packageManager.getApplicationInfo(systemPkgName, PackageManager.GET_META_DATA);
					String label = packageManager.getApplicationLabel(info).toString();
					intent2.putExtra("package name", systemPkgName);
					intent2.putExtra("app label", label);
					startActivity(intent2);
				}

				break;
			case UNPROTECTED_PAGE_NUM:
				// Unprotected rows launch the app itself instead of opening the detail page.
				String pkgKey = unprotectedAppPackageNameList.get(position);
				ApplicationInfo info =  packageManager.getApplicationInfo(pkgKey, PackageManager.GET_META_DATA);
				startActivity(packageManager.getLaunchIntentForPackage(info.packageName));
				break;
			case THIRD_PARTY_LIBRARY_PAGE_NUM:
				Intent intent3 = new Intent(this, AppInformationPage.class);

				if(intent3!=null){
					String pkgKey3 = protectedThirdPartyLibList.get(position);
					intent3.putExtra("package name", pkgKey3);
					startActivity(intent3);
				}
				break;
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	/**
	 * Moves the pager, records the page for onItemClick, and points both the listView_protected
	 * view and mList at that page's adapter. An empty protected or system list shows installation
	 * help; the other two pages always clear it.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		viewPager.setCurrentItem(tab.getPosition());

		TextView textView = (TextView) this.findViewById(R.id.TextView01);
		selectedPage = tab.getPosition();
		AdapterView<ApplicationAdapter> listView = (AdapterView<ApplicationAdapter>) this.findViewById(R.id.listView_protected);

		switch (selectedPage) {
		case PROTECTED_PAGE_NUM:
			textView.setText("Protected Apps");
			listView.setAdapter(protectedAdapter);
			setListAdapter(protectedAdapter);

			if (protectedAdapter.getCount() == 0) {
				diagnoseInstallation();
			} else {
				clearInstructions();
			}
			
			break;
		case SYSTEM_APPS_PAGE_NUM:
			textView.setText("System Apps");
			listView.setAdapter(systemAppAdapter);
			setListAdapter(systemAppAdapter);
			if (systemAppAdapter.getCount() == 0) {
				diagnoseInstallation();
			} else {
				clearInstructions();
			}
			break;
		case UNPROTECTED_PAGE_NUM:
			textView.setText("Unprotected Apps");
			listView.setAdapter(unprotectedAdapter);
			setListAdapter(unprotectedAdapter);
			clearInstructions();
			break;
		case THIRD_PARTY_LIBRARY_PAGE_NUM:
			textView.setText("Non-Application Libraries");
			listView.setAdapter(thirdPartyAppAdapter);
			setListAdapter(thirdPartyAppAdapter);
			clearInstructions();
			break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	private Handler mHandler = new Handler();
	/**
	 * Posted rather than run inline, so focus is requested on a later turn of the message loop,
	 * after the content change completes.
	 */
	private Runnable mRequestFocus = new Runnable() {
		public void run() {
			mList.focusableViewAvailable(mList);
		}
	};

	//Show toast and exit the application if the SDK is not supported by PMP.
	private void checkUserSDK(Context mContext) {
		// The flag is parsed as an int, so it must hold a number; a value of 1 closes the
		// activity.
		OtherInfo oi = Util.readOtherInfoFromDataFile(this);
		if (Integer.parseInt(oi.getMinSDKFlag()) == 1) {
			// finish() does not return from onCreate, and the toast is posted to the handler, so
			// it shows after the current call finishes.
			finish();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "The SDK version of your phone is no longer supported by PMP.", Toast.LENGTH_LONG)
					.show(); 
				}
			});
		}
	}

	private void checkIfFirstInstalled(Context mContext) {
		// FIRSTRUN defaults to true, so only the first launch resets the first-send key to "0" in
		// the data file; commit stores the flag synchronously before that file is rewritten.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);  
		boolean isFirstRun = preferences.getBoolean("FIRSTRUN", true);
		if (isFirstRun) {  
			SharedPreferences.Editor editor = preferences.edit();  
			editor.putBoolean("FIRSTRUN", false);  
			editor.commit();  
			OtherInfo oi = Util.readOtherInfoFromDataFile(this);
			oi.setFirstSendKey("0");
			Util.writeOtherInfoToDataFile(oi, this);
		}  
	}

	private ListView mList;
	private ApplicationAdapter protectedAdapter;
	private ApplicationAdapter unprotectedAdapter;
	private ApplicationAdapter thirdPartyAppAdapter;
	private ApplicationAdapter systemAppAdapter;

	/**
	 * Makes sure a list exists before the base class restores view state into it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		ensureList();
		super.onRestoreInstanceState(state);
	}

	/**
	 * Runs after each setContentView: it re-finds the list, throws if the layout lacks
	 * android.R.id.list, and wires the empty view and item clicks. From the second call on, it
	 * reattaches the remembered adapter to the new list.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View emptyView = findViewById(android.R.id.empty);
		mList = (ListView)findViewById(android.R.id.list);
		if (mList == null) {
			throw new RuntimeException("Your content must have a ListView whose id attribute is " +
					"'android.R.id.list'");
		}
		if (emptyView != null) {
			mList.setEmptyView(emptyView);
		}
		mList.setOnItemClickListener(this);
		if (mFinishedStart) {
			setListAdapter(mAdapter);
		}
		mHandler.post(mRequestFocus);
		mFinishedStart = true;
	}

	/**
	 * Remembers the adapter in mAdapter so onContentChanged can reattach it after the layout is
	 * replaced.
	 */
	public void setListAdapter(ListAdapter adapter) {
		synchronized (this) {
			ensureList();
			mAdapter = adapter;
			mList.setAdapter(adapter);
		}
	}

	public void setSelection(int position) {
		mList.setSelection(position);
	}

	public int getSelectedItemPosition() {
		return mList.getSelectedItemPosition();
	}

	public long getSelectedItemId() {
		return mList.getSelectedItemId();
	}

	public ListView getListView() {
		ensureList();
		return mList;
	}

	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	/**
	 * Sets a layout only when no list has been bound yet.
	 */
	private void ensureList() {
		if (mList != null) {
			return;
		}
		setContentView(getSupportLayoutResourceId());
	}

	private boolean mFinishedStart = false;
	private ListAdapter mAdapter;

	/**
	 * Layout id that ensureList applies when no list is bound; this class returns 0.
	 */
	protected int getSupportLayoutResourceId() {
		return 0;
	}

	/**
	 * Each adapter wraps the very list that fillPackageLists built, which keeps onItemClick's
	 * position lookups in step with the rows shown. The protected page is attached first.
	 */
	private void setupAdapters() {
		protectedAdapter = new ApplicationAdapter(this, R.layout.snippet_list_row, protectedAppPackageNameList);
		unprotectedAdapter = new ApplicationAdapter(this, R.layout.snippet_list_row, unprotectedAppPackageNameList);
		systemAppAdapter = new ApplicationAdapter(this, R.layout.snippet_list_row, systemAppPackageNameList);
		thirdPartyAppAdapter = new ApplicationAdapter(this, R.layout.snippet_list_row, protectedThirdPartyLibList);
		AdapterView<ApplicationAdapter> listView = (AdapterView<ApplicationAdapter>) this.findViewById(R.id.listView_protected);
		listView.setAdapter(protectedAdapter);
		setListAdapter(protectedAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent intent = new Intent(this, SettingsPage.class);
			startActivity(intent);
			break;
		}

		// Every item, handled or not, also passes through the base implementation.
		return super.onOptionsItemSelected(item);
	}

    /**
     * Builds numbered setup hints: one hint without root access, three steps with it, then a
     * contact line in every case. Each entry and its newline get a NumberIndentSpan carrying the
     * 1-based n, so the no-root case yields items 1 and 2 and the rooted case items 1 to 4.
     */
    private void diagnoseInstallation() {
        TextView textview = (TextView)findViewById(R.id.textViewInstallationInstructions);
    	List<String> list = new ArrayList<String>();
    	textview.setText("Diagnosing Installation Issues...");
        if (!RootTools.isAccessGiven()) {
        	list.add("PMP currently requires a rooted Android device " 
        			+ "(Please refer to http://android.stackexchange.com/questions/1184/how-do-i-root-my-android-device). " + 
        			"Check that you have root access on your device.  Download a root checker: e.g. " +
        			"(https://play.google.com/store/apps/details?id=com.joeykrim.rootcheck&hl=en) to check.");
        } else {
        	list.add("To run PMP you need to download Xposed Framework " +
        	        "(http://repo.xposed.info/module/de.robv.android.xposed.installer). Once installed, click the box " +
        	        "next to PMP.");
        	list.add("Restart your phone.");
        	list.add("Navigate into the PMP application, and viola you should see your installed apps in the list.");
        }
        
        list.add("For further questions, see www.app-help.example " +
        		"or email help@app-help.example");
    	
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int n = 1;
    	for (String text : list) {
    		final int contentStart = ssb.length();
	        ssb.append(text);
	        ssb.append('\n');
	        ssb.setSpan(new NumberIndentSpan(15, 15, n), 
	                contentStart, 
	                ssb.length(), 
	                0);
	        n++;
    	}
    	textview.setText(ssb);
    }
    
    /**
     * Empties the instruction text so non-empty pages show only their list.
     */
    private void clearInstructions() {
        TextView textview = (TextView)findViewById(R.id.textViewInstallationInstructions);
        textview.setText("");
    }

}
