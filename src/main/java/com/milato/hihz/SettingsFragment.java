/*
 * Builds a camera settings screen: a list of menu rows whose values are read from and written to
 * the camera over HTTP, plus an in-app update flow. onCreate builds the row list and the reusable
 * update dialog, onCreateView binds the list, and GetMenuSettingsValues refreshes the rows when
 * the page becomes visible, when the network reconnects, or after a set command reports OK. A row
 * click flips a switch, asks for confirmation, opens a popup of choices, or shows an SD card or
 * SSID dialog, and each camera change goes through setProperty and CameraSettingsSendRequest.
 * Tapping the version label checks for a newer build; the download path checks storage permission
 * on some Android releases, locks orientation while downloading, and hands the finished file to
 * the install check.
 */
package com.milato.hihz;

import android.Manifest.permission;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.http.AppCheckListener;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.http.NetworkUtils;
import com.milato.hihz.update.AppBean;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.view.SSIDSettingDialog;
import com.milato.hihz.view.SdInformationDialog;
import com.milato.hihz.view.SettingPopWindow;
import com.milato.hihz.view.ToggleButton;
import com.milato.hihz.vlc.VLCApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Serves as the network-state callback and as one click listener shared by the version label and
 * the update dialog's views; onClick tells them apart by view id.
 */
public class SettingsFragment extends Fragment implements MainActivity.NetWorkStateChangeListener, View.OnClickListener {
    /**
     * Rows in display order; the list view, the click handler and the refresh task all index into
     * this same list, so removing a row (as the refresh does for MemoryType) shifts later
     * positions and must be followed by notifyDataSetChanged.
     */
    List<SettingMenu> mList;
    LayoutInflater mInflater;
    ListView listView;
    /**
     * Created in onCreate, which runs before onCreateView, so it already exists when the list view
     * is given its adapter.
     */
    SettingMenuAdapter settingMenuAdapter;
    ProgressDialog progressDialog;
    /**
     * APK address from the update check, used as the download source; downLoadUrl below is the
     * address shown in the prompt text and copied when tapped.
     */
    private String downAPPUrl = null;
    private String newApkPath = null;
    private String downLoadUrl = null;
    /**
     * Kept so the cancel button can abort a download in progress.
     */
    private Call downAPPCall = null;

    /**
     * Update dialog, built once in initDialog and reused for each update check; the views below
     * are its children.
     */
    private Dialog mDialog = null;
    private LayoutInflater mInflaters = null;
    private LinearLayout ll_version_bottom1 = null;
    private LinearLayout ll_version_bottom2 = null;
    private TextView tv_version_context = null;
    private TextView tv_version_context1 = null;
    private TextView tv_version_context2 = null;
    private TextView tv_version_sure1 = null;
    private TextView tv_version_sure2 = null;
    private TextView tv_version_cancel = null;
    /**
     * Scaled in onProgress and hidden whenever mDialog is dismissed.
     */
    private ProgressBar pb_version_progress = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.settings_fragment, null);
        listView = v.findViewById(R.id.settings_list_view);
        TextView versionName = v.findViewById(R.id.app_versionName);
        versionName.setOnClickListener(this);
        // Label text is the version prefix string followed by the installed version name; tapping
        // it starts checkAppUpdates.
        versionName.setText(getString(R.string.app_version_name) + Common.getAppVersionName(getActivity()));
        mDVRVerTv = v.findViewById(R.id.dvr_versionName);

        listView.setAdapter(settingMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Dispatch is by the row's type; which rows exist depends on the app label and
                // package, so positions are not fixed.
                switch (mList.get(position).type) {
                    case Parking:
                    case Sound:
                        // Parking and Sound rows are switches: the flag flips first, then checked
                        // sends valList[0] (ENABLE or ON) and unchecked sends valList[1] (DISABLE
                        // or OFF). The UI shows the new state before the camera answers.
                        mList.get(position).isCheck = !mList.get(position).isCheck;
                        setProperty(mList.get(position).property, mList.get(position).isCheck ? mList.get(position).valList.get(0) : mList.get(position).valList.get(1));
                        settingMenuAdapter.notifyDataSetChanged();
                        break;
                    case Reset:
                        // Reset and Format send their fixed value only after the user confirms in
                        // a dialog.
                        confirmSetProperty(getString(R.string.msg_factory_reset), mList.get(position).property, mList.get(position).value);
                        break;
                    case Format:
                        confirmSetProperty(getString(R.string.msg_format_sdcard), mList.get(position).property, mList.get(position).value);
                        break;
                    case Memory:
                        new GetSDCardInfoTask().execute();
                        break;
                    case SSID:
                        SSIDSettingDialog ssidDialog = new SSIDSettingDialog(getActivity());
                        ssidDialog.show();
                        break;
                    default:
                        // The remaining types (Time, Motion, TVMode, which the MemoryType row also
                        // uses, and Decoder) open a popup of choices anchored under the tapped
                        // row.
                        SettingPopWindow settingPopWindow = new SettingPopWindow(getActivity(), mList.get(position));
                        settingPopWindow.showAsDropDown(view);
                        settingPopWindow.setSettingItemClickListener(new SettingPopWindow.OnSettingItemClickListener() {
                            @Override
                            public void onClick(String value) {
                                mList.get(position).value = value;
                                settingMenuAdapter.notifyDataSetChanged();
                                // Decoder is a local preference stored as a boolean, true when the
                                // chosen label equals the hard-decode string; nothing is sent to
                                // the camera.
                                if (mList.get(position).type == MenuType.Decoder) {
                                    SPUtils.put(getActivity(), "HWDecode", getResources().getString(R.string.decode_hard).equals(value));
                                } else {
                                    // The property VideoRes is sent as "Videores", and two
                                    // resolutions get a frame-rate suffix, so "1080P" is sent as
                                    // "1080P30" and "720P" as "720P30"; other values pass through.
                                    // GetMenuSettingsValues strips the suffix again when reading.
                                    setProperty("VideoRes".equals(mList.get(position).property) ? "Videores" : mList.get(position).property,
                                            "1080P".equals(value) || "720P".equals(value) ? value + "30" : value);
                                }
                            }
                        });
                }
            }
        });
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so requestAPKFile receives posts for the
        // fragment's lifetime.
        EventBus.getDefault().register(this);
        mList = new ArrayList<>();
        // Rows are built once per fragment; the order in each array matters because valList index
        // 0 and 1 are read as on/off or soft/hard elsewhere.
        mList.add(new SettingMenu(getString(R.string.menu_time_setting), MenuType.Time, R.mipmap.lv_item1, "LoopingVideo", new String[]{"1MIN", "2MIN", "3MIN"}));
        // The parking row is left out for app labels with certain suffix or prefix, and the sound
        // row for one prefix.
        if (!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().endsWith("JL-A6")
                && !getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().startsWith("LCKT"))
            mList.add(new SettingMenu(getString(R.string.menu_parking_monitor), MenuType.Parking, R.mipmap.lv_item3, "ParkingMonitor", new String[]{"ENABLE", "DISABLE"}));
        if (!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().startsWith("LCKT"))
            mList.add(new SettingMenu(getString(R.string.menu_sound_switch), MenuType.Sound, R.mipmap.voiceswitch, "VoiceSwitch", new String[]{"ON", "OFF"}));
        mList.add(new SettingMenu(getString(R.string.menu_tv_mode), MenuType.TVMode, R.mipmap.lv_item4, "TVSystem", new String[]{"NTSC", "PAL"}));
        // Format carries a fixed property and value but no choice list, so its value text stays
        // hidden.
        mList.add(new SettingMenu(getString(R.string.menu_format), MenuType.Format, R.mipmap.lv_item5, "SD0", "format"));
        // No property or value: this row only opens the SD card info dialog.
        mList.add(new SettingMenu(getString(R.string.menu_memory_info), MenuType.Memory, R.mipmap.lv_item7));
        // The memory type and decoder rows are left out for one package name; the two checks
        // compare it ignoring case and with case respectively.
        if (!"com.gact.wificamera".equalsIgnoreCase(VLCApplication.getAppContext().getPackageName()))
            mList.add(new SettingMenu(getString(R.string.menu_memory_type), MenuType.TVMode, R.mipmap.lv_item8, "MemoryType", new String[]{"SDCARD", "EMMC"}));

        if (!"com.gact.wificamera".equals(VLCApplication.getAppContext().getPackageName()))
            mList.add(new SettingMenu(getString(R.string.video_decode), MenuType.Decoder, R.mipmap.lv_item6, "VideoDecodeMode", new String[]{getString(R.string.decode_soft), getString(R.string.decode_hard)}));
        mList.add(new SettingMenu(getString(R.string.menu_set_ssid), MenuType.SSID, R.mipmap.setting_selected));
        settingMenuAdapter = new SettingMenuAdapter();
        // The update dialog is prepared here so its views exist before any update check or
        // download callback touches them.
        initDialog();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Each time this page becomes visible the camera values are fetched again.
            new GetMenuSettingsValues().execute();
        }
    }

    @Override
    public void onChange(NetworkInfo.State state) {
        // On reconnect the fetch is posted on the list view with an 800 ms delay, and skipped
        // while the fragment has no activity.
        if (state == NetworkInfo.State.CONNECTED && getActivity() != null) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetMenuSettingsValues().execute();
                }
            }, 800);

        }

    }

    /**
     * Starts the APK download into tmp.apk under Common.getLocalDir(); both confirm buttons are
     * disabled while it runs and enabled again on cancel or failure.
     */
    public void mAPKDownLoadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 30 up the download starts without a storage permission check; from API 23
            // through 29 both read and write storage must be granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pb_version_progress.setVisibility(View.VISIBLE);
                tv_version_sure1.setEnabled(false);
                tv_version_sure2.setEnabled(false);
                downloadAPP(downAPPUrl, Common.getLocalDir().getAbsolutePath() + "/tmp.apk");
            } else {
                boolean writeStoragePermission = RequestPermission.hasPermission(getContext(), permission.WRITE_EXTERNAL_STORAGE);
                boolean readStoragePermission = RequestPermission.hasPermission(getContext(), permission.READ_EXTERNAL_STORAGE);
                if (!writeStoragePermission || !readStoragePermission) {
                    // When either is missing only the request is made, with request code 10004,
                    // and no download starts here; the confirm buttons stay enabled, and
                    // requestAPKFile can re-enter this method.
                    RequestPermission.requestPermission(getActivity(), new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE}, 10004);
                } else {
                    pb_version_progress.setVisibility(View.VISIBLE);
                    tv_version_sure1.setEnabled(false);
                    tv_version_sure2.setEnabled(false);
                    downloadAPP(downAPPUrl, Common.getLocalDir().getAbsolutePath() + "/tmp.apk");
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
     * Invoked when a boolean event with this tag is posted on the default EventBus; the value is
     * ignored and the permission check runs again.
     */
    @Subscriber(tag = "HZ000002")
    private void requestAPKFile(boolean bean) {
        mAPKDownLoadPermission();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_versionName:
                checkAppUpdates();
                break;
            // Cancel closes the dialog, whose dismiss listener hides the bar, aborts any running
            // download, restores free orientation and re-enables the confirm buttons.
            case R.id.tv_version_cancel:
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (downAPPCall != null) {
                    downAPPCall.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                tv_version_sure1.setEnabled(true);
                tv_version_sure2.setEnabled(true);
                break;
            case R.id.tv_version_sure1:
            case R.id.tv_version_sure2:
                mAPKDownLoadPermission();
                break;
            // Tapping the prompt text copies the download page address and opens it.
            case R.id.tv_update_version_context2:
                copyToClipboard(getContext(), downLoadUrl);
                break;
        }
    }

    /**
     * Must run before the dialog is shown or any download callback runs, since they use the fields
     * filled here.
     */
    public void initDialog() {
        mInflaters = LayoutInflater.from(getContext());
        mDialog = new Dialog(getContext(), R.style.DialogTheme);
        //填充对话框的布局
        View inflate = mInflaters.inflate(R.layout.update_version_dialog, null, false);
        mDialog.setContentView(inflate, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touches outside the dialog do not close it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal, including after a successful download, hides the progress bar so
                // the next showing starts without it.
                pb_version_progress.setVisibility(View.GONE);
            }
        });
        tv_version_context = inflate.findViewById(R.id.tv_update_version_context);
        tv_version_context1 = inflate.findViewById(R.id.tv_update_version_context1);
        tv_version_context2 = inflate.findViewById(R.id.tv_update_version_context2);
        tv_version_context2.setOnClickListener(this);
        ll_version_bottom1 = inflate.findViewById(R.id.ll_update_version_not_must);
        ll_version_bottom2 = inflate.findViewById(R.id.ll_update_version_must);
        tv_version_sure1 = inflate.findViewById(R.id.tv_version_sure1);
        tv_version_sure1.setOnClickListener(this);
        tv_version_sure2 = inflate.findViewById(R.id.tv_version_sure2);
        tv_version_sure2.setOnClickListener(this);
        tv_version_cancel = inflate.findViewById(R.id.tv_version_cancel);
        tv_version_cancel.setOnClickListener(this);
        pb_version_progress = inflate.findViewById(R.id.pb_update_version_progress);
    }

    /**
     * Does nothing when no network is available; a failed check is only logged.
     */
    public void checkAppUpdates() {
        if (NetworkUtils.isNetworkAvailable()) {
            HttpUtils.checkAppUpdate(new AppCheckListener() {
                @Override
                public void onSuccess(AppBean bean) {
                    // Nothing to show once the user has left the screen.
                    if (bean != null && getActivity() != null) {
                        // An update is offered only when the server's version code is strictly
                        // greater than the installed one; equal or lower shows the already-latest
                        // toast.
                        if (bean.getCode() > Common.getAppVersionCode(getContext())) {
                            downAPPUrl = bean.getApkUrl();
                            downLoadUrl = bean.getDownloadUrl();
                            // UI changes are posted with runOnUiThread, and getActivity is checked
                            // again inside because the fragment may detach before the Runnable
                            // runs.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null)
                                        return;
                                    // Reset so a dialog reused after an earlier download does not
                                    // show old progress.
                                    pb_version_progress.setProgress(0);
                                    tv_version_context.setText(getResources().getString(R.string.new_version) + bean.getName());
                                    tv_version_context1.setText(bean.getContent());
                                    // The "{1}" placeholder in the prompt string is replaced by
                                    // the download page address.
                                    tv_version_context2.setText(getResources().getString(R.string.warm_prompt).replace("{1}", downLoadUrl));
                                    // A mandatory update shows the second button row, an optional
                                    // one the first; each row has its own confirm button, and both
                                    // lead to mAPKDownLoadPermission.
                                    if (bean.getMust()) {//强制
                                        ll_version_bottom2.setVisibility(View.VISIBLE);
                                        ll_version_bottom1.setVisibility(View.GONE);

                                    } else {//可选
                                        ll_version_bottom2.setVisibility(View.GONE);
                                        ll_version_bottom1.setVisibility(View.VISIBLE);
                                    }
                                    mDialog.show();
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null)
                                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.already_version), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailed() {
                    Log.d("Check", "app check update fail !");
                }
            });
        }
    }

    /**
     * Puts the text on the clipboard, then also opens it with ACTION_VIEW, so the content is
     * expected to parse as a URI.
     */
    private void copyToClipboard(Context context, String content) {
        //获取剪贴板管理器：
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("label", content);
        // 将ClipData内容放到系统剪贴板里。
        cmb.setPrimaryClip(mClipData);
        Toast.makeText(context, getResources().getString(R.string.Copied_clipboard), Toast.LENGTH_SHORT).show();
        Uri uri = Uri.parse(content);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    private void downloadAPP(String url, String fileLoc) {
        // Orientation is locked for the download; success, failure and the cancel button each set
        // it back to SCREEN_ORIENTATION_USER.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        downAPPCall = HttpUtils.download(url, fileLoc, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        // The finished path is stored both here and in MainActivity's public field
                        // before the install check runs, then the dialog closes.
                        newApkPath = ((MainActivity) getActivity()).newApkPath = path;
                        RequestPermission.installApkCheck(getActivity(), newApkPath);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onProgress(long total, long max) {
                // Both sizes are divided by 1024 up to twice so the values fit the int
                // ProgressBar; e.g. max 5,242,880 and total 2,621,440 bytes become 5,120 and
                // 2,560, then 5 and 2, since integer division drops the half. A max up to 1024
                // stays in bytes.
                if (max > 1024) {
                    max = max / 1024;
                    total = total / 1024;
                }
                if (max > 1024) {
                    max = max / 1024;
                    total = total / 1024;
                }
                pb_version_progress.setMax((int) max);
                pb_version_progress.setProgress((int) total);
            }

            @Override
            public void onFailed() {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        // Failure undoes the download state: free orientation, hidden bar, confirm
                        // buttons enabled and a failure toast; the dialog stays open so the user
                        // can try again.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        pb_version_progress.setVisibility(View.GONE);
                        tv_version_sure1.setEnabled(true);
                        tv_version_sure2.setEnabled(true);
                        Toast.makeText(getActivity(), getResources().getString(R.string.down_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the update dialog is also closed so it is not
        // left showing after the fragment is gone.
        EventBus.getDefault().unregister(this);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Binds mList rows to list items; the position doubles as the item id.
     */
    class SettingMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // View holder pattern: an item view is inflated only when none is recycled, and its
            // Holder is stored as the tag for reuse.
            if (view == null) {
                view = mInflater.inflate(R.layout.settings_list_item, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.iconIv.setImageResource(mList.get(i).resId);
            holder.nameTv.setText(mList.get(i).name);
            // Switch rows show the toggle set from isCheck; other rows show the value text only
            // when they have a choice list, so Format, Memory and SSID rows show none.
            if (mList.get(i).type == MenuType.Parking || mList.get(i).type == MenuType.Sound) {
                holder.switchBtn.setVisibility(View.VISIBLE);
                holder.valueTv.setVisibility(View.GONE);
                holder.switchBtn.setChecked(mList.get(i).isCheck);
            } else {
                holder.switchBtn.setVisibility(View.GONE);
                holder.valueTv.setVisibility(mList.get(i).valList == null ? View.GONE : View.VISIBLE);
                // A null value leaves whatever text the view already has.
                if (mList.get(i).value != null) {
                    holder.valueTv.setText(mList.get(i).value);
                }
            }
            return view;
        }

        /**
         * Caches the four child views of one list item so getView skips repeated lookups.
         */
        class Holder {
            public ImageView iconIv;
            public TextView nameTv;
            public TextView valueTv;
            public ToggleButton switchBtn;

            public Holder(View v) {
                iconIv = v.findViewById(R.id.menu_icon);
                nameTv = v.findViewById(R.id.menu_name_tv);
                switchBtn = v.findViewById(R.id.switch_button);
                valueTv = v.findViewById(R.id.menu_value_tv);
            }
        }
    }

    /**
     * Data for one row: display name, icon, MenuType, camera property name, current value, the
     * choice list for popups and switches, and the switch state.
     */
    public static class SettingMenu {

        /**
         * Basic row with no property, value or choices; isCheck starts false.
         */
        public SettingMenu(String name, MenuType type, int resId) {
            this.name = name;
            this.type = type;
            this.resId = resId;
            isCheck = false;
        }

        /**
         * Row with a fixed value, used for actions that send one known value.
         */
        public SettingMenu(String name, MenuType type, int res, String property, String value) {
            this(name, type, res);
            this.property = property;
            this.value = value;
        }

        /**
         * Row with a choice list copied from the array; a null array leaves valList null. Switch
         * and Decoder rows need this form with at least two entries, since valList.get(0) and
         * get(1) are read for them.
         */
        public SettingMenu(String name, MenuType type, int res, String property, String[] vals) {
            this(name, type, res);
            this.property = property;
            if (vals != null) {
                valList = new ArrayList<>();
                for (String val : vals) {
                    valList.add(val);
                }
            }
        }

        public MenuType type;
        int resId;
        public String name;
        public String property;
        public String value;
        public List<String> valList;
        boolean isCheck;
    }

    /**
     * Types without a case of their own in the click handler (Time, Motion, TVMode, Decoder) fall
     * into its popup branch.
     */
    enum MenuType {Time, Motion, Parking, Sound, TVMode, Format, Memory, Reset, SSID, Decoder}

    /**
     * Builds a single-argument set request for the camera and sends it in the background; a null
     * URL from the builder shows a failure toast without sending.
     */
    private void setProperty(String property, String value) {
        String command = CameraCommand.buildArgument(property, value);
        String argument = CameraCommand.buildArgumentList(new String[]{command});
        URL requestUrl = CameraCommand.buildRequestUrl(CameraCommand.CGI_PATH, CameraCommand.ACTION_SET, argument);
        if (requestUrl != null)
            new CameraSettingsSendRequest().execute(requestUrl);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a warning with cancel and confirm; only confirm sends the value.
     */
    private void confirmSetProperty(String message, final String property, final String value) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tips_warning)
                .setMessage(message)
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setProperty(property, value);
                        // After a format, or any confirmed change whose property is MemoryType, a
                        // "format" flag is saved to preferences.
                        if ("format".equals(value) || "MemoryType".equals(property))
                            SPUtils.put(getActivity(), "format", true);
                    }
                })
                .create()
                .show();
    }

    /**
     * Firmware version label, found in onCreateView and filled by GetMenuSettingsValues.
     */
    TextView mDVRVerTv;

    /**
     * Fetches all menu values from the camera in the background and copies them into the rows.
     */
    private class GetMenuSettingsValues extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Cancelling before the background step means neither doInBackground nor onPostExecute
            // runs for this task while the camera is not connected.
            if (!MainActivity.isConnected)
                cancel(true);
        }

        @Override
        protected String doInBackground(URL... param) {
            String result = null;
            URL requestedUrl = CameraCommand.commandGetMenuSettingsValuesUrl();
            if (requestedUrl != null)
                result = CameraCommand.sendRequest(requestedUrl);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reply, or one that parses to no entries, leaves the rows as they were; the
            // fragment must still have an activity for getString below.
            if (result == null) return;
            HashMap<String, String> map = DVRHelper.getMenuSettingValues(result);
            if (map.size() == 0) return;
            if (getActivity() == null)
                return;
            mDVRVerTv.setText(getString(R.string.dvr_version_name) + map.get("Camera.Menu.FWversion"));

            // Keys are "Camera.Menu." plus the row's property; e.g. the LoopingVideo row reads
            // "Camera.Menu.LoopingVideo".
            for (SettingMenu sm : mList) {
                switch (sm.type) {
                    case Parking:
                    case Sound:
                        // The switch is on only when the camera value equals the first entry, e.g.
                        // "ENABLE" for parking; a missing key turns it off.
                        sm.isCheck = sm.valList.get(0).equals(map.get("Camera.Menu." + sm.property));
                        break;
                    case Format:
                    case Reset:
                        // Action rows keep their fixed value.
                        break;
                    case Decoder:
                        // Decoder comes from the stored preference, not from the camera: true
                        // picks valList[1] (hard), false or absent picks valList[0] (soft).
                        sm.value = (boolean) SPUtils.get(getActivity(), "HWDecode", false) ? sm.valList.get(1) : sm.valList.get(0);
                        break;
                    default:
                        // Other rows take the camera value as is, null if absent; "1080P30" and
                        // "720P30" lose their last two characters to match the labels the click
                        // handler sends.
                        sm.value = map.get("Camera.Menu." + sm.property);
                        if ("1080P30".equals(sm.value) || "720P30".equals(sm.value))
                            sm.value = sm.value.substring(0, sm.value.length() - 2);
                        break;
                }
            }

            // Hide the memory type entry when the camera does not report it
            if (!map.containsKey("Camera.Menu.MemoryType"))
                for (Iterator<SettingMenu> it = mList.iterator(); it.hasNext(); ) {
                    // The row is removed through the iterator, which avoids a concurrent
                    // modification error; only the first MemoryType row is removed before the loop
                    // stops.
                    SettingMenu settingMenu = it.next();
                    if ("MemoryType".equals(settingMenu.property)) {
                        it.remove();
                        break;
                    }
                }

            settingMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports the result of a set command; a reply containing "OK" counts as success and triggers
     * a fresh read of all values.
     */
    private class CameraSettingsSendRequest extends CameraCommand.SendRequest {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Context context = VLCApplication.getAppContext();
            if (context != null) {
                if (result != null && result.contains("OK")) {
                    Toast.makeText(context, getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                    new GetMenuSettingsValues().execute();
                } else
                    Toast.makeText(context, getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads SD card information with a blocking spinner shown during the request.
     */
    private class GetSDCardInfoTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            URL requestedUrl = CameraCommand.commandGetSdInformationValuesUrl();
            if (requestedUrl != null)
                result = CameraCommand.sendRequest(requestedUrl);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissing fires the listener that clears progressDialog, so the next call creates a
            // new one; a null reply closes the spinner without showing a dialog.
            progressDialog.dismiss();
            if (result != null) {
                HashMap<String, String> map = DVRHelper.getMenuSettingValues(result);
                SdInformationDialog sdInformationDialog = new SdInformationDialog(getActivity());
                sdInformationDialog.show();
                // The four card values are looked up by key and are null when absent.
                sdInformationDialog.updateView(
                        map.get("Camera.Menu.CardInfo.LifeTimeTotal"),
                        map.get("Camera.Menu.CardInfo.RemainLifeTime"),
                        map.get("Camera.Menu.CardInfo.RemainWrGBNum"),
                        map.get("Camera.Menu.CardInfo.SizeOfDevSMART"));
            }
        }
    }

    /**
     * Reuses the held dialog or creates one; with setCancelable(false) the user cannot close it,
     * so it stays until the task dismisses it.
     */
    private void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                progressDialog = null;
            }
        });
    }
}
