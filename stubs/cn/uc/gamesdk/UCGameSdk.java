// Stand-in for the UC game SDK, a sign-in and billing service that no registry serves. It opens no
// UI and charges nothing: each call posts its SDK event to the main looper, where it reaches every
// registered receiver's @Subscribe methods for that event. A pay is answered unpaid (event 8)
// unless a test has called setOrderStatus, which makes it answer event 7 with that ORDER_STATUS.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.param.SDKParams;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    static final UCGameSdk sdk = new UCGameSdk();

    final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    String orderStatus;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    public void initSdk(Activity act, SDKParams params) {
        post(1, null);
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void login(Activity act, SDKParams params) {
        post(4, UUID.randomUUID().toString());
    }

    public void pay(Activity act, SDKParams params) throws Exception {
        if (orderStatus == null) {
            Object payCode = params.get("pay_code");
            post(8, "order " + params.get("cp_order_id") + " of " + params.get("order_amount")
                    + " yuan" + (payCode == null ? "" : " at pay code " + payCode) + " not paid");
            return;
        }
        JSONObject response = new JSONObject();
        response.put("CP_ORDER_ID", params.get("cp_order_id"));
        response.put("TRADE_ID", UUID.randomUUID().toString());
        response.put("PAY_MONEY", params.get("order_amount"));
        response.put("PAY_TYPE", "stand-in");
        response.put("ORDER_STATUS", orderStatus);
        response.put("ORDER_FINISH_TIME", String.valueOf(System.currentTimeMillis()));
        response.put("PRO_NAME", params.get("product_name"));
        response.put("ATTACH_INFO", params.get("attach_info"));
        Bundle bundle = new Bundle();
        bundle.putString("response", response.toString());
        post(7, bundle);
    }

    public void exit(Activity act, SDKParams params) {
        post(15, "exit");
    }

    /** For tests only: pays answer event 7 with this ORDER_STATUS; null answers unpaid again. */
    public void setOrderStatus(String status) {
        orderStatus = status;
    }

    /** Delivers an event on the main looper, as the SDK does. */
    public void post(int event, Object data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SDKEventReceiver receiver : receivers) {
                for (Method m : receiver.getClass().getDeclaredMethods()) {
                    Subscribe s = m.getAnnotation(Subscribe.class);
                    if (s == null || s.event() != event) {
                        continue;
                    }
                    try {
                        m.setAccessible(true);
                        m.invoke(receiver, m.getParameterCount() == 0 ? new Object[0] : new Object[] {data});
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }
}
