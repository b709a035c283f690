/*
 * Holds one native ad's content and relays events between the app and a BxmAdService created in
 * the constructor. The app sets a listener and calls loadAd, and the service answers through
 * adReady or adFailed. adReady copies texts and URLs into fields that the getters expose. bindView
 * attaches a touch listener to the container so that clicks are reported with their coordinates.
 * reportAdShow and the video report methods forward exposure and playback events to the service,
 * and the single listener field receives every callback.
 */
package com.zennerix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * 原生广告数据
 *
 */

public class BxmNativeAdData implements BxmAdspot {
    private BxmAdService adService;
    private BxmNativeListener listener;
    /**
     * Set only in adReady, and only when a listener exists; nothing resets it to false.
     */
    private boolean isAdReady = false;
    /**
     * Must be set through setIsVideo before adReady runs, otherwise duration and videoUrl are
     * never filled.
     */
    private boolean isVideo = false;
    private List<String> imageList;
    private String mediaId;
    private String mediaKey;
    private String adspotId;
    /**
     * Stays -1 until a video ad is ready; for example, a duration entry of "15" becomes 15.
     */
    private int duration = -1;
    private String title;
    private String description;
    private String word;
    private String icon;
    private String videoUrl;
    private String adSource;
    private Context appContext;
    private ViewGroup adContainer;
    /**
     * Reused for every click: each new down and up position overwrites the previous values, and
     * the same map object is passed to adDidClick each time.
     */
    private HashMap<String, Float> clickLocation = new HashMap<>();

    /**
     * 构造函数。
     *
     * @param con      上下文，用于创建底层service
     * @param adspotId 广告位ID
     * @param mediaId  媒体ID
     * @param mediaKey 媒体Key
     */
    public BxmNativeAdData(Context con, String adspotId, String mediaId, String mediaKey) {
        this.adspotId = adspotId;
        this.mediaId = mediaId;
        this.mediaKey = mediaKey;
        this.appContext = con;
        // Passing this object lets the service call back into the BxmAdspot overrides below.
        adService = new BxmAdService(appContext, this);
        adService.setNotDownloadImage();
    }

    /**
     * 获取标题
     *
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * 获取描述
     *
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * 获取打动点
     *
     * @return String
     */
    public String getWord() {
        return word;
    }

    /**
     * 获取素材
     *
     * @return List<String>
     */
    public List<String> getImageList() {
        // Null until adReady has run with a listener set; after that it is a new list, which may
        // be empty.
        return imageList;
    }


    /**
     * 获取icon图片链接
     *
     * @return String
     */
    public String getIcon() {
        return icon;
    }

    /**
     * 获取视频链接
     *
     * @return String
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * 获取广告任务来源
     *
     * @return String
     */
    public String getAdSource() {
        return adSource;
    }


    /**
     * 获取视频时长
     *
     * @return int
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 广告准备好时被调用
     * 解析文字和素材链接，并通知监听器
     */
    @Override
    public void adReady(Hashtable<Integer, String> textTypeTable,
                        Hashtable<Integer, Bitmap> imgTypeTable, String html, Hashtable<String, String> urlsTable, String adSource) {
        // Without a listener nothing is parsed and isAdReady stays false, so the ad's content is
        // dropped; set the listener before calling loadAd.
        if (listener != null) {

            Enumeration<Integer> keys = textTypeTable.keys();
            while (keys.hasMoreElements()) {
                Integer key = keys.nextElement();
                String content = textTypeTable.get(key);
                // Keys 1, 2 and 3 fill title, description and word; any other key is ignored, and
                // a key missing from the table leaves its field unchanged.
                if (key == 1) {
                    title = content;
                }
                if (key == 2) {
                    description = content;
                }
                if (key == 3) {
                    word = content;
                }
            }
            // Images are kept in the order image, image2, image3, and missing entries are skipped,
            // so a response with only image3 gives a one-element list.
            imageList = new ArrayList<String>();
            String img = urlsTable.get("image");
            String img2 = urlsTable.get("image2");
            String img3 = urlsTable.get("image3");
            if (null != img) {
                imageList.add(img);
            }
            if (null != img2) {
                imageList.add(img2);
            }
            if (null != img3) {
                imageList.add(img3);
            }
            icon = urlsTable.get("icon");
            if (isVideo) {
                // Integer.parseInt throws NumberFormatException if the duration entry is missing
                // or is not a plain integer, which ends adReady before isAdReady is set and before
                // onAdReady is sent.
                duration = Integer.parseInt(urlsTable.get("duration"));
                videoUrl = urlsTable.get("vurl");
            }
            this.adSource = adSource;
            // The flag is set before the listener is notified, so isAdReady and the getters
            // already hold the new data inside onAdReady.
            isAdReady = true;
            listener.onAdReady();
        }
    }

    /**
     * 设置BxmNativeAdListener
     *
     * @param listener BxmNativeListener
     */
    public void setBxmNativeAdListener(BxmNativeListener listener) {
        // Writes the same field as setListener, so whichever setter is called last wins.
        this.listener = listener;
    }

    /**
     * 绑定广告容器并监听其点击事件。传入的可点击视图会被设为不可点击，点击交由容器处理。
     *
     * @param container            广告容器
     * @param clickableViews 需要响应点击的视图
     */

    public void bindView(ViewGroup container, List<View> clickableViews) {

        this.adContainer = container;
        // A clickable container consumes ACTION_DOWN in its own touch handling, which is what lets
        // the later ACTION_UP reach this listener.
        adContainer.setClickable(true);
        adContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clickLocation.put("downX", event.getX());
                    clickLocation.put("downY", event.getY());
                }
                // On release the click goes to the service with both positions, then the listener
                // is told; a gesture that ends in cancel instead of up sends nothing.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    clickLocation.put("upX", event.getX());
                    clickLocation.put("upY", event.getY());
                    adService.adDidClick(v, clickLocation);
                    if (listener != null) {
                        listener.onAdClick();
                    }
                }
                // Returning false leaves the event to the container's default handling instead of
                // consuming it here.
                return false;

            }
        });

        // Making the children non-clickable lets their touches fall through to the container's
        // listener; a null list skips this step.
        if (null != clickableViews) {
            //设置广告中的点击事件
            for (View v : clickableViews) {
                v.setClickable(false);//设置不可点击，事件会被分发至parent view
            }
        }

    }

    /**
     * 广告是否为APP;
     * adService 是bxmAdservice的一个实例化对象
     *
     * @return boolean
     */
    public boolean isAppAd() {
        if (adService != null) {
            return adService.isAppAd();
        } else {
            return false;
        }
    }


    /**
     * 广告请求失败时被调用
     * 执行广告请求失败操作
     */
    @Override
    public void adFailed(String reason) {
        if (listener != null) {
            listener.onAdFailed();
        }
    }


    /**
     * 广告被点击时被调用
     * 执行广告点击操作
     */
    @Override
    public void adClick(String reason) {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    /**
     * 广告关闭时被调用
     * 执行广告关闭操作
     */
    @Override
    public void adClose(String reason) {
        if (listener != null) {
            listener.onAdClose();
        }
    }


    /**
     * 设置广告类型为视频
     */
    @Override
    public void setIsVideo() {
        isVideo = true;
    }

    /**
     * 广告类型是否为视频
     */
    @Override
    public boolean getIsVideo() {
        return isVideo;
    }

    /**
     * 获取广告位ID
     *
     * @return String
     */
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

    /**
     *设置广告监听事件
     * */
    public void setListener(BxmNativeListener listener) {
        // Writes the same field as setBxmNativeAdListener.
        this.listener = listener;
    }

    /**
     * 这里调用业务层bxmAdservice的接口进行加载广告
     * adService是底层service操作，这里调用的是实例化该service类
     */
    public void loadAd() {
        adService.loadAd();
    }


    /**
     * 获取原生广告位的宽度
     * 返回 adContainer的宽度，未绑定容器时返回0
     *
     * @return int
     */
    @Override
    public int getAdspotWidth() {
        // Also returns 0 when the container is bound but not yet laid out, because View.getWidth
        // is 0 before layout.
        if (adContainer == null) {
            Log.e("BXM SDK", "需要先绑定广告容器");
            return 0;
        }
        return adContainer.getWidth();
    }

    /**
     * 获取原生广告位的高度
     * 返回 adContainer的高度，未绑定容器时返回0
     *
     * @return int
     */
    @Override
    public int getAdspotHeight() {
        if (adContainer == null) {
            Log.e("BXM SDK", "需要先绑定广告容器");
            return 0;
        }
        return adContainer.getHeight();
    }

    /**
     * 获取原生广告ready的状态
     * 广告源是否已经准备就绪
     * @return boolean
     */
    public boolean isAdReady() {
        return isAdReady;
    }

    /**
     * 上报广告曝光，并通知监听器
     */
    public void reportAdShow() {
        // The service report is sent before onAdShow, whether or not the ad has become ready.
        adService.reportAdShow();
        if (listener != null) {
            listener.onAdShow();
        }
    }

    /**
     * 上报成功时被调用，不做处理
     */
    @Override
    public void adReportOk(int type) {
    }


    /**
     * 上报失败时被调用，不做处理
     */
    @Override
    public void adReportFailed(int type) {
    }

    /***
     * 广告视频播放开始时的上报
     */
    public void reportVideoStart() {
        // Each video report method only forwards to the service; the app decides when playback
        // reaches each point.
        adService.reportVideoStart();
    }

    /***
     * 广告视频播放第一时刻的上报
     */
    public void reportVideoFirst() {
        adService.reportVideoFirst();
    }

    /***
     * 广告视频播放中间时的上报
     */
    public void reportVideoMid() {
        adService.reportVideoMid();
    }

    /***
     * 广告视频播放第三时刻时的上报
     */
    public void reportVideoThird() {
        adService.reportVideoThird();
    }

    /***
     * 广告视频播放结束后的上报
     */
    public void reportVideoEnd() {
        adService.reportVideoEnd();
    }
}
