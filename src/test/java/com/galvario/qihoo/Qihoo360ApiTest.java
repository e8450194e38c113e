/*
 * Tests drive Qihoo360Api under Robolectric against the Matrix and UnityPlayer stubs, checking the
 * Intent each call starts and the message sent back to the GameObject. Messages are read back from
 * the log lines UnityPlayer writes, and their data is parsed into key/value pairs split on "#|#".
 * A screen opened through invokeActivity stays pending until Matrix.closeScreen plays the user's
 * reply, so a test opens a screen before closing it. The receiving GameObject name and the pending
 * screen live in static state that outlasts a single test.
 */
package com.galvario.qihoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Qihoo360ApiTest {
    private Activity activity;

    @Before
    public void startGame() {
        // Each test gets a live Activity published as UnityPlayer.currentActivity; the stubs start
        // their screens on it, and screenOpened reads them back through its shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /** Every message the GameObjects received, as "gameObject method data". */
    private static List<String> messages() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).toList();
    }

    /** The pairs of the last message that method received on the default GameObject, or null. */
    private static Map<String, String> received(String method) {
        // Stays null when no message matches; a later match replaces an earlier one, so the last
        // reply wins.
        Map<String, String> pairs = null;
        for (String message : messages()) {
            // The limit of 3 keeps spaces inside the data, e.g. "_qihoo360 OnExitApp
            // code#|#1#|#label#|#Quit game" leaves parts[2] as "code#|#1#|#label#|#Quit game".
            String[] parts = message.split(" ", 3);
            if (parts[0].equals("_qihoo360") && parts[1].equals(method)) {
                pairs = new HashMap<>();
                // Limit -1 keeps trailing empty items, so "code#|#-1#|#label#|#" gives four items
                // and label maps to "".
                String[] items = parts[2].split("#\\|#", -1);
                // Walks items as key/value pairs; a lone trailing item is dropped, so empty data
                // "" yields an empty map rather than null.
                for (int i = 0; i + 1 < items.length; i += 2) {
                    pairs.put(items[i], items[i + 1]);
                }
            }
        }
        return pairs;
    }

    private Intent screenOpened() {
        // Takes the oldest started Intent not yet read, so successive calls check screens in the
        // order they were opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void setReceiveGameobjectRedirectsLaterMessages() {
        Qihoo360Api.initSdk(false, "Game");
        Qihoo360Api.setReceiveGameobject("Bridge");
        try {
            Qihoo360Api.initSdk(false, "Game");
        } finally {
            // Restores the default name even if initSdk throws, since the name is static and later
            // tests look for "_qihoo360".
            Qihoo360Api.setReceiveGameobject("_qihoo360");
        }
        // The first answer goes to the default object; only the call made after
        // setReceiveGameobject reaches Bridge.
        assertEquals(List.of("_qihoo360 OnInitFinished ", "Bridge OnInitFinished "), messages());
    }

    @Test
    public void initSdkAnswersAndSetsOrientationForLaterScreens() {
        Qihoo360Api.initSdk(true, "Game");
        assertEquals(List.of("_qihoo360 OnInitFinished "), messages());
        Qihoo360Api.exitApp();
        assertTrue(screenOpened().getBooleanExtra("screen_orientation", false));
        // Closes the pending exit screen so its callback is not left open for later tests.
        Matrix.closeScreen("{}");
    }

    @Test
    public void destroySdkEndsTheSdkQuietly() {
        Qihoo360Api.destroySdk();
        assertEquals("destroy", ShadowLog.getLogsForTag("Matrix").get(0).msg);
        assertTrue(messages().isEmpty());
    }

    @Test
    public void loginSendsTheAuthCode() {
        Qihoo360Api.initSdk(true, "Game");
        Qihoo360Api.login(true);
        Intent intent = screenOpened();
        assertEquals(1, intent.getIntExtra("function_code", 0));
        assertTrue(intent.getBooleanExtra("login_bg_transparent", false));
        assertEquals("code", intent.getStringExtra("response_type"));
        assertTrue(intent.getBooleanExtra("screen_orientation", false));
        Matrix.closeScreen("{\"errno\":0,\"data\":{\"code\":\"c0de\"}}");
        assertEquals(Map.of("authCode", "c0de"), received("OnLoginFinished"));
    }

    @Test
    public void switchAccountSendsTheNewAuthCode() {
        Qihoo360Api.switchAccount(false);
        Intent intent = screenOpened();
        assertEquals(14, intent.getIntExtra("function_code", 0));
        assertFalse(intent.getBooleanExtra("login_bg_transparent", true));
        assertEquals("code", intent.getStringExtra("response_type"));
        Matrix.closeScreen("{\"errno\":0,\"data\":{\"code\":\"other\"}}");
        assertEquals(Map.of("authCode", "other"), received("OnSwitchAccountFinished"));
    }

    @Test
    public void failedSignInRepliesSendNullAuthCode() {
        // Empty reply, nonzero errno, missing data and missing code each must yield authCode null.
        String[] replies = {"", "{\"errno\":5,\"data\":{\"code\":\"c\"}}", "{\"errno\":0}",
                "{\"errno\":0,\"data\":{}}"};
        for (String reply : replies) {
            // Clearing the log makes each round compare only its own messages.
            ShadowLog.clear();
            Qihoo360Api.login(false);
            Matrix.closeScreen(reply);
            assertEquals(reply, List.of("_qihoo360 OnLoginFinished authCode#|#null"), messages());
        }
    }

    @Test
    public void showFloatBarExecutesAndSendsNothing() {
        Qihoo360Api.initSdk(true, "Game");
        ShadowLog.clear();
        Qihoo360Api.showFloatBar();
        Intent intent = screenOpened();
        assertEquals(20, intent.getIntExtra("function_code", 0));
        assertTrue(intent.getBooleanExtra("screen_orientation", false));
        // The float bar goes through Matrix.execute rather than invokeActivity, so no screen waits
        // for closeScreen.
        assertTrue(ShadowLog.getLogsForTag("Matrix").get(0).msg.startsWith("execute"));
        assertTrue(messages().isEmpty());
    }

    @Test
    public void payHandsTheOrderOverAndReportsUnpaid() {
        Qihoo360Api.initSdk(true, "Galaxy");
        Qihoo360Api.pay("token", "uid", 600, 10, "Gems", "p1", "https://game.test/notify", "u1", "Ann",
                "o1", "e1", "e2");
        Intent intent = screenOpened();
        assertEquals(2, intent.getIntExtra("function_code", 0));
        assertEquals("600", intent.getStringExtra("amount"));
        assertEquals("10", intent.getStringExtra("rate"));
        assertEquals("Galaxy", intent.getStringExtra("app_name"));
        assertEquals("https://game.test/notify", intent.getStringExtra("notify_uri"));
        assertEquals("o1", intent.getStringExtra("app_order_id"));
        assertTrue(intent.getBooleanExtra("screen_orientation", false));
        // The stub answers a payment screen at once with unpaid, so no closeScreen is needed here.
        assertEquals(Map.of("errCode", "-1", "errMsg", "unpaid"), received("OnPaymentFinished"));
    }

    @Test
    public void paymentRepliesMapToErrCodeAndErrMsg() {
        // Each row is a reply and the expected pairs; a TreeMap sorts the keys so toString gives
        // one fixed order. A non-JSON reply yields only errCode 1.
        String[][] cases = {
                {"{\"error_code\":0,\"error_msg\":\"paid\"}", "{errCode=0, errMsg=paid}"},
                {"{\"error_code\":4}", "{errCode=4, errMsg=}"},
                {"not json", "{errCode=1}"},
        };
        for (String[] c : cases) {
            // The stub uses this reply for the next payment only, then goes back to unpaid.
            Matrix.setNextPaymentReply(c[0]);
            Qihoo360Api.pay("t", "u", 1, 1, "n", "p", "url", "a", "b", "o", "x", "y");
            assertEquals(c[0], c[1], new TreeMap<>(received("OnPaymentFinished")).toString());
        }
    }

    @Test
    public void exitAppSendsTheUsersChoice() {
        Qihoo360Api.exitApp();
        assertEquals(9, screenOpened().getIntExtra("function_code", 0));
        Matrix.closeScreen("{\"which\":1,\"label\":\"Quit\"}");
        // The reply's which becomes code and its label is passed through.
        assertEquals(Map.of("code", "1", "label", "Quit"), received("OnExitApp"));
    }

    @Test
    public void exitRepliesWithoutWhichOrJson() {
        Qihoo360Api.exitApp();
        Matrix.closeScreen("not json");
        // An unparseable exit reply sends nothing at all, while "{}" sends code -1 with an empty
        // label.
        assertTrue(messages().isEmpty());
        Qihoo360Api.exitApp();
        Matrix.closeScreen("{}");
        assertEquals(Map.of("code", "-1", "label", ""), received("OnExitApp"));
    }
}
