/*
 * Tests native ads against the stub server. BxmNativeAd and BxmNativeAdData each load an ad,
 * expose its fields, bind a container, and send show and click hits. BxmNativeAd opens the deep
 * link, while BxmNativeAdData falls back to the landing page when only an http browser is
 * registered. Loading must fail for an unknown adspot, an error answer or an unreachable address.
 * A video ad drives a shadow MediaPlayer through play, mute, pause, resume, destroy and stop, with
 * checks on which progress hits are recorded.
 */
package com.zennerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BxmNativeTest extends AdTestBase {
    /**
     * Built at field initialisation, so each test method, run on a fresh instance, gets its own
     * activity.
     */
    private Activity activity = activity();

    @Test
    public void nativeAdFillsItsFieldsReportsItsShowAndOpensTheDeepLinkOnATap() throws Exception {
        BxmNativeAd ad = new BxmNativeAd(activity, "native", "media-1", "key-1");
        ad.setListener(listener(BxmNativeListener.class));
        ad.loadAd();
        waitFor("the ad", ad::isAdReady);
        assertEquals("Native ad", ad.getTitle());
        assertEquals("Three images and an icon", ad.getDescription());
        assertEquals(3, ad.getImageList().size());
        assertTrue(ad.getImageList().get(2).endsWith("/files/splash.png"));
        assertTrue(ad.getIcon().endsWith("/files/icon.png"));
        assertEquals("Zennerix", ad.getAdSource());
        assertFalse(ad.isAppAd());

        RelativeLayout container = container(activity);
        TextView title = new TextView(activity);
        title.setClickable(true);
        container.addView(title);
        ad.bindView(container, Collections.singletonList(title));
        // The title passed in the clickable-views list loses its own clickable flag once bound.
        assertFalse(title.isClickable());
        ad.reportAdShow();
        request("e=show&ad=native");

        tap(container, 1, 2, 3, 4);
        // This ad's click hit also carries the container's width as w, unlike the BxmNativeAdData
        // click in the next test, whose expected query ends at uy.
        request("e=click&ad=native&dx=1&dy=2&ux=3&uy=4&w=" + container.getWidth());
        assertEquals("zennerix-demo://native", shadowOf(activity).getNextStartedActivity().getDataString());
        request("e=deeplink&ad=native");
        // calls must equal exactly this list, so no close or failure may be logged, and ready,
        // show and click must come in this order.
        assertEquals(Arrays.asList("onAdReady", "onAdShow", "onAdClick"), calls);
    }

    @Test
    public void nativeAdDataFillsItsFieldsAndOpensTheLinkWhenNoAppTakesTheDeepLink() throws Exception {
        BxmNativeAdData data = new BxmNativeAdData(activity, "native", "media-1", "key-1");
        data.setListener(listener(BxmNativeListener.class));
        data.loadAd();
        waitFor("the ad", data::isAdReady);
        assertEquals("Native ad", data.getTitle());
        assertEquals("Three images and an icon", data.getDescription());
        assertEquals("Try it", data.getWord());
        assertEquals(3, data.getImageList().size());
        assertTrue(data.getIcon().endsWith("/files/icon.png"));
        assertEquals("Zennerix", data.getAdSource());

        // With activity checks on, startActivity throws for an intent that no registered activity
        // resolves; only the http browser below is registered, so the deep link finds no taker.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        RelativeLayout container = container(activity);
        // null clickable views; the tap on the container below still yields a click hit.
        data.bindView(container, null);
        data.reportAdShow();
        request("e=show&ad=native");
        tap(container, 1, 2, 3, 4);
        request("e=click&ad=native&dx=1&dy=2&ux=3&uy=4");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/files/landing.html"));
        // server.requests() holds every hit, so no deeplink hit may be recorded when the deep link
        // was not opened.
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("e=deeplink")));
    }

    @Test
    public void failsForAnUnknownAdspotAnErrorAnswerOrNoServer() throws Exception {
        // In turn: the stub's no-ad answer for the unknown adspot, a 404 because the name "none"
        // has no extension the files handler accepts, and loopback port 1, where no server is
        // expected.
        String[] postUrls = {server.postUrl(), server.postUrl().replace("/ad", "/files/none"), "http://127.0.0.1:1/ad"};
        for (String postUrl : postUrls) {
            // Cleared each round so that the wait below sees only this load's failure.
            calls.clear();
            // A static setting, so each load posts to the URL set just before it.
            BxmSdkConfig.postUrl = postUrl;
            BxmNativeAdData data = new BxmNativeAdData(activity, "no-such-adspot", "media-1", "key-1");
            data.setListener(listener(BxmNativeListener.class));
            data.loadAd();
            waitFor("the failure from " + postUrl, () -> calls.contains("onAdFailed"));
            assertFalse(data.isAdReady());
        }
    }

    @Test
    public void nativeVideoPlaysPausesResumesAndReportsItsProgress() throws Exception {
        BxmNativeAd ad = new BxmNativeAd(activity, "video", "media-1", "key-1");
        ad.setListener(listener(BxmNativeListener.class));
        ad.loadAd();
        waitFor("the ad", ad::isAdReady);
        assertTrue(ad.getVideoUrl().endsWith("/files/ad.mp4"));
        // The first player in players is the ad's, and its data source must be the ad's video URL.
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(ad.getVideoUrl()), player.getDataSource());

        ad.playVideo();
        // A second call, as after stopVideo, must not leave the first call's timer ticking.
        ad.playVideo();
        waitFor("the video playing", player::isReallyPlaying);
        request("e=start&ad=video");
        ad.muteVideo(true);
        // Muting sets the left volume to zero; a delta of 0 makes the comparison exact.
        assertEquals(0f, player.getLeftVolume(), 0);
        request("e=first&ad=video");

        ad.pauseVideo();
        assertFalse(player.isReallyPlaying());
        // With the video paused, no mid hit may be recorded after pass(1500), so the progress
        // timing must stop while paused.
        pass(1500);
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("e=mid")));
        ad.resumeVideo();
        assertTrue(player.isReallyPlaying());
        request("e=mid&ad=video");

        // After destroy, a further pass(1500) must bring no third hit, and stopVideo still leaves
        // the player in END, its released state.
        ad.destroy();
        pass(1500);
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("e=third")));
        ad.stopVideo();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
