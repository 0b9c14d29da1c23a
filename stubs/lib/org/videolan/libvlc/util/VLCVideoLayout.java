/*
 * Stand-in for libvlc-all 3.x's org.videolan.libvlc.util.VLCVideoLayout (natives can't load on the
 * JVM): a plain FrameLayout the player layouts hold; nothing is drawn into it.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
