/*
 * Stand-in for the ad network's SDK (an ad service, not rebuilt): only the calls TTAdManagerHolder and
 * CSJSplashActivity make.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
