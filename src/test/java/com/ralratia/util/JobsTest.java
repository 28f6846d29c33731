/*
 * Tests of the app as a whole, built on AppTest. They cover the splash handing over to the game,
 * the update screen's look, and the library update against the local update server in its success
 * and failure cases. They also cover the status text loop and how messages pass between Java, the
 * SDK and the game. Most update tests offer a library, start the game and run the update to its
 * end. They then check the installed file under the files directory and the GameSDK and FireJudge
 * log lines.
 */
package com.ralratia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ralratia.FireJudge.FireJudge;
import com.ralratia.FireJudge.YJSplashActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class JobsTest extends AppTest {
    @Test
    public void splashOpensTheGameAndCloses() throws Exception {
        YJSplashActivity splash = start(YJSplashActivity.class, null);
        // Before any looper time passes, the splash shows white.
        assertEquals(Color.WHITE, screen().getPixel(640, 360));
        // onSplashStop is posted with a delay, so the looper must be advanced; runUntil also
        // starts the game activity the splash asks for.
        runUntil(() -> activity instanceof FireJudge);
        assertTrue(splash.isFinishing());
        runUpdate();
    }

    @Test
    public void gameShowsTheUpdateScreen() throws Exception {
        startGame();
        Bitmap screen = screen();
        assertEquals(0xffdde6f0, screen.getPixel(20, 20)); // background
        assertEquals(0xff1f3a93, screen.getPixel(640, 260)); // logo
        assertEquals(0xff606060, screen.getPixel(640, 700)); // health notice
        int red = 0;
        // Counts pure red pixels in the band where the status text is drawn; over 100 shows some
        // text was drawn without fixing its shape.
        for (int x = 300; x < 980; x++) for (int y = 510; y < 545; y++) if (screen.getPixel(x, y) == Color.RED) red++;
        assertTrue("status text drawn", red > 100);
        // Before any looper time, the status is the check text UPDATE_TEXT_CKSO.
        assertEquals(TextManager.getText("UPDATE_TEXT_CKSO"), status(view));
        runUpdate();
    }

    private byte[] installedLib() throws Exception {
        // The update installs the library under the app's files directory at lib/armeabi.
        return Files.readAllBytes(new File(activity.getFilesDir(), "lib/armeabi/libFireJudge.so").toPath());
    }

    private void assertLoaded() {
        // Loaded means FireJudge logged the loaded event and the content is no longer the update
        // screen.
        assertTrue(logged("FireJudge", "event=loaded"));
        assertFalse(content() instanceof UpdateView);
    }

    @Test
    public void aDifferentLibraryIsDownloadedCheckedAndLoaded() throws Exception {
        // otherLib's MD5 differs from the packed library's, so the update downloads it.
        offer("fj_release_version", otherLib());
        startGame();
        runUpdate();
        assertArrayEquals(otherLib(), installedLib());
        // updateDataId carries the version folder of the entry downloaded.
        assertTrue(logged("GameSDK", "msg=updating", "updateDataId=1.0.0.1"));
        assertTrue(logged("GameSDK", "msg=updated", "updateProgress=100", "updateIsSuccess=true"));
        assertLoaded();
    }

    @Test
    public void aLibrarySentWithoutItsLengthIsDownloadedToo() throws Exception {
        byte[] lib = otherLib();
        offer("fj_release_version", lib);
        // HttpServer picks the longest matching context, so this handler replaces the server's zip
        // download for this path only; the client must read to the end of the stream.
        server.http.createContext("/fj_release_version/1.0.0.1/libFireJudge.zip", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked, without Content-Length
            ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody());
            zip.putNextEntry(new ZipEntry("libFireJudge.so"));
            zip.write(lib);
            zip.close();
        });
        startGame();
        runUpdate();
        assertArrayEquals(lib, installedLib());
        assertLoaded();
    }

    @Test
    public void anUpToDateLibraryLoadsWithoutDownload() throws Exception {
        // The offered library has the packed one's MD5, so no updating message is logged.
        offer("fj_release_version", packedLib());
        startGame();
        runUpdate();
        assertFalse(logged("GameSDK", "msg=updating"));
        assertLoaded();
    }

    @Test
    public void theDebugChannelIsUsedInDebugMode() throws Exception {
        new File(Device.getSDPath(), ".firejudge").mkdirs();
        // This marker file on external storage makes the update use the fj_debug_version channel.
        new File(Device.getSDPath(), ".firejudge/debugMode_custom").createNewFile();
        offer("fj_debug_version", otherLib());
        // The release channel offers the packed library, so a downloaded otherLib can only come
        // from the debug channel.
        offer("fj_release_version", packedLib());
        startGame();
        runUpdate();
        assertArrayEquals(otherLib(), installedLib());
        assertLoaded();
    }

    @Test
    public void withoutServerTheCheckFails() throws Exception {
        startGame();
        runUpdate();
        assertEquals(TextManager.getText("UPDATE_TEXT_CKSO_ERR"), status(view));
        // With no server, fetching update.xml fails and the update ends at progress 20.
        assertTrue(logged("GameSDK", "msg=updated", "updateProgress=20", "updateIsSuccess=false"));
    }

    @Test
    public void aLibraryWhoseMd5IsWrongAfterDownloadIsNotLoaded() throws Exception {
        offer("fj_release_version", otherLib());
        // Wraps the server's own handler: update.xml is served with otherLib's MD5, then the file
        // becomes one zero byte, so the MD5 check after download fails at progress 30.
        server.http.createContext("/fj_release_version/update.xml", exchange -> {
            server.handle(exchange); // then the library changes: the one downloaded is not the one described
            Files.write(new File(serverRoot, "fj_release_version/1.0.0.1/libFireJudge.so").toPath(), new byte[1]);
        });
        startGame();
        runUpdate();
        assertEquals(TextManager.getText("UPDATE_TEXT_DLSO_ERR"), status(view));
        assertTrue(logged("GameSDK", "msg=updated", "updateProgress=30", "updateIsSuccess=false"));
        assertFalse(logged("GameSDK", "event=loaded"));
    }

    private static void idleAfter(int millis) throws Exception {
        // Waits in real time, then runs what is due on the main looper without moving its clock.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theUpdateScreenShowsTheGamesStatusUntilStopped() throws Exception {
        startGame();
        // startUpdate2 starts the loop that copies Device.updateString into the status, as the
        // asserts below show.
        view.startUpdate2();
        Device.updateString = "Loading 10%";
        idleAfter(200);
        assertEquals("Loading 10%", status(view));
        Device.updateString = "Loading 20%";
        idleAfter(200);
        assertEquals("Loading 20%", status(view));
        view.stopUpdate();
        idleAfter(200);
        Device.updateString = "Loading 30%";
        idleAfter(200);
        // After stopUpdate the status keeps the last copied text.
        assertEquals("Loading 20%", status(view));
    }

    private static HashMap message(String msg, String sync) {
        HashMap argsmap = new HashMap();
        argsmap.put("msg", msg);
        // Without sync the message goes through the main looper.
        if (sync != null) argsmap.put("sync", sync);
        return argsmap;
    }

    @Test
    public void messagesReachTheSdkOnTheUiThreadOrAtOnceWhenSync() throws Exception {
        startGame();
        Method receiveFromGame = AbstractSDK.class.getDeclaredMethod("receiveFromGame", HashMap.class);
        receiveFromGame.setAccessible(true); // as the game's native code calls it
        // Sends from a thread other than the main one: sync messages are handled on this thread at
        // once, the others wait for the main looper.
        Thread other = new Thread(() -> {
            AbstractSDK.sendToSDK(message("javaLater", null));
            AbstractSDK.sendToSDK(message("javaNow", "true"));
            try {
                receiveFromGame.invoke(null, message("gameLater", null));
                receiveFromGame.invoke(null, message("gameNow", "true"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        other.start();
        other.join();
        assertTrue(logged("GameSDK", "msg=javaNow", "source=android"));
        assertTrue(logged("GameSDK", "msg=gameNow"));
        // Before idling, only the sync messages are logged.
        assertFalse(logged("GameSDK", "Later"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("GameSDK", "msg=javaLater", "source=android"));
        assertTrue(logged("GameSDK", "msg=gameLater"));
        // sendToSDK adds source=android, while messages from the game arrive without it.
        assertFalse(logged("GameSDK", "msg=game", "source=android"));
    }

    @Test
    public void theGameGetsMessagesOnceItsNativeStateIsReady() throws Exception {
        startGame();
        // Loads libFireJudge so the game's native side can be called.
        System.loadLibrary("FireJudge");
        // Sent before the loaded event, early reaches GameSDK but not the game.
        AbstractSDK.sendToSDK(message("early", "true"));
        HashMap loaded = message("loadedNow", "true");
        loaded.put("event", "loaded");
        // handleData sets the native state before forwarding, so this same loaded message already
        // reaches the game.
        AbstractSDK.sendToSDK(loaded);
        assertTrue(logged("FireJudge", "msg=loadedNow"));
        AbstractSDK.sendToSDK(message("onGlThread", null));
        // Without sync the message reaches the game later, so the test polls up to 500 times 10
        // ms, 5 seconds.
        for (int i = 0; i < 500 && !logged("FireJudge", "msg=onGlThread"); i++) Thread.sleep(10);
        assertTrue(logged("FireJudge", "msg=onGlThread"));
        assertTrue(logged("GameSDK", "msg=early"));
        assertFalse(logged("FireJudge", "msg=early"));
    }
}
