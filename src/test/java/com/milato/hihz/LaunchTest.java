/*
 * Robolectric tests of the launch chain from the manifest's launcher activity: LoadActivity opens
 * the guide, the guide opens the disclaimer, and agreeing there leads to MainActivity. A stored
 * agreement lets later starts skip ahead. Under the zh qualifier, the guide's dot indicator and
 * the ad SDK's initialisation in VLCApplication.onCreate are checked, along with the splash screen
 * placed before the main screen. The static TTAdManagerHolder.sInit flag is cleared around every
 * test, because it is what the tests read to see whether the SDK was started.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import com.milato.hihz.csj.TTAdManagerHolder;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.view.CircleIndicator;
import com.milato.hihz.vlc.VLCApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Runs both before and after each test, so no test sees an SDK flag set by another.
     */
    @Before
    @After
    public void reset() {
        TTAdManagerHolder.sInit = false;
    }

    /** first run (English) goes launcher -> guide -> disclaimer; agreeing is stored and the next start goes straight on. */
    @Test
    public void firstRunAgreementThenStraightOn() throws Exception {
        Activity load = AppEnv.launch(launcher());
        assertTrue(load instanceof LoadActivity);
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // Launching the guide's intent and following the activity it starts leads to the
        // disclaimer.
        Activity disclaimer = AppEnv.launch(shadowOf(AppEnv.launch(next)).getNextStartedActivity());
        assertTrue(disclaimer instanceof DisclaimerActivity);

        // Agreeing without ticking the box shows the privacy toast, and nothing is stored or
        // started.
        disclaimer.findViewById(R.id.agree).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(disclaimer.getString(R.string.user_privacys), ShadowToast.getTextOfLatestToast());
        assertFalse(AppEnv.app().getSharedPreferences("hihz", 0).contains("isAgreeIn"));
        assertEquals(null, shadowOf(disclaimer).getNextStartedActivity());

        ((CheckBox) disclaimer.findViewById(R.id.checkbox)).setChecked(true);
        disclaimer.findViewById(R.id.agree).performClick();
        assertTrue((Boolean) SPUtils.get(disclaimer, "isAgreeIn", false));
        assertStarts(disclaimer, MainActivity.class);

        ((VLCApplication) AppEnv.app()).onCreate();
        assertFalse(TTAdManagerHolder.sInit);
        assertStarts(AppEnv.launch(launcher()), MainActivity.class);
    }

    /** in Chinese the guide shows 4 pages with a dot each, the current one marked; the last page's button opens the disclaimer. */
    @Test
    @Config(qualifiers = "zh")
    public void chineseGuideWithDots() throws Exception {
        Activity guide = AppEnv.launch(shadowOf(AppEnv.launch(launcher())).getNextStartedActivity());
        assertFalse(guide.isFinishing());
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        CircleIndicator dots = guide.findViewById(R.id.guide_indicator);
        assertEquals(4, pager.getAdapter().getCount());
        // The first page's dot is drawn white and the other three grey.
        assertEquals(Arrays.asList(Color.WHITE, Color.GRAY, Color.GRAY, Color.GRAY), drawn(dots));

        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(Color.GRAY, Color.GRAY, Color.GRAY, Color.WHITE), drawn(dots));
        // ViewPager keeps the neighbouring pages as children too, so the loop checks that exactly
        // one enter button is visible among them.
        View enter = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.enter_button);
            if (button.getVisibility() == View.VISIBLE) {
                assertEquals(null, enter);
                enter = button;
            }
        }
        assertNotNull(enter);
        enter.performClick();
        assertStarts(guide, DisclaimerActivity.class);
    }

    /** with a stored agreement in Chinese the app's start initialises the ad SDK and the launch passes the splash to the main screen. */
    @Test
    @Config(qualifiers = "zh")
    public void chineseAgreedLaunchPassesSplash() throws Exception {
        SPUtils.put(AppEnv.app(), "isAgreeIn", true);
        ((VLCApplication) AppEnv.app()).onCreate();
        // The SDK starts asynchronously, so the test polls for the flag before launching.
        assertTrue(AppEnv.settle(() -> TTAdManagerHolder.sInit));
        Intent splash = shadowOf(AppEnv.launch(launcher())).getNextStartedActivity();
        assertEquals(CSJSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertStarts(AppEnv.launch(splash), MainActivity.class);
    }

    private static Intent launcher() {
        return AppEnv.app().getPackageManager().getLaunchIntentForPackage(AppEnv.app().getPackageName());
    }

    /**
     * Waits for the source screen to finish, then checks the class of the activity it started.
     */
    private static void assertStarts(Activity from, Class<?> target) throws Exception {
        assertTrue(AppEnv.settle(from::isFinishing));
        assertEquals(target.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** The dot colours the indicator draws, left to right. */
    private static List<Integer> drawn(View view) {
        final List<Integer> colors = new ArrayList<>();
        // A Canvas with only drawCircle overridden records each dot's paint colour, in the order
        // the indicator draws them.
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }
}
