/*
 * Holds process-wide SDK settings and report-type codes. The mutable static fields are shared by
 * every caller without synchronization, while the lazily created singleton carries only the oaid.
 * The integer constants identify kinds of report, and getURLDesByType turns one of them into a
 * readable label.
 */
package com.zennerix.sdk;

public class BxmSdkConfig {
    // SDK版本号
    public static final String SDK_VERSION = "2.5";

    /**
     * Public and not final, so any code can change the server address at runtime.
     */
    public static String postUrl = "http://shuttle.adserver.example/shuttle";
    private static BxmSdkConfig instance;
    public static boolean quiteDownload = false;
    // 广告刷新
    public static boolean isRefresh = false;
    public static int refreshInterval = 60;

    // oaid
    private String oaid;
    public static final int SHOW_URL_TYPE = 1;
    public static final int CLICK_URL_TYPE = 2;
    public static final int VIDEO_START_URL_TYPE = 3;
    public static final int VIDEO_MID_URL_TYPE = 4;
    public static final int VIDEO_END_URL_TYPE = 5;
    public static final int VIDEO_FIRST_URL_TYPE = 6;
    public static final int VIDEO_THIRD_URL_TYPE = 7;
    public static final int VIDEO_CLOSE_URL_TYPE = 8;
    public static final int VIDEO_SKIP_URL_TYPE = 9;
    public static final int DEEP_LINK_URL_TYPE = 10;

    // clickId 失败事件
    public static final String ClickIdFailTrackUrl = "http://shuttle.adserver.example/sdkevent?source=clickid&event_type=fail";

    /**
     * Maps a report code to its label; for example, CLICK_URL_TYPE (2) gives "click report", while
     * a code outside 1 to 10 matches no case and returns the empty string.
     */
    public static String getURLDesByType(int type) {
        String result = "";
        switch (type) {
            case SHOW_URL_TYPE:
                result = "show report";
                break;
            case CLICK_URL_TYPE:
                result = "click report";
                break;
            case VIDEO_START_URL_TYPE:
                result = "video start report";
                break;
            case VIDEO_MID_URL_TYPE:
                result = "video mid report";
                break;
            case VIDEO_END_URL_TYPE:
                result = "video end report";
                break;
            case VIDEO_FIRST_URL_TYPE:
                result = "video first report";
                break;
            case VIDEO_THIRD_URL_TYPE:
                result = "video third report";
                break;
            case VIDEO_CLOSE_URL_TYPE:
                result = "video close report";
                break;
            case VIDEO_SKIP_URL_TYPE:
                result = "video skip report";
                break;
            case DEEP_LINK_URL_TYPE:
                result = "deep link open report";
                break;
        }
        return result;
    }

    private BxmSdkConfig() {
        // Exist only to defeat instantiation.
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build separate
     * instances; the object is created on the first call and then reused.
     */
    public static synchronized BxmSdkConfig getInstance() {
        if (instance == null) {
            instance = new BxmSdkConfig();
        }
        return instance;
    }

    /**
     * Stored on the singleton rather than in a static field, so setting and reading the same value
     * both go through getInstance.
     */
    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getOaid() {
        return this.oaid;
    }
}
