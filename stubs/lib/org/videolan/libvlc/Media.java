/*
 * Stand-in for libvlc-all 3.x's org.videolan.libvlc.Media (natives can't load on the JVM). It keeps
 * the address it was given and the hardware-decoder choice; isHWDecoderEnabled() is this stand-in's
 * own getter, not part of the real API.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri mUri;
    private boolean mHWDecoderEnabled = true;

    public Media(ILibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
    }

    public boolean isHWDecoderEnabled() {
        return mHWDecoderEnabled;
    }

    @Override
    public void release() {
    }
}
