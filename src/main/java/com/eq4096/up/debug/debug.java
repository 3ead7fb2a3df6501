/*
 * Writes a message to the Android log at debug level under the tag UP.
 */
package com.eq4096.up.debug;

import android.util.Log;

public class debug {
    public static void out(String s) {
        Log.d("UP", s);
    }
}
