package com.zennerix.sdk;

/**
 * 图片banner提供的一系列回调
 */
public interface BxmBannerListener {
    /**
     * 广告数据返回成功，等待显示
     */
    void onAdReady();

    /**
     * 当广告被展示
     */
    void onAdShow();

    /**
     * 广告被点击
     */
    void onAdClick();

    /**
     * 广告数据返回失败
     */
    void onAdFailed();

    /**
     * 上报成功
     * @param type 上报的类型
     */
    void onAdReportOk(int type);

    /**
     * 上报失败
     * @param type 上报的类型
     */
    void onAdReportFailed(int type);
}
