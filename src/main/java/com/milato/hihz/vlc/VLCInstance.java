package com.milato.hihz.vlc;

import org.videolan.libvlc.LibVLC;

import java.util.ArrayList;

/**
 * Holds the app's one LibVLC, made on first use with the application context.
 */
public class VLCInstance {
    private static LibVLC sLibVLC = null;

    public synchronized static LibVLC get() {
        if (sLibVLC == null) {
            ArrayList<String> options = new ArrayList<>();
            options.add("--rtsp-tcp");
            options.add("--network-caching=300");
            sLibVLC = new LibVLC(VLCApplication.getAppContext(), options);
        }
        return sLibVLC;
    }
}
