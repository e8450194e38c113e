package com.qihoo.gamecenter.sdk.common;

/** Stand-in for the 360 SDK's callback type; not shipped in the jar. */
public interface IDispatcherCallback {
    void onFinished(String data);
}
