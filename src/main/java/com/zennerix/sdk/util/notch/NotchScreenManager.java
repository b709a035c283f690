/*
 * Gives one shared instance that lets an activity's window lay out into the display cutout on its
 * short edges; older Android versions are left unchanged.
 */
package com.zennerix.sdk.util.notch;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * 刘海屏适配：让开屏广告绘制到刘海区域（Android P及以上）
 */
public class NotchScreenManager {
    private static NotchScreenManager instance;

    private NotchScreenManager() {}

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized NotchScreenManager getInstance() {
        if (instance == null) {
            instance = new NotchScreenManager();
        }
        return instance;
    }

    public void setDisplayInNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The changed attributes must be set back on the window to take effect.
            activity.getWindow().setAttributes(lp);
        }
    }
}
