/*
 * Shows a full-screen splash ad inside a caller-supplied container and counts down to its timeout.
 * loadAd asks BxmAdService for an ad, and adReady stores the URLs and source label and then runs
 * showAd at once. showAd stacks a white background layer, then this view holding either a
 * Glide-loaded image or a muted TextureVideoView. For video it adds a white foreground layer on
 * top, which covers the video until its first frame renders. A one-second Timer drives handleMsg
 * through the handler, which updates the caller's skip view, sends video progress reports and
 * signals timeout; clicks, skip and close cancel that timer and notify BxmSplashListener.
 */
package com.zennerix.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zennerix.sdk.util.notch.NotchScreenManager;
import com.zennerix.sdk.util.videoView.TextureVideoView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its BxmAdspot callbacks mostly forward to the listener bl, and each one skips the call when no
 * listener is set.
 */
public class BxmSplash extends RelativeLayout implements BxmAdspot, WeakHandler.IHandler{
    private String adspotId;
    private String mediaId;
    private String mediaKey;
    private BxmAdService bs;
    private Context appContext;
    private BxmSplashListener bl;
    private TextView skipView;
    /**
     * Format string with one %d, filled with waitSec by addCloseText and handleMsg; a replacement
     * from setSkipText with no placeholder silently drops the count, and one whose conversion does
     * not accept an int throws.
     */
    private String skipText="\u70b9\u51fb\u8df3\u8fc7 %d";
    /**
     * Seconds left on the countdown; handleMsg lowers it by one per tick, and showAd replaces it
     * with duration for video ads.
     */
    private int waitSec = 5; //默认5s
    /**
     * Stays -1 for image ads; for video it holds the parsed "duration" entry, which is both the
     * countdown start and the base for the progress report points.
     */
    private int duration = -1;//video duration
    /**
     * Timer and timerTask are created together in showAd, so a non-null timerTask means timer is
     * set too; the cancel code elsewhere relies on this.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * White bottom layer in adContainer; it holds the logo for image ads, and the video logo moves
     * into it once rendering starts.
     */
    private RelativeLayout backgroundViewContainer;
    private RelativeLayout foregroundViewContainer;
    private boolean isAdReady = false;
    private ViewGroup adContainer;
    /**
     * Shared by both touch listeners; each gesture overwrites the same four keys, so adDidClick
     * receives the latest down and up points.
     */
    private HashMap<String, Float> clickLocation = new HashMap<String, Float>();
    private String adSource;//广告来源
    private TextureVideoView vv;
    private ImageView logoView;
    /**
     * Created hidden by addAdSourceText; it is shown and moved only once the image or first video
     * frame gives a known height.
     */
    private TextView adSourceText;

    /**
     * showAd reads the keys "image", "vurl" and "duration" from it, so adReady must set it before
     * showAd runs.
     */
    private Hashtable<String, String> urlsTable;
    private boolean isVideo = false;

    public BxmSplash(Context context,AttributeSet attrSet, String adspotId, String mediaId, String mediaKey, ViewGroup adContainer, TextView skipView) {
        super(context, attrSet);
        this.adspotId = adspotId;
        this.mediaId = mediaId;
        this.mediaKey = mediaKey;
        this.appContext = context;
        this.adContainer = adContainer;
        this.skipView = skipView;
        // The service gets this view as its adspot and is told setNotDownloadImage; showAd then
        // fetches the image itself with Glide.
        bs = new BxmAdService(appContext, this);
        bs.setNotDownloadImage();
    }

    public BxmSplash(Context context, String adspotId, String mediaId, String mediaKey, ViewGroup adContainer, TextView skipView) {
        // Constructor for use from code; it passes a null AttributeSet.
        this(context, null, adspotId, mediaId, mediaKey, adContainer, skipView);
    }

    @Override
    public void adReady(Hashtable<Integer, String> texts, Hashtable<Integer, Bitmap> images, String html, Hashtable<String, String> urlsTable, String adSource) {
        // adSource and urlsTable are stored first because showAd, called right after, reads both.
        this.adSource = adSource;
        this.urlsTable = urlsTable;
        isAdReady = true;
        if (bl != null) {
            bl.onAdReady();
        }
        // A successful load goes straight to display, after the listener's onAdReady has run.
        showAd();
    }
    
    public void setSkipText(String skipText){
    	this.skipText = skipText;
    }
    
    public void setLogoView(ImageView logoView){
    	this.logoView = logoView;
    }

    @Override
    public void adFailed(String result) {
        if (bl != null) {
            bl.onAdFailed();
        }
    }

    @Override
    public void adClick(String result) {
        if (bl != null) {
            bl.onAdClick();
        }
    }

    @Override
    public void adReportOk(int type) {
        if (bl != null) {
            bl.onAdReportOk(type);
        }
    }

    @Override
    public void adReportFailed(int type) {
        if (bl != null) {
            bl.onAdReportFailed(type);
        }
    }

    @Override
    public void adClose(String result) {
        if (bl != null) {
            bl.onAdClose();
        }
    }

    @Override
    public void setIsVideo() {
        // Switches showAd to the video branch; it has to be set before showAd runs, and nothing in
        // this class resets it.
        this.isVideo = true;
    }

    @Override
    public boolean getIsVideo() {
        return isVideo;
    }

    public boolean getIsAppAd() {
        // The constructors always set bs, so this returns the service's answer.
        if (null != bs) {
            return bs.isAppAd();
        }
        return false;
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

    public void setListener(BxmSplashListener bxmSplashListener) {
        bl = bxmSplashListener;
    }

    public void loadAd() {
        bs.loadAd();
    }

    public boolean isAdReady() {
        return isAdReady;
    }

    /**
     * Needs urlsTable from adReady and a non-null adContainer; each call adds fresh layers and
     * starts a new Timer.
     */
    public void showAd() {
        try {
            // Any exception, such as a ClassCastException when the context is not an Activity, is
            // ignored and display continues.
            NotchScreenManager.getInstance().setDisplayInNotch((Activity)appContext);
        } catch (Exception e) {

        }

        backgroundViewContainer = new RelativeLayout(appContext);
        backgroundViewContainer.setBackgroundColor(Color.WHITE);
        // Added to adContainer before this view, so it sits underneath.
        adContainer.addView(backgroundViewContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Display size in pixels; the image, video and logo sizes below are all derived from the
        // width.
        int screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        if (!isVideo) {
            // image ad
            final ImageView iv = new ImageView(appContext);
            // FIT_XY with max bounds lets the picture stretch to full width; onResourceReady then
            // sets the real height.
            iv.setScaleType(ScaleType.FIT_XY);
            iv.setAdjustViewBounds(true);
            String imageUrl = urlsTable.get("image");
            iv.setMaxWidth(screenWidth);
            iv.setMaxHeight(screenHeight);

            Glide.with(appContext).load(imageUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning false keeps Glide's default failure handling; the countdown keeps
                    // running.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // change scaletype, for imageview height should be image's height.
                    if (iv.getScaleType() != ScaleType.FIT_XY) {//针对小图转大图采用拉伸策略
                        iv.setScaleType(ScaleType.FIT_XY);
                    }
                    ViewGroup.LayoutParams params = iv.getLayoutParams();
                    // The height keeps the picture's aspect ratio at full screen width: a 720x1280
                    // drawable on a 1080-pixel screen gives scale 1.5 and vh 1920.
                    float scale = (float)screenWidth/resource.getIntrinsicWidth();
                    int vh = Math.round(resource.getIntrinsicHeight() * scale);//imageview 和 video高度
                    params.height = vh;
                    iv.setLayoutParams(params);

                    int[] location = new int[2];
                    iv.getLocationOnScreen(location);
                    // Space left below the image; for example, screenHeight 2340, image top 0 and
                    // vh 1920 leave 420 pixels.
                    int logoSpace = screenHeight - location[1] - vh;
                    if (logoView != null) {
                        int logoHeight = logoView.getHeight();
                        // With a 168-pixel logo, any space under 84 pixels hides it.
                        if (logoSpace < logoHeight/2) {//logo空间如果小于logo一半，就不显示
                            logoView.setVisibility(GONE);
                        }
                        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams)logoView.getLayoutParams();
                        // Centres the logo in the leftover space: (420 - 168) / 2 = 126.
                        logoLayoutParams.bottomMargin = (logoSpace - logoHeight)/2;
                        logoView.setLayoutParams(logoLayoutParams);
                    }

                    //广告来源水印
                    if (adSourceText != null) {
                        RelativeLayout.LayoutParams adSourceParams = (RelativeLayout.LayoutParams)adSourceText.getLayoutParams();
                        adSourceText.setVisibility(View.VISIBLE);
                        adSourceParams.addRule(RelativeLayout.BELOW, iv.getId());
                        // The top margin is vh less 60/1080 of vh: vh 1920 gives round(106.67) =
                        // 107 and a margin of 1813.
                        int topMargin = vh - Math.round(vh/1080.0f*60);
                        adSourceParams.setMargins(0, topMargin,30,30);
                        adSourceText.setLayoutParams(adSourceParams);
                    }
                    // False lets Glide still put the drawable into iv.
                    return false;
                }
            }).into(iv);
            iv.setClickable(true);
            iv.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The down point is kept so that adDidClick gets both ends of the gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        clickLocation.put("downX", event.getX());
                        clickLocation.put("downY", event.getY());
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        clickLocation.put("upX", event.getX());
                        clickLocation.put("upY", event.getY());
                        // Any ACTION_UP counts as a click, even after a drag; the ad reports it,
                        // notifies the listener and closes.
                        bs.adDidClick(v, clickLocation);
                        if (bl != null) {
                            bl.onAdClick();
                        }
                        closeAd();
                    }
                    // Returning false leaves the event to the view's own touch handling.
                    return false;
                }
            });
            LayoutParams relLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(iv, relLayoutParams);
            LayoutParams splashLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // This view goes above the background layer, and its height follows the image.
            adContainer.addView(this, splashLayout);
            // The skip view and source label are set up once this view is attached.
            addCloseText(this);
            addAdSourceText(this, adSource);
            if (logoView != null) {// 设置logo
                logoView.setScaleType(ScaleType.FIT_XY);
                // The logo's height is the width divided by 6.4 (1080 gives 168). It is lifted by
                // its own height from the bottom until onResourceReady works out the margin.
                int logoHeight = (int)(screenWidth/6.4);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, logoHeight);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = logoHeight;
                backgroundViewContainer.addView(logoView, layoutParams);
            }

            //倒计时
            timer = new Timer();
            // The task runs on the Timer's own thread, so it only sends message 1 and leaves all
            // view changes to handleMsg through the handler.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // The first tick comes after one second, then one every second.
            timer.schedule(timerTask, 1000, 1000);
        } else {
            // video ad
            vv = new TextureVideoView(appContext);
            // Throws NumberFormatException if "duration" is missing or not an integer; by then the
            // background layer is already in adContainer.
            duration = Integer.parseInt(urlsTable.get("duration"));
            String vurl = urlsTable.get("vurl");
            Uri videoUri = Uri.parse(vurl);
            vv.setVideoPath(videoUri.toString());

            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setVolume(0f, 0f);//开屏video静音展示
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // Fires on the first rendered frame; until then the foreground layer
                            // covers the video.
                            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                                // 开始渲染video，隐藏前景层
                                int vh = (int)(1280.0 *(screenWidth/720.0f));
                                if (foregroundViewContainer != null && logoView != null) {
                                    foregroundViewContainer.removeAllViews();
                                    foregroundViewContainer.setVisibility(GONE);
                                    // This happens only after removeAllViews has detached the
                                    // logo from the foreground layer, since a view cannot have two
                                    // parents.
                                    backgroundViewContainer.addView(logoView);
                                    int[] location = new int[2];
                                    vv.getLocationOnScreen(location);
                                    // The logo placement reuses the image-ad arithmetic with this
                                    // vh.
                                    int logoSpace = screenHeight - location[1] - vh;
                                    int logoHeight = logoView.getHeight();
                                    if (logoSpace < logoHeight/2) {//logo空间如果小于logo一半，就不显示
                                        logoView.setVisibility(GONE);
                                    }
                                    RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams)logoView.getLayoutParams();
                                    logoLayoutParams .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    logoLayoutParams.bottomMargin = (logoSpace - logoHeight)/2;
                                    logoView.setLayoutParams(logoLayoutParams);
                                }
                                //广告来源水印
                                if (adSourceText != null) {
                                    RelativeLayout.LayoutParams adSourceParams = (RelativeLayout.LayoutParams) adSourceText.getLayoutParams();
                                    adSourceText.setVisibility(View.VISIBLE);
                                    int topMargin = vh - Math.round(vh/1080.0f*60);
                                    adSourceParams.setMargins(0, topMargin,30,30);
                                    adSourceText.setLayoutParams(adSourceParams);
                                }
                            }
                            return false;
                        }
                    });
                }
            });
            // The video countdown runs for the reported duration instead of the default five
            // seconds.
            waitSec = duration;

            // The height is the full width times 1280/720.
            int videoHeight =  (int)(1280.0 *(screenWidth/720.0f));
            LayoutParams relLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, videoHeight);
            setClickable(true);
            // Video clicks are caught on this whole view rather than on vv, using the same down
            // and up steps as the image ad.
            setOnTouchListener(new OnTouchListener() {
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
                        if (bl != null) {
                            bl.onAdClick();
                        }
                        closeAd();
                    }
                    return false;
                }
            });
            addView(vv, relLayoutParams);
            addCloseText(this);
            addAdSourceText(this, adSource);
            // Playback and the start report begin before this view is attached to adContainer.
            vv.start();
            bs.reportVideoStart();
            LayoutParams splashLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            adContainer.addView(this, splashLayout);
            // Added last, so it sits above the video.
            foregroundViewContainer = new RelativeLayout(appContext);
            adContainer.addView(foregroundViewContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (logoView != null) {// 设置logo
                logoView.setScaleType(ScaleType.FIT_XY);
                int logoHeight = (int)(screenWidth/6.4);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, logoHeight);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = logoHeight;
                // This layer gets a white background only when a logo is set.
                foregroundViewContainer.setBackgroundColor(Color.WHITE);
                foregroundViewContainer.addView(logoView, layoutParams);
            }
            //倒计时
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            timer.schedule(timerTask, 1000, 1000);
        }

        //曝光成功回调
        post(new Runnable() {
            @Override
            public void run() {
                bs.reportAdShow();
                if (bl != null) {
                    bl.onAdShow();
                }
            }
        });
    }

    public void addCloseText(RelativeLayout rl) {
        // The text starts at waitSec, which is the video duration for video ads or 5 otherwise.
        skipView.setText(String.format(skipText, waitSec));
        // Raised above its siblings so the ad layers added to the same parent do not cover it.
        skipView.bringToFront();
        skipView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skipping cancels the countdown so no onAdTimeOut follows, and onAdSkip is sent
                // 100 ms later through this view's message queue.
                if (timerTask != null) {
                    timerTask.cancel();
                    timer.cancel();
                }
                if (null != bl) {
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            bl.onAdSkip();
                        }
                    }, 100);
                }
            }
        });
    }

    public void addAdSourceText(RelativeLayout rl, String adSource) {
        // A null or empty source falls back to the built-in default label.
        if (TextUtils.isEmpty(adSource)) {
            adSource = "\u5e7f\u544a";
        }
        adSourceText = new TextView(appContext);
        adSourceText.setText(adSource);
        adSourceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.GRAY);
        gd.setCornerRadius(10);
        gd.setAlpha(100);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            adSourceText.setBackground(gd);
        } else {
            adSourceText.setBackgroundDrawable(gd);
        }
        adSourceText.setTextColor(Color.WHITE);
        LayoutParams adSourceLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        adSourceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The 100-pixel top margin lasts only until the ad's height is known, and the label stays
        // GONE until then.
        adSourceLayoutParams.setMargins(0, 100, 30 ,30);
        rl.addView(adSourceText, adSourceLayoutParams);
        adSourceText.setVisibility(View.GONE);

    }

    /**
     * Stops the timer and any video, then sends onAdClose 100 ms later; it does not remove the
     * views from adContainer.
     */
    public void closeAd() {
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();
        }
        if (vv != null) {
            vv.stopPlayback();
        }
        if (bl != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    bl.onAdClose();
                }
            }, 100);
        }

    }

    /**
     * Takes this view as its WeakHandler.IHandler, so timer messages arrive in handleMsg.
     */
    private Handler handler = new WeakHandler(this);
    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
        case 1:
            waitSec--;
            // With duration 20, waitSec goes 19, 18 down to 0: reportVideoFirst fires at 15,
            // reportVideoMid at 10 and reportVideoThird at 5. Integer division rounds down, so
            // duration 15 fires at 11, 7 and 3.
            if (isVideo && waitSec == duration/2) { //mid
                bs.reportVideoMid();
            }
            if (isVideo && waitSec == duration/4) { // third
                bs.reportVideoThird();
            }
            if (isVideo && waitSec == duration * 3 / 4) { //first
                bs.reportVideoFirst();
            }

            // The text stops updating at 1, so zero is never shown.
            if (waitSec > 0) {
                skipView.setText(String.format(skipText, waitSec));
            }
            if (waitSec == 0) {
                // At zero, reportVideoEnd runs for image and video ads alike, then the timer stops
                // and onAdTimeOut fires.
                bs.reportVideoEnd();
                if (timerTask != null) {
                    timerTask.cancel();
                    timer.cancel();
                }
                if (bl != null) {
                    bl.onAdTimeOut();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public int getAdspotWidth() {
        // Returns 0 until this view has been laid out.
        return this.getWidth();
    }

    @Override
    public int getAdspotHeight() {
        return this.getHeight();
    }
}
