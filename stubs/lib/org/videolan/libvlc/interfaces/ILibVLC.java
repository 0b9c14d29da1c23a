/*
 * Stand-in for libvlc-all 3.x's org.videolan.libvlc.interfaces.ILibVLC. libvlc's native libraries
 * are Android-only and can't load on the JVM, so the app builds against this plain stand-in.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
