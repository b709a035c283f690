package com.zennerix.sdk;

import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * 广告位需要实现的接口
 * 本类的实现类会收到服务端返回的广告信息
 */
public interface BxmAdspot {
    /**
     * 广告准备好了
     * 文字和图片是按照key-index来存储的
     * @param texts 广告文字
     * @param images 广告图片
     * @param html 广告html内容
     * @param urlsTable ad各种Url(image,video)
     * @param adSource 广告来源
     */
    void adReady(Hashtable<Integer, String> texts, Hashtable<Integer, Bitmap> images, String html, Hashtable<String, String> urlsTable, String adSource);

    /**
     * 广告被点击
     * @param result 点击过程
     */
    void adClick(String result);

    /**
     * 广告失败
     * @param result 失败原因
     */
    void adFailed(String result);

    /**
     * 广告上报成功
     * @param type 上报的类型
     */
    void adReportOk(int type);

    /**
     * 广告上报失败
     * @param type 上报的类型
     */
    void adReportFailed(int type);

    /**
     * 广告关闭
     * @param s 广告关闭的原因
     */
    void adClose(String s);


    /**
     * 获取该广告位的id
     * @return adspotId
     */
    String getAdspotId();
    /**
     *    获取媒体ID
     *
     */
    String getMediaId();
    /**
     * 获取该广告位的媒体加密key
     * @return mediaKey
     */
    String getMediaKey();

    /**
     * 标识该广告是视频/激励视频
     */
    void setIsVideo();

    /**
     * 获取该广告是否是视频广告
     * @return isVideo
     */
    boolean getIsVideo();
    /**
     * 获取该广告位的宽
     * @return adspotWidth
     */
    int getAdspotWidth();

    /**
     * 获取该广告位的高
     * @return adspotHeight
     */
    int getAdspotHeight();
}
