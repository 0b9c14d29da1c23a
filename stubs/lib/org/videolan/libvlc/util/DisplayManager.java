/*
 * Stand-in for libvlc-all 3.x's org.videolan.libvlc.util.DisplayManager: only the type named in
 * MediaPlayer.attachViews(); the app passes null.
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
