package com.eq4096.up.core;

/**
 * A plug-in of the core. The host calls getInfo once and exec for each request; exec answers
 * through service_callback.callback with the reply handle that it was given.
 */
public interface IPlugin {
    String getInfo();

    void exec(String src, Object reply);

    void onResume(String src, Object msg);

    void onPause(String src, Object msg);

    /**
     * UcPluginTest calls this after each test with an empty src and a null msg.
     */
    void onDestroy(String src, Object msg);

    void onActivityResult(String src, Object msg);

    void onNewIntent(String src, Object msg);
}
