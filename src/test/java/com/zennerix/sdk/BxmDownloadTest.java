/*
 * Checks the app-ad download path under Robolectric. A tap on an app ad starts BxmDownloadService
 * at once on WiFi or with quiteDownload, and on a mobile network only after the dialog's positive
 * button. The service is also run to completion to check the saved apk, the order of its reports
 * and the installer intent. A further case checks that a failed download installs nothing and
 * skips the finish report.
 */
package com.zennerix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BxmDownloadTest extends AdTestBase {
    /**
     * A field initializer, so each test method gets a fresh activity on its own test instance.
     */
    private Activity activity = activity();

    private void network(int type) {
        // Replaces the active network that ConnectivityManager reports, so the click path sees the
        // given connection type.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private Intent tapAndGetDownload(RelativeLayout container) throws Exception {
        // Clearing the log first makes the click report that request finds belong to this tap and
        // not an earlier one.
        server.requests().clear();
        tap(container, 1, 1, 1, 1);
        request("e=click&ad=app");
        // Null when the tap only opened the confirmation dialog.
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void appAdDownloadsAtOnceOnWifiOrQuietlyElseAfterTheUserSaysYes() throws Exception {
        BxmNativeAdData data = new BxmNativeAdData(activity, "app", "media-1", "key-1");
        data.setListener(listener(BxmNativeListener.class));
        data.loadAd();
        waitFor("the ad", data::isAdReady);
        assertTrue(data.isAppAd());
        RelativeLayout container = container(activity);
        data.bindView(container, null);

        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data the tap shows the dialog instead of starting the service.
        assertNull(tapAndGetDownload(container));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(BxmDownloadService.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getStringExtra("download_url").endsWith("/files/app.apk"));

        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(tapAndGetDownload(container).getStringExtra("download_url").endsWith("/files/app.apk"));

        network(ConnectivityManager.TYPE_MOBILE);
        // quiteDownload skips the dialog even on mobile data; resetConfig in AdTestBase turns it
        // off after the test.
        BxmSdkConfig.quiteDownload = true;
        assertTrue(tapAndGetDownload(container).getStringExtra("download_url").endsWith("/files/app.apk"));
    }

    private BxmDownloadService download(String file) throws Exception {
        // Both URLs are derived from the server's ad URL, giving one tracking URL per download key
        // in the report map.
        String files = server.postUrl().replace("/ad", "/files/");
        String track = server.postUrl().replace("/ad", "/track?e=");
        HashMap<String, ArrayList<String>> reports = new HashMap<>();
        reports.put("download_start", new ArrayList<>(Collections.singletonList(track + "download_start")));
        reports.put("download_finish", new ArrayList<>(Collections.singletonList(track + "download_finish")));
        // downloadApk only records a started-service intent here, so the service is then built and
        // run explicitly with that intent.
        new DownloadUtil(files + file, activity, reports, "test-agent").downloadApk();
        Intent intent = shadowOf(activity).getNextStartedService();
        BxmDownloadService service = Robolectric.buildIntentService(BxmDownloadService.class, intent)
                .create().startCommand(0, 1).get();
        // The service's work may finish after startCommand returns, so the test keeps the looper
        // running until the service has stopped itself.
        waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void downloadsTheApkReportsItAndStartsTheInstaller() throws Exception {
        BxmDownloadService service = download("app.apk");
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Uri.parse(install.getDataString()).getPath());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "adserver", "files", "app.apk")), Files.readAllBytes(apk.toPath()));
        // Each report is awaited first, then their positions in the request log show that start
        // came before finish.
        assertTrue(server.requests().indexOf(request("e=download_start"))
                < server.requests().indexOf(request("e=download_finish")));
    }

    @Test
    public void aFailedDownloadEndsTheServiceWithoutAnInstall() throws Exception {
        BxmDownloadService service = download("missing.apk");
        assertNull(shadowOf(service).getNextStartedActivity());
        // The start report may still have been sent; only the finish report must be absent.
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("e=download_finish")));
    }
}
