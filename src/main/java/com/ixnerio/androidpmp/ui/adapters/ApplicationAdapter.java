/*
 * Shows one row per package name: its icon from IconManager, its common name from
 * OpsPermissionDatabase, and a line of op icons built from the package's saved settings.
 * imageLookUp maps a readable op name to a drawable and is also called by InfoPageListViewAdapter,
 * so an op shows the same icon in both lists.
 */
package com.ixnerio.androidpmp.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ixnerio.androidpmp.AppSettings;
import com.ixnerio.androidpmp.IconManager;
import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.OpsPermissionDatabase;
import com.ixnerio.androidpmp.R;
import com.ixnerio.androidpmp.Util;

import java.util.List;

public class ApplicationAdapter extends ArrayAdapter<String> {
	private static final Logger logger = Logger.getLogger(ApplicationAdapter.class);
	
	private final Context mContext;
	private final OpsPermissionDatabase mDataBase;
	/**
	 * The same list handed to ArrayAdapter; getCount and getItem read it directly and treat null
	 * as empty.
	 */
	private final List<String> mPackages;
	public ApplicationAdapter(Context context, int textViewResourceId, List<String> packages) {
		super(context, textViewResourceId, packages);
		mContext = context;
		mDataBase = OpsPermissionDatabase.getInstance(context);
		mPackages = packages;
	}
	Drawable mDrawable;

	@Override
	public int getCount() {
		return mPackages != null ? mPackages.size() : 0;
	}
	
	@Override
	public String getItem(int position) {
		return mPackages != null ? mPackages.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Assign the view we are converting to a local variable
		View view = convertView;

		// Inflate the layout and set values of its widgets
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the root's layout parameters from the XML are not
			// applied against the list.
			view = inflater.inflate(R.layout.snippet_list_row, null);
		}

		// Name and icon are looked up on every call rather than stored in the row, so a recycled
		// view shows the package at its new position.
		String pkgKey = mPackages.get(position);
		Drawable icon = IconManager.getInstance(mContext).getIcon(pkgKey);
		String commonName = OpsPermissionDatabase.getInstance(mContext).getCommonName(pkgKey);
		TextView appName = (TextView) view.findViewById(R.id.app_name);
		TextView availOps = (TextView) view.findViewById(R.id.app_package);
		ImageView iconview = (ImageView)view.findViewById(R.id.app_icon);
		appName.setText(commonName);
		iconview.setImageDrawable(icon);
		this.loadPossiblePermissions(pkgKey,availOps);		
		return view;
	}
	
	private void loadPossiblePermissions(String pkgName, TextView availOps)
	{
		// Each saved op is a decimal string turned into its op number and readable name; an
		// ImageSpan over the whole name draws it as the icon, followed by a plain space, so ops
		// "0","1" give icon, space, icon, space.
		AppSettings appSettings = mDataBase.getSavedSettings(pkgName);
		// With no saved settings the text is not set, so a recycled row keeps its earlier text.
		if (appSettings != null) {
			List<String> ops = appSettings.getOpsInOrder();
			List<CharSequence> texts = Lists.newArrayList();
			for (String op : ops) {
				
				// Integer.parseInt throws on an op string that is not a decimal number, which
				// aborts drawing this row.
				ImageSpan is = new ImageSpan(mContext,  ApplicationAdapter.imageLookUp(Util.opToString(Integer.parseInt(op))));
				SpannableString text = new SpannableString(Util.opToString(Integer.parseInt(op)));
				text.setSpan(is, 0, text.length(), 0);
				texts.add(text);
				texts.add(" ");
			}
			// TextUtils.concat keeps each piece's spans, which joining them as plain strings would
			// drop.
			availOps.setText(
					TextUtils.concat(
							texts.toArray(new CharSequence[texts.size()])
					));
		}
	}
	
	/**
	 * Matches by substring in a fixed order and the first hit wins. "Emergency Messages(Receive)"
	 * contains "Messages(Receive)" and is checked first, so it gets its own icon. Names matching
	 * nothing get default_icon, while the two empty branches keep the post_notifications starting
	 * value.
	 */
	public static int imageLookUp(String opName)
	{
		int image = R.drawable.post_notifications;
		if(opName.contains("Fine Grained Location"))
			image = R.drawable.fine_location;
		else if(opName.contains("Coarse Grained Location"))
			image = R.drawable.coarse_location;
		else if(opName.contains("GPS"))
			image = R.drawable.gps;
		else if(opName.contains("Vibrate"))
			image = R.drawable.vibrate;
		else if(opName.contains("Contacts(Reading)")||opName.contains("Contacts(Writing)"))
			image = R.drawable.contacts;
		else if(opName.contains("Call Log(Reading)")||opName.contains("Call Log(Writing)"))
			image = R.drawable.call_log;
		else if(opName.contains("Calender(Reading)"))
			image = R.drawable.calendar_reading;
		else if(opName.contains("Calendar(Writing)"))
			image = R.drawable.calendar_writing;
		else if(opName.contains("Wifi"))
			image = R.drawable.wifi;
		else if(opName.contains("Post Notifications"))
			;// nothing
		else if(opName.contains("Neighboring Cellphones"))
			image = R.drawable.neighboring_cellphones;
		else if(opName.contains("Phone Call"))
			image = R.drawable.phone_call;
		else if(opName.contains("Messages(Read Logs)")||opName.contains("Messages(Edit Logs)"))
			image = R.drawable.messages;
		else if(opName.contains("Emergency Messages(Receive)"))
			image = R.drawable.emergency_messages;
		else if(opName.contains("Messages(Receive)")||opName.contains("Messages(Send)"))
			image = R.drawable.messages;
		else if(opName.contains("Multimedia Message(Receive)"))
			image = R.drawable.multimedia_messages;
		else if(opName.contains("RECEIVE_WAP_PUSH"))
			image = R.drawable.wap_push;
		else if(opName.contains("READ_ICC_SMS")||opName.contains("WRITE_ICC_SMS"))
			image = R.drawable.icc_sms;
		else if(opName.contains("Settings (Editing)"))
			image = R.drawable.settings;
		else if(opName.contains("SYSTEM_ALERT_WINDOW"))
			image = R.drawable.emergency_messages;
		else if(opName.contains("ACCESS_NOTIFICATIONS"))
			; //nothing
		else if(opName.contains("Camera"))
			image = R.drawable.camera;
		else if(opName.contains("Audio Input"))
			image = R.drawable.audio_input;
		else if(opName.contains("Audio Output"))
			image = R.drawable.audio_output;
		else if(opName.contains("Clipboard (Read)"))
			image = R.drawable.clipboard_read;
		else if(opName.contains("Clipboard(Write)"))
			image = R.drawable.clipboard_write;
		else if(opName.contains("TAKE_MEDIA_BUTTONS"))
			image = R.drawable.multimedia_messages;
		else if(opName.contains("Phone Unique ID"))
			image = R.drawable.phone_unique_id;
		else if(opName.contains("AUDIO_"))
			image = R.drawable.audio_output;
		else if(opName.contains("Mac Address"))
			image = R.drawable.mac_address;
		else
			image = R.drawable.default_icon;
		return image;
	}
}
