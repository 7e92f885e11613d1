/*
 * Supplies the settings screen's fixed list of six action labels to a ListView, inflating a row
 * layout and writing each position's label into its text view. The labels are handed to
 * ArrayAdapter, and getView reads the same static list by position.
 */
package com.ixnerio.androidpmp.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnerio.androidpmp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsPageListViewAdapter extends ArrayAdapter<String> {

    /**
     * Positions 0 to 5 here are the cases SettingsPage.onItemClick switches on, so reordering or
     * inserting a label changes which action a row runs.
     */
    private static final List<String> SETTING_ITEMS = new ArrayList<String>(Arrays.asList("About PMP", "Send Feedback Email", "Set All Permissions to Ask","Set All Protected App Permissions to Ask",
                                                                                    "Set System App Permissions to Ask","Set Third Party Library Permissions to Ask"));

    private final Context context;

    public SettingsPageListViewAdapter(Context context,
                                       int textViewResourceId) {
        super(context, textViewResourceId, SETTING_ITEMS);
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the position itself, e.g. the fourth row has id 3.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled convertView is reused as is, and only a null one is inflated, with no
            // parent passed.
            rowView = inflater.inflate(R.layout.listview_row, null);
        }
        TextView itemName = (TextView) rowView.findViewById(R.id.Data_Type);

        itemName.setText(SETTING_ITEMS.get(position));
        return rowView;
    }
}
