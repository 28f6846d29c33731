/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity: not the engine. It keeps the running activity for
 * getContext(), runs runOnGLThread's work on one thread of its own in place of the GL thread, and
 * beginSwitchToGlView() shows a plain dark view, labelled, where the game's GL view would be.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    public static Cocos2dxActivity getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }

    public void beginSwitchToGlView() {
        TextView glView = new TextView(this);
        glView.setText("GL view stand-in");
        glView.setTextColor(0xffffffff);
        glView.setGravity(Gravity.CENTER);
        glView.setBackgroundColor(0xff202020);
        setContentView(glView);
    }
}
