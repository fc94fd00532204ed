/*
 * Shows a swipeable pager of either dialer or finger-stop designs, chosen by the
 * "IsDialerSelector" intent extra, and stores the picked index in the "RotaryLockPref"
 * preferences. onCreate sets the background from a saved image file or the system wallpaper, takes
 * the design count from a resource array, reads the stored index and opens the pager on it. Page
 * swipes and the prev and next buttons keep selected and the "n/size" menu title in step, and
 * those updates use itemCurrentImage, which onCreateOptionsMenu assigns. saveImage writes the
 * pager's current index under the matching key and leaves the screen.
 */
package com.cysanix.trring;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cysanix.trring.adapters.CustomPagerAdapter;

import java.io.File;

public class DialerSelectorActivity extends Activity {

    SharedPreferences sharedPreferences;
    private RelativeLayout parentLayout;
    private ViewPager dialerViewPager;
    /**
     * size is the design count from the resource array, and selected is the zero-based page shown.
     */
    private int size, selected;
    private MenuItem itemCurrentImage;
    private boolean isDialerSelector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer_selector);

        sharedPreferences = getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);

        parentLayout = (RelativeLayout) findViewById(R.id.parent);
        // A saved "background.jpg" in the app's files directory is used only when the
        // "UseCustomBackground" flag is set.
        if(sharedPreferences.getBoolean("UseCustomBackground",false)) {
            File background = new File(getFilesDir().getPath(), "background.jpg");
            parentLayout.setBackground(Drawable.createFromPath(background.getAbsolutePath()));
        }
        else {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            parentLayout.setBackground(wallpaperManager.getDrawable());
        }

        dialerViewPager = (ViewPager) findViewById(R.id.dialerViewPager);
        // A missing extra defaults to the dialer list.
        isDialerSelector = getIntent().getBooleanExtra("IsDialerSelector", true);
        if(isDialerSelector)
        {
            setTitle("Select Dialer");
            TypedArray images = getResources().obtainTypedArray(R.array.dialer_images);
            // Only the length is needed, so the typed array is recycled straight away.
            size = images.length();
            images.recycle();
            // Index 0, the first design, is used when nothing has been saved yet.
            selected = sharedPreferences.getInt("DialerImage",0);
        }
        else
        {
            setTitle("Select Finger-Stop");
            TypedArray images = getResources().obtainTypedArray(R.array.finger_stop_images);
            size = images.length();
            images.recycle();
            selected = sharedPreferences.getInt("FingerStop",0);
        }
        CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(this, isDialerSelector, size);

        dialerViewPager.setAdapter(customPagerAdapter);
        dialerViewPager.setCurrentItem(selected);

        dialerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selected = position;
                // The title is one-based, so page 2 of 5 shows "3/5".
                itemCurrentImage.setTitle((position + 1) + "/" + size);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    public void prevImage(View v)
    {
        // Moves back only from page 1 or higher, and otherwise shows a toast at the first design.
        if(dialerViewPager.getCurrentItem()>0)
        {
            selected = dialerViewPager.getCurrentItem() - 1;
            dialerViewPager.setCurrentItem(selected);
            itemCurrentImage.setTitle((selected + 1) + "/" + size);
        }
        else
            Toast.makeText(DialerSelectorActivity.this, "Reached to start, Go right side for more designs.", Toast.LENGTH_SHORT).show();
    }
    public void nextImage(View v)
    {
        // The last valid page is size - 1, so with 5 designs a move is made only from pages 0 to
        // 3.
        if(dialerViewPager.getCurrentItem()<size-1)
        {
            selected = dialerViewPager.getCurrentItem() + 1;
            dialerViewPager.setCurrentItem(selected);
            itemCurrentImage.setTitle((selected + 1) + "/" + size);
        }
        else
            Toast.makeText(DialerSelectorActivity.this, "Reached to end, Go left side for more designs.", Toast.LENGTH_SHORT).show();

    }

    /**
     * Saves the pager's current item rather than the selected field, under the key that matches
     * the mode from onCreate.
     */
    public void saveImage(View v)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(isDialerSelector)
            editor.putInt("DialerImage", dialerViewPager.getCurrentItem());
        else
            editor.putInt("FingerStop", dialerViewPager.getCurrentItem());
        // commit writes synchronously, so the value is stored before the screen closes.
        editor.commit();
        Toast.makeText(DialerSelectorActivity.this, "Changes saved.", Toast.LENGTH_SHORT).show();
        // Closes this screen the same way the back button does.
        onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialer_selector_menu, menu);
        // The menu item is captured here because the page listener and the prev and next buttons
        // rewrite its title.
        itemCurrentImage = menu.findItem(R.id.action_current);
        itemCurrentImage.setTitle((selected + 1) + "/" + size);
        return true;
    }
}
