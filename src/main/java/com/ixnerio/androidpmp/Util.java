/*
 * Static helpers shared across the app. A table of op codes maps each code to a display name,
 * classic ops first and new ops after them, with flags for which ops can be hooked or faked. Fake
 * values are derived from input hashes, so equal inputs give equal outputs. The other-info record
 * and the installed-app list are stored as JSON files in the app's files directory through one
 * shared Jackson mapper. A few package and stack-trace helpers round it out. The only shared state
 * is that mapper and a cached PackageManager.
 */
package com.ixnerio.androidpmp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;

import com.ixnerio.pojos.InstalledAppList;
import com.ixnerio.pojos.OtherInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;

public class Util {


    private static final Logger logger = Logger.getLogger(Util.class);


    /**
     * These are the mode values stored per op. getReadablePermission turns them into Allow, Deny,
     * Ask and Fake.
     */
    public static final int OFF = 1;
    public static final int ON = 0;

    public static final int UNKNOWN = 2;
    public static final int FAKE = 3;

    public static final int PROTECTED_TAB_SELECTED = 0;
    public static final int SYSTEM_TAB_SELECTED = 1;
    public static final int UNPROTECTED_TAB_SELECTED = 2;
    public static final int LIBRARIES_TAB_SELECTED = 3;
    public static final int TAB_NOT_SELECTED = -1;
    
    /**
     * These files live in the app's files directory. clearDataFile uses FILENAME, the
     * installed-app list methods use FILENAMEARRAY, and the other-info methods use
     * OTHERINFOFILENAME.
     */
    static final String FILENAME = "pmpStore.json";
    static final String FILENAMEARRAY = "pmpStoreArray.json";
    static final String OTHERINFOFILENAME = "otherInfo.json";
    static final String FILENAMETHIRDPARTY = "pmpThirdParty.json";
    /**
     * Cached from the first Context passed to appName and reused by every later call.
     */
    private static PackageManager pm;
    /**
     * Shared by all the JSON read and write methods below.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * The array position is the op code, so opToString and nameToOp both rely on this order. It
     * holds 43 names, for codes 0 to 42.
     */
    private static String[] classicOpsNames = {
        "Coarse Grained Location",      // OP_COARSE_LOCATION
        "Fine Grained Location",        // OP_FINE_LOCATION
        "GPS",                          // OP_GPS
        "Vibrate",                      // OP_VIBRATE
        "Contacts(Reading)",            // OP_READ_CONTACTS
        "Contacts(Writing)",            // OP_WRITE_CONTACTS
        "Call Log(Reading)",            // OP_READ_CALL_LOG
        "Call Log(Writing)",            // OP_WRITE_CALL_LOG
        "Calender(Reading)",            // OP_READ_CALENDAR
        "Calendar(Writing)",            // OP_WRITE_CALENDAR
        "Wifi",                         // OP_WIFI_SCAN
        "Post Notifications",           // OP_POST_NOTIFICATION
        "Neighboring Cellphones",       // OP_NEIGHBORING_CELLS
        "Phone Call",                   // OP_CALL_PHONE
        "Messages(Read Logs)",          // OP_READ_SMS
        "Messages(Edit Logs)",          // OP_WRITE_SMS
        "Messages(Receive)",            // OP_RECEIVE_SMS 
        "Emergency Messages(Receive)",  // OP_RECEIVE_EMERGECY_SMS 
        "Multimedia Message(Receive)",  // OP_RECEIVE_MMS 
        "RECEIVE_WAP_PUSH",             // OP_RECEIVE_WAP_PUSH
        "Messages(Send)",               // OP_SEND_SMS 
        "READ_ICC_SMS",                 // OP_READ_ICC_SMS 
        "WRITE_ICC_SMS",                // OP_WRITE_ICC_SMS
        "Settings (Editing)",           // OP_WRITE_SETTINGS 
        "SYSTEM_ALERT_WINDOW",          // OP_SYSTEM_ALERT_WINDOW
        "ACCESS_NOTIFICATIONS",         // OP_ACCESS_NOTIFICATIONS 
        "Camera",                       // OP_CAMERA
        "Audio Input",                  // OP_RECORD_AUDIO 
        "Audio Output",                 // OP_PLAY_AUDIO 
        "Clipboard (Read)",             // OP_READ_CLIPBOARD 
        "Clipboard(Write)",             // OP_WRITE_CLIPBOARD 
        "TAKE_MEDIA_BUTTONS",           // OP_TAKE_MEDIA_BUTTONS 
        "TAKE_AUDIO_FOCUS",             // OP_TAKE_AUDIO_FOCUS 
        "AUDIO_MASTER_VOLUME",          // OP_AUDIO_MASTER_VOLUME
        "AUDIO_VOICE_VOLUME",           // OP_AUDIO_VOICE_VOLUME
        "AUDIO_RING_VOLUME",            // OP_AUDIO_RING_VOLUME 
        "AUDIO_MEDIA_VOLUME",           // OP_AUDIO_MEDIA_VOLUME 
        "AUDIO_ALARM_VOLUME",           // OP_AUDIO_ALARM_VOLUME
        "AUDIO_NOTIFICATION_VOLUME",    // OP_AUDIO_NOTIFICATION_VOLUME 
        "AUDIO_BLUETOOTH_VOLUME",       // OP_AUDIO_BLUETOOTH_VOLUME
        "WAKE_LOCK",                    // OP_WAKE_LOCK 
        "MONITOR_LOCATION",             // OP_MONITOR_LOCATION 
        "MONITOR_HIGH_POWER_LOCATION",  // OP_MONITOR_HIGH_POWER_LOCATION
    };
    /**
     * These ops come after the classic list, so 43 is Phone Unique ID, 44 is Mac Address, and 45
     * and 46 are the gender and birthday that AdMobGenderHook and AdMobBirthdayHook ask for.
     */
    private static String[] newOpsNames = {
            "Phone Unique ID",
            "Mac Address",
            "Gender",
            "Birthday",
    };

    // indexes refer to classicOpsNames
    protected static boolean[] hookableOps;
    static {
        // Sized to the classic list, so only codes 0 to 42 have an entry. Any index not set here
        // stays false.
        hookableOps = new boolean[classicOpsNames.length];
        hookableOps[1] = true;
        hookableOps[2] = true;
        hookableOps[4] = true;
        hookableOps[5] = true;
        hookableOps[6] = true;
        hookableOps[7] = true;
        hookableOps[8] = true;
        hookableOps[9] = true;
        hookableOps[10] = true;
        hookableOps[13] = true;
        hookableOps[14] = true;
        hookableOps[15] = true;
        hookableOps[16] = true;
        hookableOps[20] = true;
        hookableOps[21] = true;
        hookableOps[22] = true;
        hookableOps[25] = true;
        hookableOps[26] = true;
        hookableOps[27] = true;
        hookableOps[28] = true;
        hookableOps[29] = true;
        hookableOps[30] = true;
    }

    protected static boolean[] fakeableOps;
    static {
        // Same layout as hookableOps. An unset index such as 0 or 2 makes canFake return false for
        // that classic op.
        fakeableOps = new boolean[classicOpsNames.length];
        fakeableOps[1] = true;
        fakeableOps[4] = true;
        fakeableOps[6] = true;
        fakeableOps[8] = true;
        fakeableOps[13] = true;
        fakeableOps[14] = true;
        fakeableOps[21] = true;
        fakeableOps[23] = true;
        fakeableOps[29] = true;
    }

   public static int getNewOpStart() {
        // Returns 43, the count of classic names, which is also the first code of the new ops.
        return classicOpsNames.length;
    }

    public static String stackTrace(Throwable e)  {
         Writer result = new StringWriter();
         PrintWriter printWriter = new PrintWriter(result);
         // Prints the full trace, causes included, into the StringWriter so it comes back as one
         // string.
         e.printStackTrace(printWriter);
         return result.toString();
    }

    /**
     * An ObjectInputStream for what a peer sends: it builds objects of the expected classes only
     * (their superclasses and arrays named too), and refuses any other class in the stream.
     */
    public static ObjectInputStream restrictedObjectInputStream(InputStream in, final Class<?>... expected)
            throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Compares the fully qualified name read from the stream with each expected class.
                // With no expected classes, every class is refused.
                for (Class<?> cls : expected) {
                    if (cls.getName().equals(desc.getName()))
                        return super.resolveClass(desc);
                }
                throw new InvalidClassException(desc.getName(), "not expected from a peer");
            }
        };
    }
    
    /**
     * Returns true if the operation is a classic AppOp, and not one of the
     * newly added operations.
     */
    public static boolean isClassic(int op) {
        // A negative op counts as classic, so any array lookup that follows it throws
        // ArrayIndexOutOfBoundsException.
        return op < getNewOpStart();
    }
    
    /**
    * Returns true if fake data can be given for the operation: every new
    * operation, and the classic ones marked in fakeableOps.
    * @param op The operation to examine.
    */
    public static boolean canFake(int op) {
        // For example, op 44 returns true without a lookup, while op 1 gives true and op 2 gives
        // false from fakeableOps.
        if (!isClassic(op)) {
            return true;
        } else {
            return fakeableOps[op];
        }
    }
    
    
    
    /**
     * Valid ops are 0 to 46. Anything higher throws ArrayIndexOutOfBoundsException.
     */
    public static String opToString(int op) {
        String ans = null;
        if (isClassic(op)) {
            ans = classicOpsNames[op];
        }else{
        	// New ops map by offset, so op 45 reads newOpsNames[45 - 43], which is "Gender".
        	ans = newOpsNames[op - classicOpsNames.length];
        }
        return ans;
    }
    
    public static String appName(String packagename, Context c){
    	// Every later call reuses this manager, even when a different Context is passed.
    	if(pm == null){
    		pm = c.getPackageManager();
    	}
    	ApplicationInfo applicationinfo = null;
    	try{
    	 applicationinfo = pm.getApplicationInfo(packagename, 0);
    	}catch(PackageManager.NameNotFoundException e){
    		//app doesnt exist anymore
    	}
    	String name;
    	// A package that is not installed gives the placeholder name instead of an exception.
    	if(applicationinfo == null){
    		name = "(AppNameNotFound)";
    	}else{
    		name = (String) pm.getApplicationLabel(applicationinfo);
    	}
    	return name;
    }
    
    public static Integer nameToOp(String op) {
        // Counts through both arrays in order so the index matches opToString. "GPS" gives 2 and
        // "Mac Address" gives 44, while an unknown or null name gives null.
        Integer ans = 0;
        for (String remoteOp : classicOpsNames) {
            if (remoteOp.equals(op)) {
                return ans;
            }
            ans++;
        }
        for (String remoteOp : newOpsNames) {
            if (remoteOp.equals(op)) {
                return ans;
            }
            ans++;
        }
        return null;
    }
    
    public static boolean isHookableOp(int op) {
        // Every new op is hookable. Classic ops use the table, so op 3 gives false and op 4 gives
        // true.
        if (!isClassic(op)) {
            return true;
        } else {
            return hookableOps[op];
        }
    }
    
    
    public static String getShuffledMacAddress(String original) {
        // Builds a MAC-like string from the input's hash, so the same
        // input always gives the same address.
    	int hash = original.hashCode();
    	// toHexString gives at most 8 digits, so only the first four octets can come from the hash
    	// and at least the last two are "00".
    	String result = Integer.toHexString(hash);
    	String mac = "";
    	for(int i=0;i<6;i++){
    		// When no full pair of digits is left, the octet is "00". Hex "1a2b3c" gives
    		// 1a:2b:3c:00:00:00, and an odd trailing digit is dropped.
    		if((i*2+1)>=result.length())
    			mac +="00";
    		else
    			mac +=result.substring(i*2,i*2+2);
    		// Stops before adding a sixth separator, so the result has exactly five colons.
    		if(i==5)
    			break;
    		mac+=":";
    	}
    	return mac;
    }
    
    public static String getShuffled(String original) {
        // Pseudo-random number generator that generates the same number for 
        // the same input string.
    	Random rand = new Random();
    	// Seeding with the string's hashCode makes equal inputs give equal outputs.
    	rand.setSeed(original.hashCode());
    	char[] result = new char[original.length()];
    	for(int i=0;i<original.length();i++){
    		// Digits stay digits and letters become lowercase letters, while every other character
    		// is copied as is. Length and separators are kept, so "ab-12" still has its dash at
    		// index 2.
    		if(Character.isDigit(original.charAt(i))){
    			result[i] = (char) ('0' + rand.nextInt(10));
    		}else if(Character.isLetter(original.charAt(i))){
    			result[i] = (char)('a' + rand.nextInt(26)); 
    		}else{
    			result[i] = original.charAt(i);
    		}
    	}
        return new String(result);
    }
    
    public static void modifyLocation(Location l) {
        // Every modified Location gets the same fixed coordinates.
        l.setLatitude(getFakeLat());
        l.setLongitude(getFakeLong());
    }
    
    /**
     * Pseudo-random numbers seeded with the input, so the same input always gives the same
     * number. The Short and Long versions work the same way.
     */
    public static int getShuffled(Integer original) {
    	return new Random(original).nextInt();
    }

    public static short getShuffled(Short original) {
        // The cast keeps only the low 16 bits of the random int.
        return (short) new Random(original).nextInt();
    }

    public static long getShuffled(Long original) {
        return new Random(original).nextLong();
    }

    public static double getShuffled(Double original) {
        // Returns the Double's hashCode widened to double, so equal inputs map to the same value.
        return original.hashCode();
    }
    
    public static double getFakeLat() {
        return 27.175015;
    }
    
    public static double getFakeLong() {
        return 78.042155;
    }

    public static String getReadablePermission(int op_mode) {
    	 String protection_option = "";
         // Any mode other than the four constants returns an empty string.
         if (op_mode == ON) {
             protection_option = "Allow";
         } else if (op_mode == OFF){
             protection_option = "Deny";
         }else if (op_mode == FAKE){
             protection_option = "Fake";
         }else if (op_mode == UNKNOWN){
     		protection_option = "Ask";
         }
         return protection_option;
	}
    
    public static void writeOtherInfoToDataFile(OtherInfo currentInfo,
    		Context context) {
    	try {

    		// Replaces the file's content with the JSON form of the record. Failures are only
    		// logged, so the caller can't tell whether the write happened.
    		mapper.writeValue(new File(context.getFilesDir(), OTHERINFOFILENAME), currentInfo);
		} catch (JsonGenerationException e) {
			logger.e("ERROR ON LINE 375");
			e.printStackTrace();
		} catch (JsonMappingException e) {
			logger.e("ERROR ON LINE 378");
			e.printStackTrace();
		} catch (IOException e) {
			logger.e("ERROR ON LINE 381");
			e.printStackTrace();
		}
	}

	public static OtherInfo readOtherInfoFromDataFile(Context context) {
        OtherInfo other_info_parsed = null;
	     	try {
				File file = new File(context.getFilesDir(), OTHERINFOFILENAME);
				// A missing file is only logged here. readValue then throws an IOException, which
				// is handled below.
				if (!file.exists()) {
					logger.e("OTHERINFO FILE DOES NOT EXIST");
				}
			    other_info_parsed = mapper.readValue(file, OtherInfo.class);
			} catch (JsonParseException e) {
				logger.e("ERROR ON LINE 390");
				e.printStackTrace();
			} catch (JsonMappingException e) {
				logger.e("ERROR ON LINE 393");
				logger.e(e.toString());
			} catch (IOException e) {
				logger.e("ERROR ON LINE 396");
				e.printStackTrace();
		    }
	         
	         // Null after any parse or I/O failure, so callers must check before using the result.
	         return other_info_parsed;
	}
    
    public static void clearDataFile(Context context) {
        
        FileOutputStream fos;
        try {
            // MODE_PRIVATE truncates the file. An ObjectOutputStream holding an empty String is
            // then written, so this file uses Java serialization, not JSON.
            fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.writeObject("");
                out.close();
            } finally {
                // Closing fos in the finally block releases the file even when creating or writing
                // the ObjectOutputStream throws.
                fos.close();
            }
        } catch (IOException e) {
          logger.e(e);
        }
    }
    
	public static void writeInstalledAppListToFile(InstalledAppList modifiedapplist,
			Context context) throws JSONException, ClassNotFoundException, JsonGenerationException, JsonMappingException, IOException {
    	 // Unlike the other-info writer, this lets every failure propagate to the caller.
    	 mapper.writeValue(new File(context.getFilesDir(), FILENAMEARRAY), modifiedapplist);

	}
	
	public static InstalledAppList readInstalledAppListFromFile(Context context) throws JSONException, ClassNotFoundException, JsonParseException, JsonMappingException, IOException {
		return  mapper.readValue(new File(context.getFilesDir(), FILENAMEARRAY), InstalledAppList.class);

	}
	
	public static void clearInstalledAppListFile(Context context) throws JsonGenerationException, JsonMappingException, JSONException, ClassNotFoundException, IOException{
		// Overwrites the stored list with a newly constructed InstalledAppList.
		writeInstalledAppListToFile(new InstalledAppList(), context);
	}
	
   public static String SHA1(String input) throws NoSuchAlgorithmException{
   MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
   if(mDigest == null)
   {
	   System.out.println("MDIGEST IS NULL");
   }
   // getBytes uses the platform default charset, so non-ASCII input can hash differently where
   // that default differs.
   byte[] result = mDigest.digest(input.getBytes());
   StringBuffer sb = new StringBuffer();
   for (int i = 0; i < result.length; i++) {
           // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to leave a
           // two-digit pair. Byte 0x0a becomes 266, then "10a", then "0a".
           sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
   }
       String x = sb.toString();
       System.out.println("THATTTT" + x);
       return x;
   
	}
   
   public static String getLauncher(Context mContext) {
		 final Intent intent = new Intent(Intent.ACTION_MAIN);
		 // Resolving the HOME intent with MATCH_DEFAULT_ONLY finds the default launcher, whose
		 // package name is returned.
		 intent.addCategory(Intent.CATEGORY_HOME);
		 final ResolveInfo resolveInfo 
		  = mContext.getPackageManager().resolveActivity(
		  intent, PackageManager.MATCH_DEFAULT_ONLY);
		 return resolveInfo.activityInfo.packageName;

	}
   public static String getPackageName(String className){
	   	//assumes that className is of the form some.thing.Class
	   	int idx = className.lastIndexOf('.');
	   	// "a.b.C" gives "a.b". A name with no dot is logged and returned unchanged.
	   	if(idx == -1){
	   		logger.e("className "+className+"did not meet the expected format for a class name");
	   	}else{
	   		className = className.substring(0, idx);
	   	}
	   	
	   	return className;
   }
   
   public static ArrayList<String> getUniques(StackTraceElement[] ste){
	   //lists the class names of the stack trace, dropping consecutive duplicates.
	   ArrayList<String> result = new ArrayList<String>();
	   String last = null;
	   for(StackTraceElement ele : ste){
		   if(ele==null)
			   continue;
		   String curr = ele.getClassName();
		   // Only consecutive repeats are dropped, so classes A, A, B, A give [A, B, A]. Null
		   // elements are skipped without resetting the comparison.
		   if(!(curr.equals(last))){
			   last = curr;
			   result.add(curr);
		   }
	   }
	   return result;
   }
   
   public static boolean isWhiteListed(StackTraceElement[] parentThreadStackTrace){
	   	return false;
   }

   /*
    * Check if the current calling thread is system process or phonesevice then whitelist.
    * 1000 UID is for system in Android OS, and 1001 is for phone service
    */
   public static boolean isWhiteListed(){
	   	int uid = android.os.Process.myUid();
	   	return (uid==android.os.Process.PHONE_UID || uid==android.os.Process.SYSTEM_UID);
   }

	public static Date getFakeDate() {
		//set date as january 1st 2000, because epoch is 1st jan 1970 and thats too far back
		return new GregorianCalendar(2000, 0, 1).getTime();
	}
}
