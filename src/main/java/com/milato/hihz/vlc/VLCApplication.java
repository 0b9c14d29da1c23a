/*
 * Sets up process-wide state at startup. It keeps itself in a static field for context access,
 * loads the LibVLC native libraries, creates the shared VLC instance and sets Common.isChina from
 * the device language. It starts the ad SDK only if the stored agreement flag is true and the
 * language is Chinese.
 */
package com.milato.hihz.vlc;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.milato.hihz.csj.TTAdManagerHolder;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.SPUtils;

import java.util.Locale;

import org.videolan.libvlc.LibVLC;

public class VLCApplication extends Application {
    public final static String TAG = "VLCApplication";

    public final static String SLEEP_INTENT = "tw.com.a_i_t.IPCamViewer.vlc.SleepIntent";

    boolean isAgree = false;
    String deviceLanguage = "zh";

    private static VLCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The native libraries are loaded before VLCInstance.get(), which uses them.
        LibVLC.loadLibraries();
        VLCInstance.get();
        deviceLanguage = Locale.getDefault().getLanguage();
        if (deviceLanguage.equals("zh")) {
            Common.isChina = true;
        } else {
            Common.isChina = false;
        }
        // Defaults to false when the preference has never been saved.
        isAgree = (boolean) SPUtils.get(VLCApplication.this, "isAgreeIn", false);
        if (isAgree && Common.isChina) {
            TTAdManagerHolder.init(VLCApplication.getAppContext());
        }
    }

    public static Context getAppContext() {
        // Returns null until onCreate has run.
        return instance;
    }

    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }
}
