/*
 * Pages through the dialer or finger-stop designs, chosen by isDialerSelector. The caller's size
 * is the page count, and each position is an index into the same resource arrays LockActivity
 * reads. Pages are inflated when the pager asks for them, added to the container, and removed
 * again in destroyItem.
 */
package com.cysanix.trring.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysanix.trring.R;

public class CustomPagerAdapter extends PagerAdapter {

    private final Context context;
    private final boolean isDialerSelector;
    private final int size;

    public CustomPagerAdapter(Context context, boolean isDialerSelector, int size) {
        this.context = context;
        this.isDialerSelector = isDialerSelector;
        this.size = size;
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view serves as its own key object, so a page matches only itself.
        return view == object;
    }

    // Page i shows design i of the dialer or finger-stop images.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_view_pager, container, false);
        TypedArray images = context.getResources().obtainTypedArray(
                isDialerSelector ? R.array.dialer_images : R.array.finger_stop_images);
        ((ImageView) view.findViewById(R.id.selectedDialer)).setImageResource(images.getResourceId(position, -1));
        // The TypedArray is recycled right after its one id is read.
        images.recycle();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
