/*
 * Connects a Unity game to the 360 game-center SDK on Android. Static entry points build Intents
 * tagged with a function code and the stored landscape flag, and pass them to Matrix. Each SDK
 * callback's JSON is reduced to a small map that sendUnityMessage delivers to the GameObject named
 * by messageReceiver. initSdk should come first, because it sets the isLandScape value read by
 * every intent builder and by pay, and the appName that pay sends. Init, destroy and the float bar
 * post to the UI thread; login, switchAccount, exitApp and pay call Matrix on whatever thread
 * calls them.
 */
package com.galvario.qihoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Qihoo360Api {
    public final static String TAG = "Qihoo360Api";

    /**
     * Default receiver name; setReceiveGameobject replaces it, and every later message goes to the
     * new object.
     */
    public static String messageReceiver = "_qihoo360";
    public static String appName;
    protected static final String RESPONSE_TYPE_CODE = "code";

    /**
     * Only initSdk writes this, so until it runs every bundle carries false for
     * screen_orientation.
     */
    private static boolean isLandScape;

    static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Alternates keys and values with the same "#|#" separator, so {authCode=abc} becomes
     * "authCode#|#abc" and a null value is appended as the text "null". With several entries the
     * order follows HashMap iteration, not insertion. A null map gives "", which is what
     * OnInitFinished sends.
     */
    private static String toReturnString(Map<Object, Object> map) {
        if (map != null) {
            StringBuilder sb  =  new StringBuilder();
            for (Map.Entry en : map.entrySet()) {
                // The separator goes only between entries, so the result never starts or ends with
                // it.
                if (sb.length() > 0) {
                    sb.append("#|#");
                }
                sb.append(en.getKey()).append("#|#").append(en.getValue());
            }

            return sb.toString();
        }
        return "";

    }

    /**
     * funcName is the method Unity invokes on the receiving GameObject, so it must match a method
     * name there.
     */
    static void sendUnityMessage(String funcName, Map<Object, Object> params) {
        String data = toReturnString(params);
        Log.d(TAG, "" + funcName +": " + data);
        UnityPlayer.UnitySendMessage(messageReceiver, funcName, data);
    }

    public static void setReceiveGameobject(String name) {
        Log.d(TAG, "message receiver: " + name);
        messageReceiver = name;
    }

    public static void initSdk(final boolean isLandScape, String appName) {
        // Both fields are set before the UI-thread post, so calls made right after initSdk already
        // see them even though Matrix.init may not have run yet; OnInitFinished, with an empty
        // payload, is the signal that init finished.
        Qihoo360Api.appName = appName;
        Qihoo360Api.isLandScape = isLandScape;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Matrix.init(getActivity(), isLandScape, new IDispatcherCallback() {
                    @Override
                    public void onFinished(String data) {
                        sendUnityMessage("OnInitFinished", null);
                    }
                });
            }
        });
    }

    public static void destroySdk() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Matrix.destroy(getActivity());
            }
        });
    }

    /**
     * The callback reduces the SDK result to an authorization code; on any failure Unity receives
     * "authCode#|#null".
     */
    public static void login(boolean bgTransparent) {
        Intent intent = getLoginIntent(bgTransparent);
        Matrix.invokeActivity(getActivity(), intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                Log.d(TAG, "mLoginCallback, data is " + data);

                String authCode = parseAuthorizationCode(data);
                Map<Object,Object> ret = new HashMap<Object, Object>();
                ret.put("authCode", authCode);
                sendUnityMessage("OnLoginFinished", ret);
            }
        });
    }

    /**
     * Same flow as login, but with function code 14, and the result is reported as
     * OnSwitchAccountFinished.
     */
    public static void switchAccount(boolean bgTransparent) {
        Intent intent = getSwitchAccountIntent(bgTransparent);
        Matrix.invokeActivity(getActivity(), intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                Log.d(TAG, "mAccountSwitchCallback, data is " + data);

                String authCode = parseAuthorizationCode(data);
                Map<Object,Object> ret = new HashMap<Object, Object>();
                ret.put("authCode", authCode);
                sendUnityMessage("OnSwitchAccountFinished", ret);
            }
        });
    }

    public static void showFloatBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other screens this uses Matrix.execute with function code 20, and its
                // result is ignored.
                Matrix.execute(
                        getActivity(),
                        getSettingIntent(),
                        new IDispatcherCallback() {
                            @Override
                            public void onFinished(String data) {
                                // 此方法是处理360SDK功能执行完成后的返回,可以在此方法中做一些业务的处理,如果该接口对您无用，可以不用实现;
                            }
                        });
            }
        });
    }

    public static void exitApp() {
        Intent intent = getQuitIntent();
        Matrix.invokeActivity(getActivity(), intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                Log.d(TAG, "mQuitCallback, data is " + data);
                try {
                    JSONObject json = new JSONObject(data);
                    // A missing "which" becomes -1 and a missing "label" becomes an empty string.
                    // If data is not valid JSON, no OnExitApp message is sent at all.
                    int which = json.optInt("which", -1);
                    String label = json.optString("label");

                    Map<Object, Object> ret = new HashMap<>();
                    ret.put("code", which);
                    ret.put("label", label);
                    sendUnityMessage("OnExitApp", ret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Amount and rate travel as decimal strings, so amount 600 is sent as "600". app_name is
     * whatever initSdk stored, or null if initSdk never ran.
     */
    public static void pay(String accessToken, String qiHooUserId, int amount, int exchageRate, String productName,
                           String productId, String notifyUrl, String appUserId, String appUserName, String appOrderId,
                           String appExt1, String appExt2) {
        Bundle bundle = new Bundle();

        // 是否横屏显示
        bundle.putBoolean("screen_orientation", isLandScape);

        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", qiHooUserId);
        bundle.putString("amount", Integer.toString(amount));
        bundle.putString("rate", Integer.toString(exchageRate));
        bundle.putString("product_name", productName);
        bundle.putString("product_id", productId);
        bundle.putString("notify_uri", notifyUrl);
        bundle.putString("app_name", appName);
        bundle.putString("app_user_name", appUserName);
        bundle.putString("app_order_id", appOrderId);
        bundle.putString("app_user_id", appUserId);
        bundle.putString("app_ext_1", appExt1);
        bundle.putString("app_ext_2", appExt2);

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);

        // 功能码
        intent.putExtra("function_code", 2);

        Matrix.invokeActivity(getActivity(), intent, new IDispatcherCallback() {

            @Override
            public void onFinished(String data) {
                Log.d(TAG, "mPayCallback, data is " + data);
                Map<Object, Object> ret = new HashMap<Object, Object>();
                // This preset lets Unity still get OnPaymentFinished when parsing fails. For
                // example, if error_code is missing, getInt throws, and the message is just
                // "errCode#|#1" with no errMsg.
                ret.put("errCode", 1);

                try {
                    JSONObject jsonRes = new JSONObject(data);

                    // error_code 状态码
                    // error_msg 状态描述
                    ret.put("errCode", jsonRes.getInt("error_code"));
                    // Once error_code parses, errMsg is always present, empty when the SDK omits
                    // it.
                    if (jsonRes.has("error_msg")) {
                        ret.put("errMsg", jsonRes.getString("error_msg"));
                    } else {
                        ret.put("errMsg", "");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Parse payment json error: ", e);
                }
                sendUnityMessage("OnPaymentFinished", ret);
            }
        });
    }


    /**
     *
     * 获得设置intent
     */
    static Intent getSettingIntent() {
        // Builds the float-bar settings screen request; its function code 20 goes in the bundle as
        // an int.
        Bundle bundle = new Bundle();

        // 是否横屏显示
        bundle.putBoolean("screen_orientation", isLandScape);

        bundle.putInt("function_code", 20);
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * A code is returned only when data is non-empty JSON with errno 0 and a "data" object holding
     * "code". So {"errno":0,"data":{"code":"x1"}} gives "x1", while {"errno":1}, a missing key
     * (getInt, getJSONObject and getString throw) or malformed text gives null.
     */
    private static String parseAuthorizationCode(String data) {
        String authCode = null;
        if (!TextUtils.isEmpty(data)) {

            try {
                JSONObject jsonRes = new JSONObject(data);
                int errno = jsonRes.getInt("errno");
                if (errno == 0) {
                    JSONObject json = jsonRes.getJSONObject("data");
                    if (json != null) {
                        authCode = json.getString(RESPONSE_TYPE_CODE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "parseAuthorizationCode=" + authCode);

        return authCode;
    }

    private static Intent getLoginIntent(boolean bgTransparent) {
        Bundle bundle = new Bundle();

        // 是否横屏显示
        bundle.putBoolean("screen_orientation", isLandScape);

        // 登录界面是否透明
        bundle.putBoolean("login_bg_transparent", bgTransparent);

        // 态类型，一定填“code”
        bundle.putString("response_type", RESPONSE_TYPE_CODE);

        // response_type is the same "code" constant that parseAuthorizationCode later reads from
        // the result's data object.
        bundle.putInt("function_code", 1);
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }

    private static Intent getSwitchAccountIntent(boolean bgTransparent) {
        Bundle bundle = new Bundle();

        // 是否横屏显示
        bundle.putBoolean("screen_orientation", isLandScape);

        // 登录界面是否透明
        bundle.putBoolean("login_bg_transparent", bgTransparent);

        // 态类型，一定填“code”
        bundle.putString("response_type", RESPONSE_TYPE_CODE);

        // Identical to the login bundle except for function code 14, which selects the
        // account-switch screen.
        bundle.putInt("function_code", 14);

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }

    /**
     *
     * 退出界面
     */
    private static Intent getQuitIntent() {
        // Builds the exit dialog request with function code 9; exitApp reads the chosen button
        // from "which" and "label" in its result.
        Bundle bundle = new Bundle();

        // 是否横屏显示
        bundle.putBoolean("screen_orientation", isLandScape);

        bundle.putInt("function_code", 9);

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }
}
