/*
 * Robolectric tests of MainActivity's four tabs, its connection display, the press-back-twice
 * exit, and the chain of help and support screens. tabsConnectivityAndExit runs against a camera
 * stub that tearDown stops, and tearDown also clears the static connection flag. next() checks the
 * intent each screen started, launches that activity through AppEnv and returns it, so one test
 * can walk from one screen to the next.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set only by tabsConnectivityAndExit; it stays null in the other test.
     */
    private CameraStub camera;

    @After
    public void tearDown() {
        // The flag is static, so it is cleared for the tests that run later.
        MainActivity.isConnected = false;
        if (camera != null) {
            camera.stop();
        }
    }

    /** Main screen: four tabs; after a recreate, a lost Wi-Fi broadcast reaches the shown tabs; back twice exits. */
    @Test
    public void tabsConnectivityAndExit() throws Exception {
        AppEnv.joinCameraWifi();
        camera = AppEnv.startCamera("DCIM/F/FILE0001.MP4");
        // recreate() means the later checks run against the activity as rebuilt after a
        // recreation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(main.getString(R.string.menu_settings),
                ((TextView) tabs.getTabAt(3).getCustomView().findViewById(R.id.tab_tv)).getText().toString());
        final TextView state = main.findViewById(R.id.connect_state);
        final TextView files = main.findViewById(R.id.num_tv);
        // Connection detection is asynchronous, so the test polls until both the static flag and
        // the label show the connected state.
        assertTrue(AppEnv.settle(() -> MainActivity.isConnected && "Connected".contentEquals(state.getText())));
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The count shows "1", the stub's single file, once the camera page is selected.
        assertTrue(AppEnv.settle(() -> "1".contentEquals(files.getText())));

        // A null active network followed by CONNECTIVITY_ACTION simulates losing Wi-Fi. The label
        // must show Disconnected, the count 0, and the static flag must be cleared.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppEnv.settle(() -> "Disconnected".contentEquals(state.getText()) && "0".contentEquals(files.getText())));
        assertFalse(MainActivity.isConnected);

        // The first back press only shows the confirmation toast; the second, sent right after it,
        // finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.confirm_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** Device tab's connect and help buttons; help and support screens; a support number opens the dialer. */
    @Test
    public void connectHelpAndSupport() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_btn_connect).performClick();
        // The connect button opens the system Wi-Fi settings.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.setting_info).performClick();
        Activity tips = next(main, UserTipsActivity.class);

        tips.findViewById(R.id.usertips_tosupport).performClick();
        Activity support = next(tips, TecSupportActivity.class);
        TextView number = support.findViewById(R.id.tv_hotline_1);
        number.performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is "tel:" plus the trimmed label text, so the number shown is the one
        // dialed.
        assertEquals("tel:" + number.getText().toString().trim(), dial.getDataString());

        // The back buttons lead from support to tips and from tips to MainActivity, and next()
        // checks that each screen finishes.
        support.findViewById(R.id.support_back).performClick();
        tips = next(support, UserTipsActivity.class);
        tips.findViewById(R.id.usertips_back).performClick();
        next(tips, MainActivity.class);
    }

    /** Checks that from started the given screen and finished, and starts that screen. */
    private static Activity next(Activity from, Class<? extends Activity> type) throws Exception {
        // getNextStartedActivity consumes the intent, so each call returns the next one started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // MainActivity stays open when it shows the tips, while every other screen here must
        // finish when it leaves.
        if (!(from instanceof MainActivity)) {
            assertTrue(from.isFinishing());
        }
        return AppEnv.launch(intent);
    }
}
