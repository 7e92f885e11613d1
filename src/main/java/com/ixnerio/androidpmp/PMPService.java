/*
 * A foreground Android service that answers, per request, whether an operation asked for by
 * another app's code is allowed. Other processes connect over a loopback socket and send one
 * serialized request. A pool worker attributes the request either to a library prefix found in its
 * stack trace or to the caller's UID package, then reads the stored mode. When that mode is
 * unknown, the worker queues a command, posts an actionable notification and blocks on the shared
 * lock. When the user picks an action, onStartCommand stores the mode, drops the command, wakes
 * the waiters and reposts the notification.
 */
package com.ixnerio.androidpmp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixnerio.androidpmp.broadcastreceivers.PMPPackageChangeBroadcastReceiver;
import com.ixnerio.pojos.PermissionModeRequest;
import com.ixnerio.pojos.PermissionModeRequestCommand;
import com.ixnerio.pojos.PermissionModeRequestImpl;
import com.ixnerio.pojos.PermissionModeResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PMPService extends Service {

	/**
	 * Returned from onBind so that bound clients in this process can reach the running service
	 * instance directly.
	 */
	public class LocalBinder extends Binder {
		PMPService getService (){
			return PMPService.this;
		}
	}

	private ExecutorService exec;
	private static final Logger logger = Logger.getLogger(PMPService.class);
	public static final int SERVICEPORT = 10022;
	public static final String THIRD_PARTY_LIB_PACKAGE_KEYWORD = "Third Party Library";
	private PackageManager mPackageManager;

	private PMPPackageChangeBroadcastReceiver receiver;
	private OpsPermissionDatabase mDatabase;
	private IconManager mIconManager;
	/**
	 * Monitor taken from the database; promptUserForInput waits on it and onStartCommand notifies
	 * on it, so both must use this same object.
	 */
	private Object lock;
	
	private NotificationManager notificationManager;
	private final int notificationID = 15213;
	/**
	 * FIFO of unanswered commands; the head is shown in the notification and the rest are only
	 * counted. The same command can be queued more than once when several workers wait on one
	 * package and op.
	 */
	private Queue<PermissionModeRequestCommand> pending;
	/**
	 * Gives each pending intent a distinct number, so the Deny, Allow and Fake intents of one
	 * prompt do not collide; it grows by two or three per prompt notification.
	 */
	private int notifNum;

	Bitmap myIcon;

	/* for toast from non UI thread */
	private Handler toastHandler;

	private ServerSocket sock;
	private Thread socketConsumer;

	private static String packagePrefix = "com.ixnerio.androidpmp.";

	@Override
	public void onCreate() {
		super.onCreate();
		mPackageManager = this.getPackageManager();
		myIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_pmp);

		// Must exist before constructAndPostNotification below reads its size.
		pending = Lists.newLinkedList();

		setupPackageBroadcastReceiver();

		notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = constructAndPostNotification();
		// The notification posted here is reused for startForeground, so later prompts posted
		// under notificationID replace the foreground notification itself.
		this.startForeground(notificationID, n);

		toastHandler = new Handler();
		// Every socket request runs on one of these ten threads, and a request waiting on the user
		// holds its thread until a response arrives.
		exec = Executors.newFixedThreadPool(10);

		notifNum = 0;

		mDatabase = OpsPermissionDatabase.getInstance(this);
		mIconManager = IconManager.getInstance(this);
		mDatabase.setThirdPartyPackageNames(getThirdPartyPrefixToNames());
		// Must be set before the socket thread starts below, since promptUserForInput synchronizes
		// on it.
		lock = mDatabase.getLock();
		
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Schedules inexact daily starts of two intent services, the first one now; RTC alarms do
		// not wake a sleeping device.
		alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY,
				PendingIntent.getService(this, 0, new Intent(this, RepeatGETRequestIntentService.class), 0));
		alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY,
				PendingIntent.getService(this, 0, new Intent(this, RepeatUploadCollectedData.class), 0));

		Util.getLauncher(this);
		// Any failure while recording the package name is ignored.
		try {
			MainActivity.setPMPPackageName(getApplicationContext().getPackageName());
		}
		catch(Exception e) {}

		socketConsumer = new Thread() {
			public void run() {
				logger.e("Service's server started");
				try{
					// Binds only to the loopback address with a backlog of 50, so only processes
					// on this device can connect. The accept loop ends only when an IOException
					// escapes, for example after onDestroy closes sock.
					sock = new ServerSocket(SERVICEPORT, 50, InetAddress.getLoopbackAddress());

					while(true){
						final Socket newConn = sock.accept();
						Thread th = new Thread(){
							public void run(){
								respond(newConn);
							}
						};
						th.start();
					}
				} catch (IOException e){
					logger.e(Util.stackTrace(e));
				}
			}
		};
		socketConsumer.start();

	}

	private void setupPackageBroadcastReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
		filter.addDataScheme("package");
		receiver = new PMPPackageChangeBroadcastReceiver();
		this.registerReceiver(receiver, filter);

	}

	/**
	 * Maps class-name prefixes to display names; the database uses these prefixes when attributing
	 * stack frames in getThirdPartyLib.
	 */
	private HashMap<String, String> getThirdPartyPrefixToNames() {
		HashMap<String, String> res = Maps.newHashMap();
		res.put("com.mopub", "Admob");
		res.put("com.flurry", "Flurry");
		return res;
	}

	// first is the one to display, and rest are the queue
	private Notification constructAndPostNotification() {
		// Builds either a prompt for the head of pending or the idle status notification, then
		// posts it under notificationID, replacing the previous one. For example, with three
		// commands pending, the text gains "you have 2 (or more) more access to approve".
		Notification n;

		NotificationCompat.Builder b = new NotificationCompat.Builder(this);

		if (this.pending.size() > 0) {

			PermissionModeRequestCommand req = pending.peek();
			int op = req.getOp();
			// This Deny intent is also set as the delete intent, so swiping the prompt away
			// records OFF.
			PendingIntent pDenyIntent = NotificationPendingIntentFactory
					.createFromRequest(this, req, Util.OFF, notifNum++);
			PendingIntent pAllowIntent = NotificationPendingIntentFactory
					.createFromRequest(this, req, Util.ON, notifNum++);

			// when we swipe away the notification
			b.setDeleteIntent(pDenyIntent);

			if (Util.canFake(op)) {
				PendingIntent pFakeIntent = NotificationPendingIntentFactory
						.createFromRequest(this, req, Util.FAKE, notifNum++);
				b.addAction(android.R.drawable.ic_menu_set_as, "Fake",
						pFakeIntent);
			}

			// set up message man
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.setBigContentTitle("Access Information");

			BitmapDrawable d = mIconManager.getIcon(req
					.getPermissionRequestingPackageKey());
			String commonName = mDatabase.getCommonName(req
					.getPermissionRequestingPackageKey());
			// Falls back to the raw package key when the database has no display name for it.
			if (commonName == null)
				commonName = req.getPermissionRequestingPackageKey();
			String msg = String.format("%s wants to access %s \n\n",
					commonName, Util.opToString(op));
			if (pending.size() > 1)
				msg += String.format("you have %s (or more) more access to approve",pending.size() - 1);
			style.bigText(msg);

			b.setContentText("Swipe down to respond")
					.setContentTitle("Protect My Privacy?")
					.addAction(android.R.drawable.ic_media_play, "Allow",
							pAllowIntent)
					.addAction(android.R.drawable.ic_lock_lock, "Deny",
							pDenyIntent).setStyle(style)
					.setSmallIcon(android.R.drawable.ic_dialog_alert)
					.setLargeIcon(d.getBitmap());
		} else {
			// Show information that we're tracking things in the background.

			b.setSmallIcon(android.R.drawable.checkbox_on_background)
					.setContentTitle("PMP is running..")
					.setContentText(".. in the background to protect you")
					.setLargeIcon(myIcon);

			// Tapping the idle notification opens MainActivity; NEW_TASK is needed because a
			// service is not an activity context.
			Intent startPMPAppIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pStartPMPAppIntent = PendingIntent.getActivity(
					getApplicationContext(), 0,
					startPMPAppIntent, 0);
			b.setContentIntent(pStartPMPAppIntent);

		}
		n = b.build();
		notificationManager.notify(notificationID, n);
		return n;
	}

	/**
	 * Reads one request per connection, writes at most one response and always closes the socket.
	 * The restricted stream accepts only the listed classes; any other object read gets no reply.
	 */
	final void respond(final Socket newConn){
		Thread th = new Thread(){
			public void run(){
				try{
					// Created before the input stream because an ObjectOutputStream writes its
					// header at once, so the client's ObjectInputStream constructor does not
					// block.
					ObjectOutputStream oOut = new ObjectOutputStream(newConn.getOutputStream());
					ObjectInputStream oIn = Util.restrictedObjectInputStream(newConn.getInputStream(),
							PermissionModeRequestImpl.class, StackTraceElement[].class, StackTraceElement.class);

					Object obj = oIn.readObject();
					if(obj instanceof PermissionModeRequest){
						PermissionModeRequest currReq =(PermissionModeRequest)obj;
						// determine the mode
						int op = currReq.getOpNum();
						int result;

	    				// Determine the 3rd party library if present. If null then assume needs prompt.
	    				StackTraceElement[] stacktrace = currReq.getStackTrace();
						String permissionRequestingPackageKey;
	    				String appRequestingPackageName;
	    				// If any frame matches a library prefix, that prefix is the permission key
	    				// and the UID's package is the app; otherwise both are the UID's package
	    				// name.
	    				permissionRequestingPackageKey = getThirdPartyLib(stacktrace);

						// then not a 3rd party library
	    				if(permissionRequestingPackageKey == null) {
	    					permissionRequestingPackageKey = mPackageManager.getNameForUid(currReq.getUid());
	    					appRequestingPackageName = permissionRequestingPackageKey;
	    				}
	    				// Else, the application requesting the permission
	    				else {
	    					appRequestingPackageName = mPackageManager.getNameForUid(currReq.getUid());
						}
	    				// Don't interfere with PMP itself or with the hooking and root tools
	    				if (permissionRequestingPackageKey != null
	    						&& !permissionRequestingPackageKey.equals("com.ixnerio.androidpmp")
	    						&& !permissionRequestingPackageKey.equals("de.robv.android.xposed.installer")
	    						&& !permissionRequestingPackageKey.equals("eu.chainfire.supersu")
	    						&& !permissionRequestingPackageKey.equals("com.saurik.substrate")    							
	    						&& packageNameNotInStackTrace(stacktrace, "com.google.android")) {

	    					// Get the mode.
	    					result = mDatabase.getMode(permissionRequestingPackageKey,op);
	    					// The worker blocks in promptUserForInput until some mode is stored
	    					// for this key and op, then rereads it.
	    					if (result == Util.UNKNOWN) {
	    						logger.e("request sent repackaged as an ad request: " + currReq.toString());
	    						String[] stringStackTrace = stackTraceToString(stacktrace); 
	    						promptUserForInput(new PermissionModeRequestCommand(permissionRequestingPackageKey, appRequestingPackageName, op, stringStackTrace));
	    						result = mDatabase.getMode(permissionRequestingPackageKey,op);
	    					}
	    				}
	    				else {
	    					// Null keys (getNameForUid returns null for an unknown UID), the
	    					// excluded packages, and any stack containing a frame that mentions
	    					// the given prefix are all answered ON without consulting the
	    					// database.
	    					result = Util.ON;
	    				}
	    					
	    				logger.w("responed with " + result + " for request " + currReq.toString());
	    				oOut.writeObject(new PermissionModeResponse(result));
	    				oOut.flush();
    				}
				}catch (Exception e){
					logger.e(e);
				} finally {
					// Closing in finally means the connection is closed even after read, lookup or
					// write errors.
					try{
						newConn.close();
					} catch (IOException e){}
				}
			}
		};
		exec.execute(th);
	}
	
	/**
	 * Returns false as soon as any frame's string form contains packageName as a substring; an
	 * empty trace gives true.
	 */
	private Boolean packageNameNotInStackTrace(StackTraceElement[] stacktrace, String packageName) {
		String[] stringtrace = stackTraceToString(stacktrace);
		for(String line : stringtrace) {
			if (line.contains(packageName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps frame order; an empty trace gives an empty array.
	 */
	private String[] stackTraceToString(StackTraceElement[] stacktrace) {
		String[] stringStackTrace = new String[stacktrace.length];
		for (int i = 0; i < stacktrace.length; i++) {
			stringStackTrace[i] = stacktrace[i].toString();
		}
		return stringStackTrace;
	}

	/* will block until the user decides the access */
	private void promptUserForInput(PermissionModeRequestCommand cmd) {
		// The toast goes through the Handler created in onCreate, since this runs on a worker
		// thread. wait releases the lock so onStartCommand can enter. The loop rechecks the mode
		// after each wake because notifyAll wakes waiters for every package and op; interrupts are
		// swallowed, so the thread keeps waiting.
		synchronized(lock) {
			toastHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PMPService.this,
							"PMP needs your response in the Notifications! Swipe down from the top", Toast.LENGTH_LONG)
							.show();
				}
			});
			pending.add(cmd);
			constructAndPostNotification();
			while (mDatabase.getModeNoLock(cmd.getPermissionRequestingPackageKey(), cmd.getOp()) == Util.UNKNOWN) {
				try {
					logger.e("waiting on user response for " + cmd.getPermissionRequestingPackageKey() + " op " + Util.opToString(cmd.getOp()));
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Returns the first prefix the database matches, scanning frames in array order, or null if no
	 * frame matches.
	 */
	private String getThirdPartyLib(StackTraceElement[] stackTrace){
		String result;
		for (StackTraceElement ele : stackTrace) {
			result = mDatabase.getThirdPartyLibraryPrefix(ele.getClassName());
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startID) {

		// Only intents flagged as responses are handled; a null intent from a sticky restart just
		// returns.
		if (intent != null
				&& intent
				.getBooleanExtra(
						NotificationPendingIntentFactory.IS_RESPONSE_TAG,
						false)) {
			PermissionModeResponse response = NotificationPendingIntentFactory.parseIntent(intent);
			int result = response.getResponse();
			int op = response.getCmd().getOp();
			String packageName = response.getCmd().getPermissionRequestingPackageKey();
			// The mode is stored before notifying, so woken waiters see a known mode and leave
			// their loop. Every equal command is removed from the queue, then the notification is
			// reposted showing the next head or the idle status.
			mDatabase.storeMode(packageName, op, result);
			PermissionModeRequestCommand cmd = response.getCmd();

			synchronized(lock) {
				while (pending.contains(cmd)) {
					pending.remove(cmd);
				}
				lock.notifyAll();
				constructAndPostNotification();
			}
			
		}

		// Asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// try to clean-up.
		this.unregisterReceiver(this.receiver);
		
		this.mDatabase.shutdown();
		// Closing sock makes accept throw, ending the listening thread; exec.shutdown lets
		// submitted tasks finish but accepts no new ones.
		if (this.sock != null){
			try {
				this.sock.close();
			} catch (IOException e) {}
		}
		this.exec.shutdown();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(Intent i) {
		// Returning false means onRebind is not called on later binds.
		this.mDatabase.backupData();
		return false;
	}

	public static String getPackagePrefix() {
		return packagePrefix;
	}

	/**
	 * The prefix is static, so setting it changes it for every instance.
	 */
	public static void setPackagePrefix(String packagePrefix) {
		PMPService.packagePrefix = packagePrefix;
	}
}
