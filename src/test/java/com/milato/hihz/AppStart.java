package com.milato.hihz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milato.hihz.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.CameraStub;
import stubs.UpdateStub;

/**
 * The README's start command (mvn test -Dtest=AppStart): runs the app under Robolectric, its host
 * here, from the manifest's application and launcher activity, with the phone on the camera's
 * Wi-Fi and the camera and update stand-ins on 127.0.0.1. It follows the activities each screen
 * starts until one stays, then prints that screen's activity and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        CameraStub camera = AppEnv.startCamera("DCIM/F/FILE0001.MP4", "Photo/F/IMG0001.JPG");
        UpdateStub update = new UpdateStub(0, Integer.getInteger("update.code", BuildConfig.VERSION_CODE),
                "9.98", "Bug fixes", false, new byte[4096]);
        update.start();
        try {
            SPUtils.put(AppEnv.app(), "updateUrl", update.url());
            AppEnv.joinCameraWifi();
            Intent next = AppEnv.app().getPackageManager().getLaunchIntentForPackage(AppEnv.app().getPackageName());
            Activity screen = null;
            while (next != null && next.getComponent() != null) {
                screen = AppEnv.launch(next);
                final Activity shown = screen;
                AppEnv.settle(() -> shown.isFinishing());
                next = shown.isFinishing() ? shadowOf(shown).getNextStartedActivity() : null;
            }
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            update.stop();
            camera.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
