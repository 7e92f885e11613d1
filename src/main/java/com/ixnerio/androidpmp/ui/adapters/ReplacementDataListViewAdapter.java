/*
 * Shows a list of replacement data strings, one per row, as plain text in the Data_Type view of
 * the shared listview_row layout.
 */
package com.ixnerio.androidpmp.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnerio.androidpmp.R;

import java.util.List;

public class ReplacementDataListViewAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final List<String> replacementDataItems;

	public ReplacementDataListViewAdapter(Context context, int textViewResourceId,
			List<String> replacementDataItems) {
		// getCount is not overridden, so ArrayAdapter counts the same list passed here.
		super(context, textViewResourceId, replacementDataItems);
		this.context = context;
		this.replacementDataItems = replacementDataItems;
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
		// Only the Data_Type text is set, so every other view in listview_row keeps its inflated
		// or recycled state.
		TextView dataType  = (TextView) view.findViewById(R.id.Data_Type);			
		dataType.setText(replacementDataItems.get(position));
		return view;
	}

}
