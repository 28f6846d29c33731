/*
 * Base for the Robolectric tests. Each test starts with the static updated flag reset and a new
 * empty server folder, lays out libraries with offer, then starts the game or another activity.
 * runUntil then drives the main looper until a log line shows the update's end. Results are read
 * from the Robolectric log through logged, and from the view's private status field by reflection.
 * The update server on port 8765 is created by the first offer and stopped after each test.
 */
package com.ralratia.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralratia.FireJudge.FireJudge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import updateserver.UpdateServer;

/** Plays the phone's part: starts the activities asked for, drives the main looper and draws the screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Activity activity;
    protected UpdateView view;
    protected UpdateServer server;
    protected File serverRoot;

    @Before
    public void newProcess() throws Exception {
        // Resets UpdateView's static updated flag to false by reflection, so a test does not start
        // with a value left by an earlier one.
        Field updated = UpdateView.class.getDeclaredField("updated");
        updated.setAccessible(true);
        updated.set(null, false);
        // Each test gets its own empty root, so channels offered by an earlier test are not
        // listed.
        serverRoot = Files.createTempDirectory("update-server").toFile();
    }

    @After
    public void stopServer() {
        // stop(0) waits for no open exchange, so the port is free for the next test.
        if (server != null) server.http.stop(0);
    }

    /** Offers lib on a channel of the update server, for the game version in assets/localVersion.xml. */
    protected void offer(String channel, byte[] lib) throws Exception {
        // Follows the layout UpdateServer reads, <root>/<channel>/<version>/libFireJudge.so; the
        // server lists a channel's version folders on each request.
        new File(serverRoot, channel + "/1.0.0.1").mkdirs();
        Files.write(new File(serverRoot, channel + "/1.0.0.1/libFireJudge.so").toPath(), lib);
        // Only the first offer creates the server, and later offers only add files, because the
        // server reads them at request time.
        if (server == null) server = new UpdateServer(8765, serverRoot);
    }

    protected static byte[] packedLib() throws Exception {
        // The packed library is looked up in the folder that java.library.path names.
        return Files.readAllBytes(Paths.get(System.getProperty("java.library.path"), "libFireJudge.so"));
    }

    /** Another library: the packed one with bytes added at its end. */
    protected static byte[] otherLib() throws Exception {
        byte[] packed = packedLib();
        // copyOf pads with 16 zero bytes, so the MD5 differs from the packed library's.
        return Arrays.copyOf(packed, packed.length + 16);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // when the test looks at them.
        T started = Robolectric.buildActivity(cls, intent).setup().get();
        activity = started;
        return started;
    }

    protected void startGame() {
        start(FireJudge.class, null);
        view = (UpdateView) content();
    }

    protected View content() {
        // The first child of the content frame is the view passed to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out has width 0, so this returns null and can be called early, as
        // runUntil does.
        if (decor.getWidth() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected void runUntil(BooleanSupplier done) throws Exception {
        // Gives up after 20 seconds without failing; the test's own asserts then report what did
        // not happen.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // An idle looper holds only delayed messages or none; moving its clock on 10 ms lets
            // posted delays come due.
            if (looper.isIdle()) looper.idleFor(Duration.ofMillis(10));
            else looper.runOneTask(); // one message a frame
            // Robolectric only records a started activity, so starting it here and making it the
            // current one is how the splash hands over to the game.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            screen();
            // Real sleep lets background threads, such as the download, make progress.
            Thread.sleep(10);
        }
    }

    /** Runs the library update to its end: the library loaded, or the update failed. */
    protected void runUpdate() throws Exception {
        // Ends on either the loaded event or a failed update, both of which GameSDK's handleData
        // logs.
        runUntil(() -> logged("GameSDK", "event=loaded") || logged("GameSDK", "updateIsSuccess=false"));
    }

    /** Whether one message under tag holds all the texts. */
    protected static boolean logged(String tag, String... texts) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> Arrays.stream(texts).allMatch(log.msg::contains));
    }

    /** The status text of the update screen. */
    protected static String status(UpdateView view) {
        try {
            // minfo holds the text the update screen shows.
            Field minfo = UpdateView.class.getDeclaredField("minfo");
            minfo.setAccessible(true);
            return (String) minfo.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
