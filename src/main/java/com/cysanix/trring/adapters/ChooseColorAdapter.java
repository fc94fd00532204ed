/*
 * Shows colour strings, one cell each. getView inflates the given cell layout only when no
 * recycled cell is passed, then paints that cell's chooseIcon view with the item's colour.
 */
package com.cysanix.trring.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cysanix.trring.R;

import java.util.ArrayList;

public class ChooseColorAdapter extends ArrayAdapter<String> {

    /**
     * The cell layout id, kept for inflating new cells.
     */
    private final int resource;

    public ChooseColorAdapter(Context context, int resource, ArrayList<String> colors) {
        super(context, resource, colors);
        this.resource = resource;
    }

    // Each cell is filled with its "#RRGGBB" colour.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        convertView.findViewById(R.id.chooseIcon).setBackgroundColor(Color.parseColor(getItem(position)));
        return convertView;
    }
}
