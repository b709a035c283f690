/*
 * Tests splash ads drawn into a container, with a separate skip text view. An image ad counts the
 * skip text down until it times out, and a skip click freezes the countdown. A tap on the image
 * then sends a click followed by a close. A video ad plays muted, hides a foreground view once
 * rendering starts, and sends its four progress hits in order. Every test goes through splash(),
 * which builds the views, loads the ad and waits for onAdShow.
 */
package com.zennerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BxmSplashTest extends AdTestBase {
    /**
     * These fields are built at instance creation, so each test gets a fresh activity, ad
     * container and skip view.
     */
    private Activity activity = activity();
    private RelativeLayout adContainer = new RelativeLayout(activity);
    private TextView skip = new TextView(activity);

    /**
     * Attaches the ad container and the skip view to a new root before the splash is built. The %d
     * in the skip format receives the remaining count. Returns only after onAdShow is logged, so
     * callers start with the ad on screen.
     */
    private BxmSplash splash(String adspotId) throws Exception {
        RelativeLayout root = container(activity);
        root.addView(adContainer);
        root.addView(skip);
        BxmSplash splash = new BxmSplash(activity, adspotId, "media-1", "key-1", adContainer, skip);
        splash.setListener(listener(BxmSplashListener.class));
        splash.setSkipText("Skip %d");
        splash.setLogoView(new ImageView(activity));
        splash.loadAd();
        waitFor("the ad shown", () -> calls.contains("onAdShow"));
        return splash;
    }

    @Test
    public void showsTheImageAdCountingDownToTimeOut() throws Exception {
        BxmSplash splash = splash("splash");
        // Showing the splash sets the activity window to draw into the display cutout on short
        // edges.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // The splash is added as the container's second child, and its own first child is the ad
        // image.
        assertEquals(splash, adContainer.getChildAt(1));
        ImageView image = (ImageView) splash.getChildAt(0);
        waitFor("the image", () -> image.getDrawable() != null);
        request("e=show&ad=splash");
        assertEquals("Skip 5", skip.getText().toString());
        waitFor("the countdown", () -> skip.getText().toString().equals("Skip 4"));
        waitFor("the time out", () -> calls.contains("onAdTimeOut"));
        // The text starts at 5 and still reads 1 when the timeout is logged, so the last tick seen
        // before the timeout is 1.
        assertEquals("Skip 1", skip.getText().toString());
    }

    @Test
    public void aSkipStopsTheCountdownAndATapClosesTheAd() throws Exception {
        BxmSplash splash = splash("splash");
        skip.performClick();
        // pass(1500) spans more than one tick of the countdown, so the text staying at Skip 5
        // shows that the skip stopped it.
        pass(1500);
        assertEquals("Skip 5", skip.getText().toString());
        assertTrue(calls.contains("onAdSkip"));

        tap(splash.getChildAt(0), 5, 6, 7, 8);
        request("e=click&ad=splash&dx=5&dy=6&ux=7&uy=8");
        waitFor("the close", () -> calls.contains("onAdClose"));
        // indexOf compares first entries, so the click must be logged before any close.
        assertTrue(calls.indexOf("onAdClick") < calls.indexOf("onAdClose"));
    }

    @Test
    public void playsTheVideoAdMutedReportingItsProgressToTimeOut() throws Exception {
        splash("video");
        waitFor("the video playing", () -> !players.isEmpty() && players.get(0).isReallyPlaying());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(0f, player.getLeftVolume(), 0);
        assertEquals("Skip 4", skip.getText().toString());
        request("e=start&ad=video");

        // The container's third child stays visible until the player's info listener receives
        // MEDIA_INFO_VIDEO_RENDERING_START, which hides it.
        View foreground = adContainer.getChildAt(2);
        assertEquals(View.VISIBLE, foreground.getVisibility());
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.GONE, foreground.getVisibility());

        waitFor("the time out", () -> calls.contains("onAdTimeOut"));
        // Each progress hit must sit at a later index in server.requests() than the one before it.
        // The value returned by request() is what indexOf looks up, so first, mid, third and end
        // must be recorded in that order.
        int last = -1;
        for (String event : new String[] {"e=first", "e=mid", "e=third", "e=end"}) {
            int at = server.requests().indexOf(request(event + "&ad=video"));
            assertTrue(event + " in order", at > last);
            last = at;
        }
        // Call log entries carry arguments in parentheses, so this rules out only a report failure
        // with code 3.
        assertFalse(calls.contains("onAdReportFailed(3)"));
    }
}
