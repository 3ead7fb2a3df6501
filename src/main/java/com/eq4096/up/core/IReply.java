package com.eq4096.up.core;

/** The reply handle that the host gives to IPlugin.exec. */
public interface IReply {
    /**
     * In the tests ret is 0 on success and nonzero, such as -2, on failure.
     */
    void reply(String result, int ret);
}
