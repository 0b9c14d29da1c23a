/*
 * Robolectric tests that open camera and local media from MainActivity and check which viewer
 * activity starts and what it plays or shows. Every activity is built through open(), which
 * records its controller so tearDown destroys all of them, and tearDown also stops the camera
 * stub. started() takes each started intent from the application shadow, and the test then
 * launches it with open(), because Robolectric records started activities without running them.
 * playing() reads VLCPlayerActivity's private mMediaPlayer by reflection to check that it is
 * playing and which Media URI it holds.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.milato.hihz.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Controllers of all the activities built in a test, destroyed in build order by tearDown.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    private CameraStub camera;

    @Before
    public void setUp() {
        MainActivity.isConnected = false;
        // Joined before every test so main() can wait for MainActivity to report a connection.
        AppEnv.joinCameraWifi();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : built)
            c.destroy();
        if (camera != null)
            camera.stop();
    }

    /** Preview button: PreviewActivity plays the camera's rtsp stream; back button and back key return to MainActivity. */
    @Test
    public void previewPlaysCameraStream() throws Exception {
        camera = AppEnv.startCamera();
        MainActivity main = main().get();
        main.findViewById(R.id.setting_btn_preview).performClick();
        // The preview button finishes MainActivity; settle polls until it does.
        assertTrue(AppEnv.settle(main::isFinishing));
        Intent preview = started(PreviewActivity.class);
        // Two passes reuse the same preview intent: k = 0 leaves by the back button, k = 1 by a
        // back key DOWN and UP pair. Each must finish and start MainActivity.
        for (int k = 0; k < 2; k++) {
            PreviewActivity p = open(PreviewActivity.class, preview).get();
            assertEquals("rtsp://127.0.0.1/liveRTSP/av1", playing(p).getUri().toString());
            if (k == 0) {
                p.findViewById(R.id.btn_back).performClick();
            } else {
                p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            assertTrue(p.isFinishing());
            // Taking MainActivity's intent here keeps the started queue in step for the next pass.
            started(MainActivity.class);
        }
    }

    /** Camera and local videos play in VLCPlayerActivity with the settings' decoder; back finishes; recording resumes. */
    @Test
    public void videosPlayWithChosenDecoder() throws Exception {
        camera = AppEnv.startCamera("DCIM/F/FILE0001.MP4");
        File local = new File(Common.getLocalDir(), "CLIP0001.MP4");
        // 64 zero bytes are enough, since only the URI handed to the player is checked.
        Files.write(local.toPath(), new byte[64]);
        ActivityController<MainActivity> mc = main();
        MainActivity main = mc.get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        ListView files = list(main, 1, R.id.file_listview);
        assertTrue(AppEnv.settle(() -> files.getCount() == 1));
        tap(files, 0);
        // Tapping a camera video stops the stub's recording before playback.
        assertTrue(AppEnv.settle(() -> !camera.recording));
        // MainActivity is paused while the player runs, and after resume the camera records again.
        mc.pause();
        Media media = play("http://127.0.0.1/DCIM/F/FILE0001.MP4");
        // Before the settings change, the camera video plays without hardware decoding.
        assertFalse(media.isHWDecoderEnabled());
        mc.resume();
        assertTrue(AppEnv.settle(() -> camera.recording));

        pager.setCurrentItem(3);
        int pos = 0;
        // Finds the Decoder row by scanning mList rather than by a fixed index; if no such row
        // exists, get throws and the test fails.
        while (((SettingsFragment) main.TAB_FRAGMENTS[3]).mList.get(pos).type != SettingsFragment.MenuType.Decoder)
            pos++;
        tap(list(main, 3, R.id.settings_list_view), pos);
        // Tapping the Decoder row opens a popup whose item 1 is "Hardware decoding". Choosing it
        // makes the later local video play with hardware decoding.
        ListView choices = shadowOf(AppEnv.app()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
        assertEquals("Hardware decoding", choices.getItemAtPosition(1));
        tap(choices, 1);

        pager.setCurrentItem(2);
        tap(list(main, 2, R.id.file_listview), 0);
        assertTrue(play("file://" + local.getAbsolutePath()).isHWDecoderEnabled());
    }

    /** Camera and local photos open ShowImgActivity showing the image; its back button closes it. */
    @Test
    public void photosShowInViewer() throws Exception {
        camera = AppEnv.startCamera();
        // Placed under Photo/F in the stub folder, so the camera serves it at
        // /Photo/F/IMG0001.JPG.
        File shot = new File(camera.folder, "Photo/F/IMG0001.JPG");
        shot.getParentFile().mkdirs();
        jpeg(shot);
        File local = new File(Common.getLocalDir(), "IMG0002.JPG");
        jpeg(local);
        MainActivity main = main().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        FileBrowserFragment browser = (FileBrowserFragment) main.TAB_FRAGMENTS[1];
        // Waits until curTask is null, so no listing is in flight when imageBtn is pressed.
        assertTrue(AppEnv.settle(() -> browser.curTask == null));
        browser.getView().findViewById(R.id.imageBtn).performClick();
        // Advances the main looper 700 ms so posted and delayed work from the tap runs before the
        // list is read.
        idle(700);
        ListView files = list(main, 1, R.id.file_listview);
        assertTrue(AppEnv.settle(() -> files.getCount() == 1));
        tap(files, 0);
        // Camera photos are passed as an http URL, while the local photo below is passed as a bare
        // absolute path with no scheme.
        show("http://127.0.0.1/Photo/F/IMG0001.JPG");

        pager.setCurrentItem(2);
        tap(list(main, 2, R.id.file_listview), 0);
        show(local.getAbsolutePath());
    }

    private ActivityController<MainActivity> main() throws Exception {
        ActivityController<MainActivity> c = open(MainActivity.class, null);
        // Waiting for the connection means the camera tab can load its files.
        assertTrue(AppEnv.settle(() -> MainActivity.isConnected));
        return c;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // A null intent makes Robolectric build the default launch intent.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(c);
        return c;
    }

    private static Intent started(Class<?> type) {
        Intent intent = shadowOf(AppEnv.app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ListView list(MainActivity main, int tab, int id) {
        // Idling 100 ms lets a page just selected create its fragment view before lookup.
        idle(100);
        return main.TAB_FRAGMENTS[tab].getView().findViewById(id);
    }

    private static void tap(ListView list, int pos) {
        // setSelection brings pos into view. A ListView only has children for visible rows, so the
        // child index is pos minus the first visible position.
        list.setSelection(pos);
        idle(100);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        // idle(0) runs the tasks the click already posted, without advancing time.
        idle(0);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private Media play(String url) throws Exception {
        // The next started intent must target VLCPlayerActivity. The Media is returned after back
        // so the caller can check its decoder setting.
        VLCPlayerActivity player = open(VLCPlayerActivity.class, started(VLCPlayerActivity.class)).get();
        Media media = playing(player);
        assertEquals(url, media.getUri().toString());
        player.findViewById(R.id.btn_back).performClick();
        assertTrue(player.isFinishing());
        return media;
    }

    private static Media playing(Activity player) throws Exception {
        // Field.get needs player to be a VLCPlayerActivity or a subclass, so the preview test
        // relies on PreviewActivity being one.
        Field f = VLCPlayerActivity.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) f.get(player);
        assertTrue(mp.isPlaying());
        return (Media) mp.getMedia();
    }

    private void show(String url) throws Exception {
        Intent intent = started(ShowImgActivity.class);
        // The viewer receives the image location in the "fileurl" extra.
        assertEquals(url, intent.getStringExtra("fileurl"));
        ShowImgActivity viewer = open(ShowImgActivity.class, intent).get();
        ImageView image = viewer.findViewById(R.id.iv_show_image);
        // The image loads asynchronously, so the test polls until the view has a drawable.
        assertTrue(AppEnv.settle(() -> image.getDrawable() != null));
        viewer.findViewById(R.id.iv_show_img_back).performClick();
        assertTrue(viewer.isFinishing());
    }

    private static void jpeg(File file) throws Exception {
        // An 8 by 8 single-colour bitmap saved as JPEG at quality 90 gives a small image that the
        // viewer can decode.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
