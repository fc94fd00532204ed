package com.cysanix.trring;

import android.content.Context;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class LockActivity extends RelativeLayout {

    public enum SecurityType {
        NONE(0), PIN(1), PATTERN(2), TIME_PIN(3);

        private final int value;

        SecurityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SecurityType fromInt(int value) {
            for (SecurityType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    public LockActivity(Context context, WindowManager mgr, RotaryLockApplication application) {
        super(context);
    }

    public void onResume() {
    }
}
