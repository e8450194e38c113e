package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

/**
 * Stand-in for the 360 SDK's entry point, a sign-in and billing service; not shipped in the jar.
 * Each call logs what it was handed. A screen opened by invokeActivity waits until closeScreen
 * plays its user; a payment screen answers unpaid at once unless a test set another reply.
 */
public class Matrix {
    private static final String TAG = "Matrix";
    private static final String UNPAID = "{\"error_code\":-1,\"error_msg\":\"unpaid\"}";

    private static IDispatcherCallback openScreen;
    private static String paymentReply = UNPAID;

    public static void init(Activity activity, boolean isLandScape, IDispatcherCallback callback) {
        Log.d(TAG, "init, landscape " + isLandScape);
        callback.onFinished("");
    }

    public static void destroy(Activity activity) {
        Log.d(TAG, "destroy");
        openScreen = null;
    }

    public static void invokeActivity(Activity activity, Intent intent, IDispatcherCallback callback) {
        Log.d(TAG, "invokeActivity " + intent.getExtras());
        activity.startActivity(intent);
        if (intent.getIntExtra("function_code", 0) == 2) {
            String reply = paymentReply;
            paymentReply = UNPAID;
            callback.onFinished(reply);
        } else {
            openScreen = callback;
        }
    }

    public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
        Log.d(TAG, "execute " + intent.getExtras());
        activity.startActivity(intent);
        callback.onFinished("");
    }

    /** Closes the open screen as its user would, handing the plug-in the given reply. */
    public static void closeScreen(String reply) {
        IDispatcherCallback callback = openScreen;
        openScreen = null;
        Log.d(TAG, "screen closed with " + reply);
        callback.onFinished(reply);
    }

    /** For tests only: the reply of the next payment screen, in place of unpaid. */
    public static void setNextPaymentReply(String reply) {
        paymentReply = reply;
    }
}
