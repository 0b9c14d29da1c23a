/*
 * Robolectric tests that drive MainActivity's local-files tab, the storage-permission callback and
 * event-bus refreshes against real files written into Common.getLocalDir(). Each test builds
 * MainActivity through build(), which keeps the controller so tearDown can destroy it. setUp
 * resets AppEnv's FileProvider root state and the static MainActivity.isConnected flag so every
 * test starts from the same state. The helpers read the list back by inflating each row through
 * the adapter, so assertions see what the adapter renders for its current data. Rows are always
 * selected through select(), which enters edit mode first.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.Utils;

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
import org.simple.eventbus.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.CameraStub;
import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    /**
     * Permission names passed to onRequestPermissionsResult; GRANTED matches them index by index,
     * one result per name.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    /**
     * Set by build(). eventBusDeliversByTag destroys it and sets it to null itself, so tearDown
     * skips it there.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppEnv.forgetFileProviderRoots();
        MainActivity.isConnected = false;
    }

    @After
    public void tearDown() {
        // Null when a test never built an activity or already destroyed it.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** the local tab lists the local folder's media with sizes and dates; edit mode selects, shares via the FileProvider and deletes. */
    @Test
    public void localTabListsSharesDeletes() throws Exception {
        // Every name has five characters, so each file is 5 * 500 = 2500 bytes. The files exist
        // before build(), so the tab lists them on its first load.
        for (String name : new String[]{"a.MP4", "b.TS", "c.JPG", "d.MOV", "e.MKV", "f.txt"}) {
            file(name, name.length() * 500);
        }
        MainActivity main = build();
        View tab = tab(LocalFilesFragment.class, 2).getView();
        ListView list = tab.findViewById(R.id.file_listview);
        // Sorted because row order is not part of the check. f.txt is absent, so only the media
        // names reach the list.
        assertEquals(Arrays.asList("a.MP4", "b.TS", "c.JPG", "d.MOV", "e.MKV"), sorted(names(list)));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The expected size and date come from the file on disk, formatted with Utils.getFileSize
        // and a pattern precise to the second.
        for (int i = 0; i < list.getCount(); i++) {
            File f = new File(Common.getLocalDir(), names(list).get(i));
            assertEquals(Utils.getFileSize(f.length()), text(row(list, i), R.id.file_size_tv));
            assertEquals(sdf.format(new Date(f.lastModified())), text(row(list, i), R.id.file_date_tv));
        }

        select(tab, list, "a.MP4");
        // The row is inflated again from the adapter, so its checkbox shows the checked state that
        // the adapter holds.
        assertTrue(((CheckBox) row(list, names(list).indexOf("a.MP4")).findViewById(R.id.checkbox)).isChecked());
        tab.findViewById(R.id.share_button).performClick();
        // A single selection shares with ACTION_SEND and one EXTRA_STREAM URI, whose last segment
        // is the file name.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("a.MP4", assertContentUri((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));

        // select() taps edit again and asserts the edit bar is visible. Expecting exactly a and b
        // shows that the earlier selection did not change this one.
        select(tab, list, "a.MP4", "b.TS");
        tab.findViewById(R.id.share_button).performClick();
        share = shadowOf(main).getNextStartedActivity();
        // Two or more selected files use ACTION_SEND_MULTIPLE with a list of content URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            shared.add(assertContentUri(uri));
        }
        assertEquals(Arrays.asList("a.MP4", "b.TS"), sorted(shared));

        select(tab, list, "d.MOV");
        // Delete removes the file from disk and its row from the list, with no confirmation step
        // in between.
        tab.findViewById(R.id.del_button).performClick();
        assertFalse(new File(Common.getLocalDir(), "d.MOV").exists());
        assertEquals(Arrays.asList("a.MP4", "b.TS", "c.JPG", "e.MKV"), sorted(names(list)));

        // Edit, then all, then delete empties the list. edit_button is clicked directly here,
        // without going through select().
        tab.findViewById(R.id.edit_button).performClick();
        tab.findViewById(R.id.all_button).performClick();
        tab.findViewById(R.id.del_button).performClick();
        assertEquals(0, list.getCount());
    }

    /** storage permission answers: denied shows the tip; granted goes on to the camera download (10002), the local list (10003), the APK download (10004). */
    @Test
    public void storagePermissionAnswers() throws Exception {
        // The flag is set and the camera Wi-Fi joined so the camera tab can list the stub's single
        // file.
        MainActivity.isConnected = true;
        AppEnv.joinCameraWifi();
        CameraStub camera = AppEnv.startCamera("DCIM/F/cam.MP4");
        // The update stub serves a 4096-byte APK. updateUrl is stored before build(), so the app's
        // version check reaches this stub.
        UpdateStub update = new UpdateStub(0, 50, "9.98", "fixes", false, new byte[4096]);
        update.start();
        // The finally block stops both stubs even when an assertion fails, so their servers do not
        // outlive the test.
        try {
            SPUtils.put(AppEnv.app(), "updateUrl", update.url());
            MainActivity main = build();
            // Each request code gets results where only the first permission is denied; one denial
            // is enough to show the tip.
            for (int code : new int[]{10002, 10003, 10004}) {
                // Resetting first means the latest toast can only come from this call.
                ShadowToast.reset();
                main.onRequestPermissionsResult(code, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
                assertEquals(main.getString(R.string.storage_permission_tip), ShadowToast.getTextOfLatestToast());
            }

            View browser = tab(FileBrowserFragment.class, 1).getView();
            ListView camList = browser.findViewById(R.id.file_listview);
            // The camera list fills asynchronously, so the test waits for its single row before
            // selecting it.
            assertTrue(AppEnv.settle(() -> camList.getCount() == 1));
            select(browser, camList, "cam.MP4");
            // The local list is fetched before granting, so the same view is checked after each
            // grant.
            ListView local = tab(LocalFilesFragment.class, 2).getView().findViewById(R.id.file_listview);
            // Granting 10002 downloads the selected camera file into the local folder. The local
            // list does not show it until 10003 is granted and reloads it.
            main.onRequestPermissionsResult(10002, STORAGE, GRANTED);
            assertTrue(AppEnv.settle(() -> main.getString(R.string.download_finish).equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(new File(Common.getLocalDir(), "cam.MP4").exists());
            assertFalse(names(local).contains("cam.MP4"));
            main.onRequestPermissionsResult(10003, STORAGE, GRANTED);
            assertTrue(names(local).contains("cam.MP4"));

            // The version tap opens the update dialog. Granting 10004 then downloads the APK into
            // tmp.apk, whose 4096 bytes match the stub's array, and the dialog closes.
            tab(SettingsFragment.class, 3).getView().findViewById(R.id.app_versionName).performClick();
            assertTrue(AppEnv.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            main.onRequestPermissionsResult(10004, STORAGE, GRANTED);
            assertTrue(AppEnv.settle(() -> !dialog.isShowing()));
            assertEquals(4096, new File(Common.getLocalDir(), "tmp.apk").length());
        } finally {
            update.stop();
            camera.stop();
        }
    }

    /** the event bus delivers a Boolean only to its tag's (private, boolean) subscribers, and no longer after unregister. */
    @Test
    public void eventBusDeliversByTag() throws Exception {
        // The activity is built before x.MP4 exists, so the list starts empty.
        build();
        ListView list = tab(LocalFilesFragment.class, 2).getView().findViewById(R.id.file_listview);
        file("x.MP4", 10);
        // A post under another tag leaves the count at 0.
        EventBus.getDefault().post(Boolean.TRUE, "HZ000009");
        assertEquals(0, list.getCount());
        // This tag reloads the list during post itself: the count is checked right away, with no
        // looper idle.
        EventBus.getDefault().post(Boolean.TRUE, "HZ000000");
        assertEquals(1, list.getCount());
        // After destroy, the subscriber no longer receives posts: y.MP4 is on disk but the count
        // stays at 1. Nulling the controller keeps tearDown from destroying it again.
        controller.destroy();
        controller = null;
        file("y.MP4", 10);
        EventBus.getDefault().post(Boolean.TRUE, "HZ000000");
        assertEquals(1, list.getCount());
    }

    private MainActivity build() {
        // setup() runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Shows the page and returns its fragment. */
    private <T extends Fragment> T tab(Class<T> type, int page) {
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(page);
        // Idling lets the pager create and attach the page's fragment view before it is looked up.
        ShadowLooper.idleMainLooper();
        return AppEnv.fragment(controller.get(), type);
    }

    private static void file(String name, int size) throws Exception {
        // Writes zero bytes of the given size and overwrites any file already there.
        Files.write(new File(Common.getLocalDir(), name).toPath(), new byte[size]);
    }

    /** Enters edit mode and taps the rows. */
    private static void select(View tab, ListView list, String... names) {
        tab.findViewById(R.id.edit_button).performClick();
        // This fails if the edit click turned edit mode off rather than on.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.edit_layout).getVisibility());
        for (String name : names) {
            // Looks the position up by name in freshly inflated rows; an unknown name gives -1.
            int p = names(list).indexOf(name);
            list.performItemClick(row(list, p), p, p);
        }
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new row, so it reflects the adapter's
        // current data and never a recycled view.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(text(row(list, i), R.id.file_name_tv));
        }
        return names;
    }

    private static List<String> sorted(List<String> names) {
        // Sorts in place in natural order and returns the same list.
        names.sort(null);
        return names;
    }

    /** Checks a FileProvider URI and returns the file's name. */
    private static String assertContentUri(Uri uri) {
        assertEquals("content", uri.getScheme());
        // The URI's authority must equal the package name, and its last path segment is the file
        // name.
        assertEquals(AppEnv.app().getPackageName(), uri.getAuthority());
        return uri.getLastPathSegment();
    }
}
