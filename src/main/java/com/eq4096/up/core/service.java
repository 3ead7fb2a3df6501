package com.eq4096.up.core;

import org.json.JSONObject;

/**
 * Tests replace config whole; plug-ins also write flags such as uc_init into it.
 */
public class service {
    /** The settings that the host and all plug-ins share. */
    public static JSONObject config = new JSONObject();
}
