/*
 * Callbacks an app implements to learn when a native ad is ready, shown, clicked, failed or
 * closed, and how its reports ended.
 */
package com.zennerix.sdk;

public interface BxmNativeListener {
    /**
     * 广告准备好被调用
     */
    void onAdReady();

    /**
     * 曝光时，被调用
     */
    void onAdShow();

    /**
     * 广告被点击时，被调用
     */
    void onAdClick();


    /**
     * 获取广告失败时，被调用
     */
    void onAdFailed();
    /**
     * 原生广告上报成功，被调用
     */
    void onAdReportOk(int type);

    /**
     * 原生广告上报失败，被调用
     */
    void onAdReportFailed(int type);

    /**
     * 原生广告关闭时，被调用
     */
    void onAdClose();
}
