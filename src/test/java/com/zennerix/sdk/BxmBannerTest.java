/*
 * Runs a banner against the test ad server under Robolectric and checks what it requests, shows
 * and reports. It covers the ad request parameters and callback order, the macro-filled click
 * report and the landing page. It also checks reloading when refresh is on and sizing inside a
 * LinearLayout.
 */
package com.zennerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BxmBannerTest extends AdTestBase {

    @Test
    public void showsTheAdAndOpensTheLandingPageOnATap() throws Exception {
        BxmSdkConfig.getInstance().setOaid("oaid-1");
        Activity activity = activity();
        BxmBanner banner = new BxmBanner(activity, "banner", "media-1", "key-1", 320, 50);
        banner.setListener(listener(BxmBannerListener.class));
        container(activity).addView(banner);

        // The oaid set above is sent with the spot, media, key and SDK version values.
        request("/ad?adspotId=banner&mediaId=media-1&mediaKey=key-1&sdkVersion=2.5&oaid=oaid-1");
        waitFor("the ad", () -> banner.isAdReady);
        ImageView image = (ImageView) banner.getChildAt(0);
        waitFor("the image", () -> image.getDrawable() != null);
        assertEquals("Zennerix", ((TextView) banner.getChildAt(1)).getText().toString());
        request("e=show&ad=banner");
        waitFor("the show report", () -> calls.contains("onAdReportOk(1)"));
        // onAdReportOk with the show type, 1 here, comes only after the show report succeeds and
        // follows onAdReady and onAdShow.
        assertEquals(Arrays.asList("onAdReady", "onAdShow", "onAdReportOk(1)"), calls);

        tap(banner, 10, 20, 12, 21);
        // The tap coordinates and the 320 by 50 size come back in the click report as dx, dy, ux,
        // uy, w and h.
        request("e=click&ad=banner&dx=10&dy=20&ux=12&uy=21&w=320&h=50");
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertTrue(landing.getDataString().endsWith("/files/landing.html"));
        assertTrue(calls.contains("onAdClick"));
        // A click opens the landing page without requesting another ad.
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/ad?")).count());
    }

    @Test
    public void loadsAnotherAdAfterTheIntervalWhenRefreshIsOn() throws Exception {
        BxmSdkConfig.isRefresh = true;
        // With the interval at 1, a second onAdShow must arrive within waitFor's 15 seconds.
        BxmSdkConfig.refreshInterval = 1;
        Activity activity = activity();
        BxmBanner banner = new BxmBanner(activity, "banner", "media-1", "key-1");
        banner.setListener(listener(BxmBannerListener.class));
        container(activity).addView(banner);

        waitFor("two ads shown", () -> calls.stream().filter("onAdShow"::equals).count() == 2);
        // After the refresh the banner still holds two children, so the new ad replaced the old
        // views rather than adding to them.
        assertEquals(2, banner.getChildCount());
    }

    @Test
    public void showsTheAdInsideALinearLayout() throws Exception {
        Activity activity = activity();
        LinearLayout parent = new LinearLayout(activity);
        activity.setContentView(parent);
        BxmBanner banner = new BxmBanner(activity, "banner", "media-1", "key-1", 320, 50);
        parent.addView(banner);

        waitFor("the ad", () -> banner.isAdReady);
        // measure(0, 0) gives unspecified specs, so the measured 320 comes from the banner itself
        // and not from the parent's size.
        parent.measure(0, 0);
        assertEquals(320, banner.getMeasuredWidth());
    }
}
