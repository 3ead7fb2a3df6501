package com.eq4096.up.core;

/**
 * A reply that is not an IReply throws ClassCastException; a null one throws NullPointerException.
 */
public class service_callback {
    /** Hands a result to the IReply that exec was given, on the calling thread. */
    public static void callback(Object reply, String result, int ret) {
        ((IReply) reply).reply(result, ret);
    }
}
