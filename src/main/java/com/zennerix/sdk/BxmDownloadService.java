/*
 * Reads the URL, report map and user agent from the intent extras and fires the start report. It
 * then saves the response body in the app's external Downloads directory, named after the URL's
 * last path segment. After that it fires the finish report and asks the system to install the
 * file. Any exception stops the sequence at the step where it happens.
 */
package com.zennerix.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下载app广告的apk：上报下载开始，带着user agent把apk存到应用自己的目录，上报下载完成，
 * 再调起安装。下载失败只记日志。每个请求处理完服务自行结束。
 */
public class BxmDownloadService extends IntentService {

    public BxmDownloadService() {
        super("BxmDownloadService");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("download_url");
        HashMap<String, ArrayList<String>> reports =
                (HashMap<String, ArrayList<String>>) intent.getSerializableExtra("report_array_list_map");
        try {
            // The start report is awaited before the download begins, and its failure does not
            // stop the download.
            report(reports, BxmAdService.DOWNLOAD_START);
            HttpURLConnection conn = BxmAdService.open(url);
            String userAgent = intent.getStringExtra("user_agent");
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            // Any status but 200 aborts before a file is created, so no finish report and no
            // installer follow.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download answered " + conn.getResponseCode());
            }
            File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).getLastPathSegment());
            FileOutputStream out = new FileOutputStream(apk);
            BxmAdService.copy(conn.getInputStream(), out);
            out.close();
            // Finish is reported only after the whole body is written and the file closed.
            report(reports, BxmAdService.DOWNLOAD_FINISH);

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (Exception e) {
            Log.e("BXM SDK", "download failed: " + url, e);
        }
    }

    private void report(HashMap<String, ArrayList<String>> reports, String key) {
        if (reports != null && reports.containsKey(key)) {
            BxmAdService.fire(reports.get(key));
        }
    }
}
