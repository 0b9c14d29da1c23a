/*
 * Lists the files stored on a connected camera, lets the user open, select, delete and download
 * them, and filters them by camera, folder and media type. The tabs set camId, mDirectory and
 * fileType, then onChangeType or updateFileList starts a chain of GetFileListTask batches. Those
 * batches fill curFileList, which FileListAdapter shows, and the chain ends with a sort and a type
 * filter. curTask, mfrom and taskResume tie that chain to visibility and lifecycle, so a hidden or
 * paused fragment stops listing and later restarts from offset 0. Rows selected in edit mode are
 * gathered into selectedFiles, which DeleteFileTask and downloadFile both drain one file at a time
 * from its head.
 */
package com.milato.hihz;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.ImageUtils;
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

/**
 * Also acts as MainActivity's network listener, though onChange only reacts to a disconnect.
 */
public class FileBrowserFragment extends Fragment implements View.OnClickListener, MainActivity.NetWorkStateChangeListener {
    static final String TAG = "FileBrowser";

    ListView listView;
    TextView videoTv;
    TextView imageTv;
    TextView emgTv;
    TextView frontTv;
    TextView backTv;
    TextView fileNumTv;
    RelativeLayout editLayout;

    FileListAdapter fileListAdapter;
    List<FileNode> curFileList;
    List<FileNode> allFileList;

    LayoutInflater mInflater;
    /**
     * Type filter passed to the camera listing and applied again after the last batch: jpeg keeps
     * only jpeg and jpg nodes, and all drops them.
     */
    FileNode.Format fileType = FileNode.Format.all;
    private static int mFilelistId;
    String mIp;
    /**
     * When true, taps toggle mSelected instead of opening a file, and rows show their check box on
     * a translucent background.
     */
    boolean isEditMode = false;
    private boolean playbackMode;
    /**
     * Camera index sent with each listing; 0 is the front tab and 1 the back tab.
     */
    int camId = 0;
    /**
     * Selected type tab, set in onClick and drawn by setVideoMode: 0 is video (DCIM), 1 is photo
     * (Photo) and 2 is event (Event).
     */
    int resType = 0;
    private long lastUpdateTime;
    private boolean playbackModeIn;
    boolean isDual = false;
    /**
     * The listing batch now running. It is set in onPreExecute and cleared when the chain ends or
     * the current task is cancelled, so null means no listing is running.
     */
    GetFileListTask curTask;
    /**
     * Queue shared by delete and download. Each run clears and refills it from the selected rows,
     * then takes entries from index 0 and removes them as it goes.
     */
    private List<FileNode> selectedFiles;
    /**
     * Set when a listing is cancelled by hiding or pausing; the next visible resume clears it and
     * reloads from the start.
     */
    boolean taskResume = false;
    String mPath = "/cgi-bin/Config.cgi";
    /**
     * Camera folder name passed to each listing batch.
     */
    String mDirectory = "DCIM";
    /**
     * Number of files in the current download run, used with the remaining queue size to show
     * progress such as 1/3.
     */
    private int downFileCount = 0;
    /**
     * Binds the tab and action buttons to onClick and wires list taps, long presses and scrolling.
     * The adapter it attaches reads curFileList directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.file_browser_fragment, null);
        editLayout = view.findViewById(R.id.edit_layout);
        fileNumTv = view.findViewById(R.id.num_tv);
        videoTv = view.findViewById(R.id.videoBtn);
        imageTv = view.findViewById(R.id.imageBtn);
        emgTv = view.findViewById(R.id.emgTv);
        frontTv = view.findViewById(R.id.frontCam);
        backTv = view.findViewById(R.id.backCam);
        frontTv.setOnClickListener(this);
        backTv.setOnClickListener(this);
        imageTv.setOnClickListener(this);
        videoTv.setOnClickListener(this);
        emgTv.setOnClickListener(this);
        view.findViewById(R.id.all_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.edit_button).setOnClickListener(this);
        view.findViewById(R.id.down_button).setOnClickListener(this);
        view.findViewById(R.id.del_button).setOnClickListener(this);

        // isDual is true only when the application's label equals this literal, and it decides
        // whether the camera and event tabs are shown.
        isDual = "DHiHZ".equals(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()));
        setVideoMode(camId, resType, isDual);

        listView = view.findViewById(R.id.file_listview);
        // fileListAdapter already exists here because onCreate builds it before the view is
        // created.
        listView.setAdapter(fileListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside edit mode a tap opens the file straight from the camera over HTTP, with
                // the node's path appended to the camera IP.
                if (!isEditMode) {
                    // JPEG nodes go to the in-app image viewer, and every other format is treated
                    // as a video.
                    if (curFileList.get(position).mFormat == FileNode.Format.jpeg || curFileList.get(position).mFormat == FileNode.Format.jpg) {
                        Intent intent = new Intent(getActivity(), ShowImgActivity.class);
                        intent.putExtra("image", "http://" + mIp + curFileList.get(position).mName);
                        intent.putExtra("fileurl", "http://" + mIp + curFileList.get(position).mName);
                        Log.e("android", "ip=" + mIp + "  path=" + curFileList.get(position).mName);
                        intent.putExtra("type", "http");
                        startActivity(intent);
                    } else {
                        // Uses the named external player package when it is installed and the
                        // in-app player otherwise. Both paths call
                        // DVRHelper.setCameraRecord(false, false) and store the standby flag
                        // before starting.
                        if (Common.isInstalled(getActivity(), "org.videolan.vlc")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.parse("http://" + mIp + curFileList.get(position).mName), "video/*");
                            intent.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                            DVRHelper.setCameraRecord(false, false);
                            SPUtils.put(getActivity(), "standby", true);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                            intent.putExtra("url", "http://" + mIp + curFileList.get(position).mName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DVRHelper.setCameraRecord(false, false);
                            SPUtils.put(getActivity(), "standby", true);
                            startActivity(intent);
                        }
                    }
                } else {
                    // In edit mode a tap only flips the row's selection and redraws the list.
                    curFileList.get(position).mSelected = !curFileList.get(position).mSelected;
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press selects the row before entering edit mode, so the pressed row
                // starts out checked.
                curFileList.get(position).mSelected = true;
                setEditMode(true);
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnails are refreshed only once scrolling stops.
                if (scrollState == SCROLL_STATE_IDLE) {
                    updateThumbImage();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });
        return view;
    }

    /**
     * Shows or hides the selection action bar. Leaving edit mode clears every selection in the
     * current list, while entering keeps existing ones.
     */
    private void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        editLayout.setVisibility(this.isEditMode ? View.VISIBLE : View.GONE);
        if (!isEditMode) {
            for (FileNode node : curFileList)
                node.mSelected = false;
        }
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Draws the tab state for the camera and type values as defined for camId and resType. In dual
     * mode three type tabs sit left, centre and right (video, photo, event) beside the front and
     * back tabs. Otherwise only video and photo show, so photo takes the right-hand background.
     */
    private void setVideoMode(int cam, int type, boolean isDual) {
        int selectedColor = ContextCompat.getColor(getActivity(), R.color.white);
        int normalColor = ContextCompat.getColor(getActivity(), R.color.white);
        if (isDual) {
            frontTv.setTextColor((cam == 0) ? selectedColor : normalColor);
            frontTv.setBackgroundResource((cam == 0) ? R.drawable.label_bg_left_focus : R.drawable.label_bg_left_normal);
            backTv.setTextColor((cam == 1) ? selectedColor : normalColor);
            backTv.setBackgroundResource((cam == 1) ? R.drawable.label_bg_right_focus : R.drawable.label_bg_right_normal);

            emgTv.setTextColor((type == 2) ? selectedColor : normalColor);
            emgTv.setBackgroundResource((type == 2) ? R.drawable.label_bg_right_focus : R.drawable.label_bg_right_normal);
            imageTv.setBackgroundResource((type == 1) ? R.drawable.label_bg_center_focus : R.drawable.label_bg_center_normal);

            frontTv.setVisibility(View.VISIBLE);
            backTv.setVisibility(View.VISIBLE);
            emgTv.setVisibility(View.VISIBLE);
        } else {
            frontTv.setVisibility(View.GONE);
            backTv.setVisibility(View.GONE);
            emgTv.setVisibility(View.GONE);
            imageTv.setBackgroundResource((type == 1) ? R.drawable.label_bg_right_focus : R.drawable.label_bg_right_normal);
        }

        imageTv.setTextColor((type == 1) ? selectedColor : normalColor);
        videoTv.setTextColor((type == 0) ? selectedColor : normalColor);
        videoTv.setBackgroundResource((type == 0) ? R.drawable.label_bg_left_focus : R.drawable.label_bg_left_normal);
    }

    /**
     * Registers with EventBus here and unregisters in onDestroy, so the tagged subscriber only
     * receives posts during the fragment's life. It creates the list and adapter before any view
     * exists and starts a listing at once if the camera is already connected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        curFileList = new ArrayList<FileNode>();
        fileListAdapter = new FileListAdapter();
        if (MainActivity.isConnected) {
            mIp = CameraCommand.getCameraIp();
            updateFileList();
        }
    }

    /**
     * Runs when the fragment's page is shown or hidden. Showing refreshes the camera IP and lists
     * if the list is empty; it also resumes a listing stopped earlier, or reloads and clears the
     * stored "format" flag when that flag is set. Hiding cancels a running listing, marks it for
     * resume and turns playback mode off if it was on.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "isVisibleToUser = " + isVisibleToUser);
        if (MainActivity.isConnected && isVisibleToUser) {
            mIp = CameraCommand.getCameraIp();
            if (curFileList.size() == 0)
                updateFileList();
        }
        // Because of the else-if order, a pending resume takes precedence over the format flag,
        // which then stays set for a later show.
        if (!isVisibleToUser && curTask != null) {
            curTask.cancel(true);
            taskResume = true;
        } else if (isVisibleToUser && taskResume) {
            taskResume = false;
            updateFileList();
        }else if(isVisibleToUser && (Boolean) SPUtils.get(getActivity(),"format",false)){
            updateFileList();
            SPUtils.put(getActivity(),"format",false);
        }

        if (!isVisibleToUser && playbackModeIn) {
            DVRHelper.setPlaybackMode(false);
            playbackModeIn = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onCancelled clears curTask once the cancelled batch finishes; onResume starts the
        // listing again.
        if (curTask != null) {
            curTask.cancel(true);
            taskResume = true;
        }
    }

    /**
     * Restarts a listing cancelled in onPause, but only while this page is the visible one; a
     * hidden page waits for setUserVisibleHint instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (taskResume && getUserVisibleHint()) {
            taskResume = false;
            updateFileList();
        }
    }

    /**
     * Type tabs set resType, the folder and the type filter together, while camera tabs only
     * change camId. Both kinds then redraw the tabs and reload through onChangeType.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.videoBtn:
                resType = 0;
                setVideoMode(camId, resType, isDual);
                fileType = FileNode.Format.all;
                mDirectory = "DCIM";
                onChangeType();
                break;
            case R.id.imageBtn:
                resType = 1;
                setVideoMode(camId, resType, isDual);
                // The photo tab filters on jpeg, and the final pass after listing keeps jpg nodes
                // as well.
                fileType = FileNode.Format.jpeg;
                mDirectory = "Photo";
                onChangeType();
                break;
            case R.id.emgTv:
                resType = 2;
                setVideoMode(camId, resType, isDual);
                // The event tab uses the all filter, so image files in that folder are dropped
                // after listing.
                fileType = FileNode.Format.all;
                mDirectory = "Event";
                onChangeType();
                break;
            case R.id.frontCam:
                camId = 0;
                setVideoMode(camId, resType, isDual);
                onChangeType();
                break;
            case R.id.backCam:
                camId = 1;
                setVideoMode(camId, resType, isDual);
                onChangeType();
                break;
            // Select all marks every row in the current list without entering or leaving edit
            // mode.
            case R.id.all_button:
                for (FileNode node : curFileList)
                    node.mSelected = true;
                fileListAdapter.notifyDataSetChanged();
                break;
            case R.id.cancel_button:
                setEditMode(false);
                break;
            case R.id.edit_button:
                setEditMode(true);
                break;
            case R.id.down_button:
                mDownFilePermission();
                break;
            // Collects the selected rows into the queue and starts deleting only if there is at
            // least one, then closes the edit bar.
            case R.id.del_button:
                if (selectedFiles == null)
                    selectedFiles = new ArrayList<>();
                else
                    selectedFiles.clear();
                for (FileNode node : curFileList) {
                    if (node.mSelected)
                        selectedFiles.add(node);
                }
                if (!selectedFiles.isEmpty())
                    new DeleteFileTask().execute();
                isEditMode = false;
                editLayout.setVisibility(View.GONE);
                fileListAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Fills the queue from the selected rows, starts downloadFile and leaves edit mode. Below API
     * 23 and from API 30 up this happens without a check. In between, both storage permissions
     * must already be granted; otherwise the method only asks for them and leaves the selection in
     * place.
     */
    public void mDownFilePermission(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // SDK版本小于23 不用动态申请权限
            if (selectedFiles == null)
                selectedFiles = new ArrayList<>();
            else
                selectedFiles.clear();
            for (FileNode node : curFileList) {
                if (node.mSelected)
                    selectedFiles.add(node);
            }
            // downFileCount holds the full run size before downloadFile starts removing entries.
            downFileCount = selectedFiles.size();
            downloadFile();
            isEditMode = false;
            editLayout.setVisibility(View.GONE);
            fileListAdapter.notifyDataSetChanged();
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (selectedFiles == null)
                        selectedFiles = new ArrayList<>();
                    else
                        selectedFiles.clear();
                    for (FileNode node : curFileList) {
                        if (node.mSelected)
                            selectedFiles.add(node);
                    }
                    downFileCount = selectedFiles.size();
                    downloadFile();
                    isEditMode = false;
                    editLayout.setVisibility(View.GONE);
                    fileListAdapter.notifyDataSetChanged();
            }else{
                boolean writeStorage = RequestPermission.hasPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean readStorage = RequestPermission.hasPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                // Both permissions must be granted; the non-short-circuit & evaluates both checks
                // either way.
                if(writeStorage & readStorage){
                    if (selectedFiles == null)
                        selectedFiles = new ArrayList<>();
                    else
                        selectedFiles.clear();
                    for (FileNode node : curFileList) {
                        if (node.mSelected)
                            selectedFiles.add(node);
                    }
                    downFileCount = selectedFiles.size();
                    downloadFile();
                    isEditMode = false;
                    editLayout.setVisibility(View.GONE);
                    fileListAdapter.notifyDataSetChanged();
                }else{
                    RequestPermission.requestPermission(getActivity(),
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            10002);
                }
            }

        }
    }
    /**
     * EventBus subscriber for the tag shown. It ignores the boolean and runs the permission check
     * again, and the download too if the check passes.
     */
    @Subscriber(tag = "HZ000001")
    private void requestDownFile(boolean have) {
        mDownFilePermission();
    }

    /**
     * Cancels the running listing, then reloads after 600 ms unless a listing that was not
     * cancelled is running by then.
     */
    private void onChangeType() {
        if (curTask != null)
            curTask.cancel(true);
        // The check runs on the UI thread after the delay. If the cancelled task is still curTask
        // because its onCancelled has not run yet, isCancelled() lets the reload through. A fresh,
        // uncancelled task started meanwhile blocks it.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (curTask == null || curTask.isCancelled())
                    updateFileList();
            }
        }, 600);
    }

    /**
     * Starts a fresh listing: it empties the shown list, resets the batch offset to 0 and launches
     * the first GetFileListTask. With no camera IP it stops after clearing, leaving an empty list
     * and no task.
     */
    private void updateFileList() {
        curFileList.clear();
        fileListAdapter.notifyDataSetChanged();
        mfrom = 0;
        try {
            if (mIp == null || mIp.isEmpty())
                return;
            // The URL points at the camera's config CGI path, 16 is passed as FileBrowser's second
            // argument, and this one FileBrowser is handed from batch to batch.
            new GetFileListTask().execute(new FileBrowser(new URL("http://" + mIp + mPath),16));
        } catch (MalformedURLException e) {
            // A malformed URL is only logged, and the list stays empty.
            e.printStackTrace();
        }
    }

    private void updateThumbImage() {

    }

    /**
     * Feeds the ListView straight from curFileList, so each change to that list is followed by
     * notifyDataSetChanged on the UI thread.
     */
    class FileListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return curFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return curFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Reuses recycled rows through the Holder kept in the view's tag, so findViewById runs
            // only once per inflated row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.file_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // The shown name is the text after the last slash of the node's path. A path with no
            // slash shows in full, because lastIndexOf returns -1 and substring then starts at 0.
            holder.fileNameTv.setText(curFileList.get(position).mName.substring(curFileList.get(position).mName.lastIndexOf("/") + 1));
            holder.fileSizeTv.setText(Utils.getFileSize(curFileList.get(position).mSize));
            holder.fileDateTv.setText(curFileList.get(position).mTime);
            // Row background and check box follow the fragment-wide edit flag, so toggling edit
            // mode needs only a redraw.
            convertView.setBackgroundResource(isEditMode ? R.color.translucence : R.color.transparency);
            holder.checkBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(curFileList.get(position).mSelected);

            // Image rows load a thumbnail from the camera URL, and any other format gets the
            // static video icon.
            if (curFileList.get(position).mFormat == FileNode.Format.jpeg || curFileList.get(position).mFormat == FileNode.Format.jpg) {
                ImageUtils.displayImage(holder.imageView, "http://" + mIp + curFileList.get(position).mName);
            } else {
                holder.imageView.setImageResource(R.mipmap.type_video);
            }
            return convertView;
        }

        class Holder {
            ImageView imageView;
            CheckBox checkBox;
            TextView fileNameTv;
            TextView fileSizeTv;
            TextView fileDateTv;

            public Holder(View view) {
                imageView = view.findViewById(R.id.imageview);
                fileNameTv = view.findViewById(R.id.file_name_tv);
                fileSizeTv = view.findViewById(R.id.file_size_tv);
                fileDateTv = view.findViewById(R.id.file_date_tv);
                checkBox = view.findViewById(R.id.checkbox);
            }
        }
    }

    /**
     * Offset into the camera listing for the next batch, where 0 means start from the first file.
     */
    private int mfrom;
    /**
     * One batch of a listing. The background step fetches the next page into the shared
     * FileBrowser. onPostExecute merges it, then either starts the next batch with the same
     * FileBrowser or, when the listing is done, sorts and filters.
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        @Override
        protected void onPreExecute() {
            // Each chained batch becomes curTask here, so cancelling curTask targets the batch now
            // running.
            curTask = this;
        }
        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            // The offset returned here is stored back into mfrom and used by the next batch, so
            // batches continue where the previous one stopped until updateFileList resets it to 0.
            // A cancelled batch keeps its offset to itself, so it can't undo that reset.
            int from = params[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
            if (!isCancelled())
                mfrom = from;
            return params[0];
        }
        @Override
        protected void onPostExecute(FileBrowser fb) {
            // Cleared first so that curTask is still null after the block below only when no
            // follow-up batch was started; that null marks the end of the chain.
            curTask = null;
            // A detached fragment drops the result and starts no further batch.
            if (getActivity() == null) {
                return;
            }
            List<FileNode> fileList = fb.getFileList();
            for (FileNode node : fileList) {
                // Skips nodes already in the list, by FileNode's equality, and nodes whose size is
                // not above zero.
                if (!curFileList.contains(node) && node.mSize > 0) {
                    curFileList.add(node);
                }
            }
            fileListAdapter.notifyDataSetChanged();
            fileNumTv.setText("" + curFileList.size());
            // Another batch runs only while the browser reports more files and this batch returned
            // some, so an empty batch ends the chain even when the listing is not marked complete.
            if (!fb.isCompleted() && fileList.size() != 0) {
                curTask = new GetFileListTask();
                curTask.execute(fb);
            }
            // Runs only after the last batch; until then the merged list shows unsorted and
            // unfiltered.
            if (curTask == null) {
                updateThumbImage();
                // Orders nodes by descending string comparison of mTime.
                Collections.sort(curFileList, new Comparator<FileNode>() {
                    @Override
                    public int compare(FileNode o1, FileNode o2) {
                        return o2.mTime.compareTo(o1.mTime);
                    }
                });
                // Removing at i shifts the next node into index i, so i-- makes the loop check
                // that index again. For example, with the photo filter and list [mp4, jpg], the
                // mp4 at 0 is removed and i drops to -1, then rises to 0, and the jpg is kept.
                for (int i = 0; i < curFileList.size(); i++) {
                    if ((fileType == FileNode.Format.jpeg || fileType == FileNode.Format.jpg) && !(curFileList.get(i).mFormat == FileNode.Format.jpg || curFileList.get(i).mFormat == FileNode.Format.jpeg)) {
                        curFileList.remove(i);
                        i--;
                    } else if (fileType == FileNode.Format.all && (curFileList.get(i).mFormat == FileNode.Format.jpeg || curFileList.get(i).mFormat == FileNode.Format.jpg)) {
                        curFileList.remove(i);
                        i--;
                    }
                }
                fileListAdapter.notifyDataSetChanged();
                fileNumTv.setText("" + curFileList.size());
            }
        }
        /**
         * Clears curTask only if it still points to this task, so a cancelled batch that finishes
         * late cannot clear a newer listing's task.
         */
        @Override
        protected void onCancelled() {
            if (curTask == this)
                curTask = null;
        }
    }

    /**
     * Deletes the head of selectedFiles on the camera and, on success, removes it and returns its
     * path. It needs a non-empty queue: del_button starts it only then, and onPostExecute chains a
     * new task only while entries remain.
     */
    class DeleteFileTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            URL deleteFileUrl = CameraCommand.commandSetdeletesinglefileUrl(selectedFiles.get(0).mName);
            if (deleteFileUrl != null) {
                String res = CameraCommand.sendRequest(deleteFileUrl);
                // Any response containing OK counts as success. A null URL or any other response
                // returns null and ends the run.
                if(res != null && res.contains("OK")){
                    String filename = selectedFiles.get(0).mName;
                    selectedFiles.remove(0);
                    return filename;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                Toast.makeText(getActivity(), getString(R.string.file_delete_success) + " " + s, Toast.LENGTH_SHORT).show();
                // Deletes continue at one file per task, and after the last one the listing
                // reloads from offset 0 to show the camera's current files.
                if (selectedFiles.size() > 0)
                    new DeleteFileTask().execute();
                else
                    updateFileList();
            } else {
                // A failure stops the run and drops the remaining queue, so files after the failed
                // one are not deleted.
                Toast.makeText(getActivity(), R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
                selectedFiles.clear();
            }
        }
    }

    /**
     * Posts to the UI thread because it touches views. Only a disconnect has an effect: it empties
     * the list and shows a count of 0.
     */
    @Override
    public void onChange(final NetworkInfo.State state) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == NetworkInfo.State.DISCONNECTED) {
                        fileNumTv.setText("0");
                        curFileList.clear();
                        fileListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Takes the head of the queue and downloads it to the local directory under its file name.
     * Each success calls back into this method, so the queue drains one file at a time.
     * Orientation is locked for the run and released when the queue is empty, when the last file
     * is skipped, on failure or on cancel.
     */
    private void downloadFile() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head row's selection is cleared when its turn comes, so the rows still checked are
        // the files still pending.
        selectedFiles.get(0).mSelected = false;
        fileListAdapter.notifyDataSetChanged();
        String download_file = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        final File file = new File(Common.getLocalDir(), download_file);
        Log.i(TAG, "target path:" + file.getAbsolutePath());
        // A local file with the same name triggers a prompt: No skips the file, and Yes deletes
        // the local copy and downloads it again.
        if (file.exists()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(download_file);
            alertDialog.setMessage(getString(R.string.msg_file_exists));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skipping with more files left drops the head and moves on; skipping
                            // the last file only restores the orientation.
                            if (selectedFiles.size() > 1) {
                                selectedFiles.remove(0);
                                downloadFile();
                            } else
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            file.delete();
                            downloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
            downloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
        }
    }

    /**
     * Removes the head from the queue before downloading, so the count shown is the number of
     * files started so far. With downFileCount 3, the first file leaves 2 queued and shows 1/3.
     */
    private void downloadTask(String source, final String target) {
        if (selectedFiles.size() > 0)
            selectedFiles.remove(0);
        String url = "http://" + mIp + source;
        String filename = source.substring(source.lastIndexOf("/") + 1);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.dialog_title_tips));
        progressDialog.setMessage(getString(R.string.file_downloading) + "\n" + filename + "\n" + getString(R.string.please_wait) + " " + (downFileCount - selectedFiles.size()) + "/" + downFileCount);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Callbacks update views through runOnUiThread and only while the fragment is attached,
        // and the returned Call lets the cancel button stop the transfer.
        final Call call = HttpUtils.download(url, target, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d(TAG, " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(path));
                            // An empty queue means this was the last file, so the finish toast
                            // shows and orientation is released. The downloadFile call that
                            // follows then returns at once on the empty queue.
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            downloadFile();
                        }
                    });
                }
            }

            // Scales both numbers by the same steps so the bar and its label share one unit. For
            // example, a total of 5,000,000 and a done value of 2,600,000 bytes become 4882 and
            // 2539 KB, then 4 and 2 MB.
            @Override
            public void onProgress(long done, long total) {
                String unit = "Bytes";
                if (total > 1024) {
                    total /= 1024;
                    done /= 1024;
                    unit = "KB";
                }
                if (total > 1024) {
                    total /= 1024;
                    done /= 1024;
                    unit = "MB";
                }

                progressDialog.setMax(((int) total));
                progressDialog.setProgress(((int) done));
                progressDialog.setProgressNumberFormat("%1d/%2d " + unit);
            }

            // A failure ends the run: orientation is released and the open dialog shows the
            // failure text until the user closes it with the cancel button.
            @Override
            public void onFailed() {
                Log.e(TAG, "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            if (progressDialog.isShowing())
                                progressDialog.setMessage(getString(R.string.down_failed));
                        }
                    });
                }
            }
        });

        // Cancel stops the transfer and dismisses the dialog, and the rest of the queue is not
        // started.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.down_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (call != null)
                    call.cancel();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Pairs with the register call in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
