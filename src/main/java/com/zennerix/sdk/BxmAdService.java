/*
 * Fetches an ad for one ad spot from the ad server and drives everything that follows it. It
 * parses the ad's texts, images, video and report URLs, hands them to the BxmAdspot on the main
 * thread, fires report URLs and acts on clicks. loadAd runs on a ThreadPoolUtil worker and posts
 * its result through mainHandler, so ad and reports are only replaced on the main thread.
 * adDidClick and the report methods read that state and do nothing until an ad has loaded. The
 * network helpers open, fire and copy are package-visible and are also used by BxmDownloadService.
 */
package com.zennerix.sdk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * 广告服务：向BxmSdkConfig.postUrl请求广告，上报曝光、点击和视频进度，点击后打开deep link、
 * 下载app或落地页。网络请求都在ThreadPoolUtil的线程里，回调都在主线程。
 */
public class BxmAdService {
    private static final String TAG = "BXM SDK";
    /**
     * Connect and read timeout in milliseconds for every connection made by open, so 10 seconds
     * for each.
     */
    private static final int TIMEOUT = 10000;
    /**
     * 下载开始和完成的上报地址在上报表里的key，BxmDownloadService按这两个key上报
     */
    static final String DOWNLOAD_START = "download_start";
    static final String DOWNLOAD_FINISH = "download_finish";

    private Context context;
    private BxmAdspot adspot;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by setNotDownloadImage; when false, loadAd still puts each image URL into urlsTable
     * but leaves the images table empty.
     */
    private boolean downloadImage = true;
    /**
     * 当前广告，和它按上报类型存放的上报地址
     */
    private JSONObject ad;
    /**
     * Keyed by the report type as a decimal string made by String.valueOf, each value being the
     * URLs to GET for that event; it starts empty, so a report asked for before an ad loads finds
     * no URLs.
     */
    private HashMap<String, ArrayList<String>> reports = new HashMap<String, ArrayList<String>>();

    public BxmAdService(Context context, BxmAdspot adspot) {
        this.context = context;
        this.adspot = adspot;
    }

    /**
     * 只把图片地址交给广告位，不下载图片
     */
    public void setNotDownloadImage() {
        downloadImage = false;
    }

    public void loadAd() {
        // Network work and bitmap decoding all happen off the main thread; any exception, such as
        // a missing required JSON field or a failed image download, ends in failed and no ad is
        // delivered.
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each value is URL-encoded and a null value becomes an empty parameter, so a
                    // missing oaid is sent as oaid= rather than as the text null.
                    String params = "adspotId=" + encode(adspot.getAdspotId())
                            + "&mediaId=" + encode(adspot.getMediaId())
                            + "&mediaKey=" + encode(adspot.getMediaKey())
                            + "&sdkVersion=" + encode(BxmSdkConfig.SDK_VERSION)
                            + "&oaid=" + encode(BxmSdkConfig.getInstance().getOaid());
                    JSONObject answer = new JSONObject(post(BxmSdkConfig.postUrl, params));
                    final JSONObject newAd = answer.optJSONObject("ad");
                    // A response counts only when code is 0 and an ad object is present; a missing
                    // code defaults to -1 and so fails, and the server's msg, or no ad when msg is
                    // absent, goes to adFailed.
                    if (answer.optInt("code", -1) != 0 || newAd == null) {
                        failed(answer.optString("msg", "no ad"));
                        return;
                    }
                    // 文字按1标题、2描述、3打动点存放
                    final Hashtable<Integer, String> texts = new Hashtable<Integer, String>();
                    // Absent keys leave gaps, so an ad with only title and word fills keys 1 and
                    // 3.
                    String[] textKeys = {"title", "description", "word"};
                    for (int i = 0; i < textKeys.length; i++) {
                        if (newAd.has(textKeys[i])) {
                            texts.put(i + 1, newAd.getString(textKeys[i]));
                        }
                    }
                    final Hashtable<Integer, Bitmap> images = new Hashtable<Integer, Bitmap>();
                    final Hashtable<String, String> urlsTable = new Hashtable<String, String>();
                    // Images are numbered 1 to 4 in this order, so icon is always key 4, while
                    // urlsTable keeps the URLs under their JSON names.
                    String[] imageKeys = {"image", "image2", "image3", "icon"};
                    for (int i = 0; i < imageKeys.length; i++) {
                        if (newAd.has(imageKeys[i])) {
                            String url = newAd.getString(imageKeys[i]);
                            urlsTable.put(imageKeys[i], url);
                            if (downloadImage) {
                                // Images are downloaded and decoded one after another before the
                                // ad is delivered, so a slow image delays adReady.
                                InputStream in = open(url).getInputStream();
                                images.put(i + 1, BitmapFactory.decodeStream(in));
                                in.close();
                            }
                        }
                    }
                    // Once a video object exists, both url and duration are required and go into
                    // urlsTable as strings under vurl and duration.
                    final JSONObject video = newAd.optJSONObject("video");
                    if (video != null) {
                        urlsTable.put("vurl", video.getString("url"));
                        urlsTable.put("duration", String.valueOf(video.getInt("duration")));
                    }
                    // Report URLs are collected into a new map and swapped in on the main thread,
                    // so the map the report methods read is never partly filled.
                    final HashMap<String, ArrayList<String>> newReports = new HashMap<String, ArrayList<String>>();
                    JSONObject reportsJson = newAd.optJSONObject("reports");
                    if (reportsJson != null) {
                        Iterator<String> keys = reportsJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONArray urls = reportsJson.getJSONArray(key);
                            ArrayList<String> list = new ArrayList<String>();
                            for (int i = 0; i < urls.length(); i++) {
                                list.add(urls.getString(i));
                            }
                            newReports.put(key, list);
                        }
                    }
                    // Assigning ad and reports inside this posted task keeps every write to them
                    // on the main thread; setIsVideo runs before adReady, so the spot already
                    // knows it has a video ad when adReady arrives.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ad = newAd;
                            reports = newReports;
                            if (video != null) {
                                adspot.setIsVideo();
                            }
                            // html and source are passed as null when the ad lacks them.
                            adspot.adReady(texts, images, newAd.optString("html", null), urlsTable,
                                    newAd.optString("source", null));
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "ad request failed", e);
                    failed(e.toString());
                }
            }
        });
    }

    /**
     * Failures are posted to the main thread just like success, so adFailed and adReady reach the
     * spot on the same thread.
     */
    private void failed(final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adspot.adFailed(reason);
            }
        });
    }

    public boolean isAppAd() {
        // False until an ad has loaded, and false when the ad has no app flag.
        return ad != null && ad.optBoolean("app");
    }

    /**
     * 上报点击（替换地址里的点击坐标和广告位宽高宏），然后打开deep link；没有能打开它的app时，
     * app广告下载apk（WiFi或quiteDownload时直接下载，否则先询问用户），其它广告打开落地页。
     */
    public void adDidClick(View view, HashMap<String, Float> clickLocation) {
        if (ad == null) {
            return;
        }
        // Macros are replaced in a copy of each click URL, so the stored templates stay intact for
        // later clicks. For a tap down at 10,20 and up at 12,21 on a 320 by 50 spot, __DOWN_X__
        // becomes 10 and __WIDTH__ becomes 320; a coordinate missing from clickLocation becomes
        // empty.
        ArrayList<String> clickUrls = new ArrayList<String>();
        List<String> urls = reports.get(String.valueOf(BxmSdkConfig.CLICK_URL_TYPE));
        if (urls != null) {
            for (String url : urls) {
                clickUrls.add(url.replace("__DOWN_X__", coordinate(clickLocation, "downX"))
                        .replace("__DOWN_Y__", coordinate(clickLocation, "downY"))
                        .replace("__UP_X__", coordinate(clickLocation, "upX"))
                        .replace("__UP_Y__", coordinate(clickLocation, "upY"))
                        .replace("__WIDTH__", String.valueOf(adspot.getAdspotWidth()))
                        .replace("__HEIGHT__", String.valueOf(adspot.getAdspotHeight())));
            }
        }
        // The click is reported before any navigation is tried, so it goes out whichever branch
        // follows.
        report(BxmSdkConfig.CLICK_URL_TYPE, clickUrls);

        String deepLink = ad.optString("deeplink", null);
        String link = ad.optString("link", null);
        // The deep-link report is fired only after startActivity returns; when no activity handles
        // the link, the code falls through to the download or landing-page branch.
        if (deepLink != null) {
            try {
                context.startActivity(viewIntent(deepLink));
                report(BxmSdkConfig.DEEP_LINK_URL_TYPE);
                return;
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "no app opens the deep link, opening the ad's link instead");
            }
        }
        if (isAppAd()) {
            // Hands over the whole report map, which holds the download start and finish URLs, and
            // the system http.agent property for use as the user agent.
            final DownloadUtil downloadUtil = new DownloadUtil(link, context, reports, System.getProperty("http.agent"));
            if (BxmSdkConfig.quiteDownload || downloadUtil.isNetWorkWifi(context)) {
                downloadUtil.downloadApk();
            } else {
                // Built on the tapped view's context so the dialog has a window to show in; cancel
                // only closes it and nothing is downloaded.
                new AlertDialog.Builder(view.getContext())
                        .setMessage("当前不是WiFi网络，确定下载吗？")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadUtil.downloadApk();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        } else {
            // Non-app ads open link with whatever handles ACTION_VIEW for it, such as a browser.
            context.startActivity(viewIntent(link));
        }
    }

    public void reportAdShow() {
        report(BxmSdkConfig.SHOW_URL_TYPE);
    }

    public void reportVideoStart() {
        report(BxmSdkConfig.VIDEO_START_URL_TYPE);
    }

    public void reportVideoFirst() {
        report(BxmSdkConfig.VIDEO_FIRST_URL_TYPE);
    }

    public void reportVideoMid() {
        report(BxmSdkConfig.VIDEO_MID_URL_TYPE);
    }

    public void reportVideoThird() {
        report(BxmSdkConfig.VIDEO_THIRD_URL_TYPE);
    }

    public void reportVideoEnd() {
        report(BxmSdkConfig.VIDEO_END_URL_TYPE);
    }

    private void report(int type) {
        // Looks up the URLs by the type's decimal string; a type with no URLs is skipped with no
        // callback.
        report(type, reports.get(String.valueOf(type)));
    }

    /**
     * 后台请求该类型的上报地址，再在主线程回调adReportOk或adReportFailed；没有地址时不上报
     */
    private void report(final int type, final List<String> urls) {
        // No URLs means no background task and neither adReportOk nor adReportFailed.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                // fire blocks on each URL in turn, so it runs on the pool and only its result
                // crosses back to the main thread.
                final boolean ok = fire(urls);
                Log.d(TAG, BxmSdkConfig.getURLDesByType(type) + (ok ? " ok" : " failed"));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            adspot.adReportOk(type);
                        } else {
                            adspot.adReportFailed(type);
                        }
                    }
                });
            }
        });
    }

    /**
     * 依次GET每个地址，全部成功应答时返回true
     */
    static boolean fire(List<String> urls) {
        // Every URL is requested even after one fails, and ok stays true only if all answer below
        // 400; two URLs answering 200 and 404 give false.
        boolean ok = true;
        for (String url : urls) {
            try {
                HttpURLConnection conn = open(url);
                // getResponseCode sends the GET and waits for the status; the body is not read.
                ok &= conn.getResponseCode() < 400;
                conn.disconnect();
            } catch (IOException e) {
                ok = false;
            }
        }
        return ok;
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads to the end of the stream in 8 KB chunks and closes the input, leaving the output
        // for the caller to close or read.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
    }

    /**
     * Sends params as a form-encoded UTF-8 body and returns the whole response as a UTF-8 string;
     * any status but 200 becomes an IOException, which loadAd passes to failed.
     */
    private static String post(String url, String params) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(params.getBytes("UTF-8"));
        out.close();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("ad server answered " + conn.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(conn.getInputStream(), body);
        return body.toString("UTF-8");
    }

    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private static String coordinate(HashMap<String, Float> clickLocation, String key) {
        Float value = clickLocation.get(key);
        // Rounds to the nearest pixel, so 10.6 becomes 11; an absent key gives an empty string in
        // the URL.
        return value == null ? "" : String.valueOf(Math.round(value));
    }

    private static Intent viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets startActivity run from the stored context even when it is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
