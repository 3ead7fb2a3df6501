/*
 * Connects a plugin host to the UCGameSdk. The constructor starts SDK setup on the UI thread from
 * the JSON in service.config "uc_params", and exec then turns login, pay and exit requests into
 * SDK calls. The SDK answers later through the annotated methods of receiver. These rebuild a
 * reply from the last request kept in src and pass it, with a status code, to service_callback
 * with the stored reply handle. A successful SDK login is checked against the backend "UC/login"
 * endpoint on a background thread, and the user it returns is cached. Setup state is copied into
 * service.config as "uc_init" and "uc_pay_init".
 */
package com.eq4096.up.uc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.eq4096.up.utils.Http;

import org.json.JSONArray;
import org.json.JSONObject;

public class UcPlugin implements IPlugin {

    /**
     * Holds the JSON text last built by getInfo; if building fails, the earlier value (null at
     * first) is returned.
     */
    String info;

    /**
     * The reply handle and parsed request of the latest exec call; a newer exec call replaces
     * them, so pending SDK results go to the newest request.
     */
    public Object reply;
    public JSONObject src;
    /**
     * setup_ok becomes 1 only after init_sdk completes without throwing; onResume retries init
     * while it is 0. setup_pay_ok is set only by the event 1 and event 2 handlers.
     */
    int setup_ok = 0;
    int setup_pay_ok = 0;

    /**
     * Parsed "uc_params". It is null until init_sdk runs, so a pay request before then throws in
     * exec and is reported with -2.
     */
    JSONObject config = null;

    SDKEventReceiver receiver = new SDKEventReceiver() {
        // 监听登录
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            try {
                debug.out("UcPlugin onLoginSucc : " + sid);

                uc_user = new JSONObject();
                uc_user.put("sid", sid);

                // ret is the same object as src, not a copy, so the fields set here stay on the
                // stored request that later handlers read.
                JSONObject ret = src;
                String method = ret.getString("method");
                ret.put("op", "login_uc");
                ret.put("method", "login");
                ret.put("config", service.config);
                ret.put("data", uc_user);

                // Http.http_post returns the response body directly, so it runs on a new thread
                // rather than on the thread that delivered the event.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = service.config.optString("api_url") + "UC/login";
                            String ret_s = Http.http_post(url, ret.toString());

                            JSONObject ret_j = new JSONObject(ret_s);
                            // A missing "ret" throws and is reported through the catch below as
                            // -2.
                            int s = ret_j.getInt("ret");
                            ret.remove("op");
                            ret.put("ret", s);

                            // On 0 the backend "data" must hold an integer "id". It becomes userId
                            // and is cached in eq_user, so later login requests are answered
                            // without the SDK.
                            if (s == 0) {
                                JSONObject data = ret_j.optJSONObject("data");
                                ret.put("userId", data.getInt("id"));
                                ret.put("data", data);
                                eq_user = data;
                            } else {
                                ret.put("error", ret_j.optJSONObject("error"));
                            }

                            service_callback.callback(reply, ret.toString(), s);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Nested try because put can throw; if it does, no callback is sent.
                            try {
                                ret.remove("op");
                                ret.put("ret", -2);
                                ret.put("error", e.toString());
                                service_callback.callback(reply, ret.toString(), -2);
                            } catch (Exception ex) {
                            }
                        }
                    }
                });

                t.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String data) {
            try {
                JSONObject ret = src;
                String method = ret.getString("method");
                ret.put("method", "login");
                // Reports a failed login with -2 and the SDK's text as the error.
                ret.put("ret", -2);
                ret.put("error", data);
                service_callback.callback(reply, ret.toString(), -2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 1)
        private void onInitSucc() {
            try {
                // Copies the pay-setup state into service.config so other code can read it as
                // "uc_pay_init".
                setup_pay_ok = 1;
                service.config.put("uc_pay_init", setup_pay_ok);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 2)
        private void onInitFailed(String data) {
            try {
                setup_pay_ok = 0;
                service.config.put("uc_pay_init", setup_pay_ok);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 监听退出
        @Subscribe(event = 15)
        private void onExit(String data) {
            try {
                // The activity is finished first, then the process is killed 1000 ms later from
                // the main looper, giving the finish time to run.
                UP.act.finish();
                debug.out("after finish");
                Handler mainhandler = new Handler(Looper.getMainLooper());
                mainhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 监听取消退出
        @Subscribe(event = 16)
        private void onExitCanceled(String data) {
            try {
                JSONObject ret = src;
                String method = ret.getString("method");
                ret.put("method", "exit_game");
                // A cancelled exit is reported as exit_game with ret -2 and error "cancel".
                ret.put("ret", -2);
                ret.put("error", "cancel");
                service_callback.callback(reply, ret.toString(), -2);
            } catch (Exception e) {
            }
        }

        // 监听支付
        @Subscribe(event = 7)
        private void onPaySucc(Bundle bundle) {
            try {
                String response = bundle.getString("response");
                // Writes "00" into the bundle's "result" before the response is parsed.
                bundle.putString("result", "00");

                JSONObject data = new JSONObject(response);

                // 以下字段缺失时抛出异常
                String CP_ORDER_ID = data.getString("CP_ORDER_ID");
                String TRADE_ID = data.getString("TRADE_ID");
                String PAY_MONEY = data.getString("PAY_MONEY");
                String PAY_TYPE = data.getString("PAY_TYPE");
                String ORDER_STATUS = data.getString("ORDER_STATUS");
                String ORDER_FINISH_TIME = data.getString("ORDER_FINISH_TIME");
                String PRO_NAME = data.getString("PRO_NAME");

                // 以下字段为可选
                String EXT_INFO = data.optString("EXT_INFO");
                String ATTACH_INFO = data.optString("ATTACH_INFO");

                // Only ORDER_STATUS "00" gives ret 0; any other status gives -2. Both branches
                // copy src so the stored request is left unchanged, and attach the raw SDK data as
                // the string uc_data.
                if ("00".equals(ORDER_STATUS)) {
                    // 表示成功，其它视为失败
                    JSONObject ret = new JSONObject(src.toString());
                    ret.put("ret", 0);
                    ret.put("method", "pay_result");
                    ret.put("uc_data", data.toString());
                    service_callback.callback(reply, ret.toString(), 0);
                } else {
                    JSONObject ret = new JSONObject(src.toString());
                    ret.put("ret", -2);
                    ret.put("method", "pay_result");
                    ret.put("uc_data", data.toString());
                    service_callback.callback(reply, ret.toString(), -2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 8)
        private void onPayFail(String data) {
            try {
                // Same reply shape as a failed status in onPaySucc: pay_result, ret -2, and the
                // SDK's string as uc_data.
                JSONObject ret = new JSONObject(src.toString());
                ret.put("ret", -2);
                ret.put("method", "pay_result");
                ret.put("uc_data", data.toString());
                service_callback.callback(reply, ret.toString(), -2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 20)
        private void onExecutePrivilegeSucc(String data) {
            //注册监听论坛特权使用成功，该消息无视即可
        }

        @Subscribe(event = 21)
        private void onExecutePrivilegeFailed(String data) {
            // 注册监听论坛特权使用失败，该消息无视即可
        }
    };

    /**
     * Setup needs UP.act. If it is null here, nothing starts and onResume tries again later.
     */
    public UcPlugin() {
        init();
    }

    JSONObject eq_user = null;
    JSONObject uc_user = null;

    /**
     * Throws if "uc_params", "game_id", "appid" or "appkey" is missing, which leaves setup_ok at
     * 0. "screen" defaults to portrait, and any value other than "portrait" selects landscape.
     */
    void init_sdk(Activity act) throws Exception {
        String s = service.config.getString("uc_params");
        setup_pay_ok = 0;
        config = new JSONObject(s);

        // 生成屏幕方向参数
        GameParamInfo gameParamInfo = new GameParamInfo();
        gameParamInfo.setGameId(config.getInt("game_id"));
        if("portrait".equals(config.optString("screen", "portrait"))) {
            gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
        } else {
            gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
        }

        // 生成初始化参数
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        sdkParams.put("app_id", config.getString("appid"));
        sdkParams.put("app_key", config.getString("appkey"));

        // 初始化sdk并注册事件监听
        UCGameSdk.defaultSdk().initSdk(act, sdkParams);
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);


        // Reached only if initSdk and the receiver registration both return normally.
        setup_ok = 1;
        service.config.put("uc_init", setup_ok);
    }

    /**
     * Clears the flag first so that service.config shows "uc_init" 0 until the UI-thread setup
     * succeeds. A failure there sets it back to 0.
     */
    public void init() {
        try {
            setup_ok = 0;
            service.config.put("uc_init", setup_ok);
            if (UP.act == null) {
            }
            else {
                UP.act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            init_sdk(UP.act);
                        } catch (Exception e) {
                            e.printStackTrace();
                            setup_ok = 0;
                            try {
                                service.config.put("uc_init", setup_ok);
                            } catch (Exception e1) {
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public void onActivityResult(String src, Object msg) {
        if (UP.act == null) {
        } else {
        }
    }

    public void onNewIntent(String src, Object msg) {
        if (UP.act == null) {
        } else {
        }
    }

    public String getInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "UC");
            json.put("version", "0.0.1");
            JSONArray array = new JSONArray();

            // "login" is advertised only when login_enable is exactly "UC"; exit_game and pay are
            // always listed.
            if ("UC".equals(service.config.optString("login_enable", ""))) {
                array.put("login");
            }

            array.put("exit_game");
            array.put("pay");

            json.put("support", array);
            info = json.toString();
        } catch (Exception e) {
        }
        return info;
    }

    public void onDestroy(String src, Object msg) {
        try {
            // Clears the flag so that a later onResume will run setup again.
            setup_ok = 0;
            service.config.put("uc_init", setup_ok);
            UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause(String src, Object msg) {
        if (UP.act == null) {
        } else {
        }
    }

    public void onResume(String src, Object msg) {
        // Retries setup when it never ran or failed, provided an activity now exists.
        if(setup_ok == 0 && UP.act != null) {
            init();
        }
        if (UP.act == null) {
        } else {
        }
    }

    public void exec(String src_s, Object reply) {

        // All SDK calls and updates to src and reply run on the UI thread, which keeps them in
        // order with the setup posted by init.
        UP.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject src = new JSONObject(src_s);
                    UcPlugin.this.src = src;
                    UcPlugin.this.reply = reply;
                    Activity act = UP.act;
                    String method = src.getString("method");

                    debug.out("uc exec=" + src_s);

                    if ("login".equals(method)) {
                        // A user cached from an earlier backend login is answered at once with ret
                        // 0.
                        if(eq_user != null) {
                            src.put("userId", eq_user.getInt("id"));
                            src.put("data", eq_user);
                            src.put("ret", 0);
                            service_callback.callback(reply, src.toString(), 0);
                        }
                        else {
                            UCGameSdk.defaultSdk().login(act, null);
                        }
                    } else if ("pay".equals(method)) {
                        String app_name = config.getString("appname");
                        String orderId = src.getString("orderId");
                        JSONObject data = src.getJSONObject("data");

                        SDKParams sdkParams = new SDKParams();
                        String item_name = data.getString("item_name");
                        // Converts integer cents to a float string, for example 650 gives "6.5"
                        // and 100 gives "1.0".
                        String price = "" + ((float)(data.getInt("price")) / 100);
                        String notify_url = data.getString("callbackurl");
                        String fee_id = data.optString("fee_id", "");
                        sdkParams.put("app_name", app_name);
                        sdkParams.put("product_name", item_name);
                        sdkParams.put("order_amount", price);
                        sdkParams.put("notify_url", notify_url);
                        // orderId is sent both as attach_info and as cp_order_id.
                        sdkParams.put("attach_info", orderId);
                        sdkParams.put("cp_order_id", orderId);

                        // 如果计费点ID存在, 则使用计费点代码来支付
                        if(!"".equals(fee_id)) {
                            sdkParams.put("pay_code", fee_id);
                        }

                        UCGameSdk.defaultSdk().pay(act, sdkParams);
                    } else if ("login".equals(method)) {
                        UCGameSdk.defaultSdk().login(act, null);
                    } else if ("exit_game".equals(method)) {
                        UCGameSdk.defaultSdk().exit(act, null);
                    }
                }  catch (Exception e) {
                    try {
                        e.printStackTrace();
                        // Rebuilds the reply from the raw request. A pay error is renamed
                        // pay_result to match the pay callbacks. If src_s itself cannot be parsed,
                        // no callback is sent.
                        JSONObject ret = new JSONObject(src_s);
                        String method = ret.getString("method");
                        if("pay".equals(method)) {
                            ret.put("method", "pay_result");
                        }
                        ret.put("ret", -2);
                        ret.put("error", e.toString());
                        service_callback.callback(reply, ret.toString(), -2);
                    }
                    catch(Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * These JSONObject overloads do nothing; lifecycle work is done by the String-based versions
     * above.
     */
    public void onResume(JSONObject src, Object reply) {
    }

    public void onPause(JSONObject src, Object reply) {
    }

    public void onDestroy(JSONObject src, Object reply) {
    }
}
