package com.galvario.qihoo;

import android.app.Activity;

import com.qihoopay.insdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part on the stand-ins: run with mvn -q test -Dtest=Qihoo360Example.
 * Prints the plug-in's log lines and, under the tag UnityPlayer, each message the GameObject receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Qihoo360Example {
    @Test
    public void playTheGame() {
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        Qihoo360Api.setReceiveGameobject("QihooBridge");
        Qihoo360Api.initSdk(true, "Star Garden");
        Qihoo360Api.login(false);
        Matrix.closeScreen("{\"errno\":0,\"data\":{\"code\":\"AUTH-1234\"}}");
        Qihoo360Api.switchAccount(true);
        Matrix.closeScreen("{\"errno\":0,\"data\":{\"code\":\"AUTH-5678\"}}");
        Qihoo360Api.showFloatBar();
        Qihoo360Api.pay("access-token", "360-user-1", 600, 10, "60 gems", "gems-60",
                "https://game.example/notify", "player-1", "Ann", "order-1", "", "");
        Qihoo360Api.exitApp();
        Matrix.closeScreen("{\"which\":1,\"label\":\"Quit game\"}");
        Qihoo360Api.destroySdk();
    }
}
