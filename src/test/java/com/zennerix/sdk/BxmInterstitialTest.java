/*
 * Checks, under Robolectric at xhdpi density, that an interstitial loads, shows in a dialog sized
 * from its requested dimensions, and sends show and click hits to the stub server. It then checks
 * that the dialog closes either on a tap on its image or on a click on its close text. The ad is
 * shown twice so that both close paths run on one instance, and the listener call log is checked
 * at the end.
 */
package com.zennerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BxmInterstitialTest extends AdTestBase {

    @Test
    public void showsTheAdInADialogThatATapOrTheCloseTextEnds() throws Exception {
        Activity activity = activity();
        BxmInterstitial interstitial = new BxmInterstitial(activity, "interstitial", "media-1", "key-1", 300, 250);
        interstitial.loadAd();
        waitFor("the ad", interstitial::isAdReady);
        interstitial.setListener(listener(BxmInterstitialListener.class));

        interstitial.showAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(600, dialog.getWindow().getAttributes().width);
        assertEquals(500, dialog.getWindow().getAttributes().height);
        // The dialog's content frame holds one layout whose children are, in order, the image, the
        // close text and the source label.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ImageView image = (ImageView) content.getChildAt(0);
        waitFor("the image", () -> image.getDrawable() != null);
        assertEquals("关闭", ((TextView) content.getChildAt(1)).getText().toString());
        assertEquals("Zennerix", ((TextView) content.getChildAt(2)).getText().toString());
        request("e=show&ad=interstitial");

        // The down point (30,40) and the up point (31,42) must come back unchanged as dx, dy, ux
        // and uy in the click hit.
        tap(image, 30, 40, 31, 42);
        assertFalse(dialog.isShowing());
        request("e=click&ad=interstitial&dx=30&dy=40&ux=31&uy=42");

        interstitial.showAd();
        Dialog second = ShadowDialog.getLatestDialog();
        ViewGroup secondContent = (ViewGroup) ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0);
        secondContent.getChildAt(1).performClick();
        assertFalse(second.isShowing());
        // indexOf finds first entries, so this checks that the first click was logged before any
        // close.
        assertTrue(calls.indexOf("onAdClick") < calls.indexOf("onAdClose"));
    }
}
