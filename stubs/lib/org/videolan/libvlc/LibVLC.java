/*
 * Stand-in for libvlc-all 3.x's org.videolan.libvlc.LibVLC. Its native libraries are Android-only
 * and can't load on the JVM, and no renderer is rebuilt here: the engine it stands for plays
 * nothing, so the context and options only keep the real constructor's shape.
 */
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {

    /** The real one loads the native libraries; there are none to load here. */
    public static void loadLibraries() {
    }

    public LibVLC(Context context, List<String> options) {
    }

    @Override
    public void release() {
    }
}
