package com.milato.hihz.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.milato.hihz.R;

/**
 * Starts the ad SDK. sInit turns true once the SDK reports it is ready; LoadActivity reads it to
 * decide whether to show the splash ad.
 */
public class TTAdManagerHolder {
    public static boolean sInit;

    public static void init(Context context) {
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(context.getString(R.string.csj_app_id))
                .build();
        TTAdSdk.init(context, config, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                sInit = true;
            }

            @Override
            public void fail(int code, String msg) {
                sInit = false;
            }
        });
    }
}
