package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;

/**
 * Splash ad screen. Shows the ad SDK's splash ad if one comes; on an error, a timeout, no ad, or
 * when the ad is skipped or over, it opens MainActivity once and finishes.
 */
public class CSJSplashActivity extends Activity {
    private static final int AD_TIME_OUT = 3000;

    private FrameLayout mSplashContainer;
    private boolean mGone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csj_splash);
        mSplashContainer = findViewById(R.id.splash_container);
        loadSplashAd();
    }

    private void loadSplashAd() {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getString(R.string.csj_splash_code_id))
                .build();
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                goToMainActivity();
            }

            @Override
            public void onTimeout() {
                goToMainActivity();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                View view = ad == null ? null : ad.getSplashView();
                if (view == null) {
                    goToMainActivity();
                    return;
                }
                mSplashContainer.removeAllViews();
                mSplashContainer.addView(view);
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdSkip() {
                        goToMainActivity();
                    }

                    @Override
                    public void onAdTimeOver() {
                        goToMainActivity();
                    }
                });
            }
        }, AD_TIME_OUT);
    }

    private void goToMainActivity() {
        if (mGone) return;
        mGone = true;
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }
}
