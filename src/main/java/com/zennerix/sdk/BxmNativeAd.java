/*
 * Holds a native ad's data for the app to lay out itself, and drives the ad's optional video.
 * loadAd asks the BxmAdService created in the constructor for an ad. adReady copies the title,
 * description, image URLs and icon into fields. When setIsVideo was called first, it also builds a
 * BxmVideoView for the video URL. bindView attaches click reporting to the app's container, and
 * the app calls reportAdShow when it displays the ad. playVideo starts a one-second Timer whose
 * ticks reach handleMsg through the WeakHandler, which counts down waitSec and reports playback
 * progress; destroy cancels the timer and clears pending messages.
 */
package com.zennerix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BxmNativeAd implements BxmAdspot, WeakHandler.IHandler {
    private String adspotId;
    private String mediaId;
    private String mediaKey;
    private BxmNativeListener bl;
    private Context appContext;
    private boolean isAdReady = false;
    private boolean isVideo = false;
    private String title;
    private String description;
    private List<String> imageList;
    private String icon;
    private String adSource;


    /**
     * Non-null only after a video adReady; every video control method checks this field and
     * isVideo before acting.
     */
    private BxmVideoView bxmVideoView;
    private String videoUrl;
    private int duration = -1; //视频时长，单位：秒
    private int waitSec = -1; //剩余播放时间，单位：秒
    private Timer timer; //间隔发送播放进度的定时器
    private BxmAdService bs;
    /**
     * Set by bindView; getAdspotWidth and getAdspotHeight read the container's laid-out size, so
     * bindView must run first.
     */
    private ViewGroup adContainer; //广告展示容器

    /**
     * 需要保存点击的x,y轴信息
     */
    private HashMap<String, Float> clickLocation = new HashMap<String, Float>();

    /**
     * 基本广告model
     */
    public BxmNativeAd(Context context, String adspotId, String mediaId, String mediaKey) {

        this.adspotId = adspotId;
        this.mediaId = mediaId;
        this.mediaKey = mediaKey;
        this.appContext = context;
        bs = new BxmAdService(appContext, this);
        bs.setNotDownloadImage();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getImageList() {
        return imageList;
    }

    public String getIcon() {
        return icon;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getAdSource() {
        return adSource;
    }

    public BxmVideoView getBxmVideoView() {
        return bxmVideoView;
    }

    @Override
    public void adReady(Hashtable<Integer, String> texts, Hashtable<Integer,Bitmap> images, String html, Hashtable<String, String> urlsTable, String adSource) {
        // When no listener is set, nothing is stored and isAdReady stays false, so
        // setBxmNativeAdListener or setListener must be called before the ad arrives.
        if(bl != null) {
            Enumeration<Integer> textKeys = texts.keys();
            while (textKeys.hasMoreElements()) {
                Integer textKey = textKeys.nextElement();
                String text = texts.get(textKey);
                // Key 1 feeds the title; keys 2 and 3 both write the description.
                if (textKey.intValue() == 1) {
                    title = text;
                }
                if (textKey.intValue() == 2) {
                    description = text;
                }
                if (textKey.intValue() == 3) {
                    description = text;
                }
            }

            // A fresh list is built each time, holding up to three URLs in the order image,
            // image2, image3 and skipping missing entries. For example, only image and image3
            // present gives a two-item list.
            imageList = new ArrayList<String>();
            String image = urlsTable.get("image");
            String image2 = urlsTable.get("image2");
            String image3= urlsTable.get("image3");
            if(null != image) {
                imageList.add(image);
            }
            if(null != image2) {
                imageList.add(image2);
            }
            if(null != image3) {
                imageList.add(image3);
            }
            icon = urlsTable.get("icon");

            // isVideo must be set through setIsVideo before the ad arrives. The duration entry
            // must then be a decimal integer, since Integer.parseInt throws NumberFormatException
            // on a missing or non-numeric value.
            if(isVideo){
                duration = Integer.parseInt(urlsTable.get("duration"));
                // waitSec starts at the full duration, and handleMsg lowers it by one on each
                // unpaused tick.
                waitSec = duration;
                videoUrl = urlsTable.get("vurl");
                bxmVideoView = new BxmVideoView(appContext);
                Uri videoUri = Uri.parse(videoUrl);
                bxmVideoView.setVideoPath(videoUri.toString());
            }
            this.adSource = adSource;
            isAdReady = true;
            bl.onAdReady();
        }
    }

    public void setBxmNativeAdListener(BxmNativeListener l) {
        bl = l;
    }

    public void bindView(ViewGroup layoutContainer, List<View> views) {
        adContainer = layoutContainer;
        // The container gets the touch listener. Each view in the list is made non-clickable so it
        // does not consume the touch, which leaves the press and release to the container.
        layoutContainer.setClickable(true);
        layoutContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clickLocation.put("downX", event.getX());
                    clickLocation.put("downY", event.getY());
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    clickLocation.put("upX", event.getX());
                    clickLocation.put("upY", event.getY());
                    bs.adDidClick(v, clickLocation);
                    if (bl != null)
                        bl.onAdClick();
                    // A click also stops the countdown, so no later progress or end report follows
                    // it.
                    if(timer != null)
                        timer.cancel();
                }
                // Returning false leaves the event unconsumed for the container's own handling.
                return false;
            }
        });

        if (null != views) {
            for (View view : views) {
                view.setClickable(false);
            }
        }
    }

    public void playVideo() {
        if (isVideo && bxmVideoView != null) {

            try {
                // isPaused is cleared so the coming ticks count down again.
                isPaused = false;
                bxmVideoView.start();
                bs.reportVideoStart();
                // TimerTask runs on a background thread, so progress goes through the handler and
                // is processed on the handler's thread. The first tick comes after 1 s. A timer
                // left from an earlier call is cancelled, so only one counts down.
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        // what = 1 is the only case handleMsg acts on.
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }, 1000, 1000);
            } catch (Exception e) {
                // If start or the report throws, the method returns silently and no new timer
                // starts.
                return;
            }
        }

    }

    public void muteVideo(boolean isMute) {
        if (isVideo && bxmVideoView != null) {
            bxmVideoView.setSound(isMute);
        }
    }

    public void stopVideo() {
        if (isVideo && bxmVideoView != null) {
            // The timer keeps ticking after a stop; isPaused holds waitSec and the reports still
            // until playVideo or resumeVideo clears it.
            isPaused = true;
            bxmVideoView.stopPlayback();
        }
    }

    public void pauseVideo() {
        if (isVideo && bxmVideoView != null) {
            isPaused = true;
            bxmVideoView.pause();
        }
    }

    public void resumeVideo(){
        try {
            if (isVideo && bxmVideoView != null) {
                // Clearing isPaused lets the running timer resume the countdown. No new timer is
                // made, so after a click or the end report has cancelled it, nothing counts.
                isPaused = false;
                bxmVideoView.resume();
            }
        } catch (Exception e) {
            return;
        }
    }

    public boolean isAppAd() {
        if(bs != null) {
            // The answer comes from the service; this returns false only when bs is null.
            return bs.isAppAd();
        }
        return false;
    }

    @Override
    public void adFailed(String result) {
        if (bl != null)
            bl.onAdFailed();
    }

    /**
     * Report results are not passed on to the native listener.
     */
    @Override
    public void adReportOk(int type) {

    }

    @Override
    public void adReportFailed(int type) {

    }

    @Override
    public void adClick(String result) {
        if (bl != null)
            bl.onAdClick();
    }

    @Override
    public void adClose(String s) {

    }

    @Override
    public void setIsVideo() {
        isVideo = true;
    }

    @Override
    public boolean getIsVideo() {
        return isVideo;
    }

    @Override
    public String getAdspotId() {
        return adspotId;
    }

    @Override
    public String getMediaId() {
        return mediaId;
    }

    @Override
    public String getMediaKey() {
        return mediaKey;
    }

    public void setListener(BxmNativeListener l) {
        bl = l;
    }

    public void loadAd() {
        bs.loadAd();
    }

    @Override
    public int getAdspotWidth() {
        if(adContainer == null) {
            Log.e("BXM SDK", "需要先绑定广告容器");
        }
        // Returns the container's laid-out width, which is 0 before its first layout.
        return adContainer.getWidth();
    }

    @Override
    public int getAdspotHeight() {
        if(adContainer == null) {
            Log.e("BXM SDK", "需要先绑定广告容器");
        }
        return adContainer.getHeight();
    }

    public boolean isAdReady() {
        return isAdReady;
    }

    /**
     * This ad is not a view, so the app must call this method when it shows the ad; it is the only
     * path that reports a native show.
     */
    public void reportAdShow(){
        bs.reportAdShow();
        if(bl != null) {
            bl.onAdShow();
        }
    }


    /**
     * Meant for when the ad is discarded: it stops the countdown and drops tick messages already
     * queued, so handleMsg receives no more.
     */
    public void destroy(){
        if(timer != null)
            timer.cancel();
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 接收定时器每秒发送的播放进度消息
     */
    private WeakHandler handler = new WeakHandler(this);


    /**
     * Shared between the public video controls and handleMsg; while it is true, ticks neither
     * count down nor report.
     */
    private boolean isPaused = false;
    /**
     * 每秒更新剩余时间，并按播放进度上报
     */
    @Override
    public void handleMsg(Message msg) {
        // With a duration of 20, unpaused ticks bring waitSec to 15 after 5 s (reportVideoFirst),
        // 10 after 10 s (reportVideoMid), 5 after 15 s (reportVideoThird) and 0 after 20 s
        // (reportVideoEnd, timer cancelled). Integer division rounds the marks down; a duration of
        // 10 gives marks at 7, 5 and 2.
        switch (msg.what) {
            case 1:
            /* 暂停时时间不变*/
            if(!isPaused) {
                // A paused tick leaves waitSec unchanged, and every report test below skips it
                // too.
                waitSec --;
            }

            if (isVideo && (waitSec == (duration/4) && !isPaused)) {
                bs.reportVideoThird();
            }

            if (isVideo && (waitSec == (duration/2)&& !isPaused)) {
                bs.reportVideoMid();
            }
            if (isVideo && (waitSec == (duration*3/4)&& !isPaused)) {
                bs.reportVideoFirst();
            }
            // The end check does not test isVideo. Only playVideo starts the timer, and playVideo
            // requires isVideo, so a non-video ad never gets here.
            if (waitSec == 0 && !isPaused) {
                bs.reportVideoEnd();
                if (timer != null)
                    timer.cancel();
            }
            break;
        }
    }
}
