package com.milato.hihz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.CameraStub;

/**
 * The phone as the tests and the start command set it up: on the camera's Wi-Fi, whose gateway
 * (the camera) is this machine, with the camera stand-in running there.
 */
public final class AppEnv {

    private AppEnv() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A connected Wi-Fi whose gateway is 127.0.0.1. */
    public static void joinCameraWifi() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the camera stand-in on 127.0.0.1:80 holding the given files (paths like "DCIM/F/a.MP4"). */
    public static CameraStub startCamera(String... files) throws IOException {
        File dir = Files.createTempDirectory("camera").toFile();
        for (String f : files) {
            File file = new File(dir, f);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("data of " + f).getBytes());
        }
        CameraStub camera = new CameraStub(dir);
        camera.start();
        return camera;
    }

    /** Runs the main looper and waits for background work until the condition holds (10 s at most). */
    public static boolean settle(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the main looper, letting background work go on, for the given time. */
    public static void pause(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** FileProvider keeps its roots for the process, but each test gets new app folders. */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The main screen's tab fragment of the given type. */
    public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    /** Starts the activity an intent names, as the system would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
