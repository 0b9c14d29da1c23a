/*
 * Robolectric tests of the in-app update flow and of file downloads. They cover the version check
 * on start and from the settings version row, the optional and forced forms of the update dialog,
 * the APK download into tmp.apk, the unknown-sources screen and the installer intent, plus
 * camera-file downloads and HttpUtils.download called directly. serve() starts an UpdateStub,
 * records it for tearDown and writes its URL to the updateUrl preference, which start() then makes
 * MainActivity use when it is built. Asynchronous network work is awaited with AppEnv.settle or
 * AppEnv.pause.
 */
package com.milato.hihz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import stubs.CameraStub;
import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * All stubs are stopped in tearDown; upToDateAndServiceDown removes the ones it stops itself
     * so they are not stopped twice.
     */
    private final List<UpdateStub> stubs = new ArrayList<>();
    /**
     * Only activities built by start() are listed here; forcedUpdateOnStartAndFromSettings
     * destroys its extra controller itself.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private File apkFile;

    @Before
    public void setUp() throws Exception {
        AppEnv.forgetFileProviderRoots();
        SPUtils.put(AppEnv.app(), "isAgreeIn", true);
        MainActivity.isConnected = false;
        apkFile = new File(Common.getLocalDir(), "tmp.apk");
        // Deleting tmp.apk first means every APK check sees only bytes written in the current
        // test.
        apkFile.delete();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : started) c.destroy();
        for (UpdateStub s : stubs) s.stop();
    }

    /** Update dialog on start (optional form), its link, and Update: progress, APK, installer. */
    @Test
    public void optionalUpdateShowsLinkDownloadsAndInstalls() throws Exception {
        // 300 KiB, so progress counted in KiB gives 300 * 1024 / 1024 = 300 for both the bar's max
        // and its final progress.
        byte[] apk = bytes(300 * 1024);
        String page = serve(true, false, apk);
        MainActivity a = start();
        Dialog d = updateDialog();
        // The version line is the new_version string plus "9.98", the name passed to the stub by
        // serve().
        assertEquals(a.getString(R.string.new_version) + "9.98", text(d, R.id.tv_update_version_context));
        assertEquals("Bug fixes", text(d, R.id.tv_update_version_context1));
        assertTrue(text(d, R.id.tv_update_version_context2).contains(page));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_update_version_not_must).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.ll_update_version_must).getVisibility());

        // Tapping the link both copies it to the clipboard and opens it with ACTION_VIEW.
        d.findViewById(R.id.tv_update_version_context2).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page, cm.getPrimaryClip().getItemAt(0).getText().toString());
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(page, open.getDataString());

        // After the download, the app asks for the unknown-sources screen with request code 10001
        // and closes the dialog.
        d.findViewById(R.id.tv_version_sure1).performClick();
        final ShadowActivity sa = shadowOf(a);
        assertTrue(AppEnv.settle(() -> sa.peekNextStartedActivityForResult().requestCode == 10001));
        Intent ask = sa.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:" + a.getPackageName(), ask.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        ProgressBar pb = d.findViewById(R.id.pb_update_version_progress);
        assertEquals(300, pb.getMax());
        assertEquals(300, pb.getProgress());
        assertFalse(d.isShowing());

        // Returning RESULT_OK starts the installer: an ACTION_VIEW with the APK MIME type and a
        // content URI whose authority is the package name and whose path is /local/tmp.apk.
        sa.receiveResult(ask, Activity.RESULT_OK, null);
        Intent install = shadowOf(AppEnv.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + a.getPackageName() + "/local/tmp.apk", install.getDataString());
    }

    /** Forced update on start; the settings tab's version tap shows the forced bar, and its Update installs its own APK after the permission screen; leaving during its check and download is quiet. */
    @Test
    public void forcedUpdateOnStartAndFromSettings() throws Exception {
        byte[] apk = bytes(10);
        serve(true, true, apk);
        MainActivity a = start();
        final Dialog d = updateDialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_update_version_must).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.ll_update_version_not_must).getVisibility());

        // The settings version tap opens a second dialog, so the test waits for a showing dialog
        // that is not d.
        AppEnv.fragment(a, SettingsFragment.class).getView().findViewById(R.id.app_versionName).performClick();
        assertTrue(AppEnv.settle(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing()));
        Dialog s = ShadowDialog.getLatestDialog();
        assertEquals("Bug fixes", text(s, R.id.tv_update_version_context1));
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_update_version_must).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.ll_update_version_not_must).getVisibility());

        // In the forced form the Update button is tv_version_sure2, not sure1.
        s.findViewById(R.id.tv_version_sure2).performClick();
        final ShadowActivity sa = shadowOf(a);
        assertTrue(AppEnv.settle(() -> sa.peekNextStartedActivityForResult() != null && sa.peekNextStartedActivityForResult().requestCode == 10001));
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        assertFalse(s.isShowing());
        sa.receiveResult(sa.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(AppEnv.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + a.getPackageName() + "/local/tmp.apk", install.getDataString());

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions from background threads are collected instead of passed on, and the old
        // handler is restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Built directly rather than through start(), because it is destroyed inside this
            // block.
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            final Dialog main = updateDialog();
            View version = AppEnv.fragment(c.get(), SettingsFragment.class).getView().findViewById(R.id.app_versionName);
            version.performClick();
            assertTrue(AppEnv.settle(() -> ShadowDialog.getLatestDialog() != main && ShadowDialog.getLatestDialog().isShowing()));
            // Deleting the APK means the length check below proves that this download wrote it
            // again.
            apkFile.delete();
            // Starts the download, then a second version check, and destroys the activity while
            // both are still running.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_version_sure2).performClick();
            version.performClick();
            c.pause().stop().destroy(); // the user leaves while the download and a second check run
            // The download still completes, giving the 10-byte file.
            assertTrue(AppEnv.settle(() -> apkFile.length() == apk.length));
            // The pause gives the second check's response time to arrive after the activity is
            // gone.
            AppEnv.pause(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Cancel during the APK download: dialog closed, no APK, no failure, no installer. */
    @Test
    public void cancelStopsTheDownload() throws Exception {
        // 8 << 20 = 8,388,608 bytes, so the cancel tap lands long before the download could
        // finish.
        serve(true, false, bytes(8 << 20));
        MainActivity a = start();
        Dialog d = updateDialog();
        d.findViewById(R.id.tv_version_sure1).performClick();
        d.findViewById(R.id.tv_version_cancel).performClick();
        // The 2-second wait gives any late callback time to show up.
        AppEnv.pause(2000);
        assertFalse(d.isShowing());
        assertFalse(apkFile.exists());
        // No toast at all: a cancel is not reported as a failure.
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** No newer version: the version tap says up to date; service down: no dialog, no crash; a failed APK download lets Update be tapped again. */
    @Test
    public void upToDateAndServiceDown() throws Exception {
        // serve(false, ...) gives the stub the app's own version code, so the check reports up to
        // date.
        serve(false, false, bytes(10));
        MainActivity a = start();
        AppEnv.fragment(a, SettingsFragment.class).getView().findViewById(R.id.app_versionName).performClick();
        assertTrue(AppEnv.settle(() -> a.getString(R.string.already_version).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowDialog.getLatestDialog());

        // The stub is stopped and forgotten, while updateUrl still points at it, so the next check
        // finds the service down.
        stubs.get(0).stop();
        stubs.clear();
        MainActivity b = start();
        AppEnv.fragment(b, SettingsFragment.class).getView().findViewById(R.id.app_versionName).performClick();
        AppEnv.pause(1500);
        assertNull(ShadowDialog.getLatestDialog());
        // The count stays at 1, the up-to-date toast from the first part; the failed check adds
        // none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(b.isFinishing());

        serve(true, false, bytes(10));
        start();
        Dialog d = updateDialog();
        // The stub is stopped after the dialog is showing, so the APK download fails.
        stubs.remove(0).stop();
        d.findViewById(R.id.tv_version_sure1).performClick();
        assertTrue(AppEnv.settle(() -> a.getString(R.string.down_failed).equals(ShadowToast.getTextOfLatestToast())));
        // After the failure, Update is enabled again and the progress bar hidden, so the user can
        // retry.
        assertTrue(d.findViewById(R.id.tv_version_sure1).isEnabled());
        assertEquals(View.GONE, d.findViewById(R.id.pb_update_version_progress).getVisibility());
    }

    /** Camera files tab: selected files download with the progress dialog; existing ones ask first. */
    @Test
    public void cameraFilesDownloadAndAskBeforeOverwrite() throws Exception {
        CameraStub camera = AppEnv.startCamera("DCIM/F/A.MP4", "DCIM/F/B.MP4");
        try {
            // The camera copy of B is set to one hour (3,600,000 ms) after now, so it is newer
            // than the local copy written below.
            new File(camera.folder, "DCIM/F/B.MP4").setLastModified(System.currentTimeMillis() + 3600_000L);
            File a = new File(Common.getLocalDir(), "A.MP4");
            File b = new File(Common.getLocalDir(), "B.MP4");
            // A is missing locally and B already exists, so only B triggers the file-exists
            // question.
            a.delete();
            Files.write(b.toPath(), "old".getBytes());
            AppEnv.joinCameraWifi();
            MainActivity act = start();
            assertTrue(AppEnv.settle(() -> MainActivity.isConnected));
            ((ViewPager) act.findViewById(R.id.viewpager)).setCurrentItem(1);
            View v = AppEnv.fragment(act, FileBrowserFragment.class).getView();
            ListView list = v.findViewById(R.id.file_listview);
            assertTrue(AppEnv.settle(() -> list.getAdapter().getCount() == 2));

            v.findViewById(R.id.edit_button).performClick();
            // With a null view, performItemClick selects by position alone.
            list.performItemClick(null, 0, 0);
            list.performItemClick(null, 1, 1);
            v.findViewById(R.id.down_button).performClick();
            // Answering negative skips B, while A still downloads and the progress dialog names
            // A.MP4.
            answer(act, "B.MP4", DialogInterface.BUTTON_NEGATIVE);
            ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(AppEnv.settle(() -> !pd.isShowing()));
            assertEquals("data of DCIM/F/A.MP4", read(a));
            assertEquals("old", read(b));
            assertTrue(shadowOf(pd).getMessage().toString().contains("A.MP4"));
            assertEquals(act.getString(R.string.download_finish), ShadowToast.getTextOfLatestToast());

            v.findViewById(R.id.edit_button).performClick();
            // Position 0 leads here to the question for B.MP4; answering positive overwrites the
            // local copy.
            list.performItemClick(null, 0, 0);
            v.findViewById(R.id.down_button).performClick();
            answer(act, "B.MP4", DialogInterface.BUTTON_POSITIVE);
            // The overwrite is asynchronous, so the test polls until B holds the camera's data.
            assertTrue(AppEnv.settle(() -> "data of DCIM/F/B.MP4".equals(read(b))));
        } finally {
            camera.stop();
        }
    }

    /** HttpUtils.download: progress to the total, HTTP 404 fails with no file, cancel is silent and removes the part. */
    @Test
    public void downloadProgressFailureAndCancel() throws Exception {
        byte[] data = bytes(1 << 20);
        serve(false, false, data);
        String base = "http://127.0.0.1:" + stubs.get(0).port();
        File ok = new File(Common.getLocalDir(), "ok.bin");
        // A Recorder built with null never cancels.
        Recorder r = new Recorder(null);
        HttpUtils.download(base + "/app.apk", ok.getPath(), r);
        assertTrue(AppEnv.settle(() -> r.result != null));
        assertEquals(ok.getPath(), r.result);
        assertEquals(data.length, r.done);
        assertEquals(data.length, r.total);
        assertArrayEquals(data, Files.readAllBytes(ok.toPath()));

        File missing = new File(Common.getLocalDir(), "missing.bin");
        Recorder f = new Recorder(null);
        HttpUtils.download(base + "/missing", missing.getPath(), f);
        // A 404 from the stub ends in onFailed, and no file is left behind.
        assertTrue(AppEnv.settle(() -> f.result != null));
        assertEquals("failed", f.result);
        assertFalse(missing.exists());

        File part = new File(Common.getLocalDir(), "part.bin");
        AtomicReference<Call> call = new AtomicReference<>();
        // The Call reaches the Recorder through the reference once download returns. The first
        // onProgress after that cancels it, and an earlier callback does not.
        Recorder c = new Recorder(call);
        call.set(HttpUtils.download(base + "/app.apk", part.getPath(), c));
        // After the cancel, the partial file is removed.
        assertTrue(AppEnv.settle(() -> c.done > 0 && !part.exists()));
        AppEnv.pause(300);
        // Within 300 ms neither onSuccess nor onFailed has run, and fewer bytes than the total
        // were reported.
        assertNull(c.result);
        assertTrue(c.done < data.length);
    }

    /**
     * Records DownloadListener callbacks for the test to poll. The fields are volatile because the
     * callbacks run on another thread while settle reads them.
     */
    private static class Recorder implements DownloadListener {
        final AtomicReference<Call> cancel;
        volatile String result;
        volatile long done;
        volatile long total;

        Recorder(AtomicReference<Call> cancel) {
            this.cancel = cancel;
        }

        @Override
        public void onSuccess(String path) {
            result = path;
        }

        @Override
        public void onProgress(long done, long total) {
            this.done = done;
            this.total = total;
            // Cancels on every progress callback once the Call is known.
            if (cancel != null && cancel.get() != null) cancel.get().cancel();
        }

        @Override
        public void onFailed() {
            // "failed" is told apart from onSuccess, which stores a file path.
            result = "failed";
        }
    }

    /** Serves a newer (or the same) version; returns its download page link. */
    private String serve(boolean newer, boolean must, byte[] apk) throws IOException {
        // A newer version gets VERSION_CODE + 1; otherwise the stub reports VERSION_CODE itself.
        UpdateStub s = new UpdateStub(0, BuildConfig.VERSION_CODE + (newer ? 1 : 0), "9.98", "Bug fixes", must, apk);
        s.start();
        stubs.add(s);
        SPUtils.put(AppEnv.app(), "updateUrl", s.url());
        // The download page is the stub's port followed by /download.
        return "http://127.0.0.1:" + s.port() + "/download";
    }

    private MainActivity start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        return c.get();
    }

    private static Dialog updateDialog() throws Exception {
        assertTrue(AppEnv.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static void answer(Activity act, String title, int button) {
        // Idling first lets the question dialog be shown; idling after the click runs what the
        // answer starts.
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(ask).getTitle().toString());
        assertEquals(act.getString(R.string.msg_file_exists), shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String read(File f) throws IOException {
        // Returns null while the file is missing, so a settle that compares contents stays false
        // until the file appears.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // The generator is seeded with n, so the same size always gives the same bytes.
        new Random(n).nextBytes(b);
        return b;
    }
}
