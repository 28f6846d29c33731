/*
 * Splash screen with a white background that, once the base splash activity reports it has
 * stopped, opens the FireJudge activity.
 */
package com.ralratia.FireJudge;

import android.content.Intent;
import android.graphics.Color;

import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

public class YJSplashActivity extends SFOnlineSplashActivity {

    /**
     * 设置启动背景色
     */
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }


    /**
     * 启动完成时回调
     */
    @Override
    public void onSplashStop() {
        Intent intent = new Intent(this, FireJudge.class);
        startActivity(intent);
        // Closing the splash keeps it off the back stack, so Back does not return to it.
        finish();
    }
}
