package com.zennerix.sdk;

/**
 * Callbacks from BxmSplash. They all run on the UI thread except those that bs itself delivers.
 * onAdClose and onAdSkip are delayed by 100 ms.
 */
public interface BxmSplashListener {

	/**
	 * 广告已经缓存
	 */
	void onAdReady();
	

	/**
	 * 广告已经展示
	 */
	void onAdShow();
	

	/**
	 * 广告已经点击
	 */
	void onAdClick();
	

	/**
	 * 广告请求广告失败
	 */
	void onAdFailed();
	

	/**
	 * 上报成功
	 * @param type 上报谁的成功
	 */
	void onAdReportOk(int type);

	/**
	 * 上报失败
	 * @param type 上报谁的失败
	 */
	void onAdReportFailed(int type);

	/**
	 * 广告关闭
	 */
	void onAdClose();

	/**
	 * 广告超时
	 */
	void onAdTimeOut();

    /**
     * 点击跳过
     */
	void onAdSkip();
}
