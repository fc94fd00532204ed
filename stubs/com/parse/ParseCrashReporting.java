/*
 * Stand-in for Parse's crash reporting service, which no registry serves. Enabling it is
 * accepted and nothing is ever sent anywhere.
 */
package com.parse;

import android.content.Context;

public class ParseCrashReporting {

    public static void enable(Context context) {
    }
}
