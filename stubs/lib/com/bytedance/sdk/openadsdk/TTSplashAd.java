/*
 * Stand-in for the ad network's SDK (an ad service, not rebuilt): only the calls TTAdManagerHolder and
 * CSJSplashActivity make. A loaded splash ad: its view, and the events that end it.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTSplashAd {
    interface AdInteractionListener {
        void onAdSkip();

        void onAdTimeOver();
    }

    View getSplashView();

    void setSplashInteractionListener(AdInteractionListener listener);
}
