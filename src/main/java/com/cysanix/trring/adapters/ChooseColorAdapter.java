package com.cysanix.trring.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ChooseColorAdapter extends ArrayAdapter<String> {

    public ChooseColorAdapter(Context context, int resource, ArrayList<String> colors) {
        super(context, resource, colors);
    }
}
