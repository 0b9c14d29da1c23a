package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.view.SSIDSettingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.CameraStub;
import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Every controller built by main() goes here so tearDown can pause, stop and destroy it;
     * screens built directly with Robolectric must be torn down by the test itself.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    private CameraStub camera;

    /**
     * The connected flag is static, so it is cleared here to make each test begin disconnected;
     * joining the Wi-Fi points the gateway, which the app treats as the camera, at 127.0.0.1.
     */
    @Before
    public void setUp() {
        MainActivity.isConnected = false;
        AppEnv.joinCameraWifi();
    }

    @After
    public void tearDown() {
        // The activities are shut down before the camera stops, so no request from a live screen
        // meets a closed server; a test that already stopped the camera sets the field to null to
        // skip the second stop.
        for (ActivityController<MainActivity> c : controllers)
            c.pause().stop().destroy();
        if (camera != null)
            camera.stop();
    }

    private MainActivity main() {
        // setup() runs create, start and resume, so the returned activity is already visible and
        // its fragments have views.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        return c.get();
    }

    /** Builds the main screen and waits until the device tab reports the camera connected. */
    private MainActivity connected() throws Exception {
        final MainActivity a = main();
        final TextView state = tab(a, DeviceFragment.class).findViewById(R.id.connect_state);
        // Both conditions are required: the label can read Connected before the camera has
        // recorded the clock the app sends it.
        assertTrue(AppEnv.settle(() -> "Connected".contentEquals(state.getText()) && camera.clock != null));
        return a;
    }

    private static View tab(MainActivity a, Class<? extends Fragment> type) {
        return AppEnv.fragment(a, type).getView();
    }

    /**
     * Passing false to setCurrentItem switches the page without the scroll animation, so the
     * change takes effect at once.
     */
    private static void show(MainActivity a, int page) {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(page, false);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Device tab: connected after the timestamp probe, clock set, preview URL from av; no camera: left during the retries, nothing; else a toast after them. */
    @Test
    public void deviceTabConnectsAndOpensPreview() throws Exception {
        camera = AppEnv.startCamera();
        // With av set to 3, the preview URL asserted below must end in av2.
        camera.av = 3;
        final MainActivity a = connected();
        // abs() accepts drift in either direction, as long as the clock the app sent is within a
        // minute of the test machine's time.
        assertTrue(Duration.between(camera.clock, LocalDateTime.now()).abs().getSeconds() < 60);
        click(tab(a, DeviceFragment.class), R.id.setting_btn_preview);
        assertTrue(AppEnv.settle(() -> a.isFinishing()));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1/liveRTSP/av2", next.getStringExtra("url"));

        // The field is set to null so tearDown does not stop the camera a second time.
        camera.stop();
        camera = null;
        // This screen is kept out of controllers because it is destroyed here, while its preview
        // query and retries may still be running against the stopped camera.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        click(tab(left.get(), DeviceFragment.class), R.id.setting_btn_preview);
        left.pause().stop().destroy(); // the user leaves while the query and its retries run
        // Idles the main looper for a second so background work left over from the destroyed
        // screen can run before the next screen is built.
        AppEnv.pause(1000);
        final MainActivity b = main();
        View device = tab(b, DeviceFragment.class);
        final TextView state = device.findViewById(R.id.connect_state);
        assertTrue(AppEnv.settle(() -> !MainActivity.isConnected && "Disconnected".contentEquals(state.getText())));
        final Button preview = device.findViewById(R.id.setting_btn_preview);
        preview.performClick();
        // The button is disabled as soon as it is clicked and enabled again only when the query
        // gives up, after which the Disconnected toast appears and no activity has been started.
        assertFalse(preview.isEnabled());
        assertTrue(AppEnv.settle(() -> preview.isEnabled()));
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    /**
     * Clicks every row whose path matches the regex. Because tapping in edit mode toggles
     * selection, a second tap on the same row clears it again.
     */
    private static void tap(ListView list, String names) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((FileNode) list.getAdapter().getItem(i)).mName.matches(names))
                list.performItemClick(null, i, i);
    }

    /** Camera files tab: videos and photos listed across batches of 16, also when the page is hidden, the app paused or the type changed mid-listing; selected files deleted on the camera. */
    @Test
    public void filesTabListsAndDeletes() throws Exception {
        // Twenty videos and two photos: at 16 files per batch the videos take two batches (16 +
        // 4), and the photos fit in one.
        String[] files = new String[22];
        for (int i = 0; i < 20; i++)
            files[i] = String.format("DCIM/F/V%02d.MP4", i);
        files[20] = "Photo/F/P1.JPG";
        files[21] = "Photo/F/P2.JPG";
        camera = AppEnv.startCamera(files);
        MainActivity a = connected();
        final View tab = tab(a, FileBrowserFragment.class);
        final ListView list = tab.findViewById(R.id.file_listview);
        final TextView num = tab.findViewById(R.id.num_tv);
        final FileBrowserFragment browser = AppEnv.fragment(a, FileBrowserFragment.class);
        assertEquals(View.GONE, tab.findViewById(R.id.emgTv).getVisibility());
        // The listing starts when the files page is shown; hiding and showing the page while the
        // second batch is held back must still end with all 20 files.
        midListing(browser, num, () -> show(a, 1), () -> { // the page is hidden and shown again
            show(a, 2);
            show(a, 1);
        });
        assertTrue(AppEnv.settle(() -> "20".contentEquals(num.getText())));
        assertEquals(20, list.getAdapter().getCount());

        click(tab, R.id.edit_button);
        // Selects V03, V05 and V07, then the second tap on V05 clears it, so deleting removes two
        // files: 20 becomes 18, and V05 is left on the camera.
        tap(list, "/DCIM/F/V0[357].MP4");
        tap(list, "/DCIM/F/V05.MP4");
        click(tab, R.id.del_button);
        assertTrue(AppEnv.settle(() -> "18".contentEquals(num.getText())));
        assertFalse(new File(camera.folder, "DCIM/F/V03.MP4").exists());
        assertFalse(new File(camera.folder, "DCIM/F/V07.MP4").exists());
        assertTrue(new File(camera.folder, "DCIM/F/V05.MP4").exists());
        for (int i = 0; i < 18; i++)
            assertFalse(((FileNode) list.getAdapter().getItem(i)).mName.matches("/DCIM/F/V0[37].MP4"));

        // After the video button is clicked, the main looper is advanced by 600 ms so that tasks
        // posted with a delay up to that long also run.
        Runnable videos = () -> {
            click(tab, R.id.videoBtn);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        };
        // Pausing and resuming the main screen during the listing must not lose the batch that is
        // still pending.
        midListing(browser, num, videos, () -> controllers.get(0).pause().resume());
        assertTrue(AppEnv.settle(() -> "18".contentEquals(num.getText())));
        // Switching to photos while the video listing is half done must leave only the two photos,
        // so the held-back video batch must not show up in the photo list.
        midListing(browser, num, videos, () -> { // the photo tab is chosen
            click(tab, R.id.imageBtn);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        });
        assertTrue(AppEnv.settle(() -> "2".contentEquals(num.getText())));
        // The order of the two photos is not fixed, so both paths are joined and checked with
        // contains.
        String photos = ((FileNode) list.getAdapter().getItem(0)).mName + ((FileNode) list.getAdapter().getItem(1)).mName;
        assertTrue(photos.contains("/Photo/F/P1.JPG") && photos.contains("/Photo/F/P2.JPG"));
    }

    /** Starts a listing, shows its first batch of 16 and runs the action while the camera holds back the second. */
    private void midListing(FileBrowserFragment browser, TextView num, Runnable start, Runnable action) throws Exception {
        AsyncTask<?, ?, ?> firstBatch;
        // The start action and the capture of curTask both happen while this thread holds the
        // camera's lock, which keeps the camera from replying until the first batch's task is
        // known.
        synchronized (camera) {
            start.run();
            firstBatch = browser.curTask;
        }
        // Blocks until the first batch's background work is done. Its result reaches the screen
        // only when the main looper runs, which settle does below.
        firstBatch.get();
        // While the camera's lock is held again, the request for the second batch cannot be
        // answered, so the list stays at 16 while the action runs. Releasing the lock lets the
        // second batch through.
        synchronized (camera) {
            assertTrue(AppEnv.settle(() -> "16".contentEquals(num.getText())));
            action.run();
        }
    }

    /**
     * Searches the settings list by menu type. A missing type fails the test with an
     * AssertionError rather than returning an index.
     */
    private static int row(ListView list, SettingsFragment.MenuType type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((SettingsFragment.SettingMenu) list.getAdapter().getItem(i)).type == type)
                return i;
        throw new AssertionError(type);
    }

    private static SettingsFragment.SettingMenu menu(ListView list, SettingsFragment.MenuType type) {
        return (SettingsFragment.SettingMenu) list.getAdapter().getItem(row(list, type));
    }

    private static CharSequence text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText();
    }

    /** Settings tab: camera values and firmware shown; toggles, popup, format and SD info reach the camera and come back. */
    @Test
    public void settingsTabShowsAndSetsCameraValues() throws Exception {
        camera = AppEnv.startCamera("DCIM/F/V1.MP4");
        // The firmware string is set on the camera before connecting, so the settings page has it
        // on its first load.
        camera.settings.put("FWversion", "FW-7");
        MainActivity a = connected();
        show(a, 3);
        View tab = tab(a, SettingsFragment.class);
        final TextView fw = tab.findViewById(R.id.dvr_versionName);
        final ListView list = tab.findViewById(R.id.settings_list_view);
        assertTrue(AppEnv.settle(() -> "Firmware version: FW-7".contentEquals(fw.getText())));
        final SettingsFragment.SettingMenu parking = menu(list, SettingsFragment.MenuType.Parking);
        final SettingsFragment.SettingMenu sound = menu(list, SettingsFragment.MenuType.Sound);
        assertTrue(parking.isCheck && sound.isCheck);
        assertEquals("1MIN", menu(list, SettingsFragment.MenuType.Time).value);

        // The voice setting is changed on the camera side only. The sound toggle can turn off only
        // if the app reads every setting back after it sends the parking change.
        camera.settings.put("VoiceSwitch", "OFF");
        list.performItemClick(null, row(list, SettingsFragment.MenuType.Parking), 0);
        // The toggle flips at once on tap, before the camera has confirmed the change.
        assertFalse(parking.isCheck);
        assertTrue(AppEnv.settle(() -> "DISABLE".equals(camera.settings.get("ParkingMonitor")) && !sound.isCheck));
        list.performItemClick(null, row(list, SettingsFragment.MenuType.Sound), 0);
        assertTrue(AppEnv.settle(() -> "ON".equals(camera.settings.get("VoiceSwitch")) && sound.isCheck));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        int time = row(list, SettingsFragment.MenuType.Time);
        // The real row view is passed, not null, along with its position, and getChildAt assumes
        // the row is on screen with no scroll offset.
        list.performItemClick(list.getChildAt(time), time, 0);
        ListView pop = shadowOf(AppEnv.app()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
        assertEquals(3, pop.getAdapter().getCount());
        // Picks the third of the three loop-length entries, which must store 3MIN on the camera
        // and close the popup.
        pop.performItemClick(null, 2, 2);
        assertFalse(shadowOf(AppEnv.app()).getLatestPopupWindow().isShowing());
        // TVSystem changes only on the camera, so seeing PAL in the TVMode row shows that the
        // settings were read again after the loop length was set.
        camera.settings.put("TVSystem", "PAL");
        assertTrue(AppEnv.settle(() -> "3MIN".equals(camera.settings.get("LoopingVideo"))
                && "PAL".equals(menu(list, SettingsFragment.MenuType.TVMode).value)));
        TextView shown = list.getChildAt(time).findViewById(R.id.menu_value_tv);
        assertEquals("3MIN", shown.getText().toString());

        list.performItemClick(null, row(list, SettingsFragment.MenuType.Format), 0);
        final androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the format dialog must erase the camera's card, which is checked through the
        // only video no longer existing.
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppEnv.settle(() -> !new File(camera.folder, "DCIM/F/V1.MP4").exists()));

        // The write count comes from the card info as sent by the camera. The other figures in the
        // dialog use the CameraStub's default card values.
        camera.cardInfo.put("RemainWrGBNum", "41");
        list.performItemClick(null, row(list, SettingsFragment.MenuType.Memory), 0);
        assertTrue(AppEnv.settle(() -> ShadowDialog.getLatestDialog() instanceof com.milato.hihz.view.SdInformationDialog));
        Dialog sd = ShadowDialog.getLatestDialog();
        assertEquals("32 GB", text(sd, R.id.total).toString());
        assertEquals("28 GB", text(sd, R.id.remian_capacity).toString());
        assertEquals("41 times", text(sd, R.id.eraser_count).toString());
        assertEquals("95 %", text(sd, R.id.remain).toString());

        // Without the write-count field a new SD dialog must still open, distinct from the
        // previous one, and still show the same 95 % remaining.
        camera.cardInfo.remove("RemainWrGBNum");
        list.performItemClick(null, row(list, SettingsFragment.MenuType.Memory), 0);
        assertTrue(AppEnv.settle(() -> ShadowDialog.getLatestDialog() != sd && ShadowDialog.getLatestDialog() instanceof com.milato.hihz.view.SdInformationDialog));
        assertEquals("95 %", text(ShadowDialog.getLatestDialog(), R.id.remain).toString());
    }

    /** Wi-Fi dialog: shows the camera's name and key, flags bad input, OK sends the new ones and reactivates. */
    @Test
    public void wifiDialogShowsChecksAndSends() throws Exception {
        camera = AppEnv.startCamera();
        MainActivity a = connected();
        show(a, 3);
        ListView list = tab(a, SettingsFragment.class).findViewById(R.id.settings_list_view);
        list.performItemClick(null, row(list, SettingsFragment.MenuType.SSID), 0);
        final Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SSIDSettingDialog);
        final EditText ssid = d.findViewById(R.id.ssid);
        final EditText key = d.findViewById(R.id.password);
        assertTrue(AppEnv.settle(() -> "CAMERA-WIFI".contentEquals(ssid.getText()) && "12345678".contentEquals(key.getText())));
        assertNull(ssid.getError());
        assertNull(key.getError());
        // The errors change as the text changes, without OK being pressed: an empty name, a
        // 33-character name and a 7-character key are each flagged.
        ssid.setText("");
        assertEquals("Enter a Wi-Fi name", ssid.getError().toString());
        ssid.setText("123456789012345678901234567890123");
        assertEquals("The Wi-Fi name is too long", ssid.getError().toString());
        key.setText("1234567");
        assertEquals("The password is too short", key.getError().toString());
        // With a field in error, OK leaves the dialog open and sends nothing.
        d.findViewById(R.id.ok_button).performClick();
        assertTrue(d.isShowing());

        // The space, '&' and '=' must reach the camera unchanged, so they have to survive being
        // put into the request's query string; success also triggers exactly one reset.
        ssid.setText("MY CAR&CAM");
        key.setText("secret=99");
        d.findViewById(R.id.ok_button).performClick();
        assertFalse(d.isShowing());
        assertTrue(AppEnv.settle(() -> camera.resets == 1));
        assertEquals("MY CAR&CAM", camera.ssid);
        assertEquals("secret=99", camera.key);
    }

    /** Reply parsing and file paging: lines without '=', values with '=', batches, next offset, completion, camera down. */
    @Test
    public void replyParsingAndPaging() throws Exception {
        // Lines without '=' (the status lines and noise) are skipped, and each line is split at
        // its first '=' only, which leaves a=b as the value: two entries in all.
        Map<String, String> map = DVRHelper.getMenuSettingValues("0\nOK\nCamera.Menu.A=1\nnoise\nNet.WIFI_AP.CryptoKey=a=b\n");
        assertEquals(2, map.size());
        assertEquals("1", map.get("Camera.Menu.A"));
        assertEquals("a=b", map.get("Net.WIFI_AP.CryptoKey"));

        // Seventeen files sit under Event/F and one under Event/R. Camera 0 lists the F files and
        // camera 1 lists the single R file.
        String[] files = new String[18];
        for (int i = 0; i < 17; i++)
            files[i] = String.format("Event/F/E%02d.MP4", i);
        files[17] = "Event/R/B.MP4";
        camera = AppEnv.startCamera(files);
        FileBrowser fb = new FileBrowser(new URL("http://127.0.0.1/cgi-bin/Config.cgi"), 16);
        // The first batch from offset 0 holds 16 files, so it returns 16. Since the batch is not
        // short it is not complete; the next batch from 16 holds 1 file and returns 17, and 1 < 16
        // marks the listing complete.
        assertEquals(16, fb.retrieveFileList(0, "Event", FileNode.Format.all, 0));
        assertEquals(16, fb.getFileList().size());
        assertFalse(fb.isCompleted());
        FileNode node = fb.getFileList().get(0);
        assertEquals("/Event/F/E00.MP4", node.mName);
        assertEquals(FileNode.Format.mp4, node.mFormat);
        // The size is the byte length of the "data of " + path text that AppEnv wrote into each
        // file.
        assertEquals("data of Event/F/E00.MP4".length(), node.mSize);
        assertEquals(17, fb.retrieveFileList(0, "Event", FileNode.Format.all, 16));
        assertEquals("/Event/F/E16.MP4", fb.getFileList().get(0).mName);
        assertTrue(fb.isCompleted());
        assertEquals(1, fb.retrieveFileList(1, "Event", FileNode.Format.all, 0));
        assertEquals("/Event/R/B.MP4", fb.getFileList().get(0).mName);

        // With a batch size of 17, exactly 17 files come back, and a full batch never counts as
        // complete. After the camera stops, the failed request returns the same offset 17 with an
        // empty list and marks the listing complete.
        FileBrowser full = new FileBrowser(new URL("http://127.0.0.1/cgi-bin/Config.cgi"), 17);
        assertEquals(17, full.retrieveFileList(0, "Event", FileNode.Format.all, 0));
        assertFalse(full.isCompleted());
        camera.stop();
        camera = null;
        assertEquals(17, full.retrieveFileList(0, "Event", FileNode.Format.all, 17));
        assertTrue(full.getFileList().isEmpty());
        assertTrue(full.isCompleted());
    }
}
