/*
 * The game's activity: after the Cocos2d-x base setup it creates the SDK bridge, shows an
 * UpdateView as the whole screen and starts that view's update.
 */
package com.ralratia.FireJudge;

import android.os.Bundle;

import com.ralratia.util.UpdateView;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FireJudge extends Cocos2dxActivity {

    /**
     * 创建SDK与更新界面，开始更新
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new GameSDK();
        UpdateView updateView = new UpdateView(this);
        setContentView(updateView);
        updateView.startUpdate();
    }
}
