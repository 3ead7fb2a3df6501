package com.eq4096.up.core;

import android.app.Activity;

/**
 * One global activity; tests set it to null to model having none yet.
 */
public class UP {
    /** The activity that plug-ins work on; the host sets it. */
    public static Activity act;
}
