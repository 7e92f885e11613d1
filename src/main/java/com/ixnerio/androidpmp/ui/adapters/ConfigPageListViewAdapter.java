/*
 * Lists candidate permission mode values, one row each. Each row shows the value's readable label,
 * colored by kind, and the row whose value equals the current mode from the subclass's
 * getCurrValue is highlighted. getCurrValue is called once per row drawn.
 */
package com.ixnerio.androidpmp.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnerio.androidpmp.R;
import com.ixnerio.androidpmp.Util;

import java.util.List;

public abstract class ConfigPageListViewAdapter extends ArrayAdapter<Integer> {

	private final Context mContext;
	private final List<Integer> mAllPermissionValues;
	public ConfigPageListViewAdapter(Context context, int textViewResourceId,
			List<Integer> allPermissionValues) {
		super(context, textViewResourceId, allPermissionValues);
		mContext = context;
		mAllPermissionValues = allPermissionValues;
	}

	@Override
	public int getCount() {
		return mAllPermissionValues != null ? mAllPermissionValues.size() : 0;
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
			view = inflater.inflate(R.layout.listview_row, null);
		}
		TextView dataType  = (TextView) view.findViewById(R.id.Data_Type_Config);			
		dataType.setText(Util.getReadablePermission(mAllPermissionValues.get(position)));
		// When none of the four checks below sets a color, the text keeps whatever color the row
		// view already had.
		if(Util.getReadablePermission(mAllPermissionValues.get(position)) == "Allow")
		{
			dataType.setTextColor(Color.GREEN);
		}
		if(Util.getReadablePermission(mAllPermissionValues.get(position)) == "Deny")
		{
			dataType.setTextColor(Color.RED);
		}
		if(Util.getReadablePermission(mAllPermissionValues.get(position)) == "Ask")
		{
			dataType.setTextColor(Color.WHITE);
		}
		if(Util.getReadablePermission(mAllPermissionValues.get(position)) == "Fake")
		{
			dataType.setTextColor(Color.CYAN);
		}
		// The Integer from the list is unboxed, so the values compare numerically: with values [0,
		// 1, 2] and current mode 1 only the second row is highlighted. Every other row is reset to
		// transparent, so a recycled view loses an old highlight.
		if(mAllPermissionValues.get(position) == this.getCurrValue(mContext))
		{
			view.setBackgroundColor(Color.rgb(51, 181, 229));
		}
		else
		{
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		return view;
	}

	protected abstract int getCurrValue(Context context);
}
