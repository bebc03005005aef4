/*
 * Shows each restore entry's first string in a dialog_load_item row, reusing the recycled row view
 * when the list passes one in.
 */
package com.gmail.g30310.planet.core01;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogLoadItemAdapter extends ArrayAdapter<DialogLoadItem> {
	private ArrayList<DialogLoadItem> items;
	private LayoutInflater inflater;
	
	public DialogLoadItemAdapter(Context context, int resId, ArrayList<DialogLoadItem> src) {
		super(context, resId, src);
		items = src;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // The row is inflated without a parent, so the layout parameters on the XML root are not
        // applied.
        if (v == null)
        	v = inflater.inflate(R.layout.dialog_load_item, null);
        
        // Reads from the same list passed to super, so the adapter's count and these positions
        // match.
        DialogLoadItem p = items.get(position);
        if (p != null) {
            TextView tv = (TextView) v.findViewById(R.id.text1);
            if (tv != null)
                tv.setText(p.first);
        }
        return v;
	}
}
