/*
 * Hosts the main four-tab screen and the in-app update flow, and relays connectivity changes to
 * the tab fragments. onCreate builds the tabs and pager, registers the fragments that listen for
 * network changes, and prepares the update dialog. onStart then asks the server for a newer
 * version and fills in that dialog. A confirm button downloads the APK, asking for storage
 * permission on Android 6 to 10, and the install runs once the download succeeds. A connectivity
 * broadcast receiver maps Wi-Fi to CONNECTED and mobile data or no network to DISCONNECTED, and
 * passes that to each registered listener.
 */
package com.milato.hihz;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.http.AppCheckListener;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.http.NetworkUtils;
import com.milato.hihz.update.AppBean;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCInstance;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "HIHZ";

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long mExitTime;
    /**
     * Static flag that the receiver clears when Wi-Fi is lost or mobile data is active; any class
     * can read it without an activity reference.
     */
    public static boolean isConnected;

    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;

    /**
     * TAB_ICONS, TAB_TITLES and TAB_FRAGMENTS are matched by index, so tab i shows icon i and
     * title i over pager page i; all three arrays must stay the same length and order.
     */
    final int[] TAB_ICONS = {
            R.drawable.tab_device,
            R.drawable.tab_browser,
            R.drawable.tab_local,
            R.drawable.tab_user
    };

    final int[] TAB_TITLES = {
            R.string.menu_device,
            R.string.menu_browser,
            R.string.menu_local,
            R.string.menu_settings
    };

    /**
     * Instances created with the activity; onCreate replaces them with the fragment manager's
     * copies after a restore, so the pager and the listener casts use the same objects.
     */
    final Fragment[] TAB_FRAGMENTS = {
            new DeviceFragment(),
            new FileBrowserFragment(),
            new LocalFilesFragment(),
            new SettingsFragment()
    };


    /**
     * Set once an update dialog has been scheduled and never reset here, so the dialog shows at
     * most once per activity instance even though onStart checks again each time.
     */
    private boolean isShowUpdate = false;
    /**
     * Direct APK link that downloadAPP fetches; downLoadUrl is the separate page link that is
     * shown in the prompt text and opened when that text is tapped.
     */
    private String downAPPUrl = null;
    /**
     * Written when the download succeeds and read again in onActivityResult after the
     * install-permission screen returns.
     */
    String newApkPath = null;
    private String downLoadUrl = null;
    /**
     * Handle of the running download, kept only so the cancel button can abort it.
     */
    private Call downAPPCall = null;

    private Dialog mDialog = null;
    private LayoutInflater mInflater = null;


    private LinearLayout ll_version_bottom1 = null;
    private LinearLayout ll_version_bottom2 = null;
    private TextView tv_version_context = null;
    private TextView tv_version_context1 = null;
    private TextView tv_version_context2 = null;

    private TextView tv_version_sure1 = null;
    private TextView tv_version_sure2 = null;
    private TextView tv_version_cancel = null;
    private ProgressBar pb_version_progress = null;

    /**
     * Fragments notified in registration order on each connectivity change.
     */
    private List<NetWorkStateChangeListener> netStateListener = null;
    private BroadcastReceiver mConnectReceiver;
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo netInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Paired with the unregister in onDestroy; this activity also posts permission results on
        // the default bus.
        EventBus.getDefault().register(this);
        // After a restore the fragment manager already holds the tabs: use those, not new ones.
        for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
            // This tag has the form FragmentPagerAdapter gives each page (view pager id plus
            // position), so a fragment found here is the one the pager will reuse instead of
            // calling getItem.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (restored != null)
                TAB_FRAGMENTS[i] = restored;
        }

        initViews();
        // The list must exist before the register calls below, which add to it directly.
        netStateListener = new ArrayList<>();
        // Tabs 0, 1 and 3 must implement NetWorkStateChangeListener or these casts throw; tab 2 is
        // not registered.
        registerNetWorkStateChangeListener((NetWorkStateChangeListener)TAB_FRAGMENTS[0]);
        registerNetWorkStateChangeListener((NetWorkStateChangeListener)TAB_FRAGMENTS[1]);
        registerNetWorkStateChangeListener((NetWorkStateChangeListener)TAB_FRAGMENTS[3]);
        registerConnectReceiver();

        Log.d("HiZH", "CONFIGURATION:" + getResources().getConfiguration().toString());
        // The dialog views are built here, before onStart runs checkAppUpdates, so the update
        // callback can fill them in.
        initDialog();
    }

    public void initDialog()
    {
        mInflater = LayoutInflater.from(this);
        mDialog = new Dialog(this, R.style.DialogTheme);
        View view = mInflater.inflate(R.layout.update_version_dialog, null, false);
        mDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With outside touches ignored, the dialog closes only through the cancel button, a
        // finished download or activity teardown.
        mDialog.setCanceledOnTouchOutside(false);

        // Every dismissal hides the progress bar, so a later showing starts without a visible bar
        // until a download begins.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                pb_version_progress.setVisibility(View.GONE);
            }
        });
        tv_version_context = view.findViewById(R.id.tv_update_version_context);
        tv_version_context1 = view.findViewById(R.id.tv_update_version_context1);
        tv_version_context2 = view.findViewById(R.id.tv_update_version_context2);
        // The prompt text holding the download link is clickable; onClick copies that link and
        // opens it.
        tv_version_context2.setOnClickListener(this);
        ll_version_bottom1 = view.findViewById(R.id.ll_update_version_not_must);
        ll_version_bottom2 = view.findViewById(R.id.ll_update_version_must);
        tv_version_sure1 = view.findViewById(R.id.tv_version_sure1);
        tv_version_sure1.setOnClickListener(this);
        tv_version_sure2 = view.findViewById(R.id.tv_version_sure2);
        tv_version_sure2.setOnClickListener(this);
        tv_version_cancel = view.findViewById(R.id.tv_version_cancel);
        tv_version_cancel.setOnClickListener(this);
        pb_version_progress = view.findViewById(R.id.pb_update_version_progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Runs only on Wi-Fi. When the saved "standby" flag is true, it calls
        // DVRHelper.setCameraRecord(true, false) and then clears the flag, so this runs once per
        // time the flag is set.
        if(NetworkUtils.isWifiConnect()) {
            if ((Boolean) SPUtils.get(this, "standby", false)) {
                DVRHelper.setCameraRecord(true, false);
                SPUtils.put(this, "standby", false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but isShowUpdate keeps the dialog from appearing twice.
        checkAppUpdates();
    }

    public void checkAppUpdates() {
        // Nothing is requested unless the "isAgreeIn" preference is true and a network is
        // available.
        if ((Boolean) SPUtils.get(this, "isAgreeIn", false)){
            if (NetworkUtils.isNetworkAvailable()){
                HttpUtils.checkAppUpdate(new AppCheckListener() {
                    @Override
                    public void onSuccess(final AppBean result) {
                        if (result != null) {
                            // Offers an update only when the server's version code is higher than
                            // the installed one, for example 12 against 11. An equal or lower
                            // code, a null result or an already shown dialog does nothing.
                            if (result.getCode() > Common.getAppVersionCode(MainActivity.this) && !isShowUpdate) {
                                downAPPUrl = result.getApkUrl();
                                downLoadUrl = result.getDownloadUrl();
                                isShowUpdate = true;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dialog views are changed inside runOnUiThread; the
                                        // progress bar is reset to 0 for a fresh download.
                                        pb_version_progress.setProgress(0);
                                        tv_version_context.setText(getResources().getString(R.string.new_version) + result.getName());
                                        tv_version_context1.setText(result.getContent());
                                        // The "{1}" placeholder in the warm_prompt string is
                                        // replaced with the download page URL.
                                        tv_version_context2.setText(getResources().getString(R.string.warm_prompt).replace("{1}", downLoadUrl));
                                        // A mandatory update shows the ll_update_version_must bar
                                        // and an optional one shows ll_update_version_not_must;
                                        // exactly one of the two is visible.
                                        if (result.getMust()) {
                                            ll_version_bottom2.setVisibility(View.VISIBLE);
                                            ll_version_bottom1.setVisibility(View.GONE);
                                        } else {
                                            ll_version_bottom2.setVisibility(View.GONE);
                                            ll_version_bottom1.setVisibility(View.VISIBLE);
                                        }
                                        mDialog.show();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        Log.d("Check","app check update fail !");
                    }
                });
            }
        }
    }

    /**
     * Copies the text and also opens it as a URI with ACTION_VIEW, so the text must parse as a
     * link that some app can view.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, getResources().getString(R.string.Copied_clipboard), Toast.LENGTH_SHORT).show();
        Uri uri = Uri.parse(text);
        Intent mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_VIEW);
        mIntent.setData(uri);
        startActivity(mIntent);
    }

    private void downloadAPP(String url, String path) {
        // Orientation stays locked while the download runs. Success, failure and cancel each set
        // it back to SCREEN_ORIENTATION_USER.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        downAPPCall = HttpUtils.download(url, path, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newApkPath = path;
                        // installApkCheck receives the saved path; when it returns through the
                        // install-permission request, onActivityResult installs newApkPath.
                        RequestPermission.installApkCheck(MainActivity.this, newApkPath);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if (null != mDialog && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                });

            }

            @Override
            public void onProgress(long downOffset, long max) {
                // Scales the sizes until they fit an int progress bar. For a 5,242,880-byte file
                // at offset 2,621,440, the first step gives 5120 and 2560 and the second gives 5
                // and 2, so the bar moves in whole-MiB steps. Files of 1024 bytes or less are left
                // in bytes.
                if (max > 1024) {
                    max /= 1024;
                    downOffset /= 1024;
                }
                if (max > 1024) {
                    max /= 1024;
                    downOffset /= 1024;
                }
                pb_version_progress.setMax((int) max);
                pb_version_progress.setProgress((int) downOffset);
            }

            @Override
            public void onFailed() {
                // On failure the confirm buttons are enabled again and the progress bar is hidden,
                // so the user can retry from the same dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        pb_version_progress.setVisibility(View.GONE);
                        tv_version_sure1.setEnabled(true);
                        tv_version_sure2.setEnabled(true);
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.down_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Every registration made in onCreate is undone here before super.onDestroy.
        EventBus.getDefault().unregister(this);
        if (mConnectReceiver != null) { //销毁广播
            unregisterReceiver(mConnectReceiver);
        }
        // A dialog still showing when the activity is destroyed is closed to avoid a leaked
        // window.
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initViews() {
        mTabLayout = findViewById(R.id.tablayout);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        addTabs(mTabLayout, getLayoutInflater(), TAB_TITLES, TAB_ICONS);
        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.viewpager);
        // With four pages, a limit of 4 keeps every tab fragment alive, so listeners on tabs that
        // are not visible still get network callbacks.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(adapter);
        // These two listeners link the tabs and pager in both directions; the tabs were added by
        // hand in addTabs, so tab i matches page i only by order.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
    }

    /**
     * Serves the shared TAB_FRAGMENTS instances; FragmentPagerAdapter calls getItem only for a
     * position that has no fragment under its tag yet.
     */
    private class MyViewPagerAdapter extends FragmentPagerAdapter {
        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TAB_FRAGMENTS[position];
        }

        @Override
        public int getCount() {
            return TAB_FRAGMENTS.length;
        }
    }

    /**
     * The loop runs over titles.length, so icons must have at least that many entries; each tab
     * gets a custom view inflated from tab_item.
     */
    private void addTabs(TabLayout tabLayout, LayoutInflater inflater, int[] titles, int[] icons) {
        for (int i = 0; i < titles.length; i ++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View view = inflater.inflate(R.layout.tab_item, null);
            tab.setCustomView(view);
            TextView tv = view.findViewById(R.id.tab_tv);
            tv.setText(titles[i]);
            ImageView iv = view.findViewById(R.id.tab_icon);
            iv.setImageResource(icons[i]);
            tabLayout.addTab(tab);
        }

    }

    @Override
    public void onClick(View v) {
        // Both confirm buttons start the same download path; the mandatory and optional layouts
        // each have their own confirm button.
        switch (v.getId()) {
            case R.id.tv_update_version_context2:
                copyToClipboard(getApplicationContext(), downLoadUrl);
                break;
            case R.id.tv_version_sure1:
            case R.id.tv_version_sure2:
                // android10+版本获取读写权限
                mAPKDownLoadPermission();
                break;
            case R.id.tv_version_cancel:
                if (null != mDialog && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // Cancel undoes what a started download set up: it aborts the call, restores free
                // rotation and re-enables the confirm buttons. The dismiss also hides the progress
                // bar through the dismiss listener.
                if (null != downAPPCall) {
                    downAPPCall.cancel();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                tv_version_sure1.setEnabled(true);
                tv_version_sure2.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * android10+版本适配读写权限
     */
    public void mAPKDownLoadPermission() {
        // android10+版本获取读写权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0才用动态权限
            // Each branch that downloads first disables the confirm buttons, so a second tap
            // cannot start a parallel download. The APK is always saved as tmp.apk in the local
            // directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // android11.0
                pb_version_progress.setVisibility(View.VISIBLE);
                tv_version_sure1.setEnabled(false);
                tv_version_sure2.setEnabled(false);
                downloadAPP(downAPPUrl, Common.getLocalDir().getAbsolutePath() + "/tmp.apk");
            } else { // android6.0 - 10.0
                if (RequestPermission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        RequestPermission.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    pb_version_progress.setVisibility(View.VISIBLE);
                    tv_version_sure1.setEnabled(false);
                    tv_version_sure2.setEnabled(false);
                    downloadAPP(downAPPUrl, Common.getLocalDir().getAbsolutePath() + "/tmp.apk");
                } else {
                    // Request code 10000 comes back to onRequestPermissionsResult, which calls
                    // this method again once both permissions are granted.
                    RequestPermission.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10000);
                }
            }
        } else {
            pb_version_progress.setVisibility(View.VISIBLE);
            tv_version_sure1.setEnabled(false);
            tv_version_sure2.setEnabled(false);
            downloadAPP(downAPPUrl, Common.getLocalDir().getAbsolutePath() + "/tmp.apk");
        }
    }

    /**
     * Listens for the CONNECTIVITY_ACTION broadcast; it is registered once per activity and
     * unregistered in onDestroy.
     */
    private void registerConnectReceiver() {
        mConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Reads the active network each time the broadcast arrives, rather than
                    // relying on what the intent carries.
                    mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    netInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        // Only a connected Wi-Fi network counts as CONNECTED. Ethernet produces no
                        // callback at all.
                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            onNetworkStateChange(NetworkInfo.State.CONNECTED);
                        } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                            // 有线网络
                        } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // Mobile data is reported to the listeners as DISCONNECTED.
                            isConnected = false;
                            onNetworkStateChange(NetworkInfo.State.DISCONNECTED);
                        }
                    } else {
                        // No active network, or one that is not yet connected, is also reported as
                        // DISCONNECTED.
                        isConnected = false;
                        onNetworkStateChange(NetworkInfo.State.DISCONNECTED);
                    }
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectReceiver, intentFilter);
    }


    public void registerNetWorkStateChangeListener(NetWorkStateChangeListener listener) {
        netStateListener.add(listener);
    }

    public interface NetWorkStateChangeListener {
        void onChange(NetworkInfo.State state);
    }

    /**
     * Calls listeners in registration order and sleeps 200 ms before each one, so with the three
     * tab listeners a change takes at least 600 ms to deliver.
     */
    private void onNetworkStateChange(NetworkInfo.State state) {
        if (netStateListener != null) {
            for (NetWorkStateChangeListener listener : netStateListener) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.onChange(state);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true and becomes false at the first result that is not granted; each case reads
        // it only after its own loop.
        Boolean isGrant = true;
        switch (requestCode) {
            case 10000:
                // An empty result array, as when the request is interrupted, leaves every case
                // without action and shows no toast.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isGrant = false;
                            break;
                        }
                    }
                    if (isGrant) {
                        // Re-enters the download path; with both permissions now granted it goes
                        // straight to downloadAPP.
                        mAPKDownLoadPermission();
                    } else {
                        // Permission Denied
                        Toast.makeText(this, getResources().getString(R.string.storage_permission_tip), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case 10002:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isGrant = false;
                            break;
                        }
                    }
                    if (isGrant) {
                        // Codes 10002, 10003 and 10004 are requested elsewhere; on a full grant,
                        // each posts true on the event bus under its own tag for the subscriber to
                        // continue.
                        EventBus.getDefault().post(isGrant, "HZ000001");
                    } else {
                        // Permission Denied
                        Toast.makeText(this, getResources().getString(R.string.storage_permission_tip), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case 10003:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isGrant = false;
                            break;
                        }
                    }
                    if (isGrant) {
                        EventBus.getDefault().post(isGrant, "HZ000000");
                    } else {
                        // Permission Denied
                        Toast.makeText(this, getResources().getString(R.string.storage_permission_tip), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case 10004:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isGrant = false;
                            break;
                        }
                    }
                    if (isGrant) {
                        EventBus.getDefault().post(isGrant, "HZ000002");
                    } else {
                        // Permission Denied
                        Toast.makeText(this, getResources().getString(R.string.storage_permission_tip), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Installs from newApkPath whatever resultCode is returned, once the install-permission
        // screen closes.
        if (requestCode == RequestPermission.INSTALL_PERMISSION_CODE) {
            Common.installApk(newApkPath);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press is handled here; auto-repeat events from a held key
        // go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            exit();
            return (true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Press "return" twice within 2 seconds to exit the app
     */
    public void exit() {
        // With a first press at 10,000 ms, a second press at 11,500 ms is 1,500 ms later and
        // exits, while one at 12,500 ms only shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, getString(R.string.confirm_exit_app), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            // Releases the VLC instance and then kills the process, so nothing survives the
            // back-to-exit.
            VLCInstance.get().release();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
