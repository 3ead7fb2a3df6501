/*
 * Checks UcPlugin under Robolectric against the SDK classes and a local login server. setUp
 * replaces UP.act and service.config and clears the SDK's order status, as all three are static
 * and outlive a test. SDK events run on the main looper, so tests push them with idle(), and
 * answer() joins exec, an optional hand-posted event and polling until the reply fills result and
 * ret.
 */
package com.eq4096.up.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;

import cn.uc.gamesdk.UCGameSdk;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.IReply;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.utils.Http;
import com.sun.net.httpserver.HttpServer;

import gameserver.UcLoginServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UcPluginTest {
    /**
     * The uc_params string; paramsWithoutAppkeyLeaveInitAtZero drops appkey from it to block the
     * start.
     */
    static final String PARAMS = "{\"game_id\":7,\"appid\":\"a1\",\"appkey\":\"k1\",\"appname\":\"Game\"}";
    /**
     * price is in hundredths: 199 reaches the SDK as 1.99 yuan, and fee_id reaches it as pay code
     * f9.
     */
    static final String PAY = "{\"method\":\"pay\",\"orderId\":\"o1\",\"data\":{\"item_name\":\"gems\","
            + "\"price\":199,\"callbackurl\":\"http://127.0.0.1/cb\",\"fee_id\":\"f9\"}}";
    /**
     * A method the plugin does not list; the tests that send it expect the reply to come from the
     * SDK event they post by hand.
     */
    static final String NONE = "{\"method\":\"none\"}";
    static HttpServer server;

    IPlugin plugin;
    String result;
    int ret;

    @BeforeClass
    public static void startServer() throws Exception {
        server = UcLoginServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
        service.config = new JSONObject().put("uc_params", PARAMS).put("login_enable", "UC")
                .put("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The SDK is a singleton, so a status set by one test would make every later pay answer
        // paid.
        UCGameSdk.defaultSdk().setOrderStatus(null);
    }

    @After
    public void tearDown() {
        if (plugin != null) {
            plugin.onDestroy("", null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a request, then an SDK event if event > 0, and waits for the reply. */
    JSONObject answer(String request, int event, Object data) throws Exception {
        result = null;
        plugin.exec(request, (IReply) (r, n) -> {
            ret = n;
            result = r;
        });
        // Posted after exec, so the plugin already has the reply handle; 0 means no event.
        if (event > 0) {
            UCGameSdk.defaultSdk().post(event, data);
        }
        // Waits at most 200 rounds of 25 ms, about 5 s; with no reply, result stays null and the
        // JSONObject constructor throws, failing the test.
        for (int i = 0; i < 200 && result == null; i++) {
            idle();
            Thread.sleep(25);
        }
        return new JSONObject(result);
    }

    @Test
    public void getInfoListsLoginOnlyForLoginEnableUC() throws Exception {
        plugin = new UcPlugin();
        // login_enable is compared case-sensitively, and getInfo reads it on each call: "UC" lists
        // login, "uc" leaves it out.
        assertEquals("[\"login\",\"exit_game\",\"pay\"]",
                new JSONObject(plugin.getInfo()).getJSONArray("support").toString());
        service.config.put("login_enable", "uc");
        assertEquals("[\"exit_game\",\"pay\"]", new JSONObject(plugin.getInfo()).getJSONArray("support").toString());
    }

    @Test
    public void startSetsInitAndTheInitEventsSetPayInit() throws Exception {
        plugin = new UcPlugin();
        // uc_init is set during construction, while uc_pay_init waits for the init event (1) that
        // idle delivers; event 2 sets it back to 0.
        assertEquals(1, service.config.getInt("uc_init"));
        assertFalse(service.config.has("uc_pay_init"));
        idle();
        assertEquals(1, service.config.getInt("uc_pay_init"));
        UCGameSdk.defaultSdk().post(2, "init failed");
        idle();
        assertEquals(0, service.config.getInt("uc_pay_init"));
    }

    @Test
    public void paramsWithoutAppkeyLeaveInitAtZero() throws Exception {
        // org.json removes a key put with null, so these params have no appkey.
        service.config.put("uc_params", new JSONObject(PARAMS).put("appkey", null).toString());
        plugin = new UcPlugin();
        assertEquals(0, service.config.getInt("uc_init"));
    }

    @Test
    public void onResumeStartsTheSdkOnceThereIsAnActivity() throws Exception {
        Activity act = UP.act;
        // Without an activity the constructor leaves the SDK unstarted; onResume starts it once
        // UP.act is back.
        UP.act = null;
        plugin = new UcPlugin();
        plugin.onResume("", null);
        assertEquals(0, service.config.getInt("uc_init"));
        UP.act = act;
        plugin.onResume("", null);
        assertEquals(1, service.config.getInt("uc_init"));
    }

    @Test
    public void loginGetsTheServerUserThenAnswersFromTheCache() throws Exception {
        plugin = new UcPlugin();
        JSONObject first = answer("{\"method\":\"login\"}", 0, null);
        assertEquals(0, ret);
        // The server gives one id per sid, so posting the same sid straight to it must give the
        // userId the plugin answered.
        String sid = first.getJSONObject("data").getString("sid");
        JSONObject server = new JSONObject(Http.http_post(service.config.getString("api_url") + "UC/login",
                "{\"data\":{\"sid\":\"" + sid + "\"}}"));
        assertEquals(server.getJSONObject("data").getInt("id"), first.getInt("userId"));
        // The SDK hands out a random sid on each login, so a second answer with the same sid shows
        // that no second SDK login ran.
        JSONObject second = answer("{\"method\":\"login\"}", 0, null);
        assertEquals(0, ret);
        assertEquals(first.getInt("userId"), second.getInt("userId"));
        assertEquals(sid, second.getJSONObject("data").getString("sid"));
    }

    @Test
    public void loginFailuresAnswerNonZero() throws Exception {
        plugin = new UcPlugin();
        // Event 4 with an empty sid makes the server answer ret 1, which the plugin passes on as a
        // non-zero reply with an error.
        JSONObject refused = answer(NONE, 4, "");
        assertNotEquals(0, ret);
        assertTrue(refused.has("error"));
        // Event 5 is an SDK login failure, answered -2 with its message as error.
        JSONObject failed = answer(NONE, 5, "sdk login failed");
        assertEquals(-2, ret);
        assertEquals("login", failed.getString("method"));
        assertEquals("sdk login failed", failed.getString("error"));
        // Adding none/ sends the login to /none/UC/login, which the server has no context for; it
        // answers 404, http_post throws, and the plugin answers -2.
        service.config.put("api_url", service.config.getString("api_url") + "none/");
        JSONObject down = answer(NONE, 4, "s1");
        assertEquals(-2, ret);
        assertEquals("login", down.getString("method"));
        assertTrue(down.has("error"));
    }

    @Test
    public void unpaidOrderReachesTheSdkInYuanWithPayCode() throws Exception {
        plugin = new UcPlugin();
        // With no order status set, the SDK answers unpaid (event 8), and the plugin replies -2
        // with the SDK text as uc_data.
        JSONObject r = answer(PAY, 0, null);
        assertEquals(-2, ret);
        assertEquals("pay_result", r.getString("method"));
        assertEquals("order o1 of 1.99 yuan at pay code f9 not paid", r.getString("uc_data"));
    }

    @Test
    public void orderStatusDecidesThePayResult() throws Exception {
        plugin = new UcPlugin();
        // "00" answers ret 0 with the SDK's response JSON in uc_data; "02" answers -2, both in ret
        // and in the reply's own ret field.
        UCGameSdk.defaultSdk().setOrderStatus("00");
        JSONObject paid = answer(PAY, 0, null);
        assertEquals(0, ret);
        assertEquals("pay_result", paid.getString("method"));
        assertEquals("o1", new JSONObject(paid.getString("uc_data")).getString("CP_ORDER_ID"));
        UCGameSdk.defaultSdk().setOrderStatus("02");
        assertEquals(-2, answer(PAY, 0, null).getInt("ret"));
        assertEquals(-2, ret);
    }

    @Test
    public void badOrderOrPayBeforeStartAnswersError() throws Exception {
        Activity act = UP.act;
        // UP.act is null only during construction, so the SDK stays unstarted and a pay answers -2
        // with an error until onResume starts it.
        UP.act = null;
        plugin = new UcPlugin();
        UP.act = act;
        JSONObject early = answer(PAY, 0, null);
        assertEquals(-2, ret);
        assertEquals("pay_result", early.getString("method"));
        assertTrue(early.has("error"));
        plugin.onResume("", null);
        JSONObject bad = answer(PAY.replace("item_name", "name"), 0, null);
        assertEquals(-2, ret);
        assertEquals("pay_result", bad.getString("method"));
        assertTrue(bad.getString("error").contains("item_name"));
    }

    @Test
    public void confirmedExitFinishesAndKillsOneSecondLater() {
        plugin = new UcPlugin();
        // No reply handle is passed, so a confirmed exit is checked by its effects: the activity
        // finishes, and moving the looper clock 999 ms and then 1 ms shows the process is killed
        // at exactly 1000 ms.
        plugin.exec("{\"method\":\"exit_game\"}", null);
        idle();
        assertTrue(UP.act.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cancelledExitAnswersCancel() throws Exception {
        plugin = new UcPlugin();
        // Event 16 with cancel is answered -2 with method exit_game, and the activity keeps
        // running.
        JSONObject r = answer(NONE, 16, "cancel");
        assertEquals(-2, ret);
        assertEquals("exit_game", r.getString("method"));
        assertEquals("cancel", r.getString("error"));
        assertFalse(UP.act.isFinishing());
    }

    @Test
    public void onDestroyStopsTheSdkEvents() throws Exception {
        plugin = new UcPlugin();
        // idle delivers the init event posted at construction after onDestroy, yet uc_pay_init
        // stays unset and uc_init is back to 0.
        plugin.onDestroy("", null);
        idle();
        assertEquals(0, service.config.getInt("uc_init"));
        assertFalse(service.config.has("uc_pay_init"));
    }
}
