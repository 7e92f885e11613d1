/*
 * Keeps the package and third-party library permission modes in memory, saves them to app-private
 * files and passes classic ops on to appops. One instance, built on the first getInstance call,
 * loads four maps and the prefix tree from files and then fills gaps from the appops package list.
 * storeMode and getMode send each package either to the settings of its matching library prefix or
 * to its own settings, and each settings map is guarded by its own monitor. storeMode sometimes
 * triggers backupData, which writes everything out again, and shutdown always does. Each user
 * selection is also appended to a JSON history file that can be read back or cleared.
 */
package com.ixnerio.androidpmp;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixnerio.appops.AppopsManager;
import com.ixnerio.appops.AppopsManagerRemoteStub;
import com.ixnerio.pojos.PackageSettings;
import com.ixnerio.pojos.SelectionHistory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class OpsPermissionDatabase {

    /**
     * Bound passed to random.nextInt after each storeMode, so a backup runs when the draw is 0: on
     * average once every 10 stored modes.
     */
    public static final int BACKUP_COINFLIP_INVERSE = 10;
    public static final int SELECTED_FROM_INSIDE_APP = 0;
    public static final int SELECTED_FROM_NOTIFICATIONS = 1;

    // file names
    private static final String UIDS = "uidMap";
    /**
     * Names of app-private files passed to openFileOutput and openFileInput; each holds one
     * Java-serialized object written by backup and read by loadFromFile.
     */
    private static final String APPLICATION_SETTINGS = "appSettings";
    private static final String PACKAGE_PREFIXES = "packagePrefixes";
    private static final String THIRD_PARTY_PREFIX_TO_NAME = "prefixToName";  //  package prefix -> name
    private static final String THIRD_PARTY_APP_SETTINGS = "thirdPartyAppSettings"; // library prefix -> op -> mode
    /**
     * Resolved against getFilesDir, the directory openFileOutput also writes into, so
     * writeToExtraJSONFile and clearExtraJSONFile work on the same file.
     */
    private static final String FILENAME = "pmpJsonExtra.json";

    private static final String PMP_PREF_STORAGE_TAG = "pmpPrefStorage";

    private static final Logger logger = Logger.getLogger(OpsPermissionDatabase.class);

    // mapper used to read and write the selection history JSON file
    private final static ObjectMapper mapper = new ObjectMapper();
    
    private static final Object initializationLock = new Object();
    /**
     * Created under initializationLock in getInstance, so only one instance is ever built even
     * when several threads call it at once.
     */
    private static OpsPermissionDatabase singleton;  // this is initialized by a call to getInstance()

    // package name to uid
    private HashMap<String, Integer> packageNamesToUid;

    // prefixes of all known third-party library packages
    private PrefixTree thirdPartyPrefixes;

    // map a given prefix to a "common name" for the library
    private HashMap<String, String> thirdPartyPackagePrefixToName;

    // decides at random when to back up the data after a mode is stored
    private final Random random;

    // map from package name (or library prefix) to its settings
    private HashMap<String, AppSettings> allApplicationsSettings;
    /**
     * Its object is also the monitor for third-party reads and writes, just as
     * allApplicationsSettings is the monitor for the app map and packageNamesToUid.
     */
    private HashMap<String, AppSettings> allThirdPartyLibsSettings;

    private final Context mContext;
    /**
     * Receives classic-op modes from storeMode and supplies the initial package list in
     * mergeWithAppops; its calls can throw IOException.
     */
    private final AppopsManager mManager;
    private final PackageManager mPackageManager;


    /**
     * Only the context from the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static OpsPermissionDatabase getInstance(Context context) {
        synchronized (initializationLock) {
            if (singleton == null)
                singleton = new OpsPermissionDatabase(context, new AppopsManagerRemoteStub());
            return singleton;
        }
    }


    private OpsPermissionDatabase(Context context, AppopsManager manager) {
        this.mContext = context;
        this.mManager = manager;
        this.mPackageManager = context.getPackageManager();

        mContext.getSharedPreferences(PMP_PREF_STORAGE_TAG, Context.MODE_PRIVATE);

        this.random = new Random();

        // read the stored lists from their files
        readLists();

        mergeWithAppops();
    }


    public void setThirdPartyPackageNames(final HashMap<String, String> newThirdPartyPackageInfo) {
        // A name map and prefix tree of different sizes no longer cover the same keys, so both are
        // rebuilt empty and the stored library settings are dropped with them.
        if (thirdPartyPackagePrefixToName.size() != thirdPartyPrefixes.getSize()) {
            this.thirdPartyPackagePrefixToName = Maps.newHashMap();
            this.thirdPartyPrefixes = new PrefixTree();
            this.allThirdPartyLibsSettings = Maps.newHashMap();
        }
        //  for every, <package name prefix> -> <common name>
        if (newThirdPartyPackageInfo == null || newThirdPartyPackageInfo.size() == 0) {
            logger.e("could not find/load more third party packages. Using the saved ones");
        } else {
            for (String key : newThirdPartyPackageInfo.keySet()) {
                thirdPartyPackagePrefixToName.put(key, newThirdPartyPackageInfo.get(key));
                thirdPartyPrefixes.add(key);
            }
        }
    }


    /**
     * Any existing entry for pkgName is replaced by an empty AppSettings, so its stored modes are
     * lost; the uid is overwritten.
     */
    public void addSettings(String pkgName, int uid) {
        synchronized (allApplicationsSettings) {
            allApplicationsSettings.put(pkgName, new AppSettings());
            packageNamesToUid.put(pkgName, uid);
        }
    }

    /**
     * Removes the given pkgName from our storage
     **/
    public void removeSettings(String pkgName) {
        synchronized (allApplicationsSettings) {
            allApplicationsSettings.remove(pkgName);
            packageNamesToUid.remove(pkgName);
        }
    }

    /**
     * Returns the settings stored for the given package name or third-party library key
     *
     * @param pkgName - package name or third-party library prefix
     * @return the stored settings, or null if there are none
     */
    public AppSettings getSavedSettings(String pkgName) {
        AppSettings curr_settings;
        // This checks for an exact key in the name map, not a prefix match, so a package under a
        // library prefix still gets its own app settings here.
        if (isThirdPartyLibraryKey(pkgName)) {
            synchronized (allThirdPartyLibsSettings) {
                curr_settings = allThirdPartyLibsSettings.get(pkgName);
            }
        } else {
            synchronized (allApplicationsSettings) {
                curr_settings = allApplicationsSettings.get(pkgName);
            }
        }
        return curr_settings;
    }

    /**
     * The lock is chosen here, but getModeNoLock picks the map again through getMatchingPrefix. A
     * package with no stored mode gives Util.UNKNOWN.
     */
    public int getMode(String pkgName, int op) {
        if (thirdPartyPrefixes.hasPrefixInTree(pkgName)) {
            synchronized (allThirdPartyLibsSettings) {
                return getModeNoLock(pkgName, op);
            }
        } else {
            synchronized (allApplicationsSettings) {
                return getModeNoLock(pkgName, op);
            }
        }
    }

    //Returns a list of the third-party library prefixes that have stored settings
    public List<String> getAllThirdPartyLibs() {
        // Copies the key set into a new list, so callers can iterate the result while modes keep
        // changing.
        return Lists.newArrayList(allThirdPartyLibsSettings.keySet());
    }


    /**
     * Uses Java serialization, so the object graph must be Serializable. Closing the
     * ObjectOutputStream also closes fos; the finally still closes fos when the stream constructor
     * or writeObject throws.
     */
    public void backup(Object data, String filename) throws IOException {
        FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(data);
            os.close();
        } finally {
            fos.close();
        }
    }


    /**
     * Returns null when no stored prefix matches; storeMode and getModeNoLock rely on that null to
     * fall back to the package's own settings.
     */
    public String getThirdPartyLibraryPrefix(String pkgName) {
        return thirdPartyPrefixes.getMatchingPrefix(pkgName);
    }




    public boolean isThirdPartyLibraryKey(String pkgName){
        return (thirdPartyPackagePrefixToName.containsKey(pkgName));
    }

    /**
     * @param packageKey looks for this key in the hashmap, otherwise, it asks the package manager
     *                   for the application label
     * @return a "common name" for package, or null if none is found
     */
    public String getCommonName(String packageKey) {
        String ret = null;
        if (thirdPartyPackagePrefixToName.containsKey(packageKey)) {
            ret = thirdPartyPackagePrefixToName.get(packageKey);
        } else {
            try {
                ApplicationInfo info = mPackageManager.getApplicationInfo(packageKey, PackageManager.GET_META_DATA);
                if (info != null)
                    ret = mPackageManager.getApplicationLabel(info).toString();
            } catch (PackageManager.NameNotFoundException e) {
                logger.e(e);
            }
        }
        return ret;
    }

    public void backupData(){
        // The files are written in order and the first failure skips the rest for this round.
        // The settings are written under the locks that storeMode and addSettings change them under.
        try {
            synchronized (allApplicationsSettings) {
                backup(packageNamesToUid, UIDS);
                backup(allApplicationsSettings, APPLICATION_SETTINGS);
            }
            // The prefix tree and the name map are written without a lock.
            backup(thirdPartyPrefixes, PACKAGE_PREFIXES);
            backup(thirdPartyPackagePrefixToName, THIRD_PARTY_PREFIX_TO_NAME);
            synchronized (allThirdPartyLibsSettings) {
                backup(allThirdPartyLibsSettings, THIRD_PARTY_APP_SETTINGS);
            }
        }
        catch(Exception e){
            logger.e(e);
        }
    }

    /**
     * The JSON exceptions come only from the declaration; storeMode and writeToExtraJSONFile catch
     * or log their own failures.
     */
    public void storeModeAndLog(SelectionHistory selectionHistory) throws JsonParseException, JsonMappingException, IOException {

        // update the current timestamp value
        final long unixTime = System.currentTimeMillis() / 1000L;
        selectionHistory.setCurrentTimestamp(unixTime);

        // store the actual mode in the phone as well as in the JSON string
        this.storeMode(selectionHistory.getPackageName(), selectionHistory.getDataType(), selectionHistory.getMode());
        // Only an exact library key in the name map skips the log. A package whose mode storeMode
        // stored under a matching library prefix is still logged under its own name.
        if (!isThirdPartyLibraryKey(selectionHistory.getPackageName())) {
            writeToExtraJSONFile(selectionHistory);
        }
    }

    /**
     * stores the mode for the package, or for its third-party library prefix if it matches one;
     * for classic ops the mode is also passed on to appops
     */
    public void storeMode(String pkgName, final int op, int mode) {
        // A prefix match takes priority, so the mode of any package under a known library prefix
        // is stored once for the whole library, never for the package itself.
        String prefixInTree = thirdPartyPrefixes.getMatchingPrefix(pkgName);

        if (prefixInTree != null) {
            // The library branch only updates the map and never calls appops.
            synchronized (allThirdPartyLibsSettings) {
                logger.w(String.format("called storeMode with %s, %s, %s\n", pkgName, Util.opToString(op), Util.getReadablePermission(mode)));
                if(allThirdPartyLibsSettings.get(prefixInTree) == null) {
                    allThirdPartyLibsSettings.put(prefixInTree, new AppSettings());
                }
                allThirdPartyLibsSettings.get(prefixInTree).put(op, mode);
            }
        } else {
            synchronized (allApplicationsSettings) {
                logger.w(String.format("called storeMode with %s, %s, %s\n", pkgName, Util.opToString(op), Util.getReadablePermission(mode)));
                if(allApplicationsSettings.get(pkgName) == null) {
                    allApplicationsSettings.put(pkgName, new AppSettings());
                }

                allApplicationsSettings.get(pkgName).put(op, mode);

                // A package added only through storeMode has no uid yet, so its mode is kept
                // locally but cannot reach appops until addSettings or mergeWithAppops records the
                // uid.
                if (Util.isClassic(op) && packageNamesToUid.get(pkgName) != null) {
                    try {
                        // Fake, Allow and Ask all reach appops as MODE_ALLOWED and Deny as
                        // MODE_IGNORED; any other value is stored here but not forwarded. Forwarding
                        // happens only for classic ops whose package has a known uid.
                        switch (mode) {
                            case Util.FAKE:
                            case Util.ON:
                            case Util.UNKNOWN:
                                mManager.setMode(op, packageNamesToUid.get(pkgName), pkgName, AppOpsManager.MODE_ALLOWED);
                                break;
                            case Util.OFF:
                                mManager.setMode(op, packageNamesToUid.get(pkgName), pkgName, AppOpsManager.MODE_IGNORED);
                                break;
                            default:
                                break;
                        }
                    } catch (IOException e) {
                        logger.e("did not store " + pkgName + " op : " + op);
                    }

                }
            }
        }
        // The backup runs after the lock is released, and backupData takes each lock again itself.
        if (random.nextInt(BACKUP_COINFLIP_INVERSE) == 0) {
            backupData();
        }
    }

    /**
     * Returns the live map, not a copy; callers that iterate it should hold the monitor from
     * getLock while storeMode may run.
     */
    public HashMap<String, AppSettings> getAllPermissionsAndOps() {
        return allApplicationsSettings;
    }

    /**
     * Appends the newest selection history to the extra JSON file
     */
    public synchronized void writeToExtraJSONFile(SelectionHistory newestSelectionHistory) {
        List<SelectionHistory> selectionHistoryList = readFromExtraJSONFile();
        // A missing or unreadable file gives null from readFromExtraJSONFile, so the first call
        // starts a new list and creates the file.
        if (selectionHistoryList == null) {
            selectionHistoryList = new ArrayList<SelectionHistory>();
        }
        selectionHistoryList.add(newestSelectionHistory);
        try {
            mapper.writeValue(new File(mContext.getFilesDir(), FILENAME), selectionHistoryList);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Not synchronized with writeToExtraJSONFile. Every failure, including a missing file, is
     * logged and returns null instead of an empty list.
     */
    public List<SelectionHistory> readFromExtraJSONFile() {
        List<SelectionHistory> selectionHistoryList = null;
        TypeFactory typeFactory = mapper.getTypeFactory();
        try {
            selectionHistoryList = mapper.readValue(new File(mContext.getFilesDir(), FILENAME),
                    typeFactory.constructCollectionType(List.class, SelectionHistory.class));
        } catch (JsonParseException e) {
            logger.e(e);
        } catch (JsonMappingException e) {
            logger.e(e);
        } catch (IOException e) {
            logger.e(e);
        } catch (Exception e) {
            logger.e(e);
        }
        return selectionHistoryList;
    }


    /**
     * clears the extra JSON file.
     */
    public void clearExtraJSONFile() {
        try {
            // MODE_PRIVATE truncates the file. What remains is only the stream header that
            // ObjectOutputStream writes, so a later readFromExtraJSONFile fails to parse it and
            // returns null, and the next append starts a new list.
            FileOutputStream fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.close();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            logger.e(e);
        }
    }

    /**
     * HashMap.keySet is a live view backed by the map, so it changes with addSettings,
     * removeSettings and storeMode.
     */
    public Set<String> getAllAppPackages() {
        return allApplicationsSettings.keySet();
    }


    public void shutdown() {
        backupData();
    }


    // an IOException from appops counts as no answer, as null does: nothing is merged
    private void mergeWithAppops() {
        try {
            List<PackageSettings> new_data = mManager.getAllPackages();

            if(new_data == null) {
                return;
            }

            // Each entry carries one package, uid, op and mode. A uid or mode already loaded from
            // the files is kept, and appops only fills missing ones.
            for(PackageSettings ps: new_data) {
                if(packageNamesToUid.get(ps.getPkgName()) == null) {
                    packageNamesToUid.put(ps.getPkgName(), ps.getUid());
                }

                AppSettings existing_mode = allApplicationsSettings.get(ps.getPkgName());
                if(existing_mode == null) {
                    allApplicationsSettings.put(ps.getPkgName(), new AppSettings());
                    allApplicationsSettings.get(ps.getPkgName()).put(ps.getOp(), ps.getMode());
                } else if(existing_mode.get(ps.getOp()) == null) {
                    existing_mode.put(ps.getOp(), ps.getMode());
                }
            }
        } catch (IOException e) {
            logger.e(Util.stackTrace(e));
        }
    }

    private Object loadFromFile(String fileName) {
        try {
            // openFileInput throws FileNotFoundException, an IOException, when the file does not
            // exist yet, so a first launch logs here and returns null.
            FileInputStream fis = mContext.openFileInput(fileName);
            if (fis == null) return null;
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                Object ret = is.readObject();
                is.close();
                return ret;
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            logger.e("Could not load the file " + fileName);
        } catch (ClassNotFoundException e) {
        }
        return null;
    }


    /**
     * read the lists from the various files
     */
    private void readLists() {
        // Each load that gives null is replaced by an empty structure, so after this method no
        // field the other methods use is null.
        packageNamesToUid = (HashMap<String, Integer>) loadFromFile(UIDS);
        if(packageNamesToUid == null) {
            packageNamesToUid = Maps.newHashMap();
            logger.w("Created a new uid mapping");
        }

        allApplicationsSettings = (HashMap<String, AppSettings>) loadFromFile(APPLICATION_SETTINGS);
        if(allApplicationsSettings == null) {
            allApplicationsSettings= Maps.newHashMap();
            logger.w("Created a new pkg to setting mapping");
        }

        thirdPartyPrefixes = (PrefixTree) loadFromFile(PACKAGE_PREFIXES);
        if(thirdPartyPrefixes == null) {
            thirdPartyPrefixes = new PrefixTree();
            logger.w("created new adPackages set");
        }

        allThirdPartyLibsSettings = (HashMap<String, AppSettings>) loadFromFile(THIRD_PARTY_APP_SETTINGS);
        if(allThirdPartyLibsSettings==null) {
            allThirdPartyLibsSettings = Maps.newHashMap();
        }

        thirdPartyPackagePrefixToName = (HashMap<String, String>) loadFromFile(THIRD_PARTY_PREFIX_TO_NAME);
        if(thirdPartyPackagePrefixToName==null) {
            thirdPartyPackagePrefixToName = Maps.newHashMap();
        }
    }

    /**
     * The app settings map is the monitor that storeMode, addSettings, removeSettings and
     * backupData lock on; hold it around getModeNoLock and getAllPermissionsAndOps.
     */
    public Object getLock() {
        return allApplicationsSettings;
    }

    // returns UNKNOWN when no mode is stored
    public int getModeNoLock(String packageName, int op) {
        // The same prefix rule as storeMode, so a mode written under a library prefix is read back
        // for every package that matches it.
        String prefix = thirdPartyPrefixes.getMatchingPrefix(packageName);
        if (prefix != null) {
            AppSettings data = allThirdPartyLibsSettings.get(prefix);
            if (data == null)
                return Util.UNKNOWN;
            Integer mode = data.get(op);
            if (mode != null)
                return mode.intValue();
            else
                return Util.UNKNOWN;
        }
        AppSettings data = allApplicationsSettings.get(packageName);
        if (data == null)
            return Util.UNKNOWN;
        Integer mode = data.get(op);
        if (mode != null)
            return mode.intValue();
        return Util.UNKNOWN;
    }

    @Override
    public String toString() {
        return "OpsPermissionDatabase [packageNamesToUid=" + packageNamesToUid + ", all=" + allApplicationsSettings + ", mContext=" + mContext + ", mManager=" + mManager + "]";
    }
}
