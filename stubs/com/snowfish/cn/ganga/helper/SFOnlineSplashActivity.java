/*
 * Stand-in for the channel SDK's splash activity: not the SDK. It shows getBackgroundColor() for the splash
 * time, then calls onSplashStop().
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class SFOnlineSplashActivity extends Activity {
    private static final long SPLASH_MILLIS = 2000;

    public abstract int getBackgroundColor();

    public abstract void onSplashStop();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View splash = new View(this);
        splash.setBackgroundColor(getBackgroundColor());
        setContentView(splash);
        splash.postDelayed(this::onSplashStop, SPLASH_MILLIS);
    }
}
