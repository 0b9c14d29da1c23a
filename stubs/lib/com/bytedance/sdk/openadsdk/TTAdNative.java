/*
 * Stand-in for the ad network's SDK (an ad service, not rebuilt): only the calls TTAdManagerHolder and
 * CSJSplashActivity make. There is no ad service here, so a splash request always
 * answers onError (no ad).
 */
package com.bytedance.sdk.openadsdk;

public class TTAdNative {
    public static final int ERROR_NO_AD = 1;

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
        listener.onError(ERROR_NO_AD, "no ad for slot " + adSlot.getCodeId());
    }
}
