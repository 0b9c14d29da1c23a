/*
 * Stand-in for libvlc-all 3.x's org.videolan.libvlc.MediaPlayer (natives can't load on the JVM and
 * no renderer is rebuilt). It plays nothing; it keeps the media it was given and whether it
 * was told to play.
 */
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    private IMedia mMedia;
    private boolean mPlaying = false;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setMedia(IMedia media) {
        mMedia = media;
    }

    public IMedia getMedia() {
        return mMedia;
    }

    public void play() {
        if (mMedia != null) {
            mPlaying = true;
        }
    }

    public void stop() {
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void release() {
        mPlaying = false;
        mMedia = null;
    }
}
