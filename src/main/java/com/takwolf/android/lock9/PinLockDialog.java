/*
 * Builds the pad from the pinlockdialog layout and tags each key with its digit. Digits collect in
 * the pin buffer, and showDots fills one dot per digit. At PIN_LENGTH the buffer is copied and
 * cleared and the dots are emptied before the callback runs, so after a wrong PIN the pad is ready
 * for a new try.
 */
package com.takwolf.android.lock9;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cysanix.trring.R;

/**
 * The PIN pad: ten digit keys and four dots that fill as digits come. After the fourth digit the
 * callback gets the PIN and the pad clears.
 */
public class PinLockDialog extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the four entered digits as one string, such as "0427".
     */
    public interface CallBack {
        void onFinish(String pin);
    }

    private static final int PIN_LENGTH = 4;
    private static final int[] KEY_IDS = {R.id.img_big_circle_0, R.id.img_big_circle_1,
            R.id.img_big_circle_2, R.id.img_big_circle_3, R.id.img_big_circle_4,
            R.id.img_big_circle_5, R.id.img_big_circle_6, R.id.img_big_circle_7,
            R.id.img_big_circle_8, R.id.img_big_circle_9};
    private static final int[] DOT_IDS = {R.id.img_small_circle_1, R.id.img_small_circle_2,
            R.id.img_small_circle_3, R.id.img_small_circle_4};

    private final StringBuilder pin = new StringBuilder();
    private CallBack callBack;

    public PinLockDialog(Context context) {
        this(context, null);
    }

    public PinLockDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.pinlockdialog, this, true);
        for (int digit = 0; digit < KEY_IDS.length; digit++) {
            View key = findViewById(KEY_IDS[digit]);
            // The tag is an Integer, which StringBuilder.append writes as its digit.
            key.setTag(digit);
            key.setOnClickListener(this);
        }
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onClick(View key) {
        pin.append(key.getTag());
        if (pin.length() < PIN_LENGTH) {
            showDots();
            return;
        }
        String entered = pin.toString();
        // Cleared before the callback, so the callback sees an empty pad.
        pin.setLength(0);
        showDots();
        // With no callback set, the entered PIN is dropped.
        if (callBack != null) {
            callBack.onFinish(entered);
        }
    }

    /**
     * With two digits entered, dots 0 and 1 show filled and dots 2 and 3 show empty.
     */
    private void showDots() {
        for (int i = 0; i < DOT_IDS.length; i++) {
            ((ImageView) findViewById(DOT_IDS[i])).setImageResource(
                    i < pin.length() ? R.drawable.small_circle_filled : R.drawable.small_circle);
        }
    }
}
