/*
 * Converts density-independent pixels to screen pixels.
 */
package com.zennerix.sdk;

import android.content.Context;

public class DisplayUtil {

    private DisplayUtil() {}

    /**
     * dp转px，按屏幕密度换算并四舍五入
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, so
        // 5.
        return (int) (dipValue * scale + 0.5f);
    }
}
