/*
 * Stand-in for libvlc-all 3.x's org.videolan.libvlc.interfaces.IMedia (natives can't load on the
 * JVM): only the members the app's players call.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    void setHWDecoderEnabled(boolean enabled, boolean force);

    void release();
}
