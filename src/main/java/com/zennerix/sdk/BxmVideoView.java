/*
 * A TextureVideoView with three constructors, each only passing its arguments to the parent, so it
 * can be built in code or inflated from XML with attributes.
 */
package com.zennerix.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.zennerix.sdk.util.videoView.TextureVideoView;

public class BxmVideoView extends TextureVideoView {

    public BxmVideoView(Context context) {
        super(context);
    }

    public BxmVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BxmVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
