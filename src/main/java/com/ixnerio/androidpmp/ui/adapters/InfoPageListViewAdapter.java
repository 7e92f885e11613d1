/*
 * Lists op numbers held as strings. Each row shows the op's icon and readable name, plus a
 * protection label from the subclass's loadPermission, colored by its value. Icons come from
 * ApplicationAdapter.imageLookUp on the op's readable name, matching the application list.
 */
package com.ixnerio.androidpmp.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.R;
import com.ixnerio.androidpmp.Util;

import java.util.List;

public abstract class InfoPageListViewAdapter extends ArrayAdapter<String> {
	
	private static final Logger logger = Logger.getLogger(InfoPageListViewAdapter.class);
	private final Context context;
	/**
	 * Read by getCount and getView; the same list is handed to ArrayAdapter.
	 */
	private List<String> opList;

	public InfoPageListViewAdapter(Context context, int textViewResourceId,
			List<String> opList) {
		super(context, textViewResourceId, opList);
		this.context = context;
		this.opList = opList;
	}

	@Override
	public int getCount() {
		return opList != null ? opList.size() : 0;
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
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listview_row, null);
		}
		// A null entry leaves the row as inflated or recycled; a non-null entry must parse as an
		// integer or parseInt throws.
		String row = opList.get(position);
		
		if (row != null) {
			int op = Integer.parseInt(opList.get(position));
			String readablePermission = loadPermission(op);
			TextView dataType = (TextView) view.findViewById(R.id.Data_Type);
			// An ImageSpan over three spaces draws the icon in their place, and the name is
			// appended after three more spaces, giving icon, gap and name in one TextView.
			SpannableString text1 = new SpannableString("   ");
			ImageSpan is1 = new ImageSpan(context,  ApplicationAdapter.imageLookUp(Util.opToString(op)));
			text1.setSpan(is1, 0, text1.length(), 0);
			dataType.setText(
					TextUtils.concat(text1)
					);
			SpannableString text2 = new SpannableString("   "+Util.opToString(op));
			dataType.append(text2);
			TextView config = (TextView) view.findViewById(R.id.Protection_Type);
			config.setText(readablePermission);
			// Any label other than Allow, Deny or Ask, Fake included, is drawn cyan; a null label
			// would make equals throw.
			if(readablePermission.equals("Allow"))
				config.setTextColor(Color.GREEN);
			else if(readablePermission.equals("Deny"))
				config.setTextColor(Color.RED);
			else if(readablePermission.equals("Ask"))
				config.setTextColor(Color.WHITE);
			else
				config.setTextColor(Color.CYAN);
		}
		return view;
	}

	protected abstract String loadPermission(int op);

}
