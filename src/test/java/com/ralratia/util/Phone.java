package com.ralratia.util;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.ralratia.FireJudge.FireJudge;
import com.ralratia.FireJudge.YJSplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a phone does, from its launcher activity YJSplashActivity, with the update server stand-in
 * offering a library other than the packed one; prints the app's log and saves the screen under target/.
 * Run: mvn test -Dtest=Phone
 */
public class Phone extends AppTest {
    private String shown;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        offer("fj_release_version", otherLib());
        start(YJSplashActivity.class, null);
        runUntil(() -> activity instanceof FireJudge);
        save("target/screen-update.png");
        runUntil(() -> {
            View view = content();
            if (view instanceof UpdateView && !status((UpdateView) view).equals(shown))
                System.out.println("Phone: the screen shows \"" + (shown = status((UpdateView) view)) + "\"");
            return logged("FireJudge", "event=loaded") || logged("GameSDK", "updateIsSuccess=false");
        });
        save("target/screen.png");
    }

    private void save(String png) throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // lays out what was just shown
        FileOutputStream out = new FileOutputStream(png);
        screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Phone: screen saved to " + png);
    }
}
