/*
 * Plays the host against a real UcPlugin: it sets an activity and the shared config from the file
 * named by uc.config, prints getInfo, then sends each non-blank line of the uc.requests file to
 * exec and prints its reply, calling onDestroy at the end.
 */
package com.eq4096.up.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.IReply;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Does the host's part: run with -Duc.config=SETTINGS -Duc.requests=REQUESTS (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UcExample {
    @Test
    public void run() throws Exception {
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
        service.config = new JSONObject(Files.readString(Paths.get(System.getProperty("uc.config"))));
        IPlugin plugin = new UcPlugin();
        System.out.println("getInfo: " + plugin.getInfo());
        for (String request : Files.readAllLines(Paths.get(System.getProperty("uc.requests")))) {
            if (request.isBlank()) {
                continue;
            }
            AtomicReference<String> answer = new AtomicReference<>();
            plugin.exec(request, (IReply) (result, ret) -> answer.set("ret " + ret + ": " + result));
            // Waits up to 100 rounds of looper idle and a 50 ms sleep, about 5 s, stopping early
            // on a reply or once an exit has finished the activity.
            for (int i = 0; i < 100 && answer.get() == null && !UP.act.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // A request that got no reply prints null.
            System.out.println("> " + request + "\n< " + answer.get());
        }
        System.out.println("activity finishing: " + UP.act.isFinishing());
        plugin.onDestroy("", null);
    }
}
