package com.zennerix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adserver.StubAdServer;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Runs the stand-in ad server for a test class and waits on what the SDK does in the background. */
public abstract class AdTestBase {
    static StubAdServer server;
    /** What the listener made by {@link #listener} was told, in order. */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /** Every MediaPlayer made during the test, in order. */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubAdServer(Paths.get("stubs", "adserver"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointSdkAtServer() {
        // Each test posts to this server, and the old requests are cleared so request() sees only
        // this test's.
        BxmSdkConfig.postUrl = server.postUrl();
        server.requests().clear();
        // Every video reports 4000 ms duration and becomes prepared 100 ms after preparing begins.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void resetConfig() {
        // These are static, so reset them to keep one test's settings out of the next.
        BxmSdkConfig.isRefresh = false;
        BxmSdkConfig.quiteDownload = false;
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A RelativeLayout as the activity's content. */
    static RelativeLayout container(Activity activity) {
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        return container;
    }

    /** A listener of any of the SDK's listener types that records each call, with its argument if any. */
    <T> T listener(Class<T> type) {
        // Records the method name and only its first argument. Returning null suits only listener
        // methods that return void or an object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : "(" + args[0] + ")"));
            return null;
        }));
    }

    /** Runs the main looper, with its clock keeping pace, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 s of real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The real sleep lets pool threads work, and idleFor moves the looper clock 20 ms so
            // delayed posts come due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper for the given real time. */
    static void pass(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", () -> System.currentTimeMillis() >= end);
    }

    /** Waits for the stand-in server to receive a request containing the given text. */
    static String request(String part) throws Exception {
        waitFor("a request with " + part, () -> server.requests().stream().anyMatch(r -> r.contains(part)));
        // Returns the first matching request when there are several.
        return server.requests().stream().filter(r -> r.contains(part)).findFirst().get();
    }

    static void tap(View view, float downX, float downY, float upX, float upY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, downY, 0));
        // The up event comes 50 ms after the down, at coordinates relative to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }
}
