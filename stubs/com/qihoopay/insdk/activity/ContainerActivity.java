package com.qihoopay.insdk.activity;

import android.app.Activity;

/** Stand-in for the 360 SDK's screen; not shipped in the jar. */
public class ContainerActivity extends Activity {
}
