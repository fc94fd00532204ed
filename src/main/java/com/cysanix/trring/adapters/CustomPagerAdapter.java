package com.cysanix.trring.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;

public class CustomPagerAdapter extends PagerAdapter {

    private final int size;

    public CustomPagerAdapter(Context context, boolean isDialerSelector, int size) {
        this.size = size;
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
