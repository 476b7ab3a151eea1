/*
 * Defines an activity that only runs the base onCreate and sets no content view of its own.
 */
package com.netease.nemu_android_launcher.activity;

import android.app.Activity;
import android.os.Bundle;

public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
