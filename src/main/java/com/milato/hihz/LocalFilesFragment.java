/*
 * Lists the photo and video files in Common.getLocalDir() and lets the user open, select, delete
 * or share them. onCreate registers with EventBus and creates mFileList and the adapter before
 * onCreateView wires the buttons and the list. The list is reloaded through mLocalFilePermission
 * whenever the fragment becomes visible or an event tagged "HZ000000" arrives, and on API 23 to 29
 * storage permissions are checked first. mFileList and isEditMode are shared with FileListAdapter:
 * edit mode turns taps from opening a file into toggling its selection, and the edit bar's buttons
 * act on the selected entries.
 */
package com.milato.hihz;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.ImageUtils;
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.Utils;
import com.milato.hihz.vlc.VLCApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class LocalFilesFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept from onCreateView for FileListAdapter.getView, so rows can only be built after the view
     * exists.
     */
    LayoutInflater mInflater;
    List<LocalFile> mFileList;

    boolean isEditMode = false;
    RelativeLayout editLayout;
    ListView listView;
    FileListAdapter fileListAdapter;
    ArrayList<Uri> uriList = new ArrayList<>();
    /**
     * Used by LocalFile to format modification times as year-month-day and a 24-hour time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.local_files_fragment, null);
        editLayout = view.findViewById(R.id.edit_layout);
        view.findViewById(R.id.edit_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.all_button).setOnClickListener(this);
        view.findViewById(R.id.del_button).setOnClickListener(this);
        view.findViewById(R.id.share_button).setOnClickListener(this);
        listView = view.findViewById(R.id.file_listview);
        // The adapter already exists here because onCreate runs before onCreateView.
        listView.setAdapter(fileListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!isEditMode) {
                    // format holds the last three characters of the path, so "a.jpg" yields "jpg"
                    // and opens ShowImgActivity, while ".mp4", ".mov", ".mkv" and ".TS" files take
                    // the player branch.
                    String sLastStr = mFileList.get(i).format;
                    if (sLastStr.equalsIgnoreCase("JPG")||sLastStr.equalsIgnoreCase("JPG")||sLastStr.equalsIgnoreCase("JPEG")) {
                        Intent mIntent = new Intent(getActivity(), ShowImgActivity.class);
                        mIntent.putExtra("image", mFileList.get(i).path);
                        mIntent.putExtra("type", "local");
                        mIntent.putExtra("fileurl", mFileList.get(i).path);
                        startActivity(mIntent);
                    } else {
                        if (Common.isInstalled(getActivity(), "org.videolan.vlc")) {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW);
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri uri = FileProvider.getUriForFile(VLCApplication.getAppContext(), VLCApplication.getAppContext().getPackageName(), new File(mFileList.get(i).path));
                                mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                mIntent.setDataAndType(uri, "video/*");
                            } else {
                                mIntent.setDataAndType(Uri.fromFile(new File(mFileList.get(i).path)), "video/*");
                            }
                            mIntent.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                            startActivity(mIntent);
                        } else {
                            Intent mIntent = new Intent(getActivity(), VLCPlayerActivity.class);
                            Uri uri = Uri.fromFile(new File(mFileList.get(i).path));
                            mIntent.putExtra("url", uri.toString());
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntent);
                        }
                    }

                } else {
                    // In edit mode a tap only toggles selection, and the redraw updates that row's
                    // checkbox.
                    mFileList.get(i).isSelected = !mFileList.get(i).isSelected;
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press selects the pressed row and enters edit mode; returning true
                // consumes the press.
                mFileList.get(position).isSelected = true;
                setEditMode(true);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscription spans the fragment's
        // whole life.
        EventBus.getDefault().register(this);
        mFileList = new ArrayList<>();
        fileListAdapter = new FileListAdapter();
    }

    /**
     * API 30 and above load without a check; API 23 to 29 need both read and write storage
     * permission, or else request them with code 10003 and return without loading; below API 23
     * the list loads straight away.
     */
    public void mLocalFilePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                initFileList();
            } else {
                boolean hasWritePermission = RequestPermission.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean hasReadPermission = RequestPermission.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if (hasWritePermission && hasReadPermission) {
                    initFileList();
                } else {
                    RequestPermission.requestPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10003);
                }
            }
        } else {
            initFileList();
        }
    }

    /**
     * The boolean is ignored; each event simply reruns the permission check and reload.
     */
    @Subscriber(tag = "HZ000000")
    private void requestLocalFile(boolean isOK) {
        mLocalFilePermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads every time the fragment is reported visible, so files added elsewhere appear on
        // return.
        if (isVisibleToUser) {
            mLocalFilePermission();
        }
    }

    private void initFileList() {
        // Clearing and redrawing first means a missing or empty directory shows an empty list
        // rather than stale rows.
        mFileList.clear();
        fileListAdapter.notifyDataSetChanged();
        File localDir = Common.getLocalDir();
        if (localDir == null || !localDir.exists()) {
            return;
        }
        String[] fileNames = localDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // Names are uppercased before the extension test, so "clip.mp4" passes as
                // "CLIP.MP4"; only JPG, MOV, TS, MP4 and MKV files are listed.
                return s.toUpperCase().endsWith(".JPG") || s.toUpperCase().endsWith(".MOV") || s.toUpperCase().endsWith(".TS") || s.toUpperCase().endsWith(".MP4")||s.toUpperCase().endsWith(".MKV");
            }
        });
        // File.list returns null when the path is not a directory or cannot be read.
        if (fileNames == null || fileNames.length == 0) {
            return;
        }
        for (String fileName : fileNames) {
            // Order follows File.list, which guarantees none.
            mFileList.add(new LocalFile(localDir.getAbsolutePath() + "/" + fileName));
        }
        fileListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_button:
                setEditMode(true);
                break;
            case R.id.cancel_button:
                setEditMode(false);
                break;
            case R.id.all_button:
                for (LocalFile localFile : mFileList) {
                    localFile.isSelected = true;
                }
                fileListAdapter.notifyDataSetChanged();
                break;

            case R.id.share_button:
                // Selected entries are unselected as they are collected, so the selection is gone
                // even if share later returns early.
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (LocalFile localFile : mFileList) {
                    if (localFile.isSelected) {
                        localFile.isSelected = false;
                        uris.add(Uri.fromFile(new File(localFile.path)));
                    }
                }
                share(uris);

                // Leaves edit mode directly rather than through setEditMode, since the loop above
                // already cleared the selected flags.
                isEditMode = false;
                editLayout.setVisibility(View.GONE);
                fileListAdapter.notifyDataSetChanged();
                break;

            case R.id.del_button:
                for (LocalFile localFile : mFileList) {
                    if (localFile.isSelected) {
                        // The result of delete is ignored; the reload below rebuilds the list from
                        // disk, so any file still present stays listed.
                        new File(localFile.path).delete();
                    }
                }
                isEditMode = false;
                editLayout.setVisibility(View.GONE);
                fileListAdapter.notifyDataSetChanged();
                initFileList();
                break;

        }
    }

    public void share(final ArrayList<Uri> uris) {
        Intent shareIntent = new Intent();
        if (uris == null || uris.size() == 0) {
            return;
        }


        if (uris.size() > 1) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uriList.clear();
                for (int i = 0; i < uris.size(); i++) {
                    File file = new File(uris.get(i).getPath());
                    Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), file);
                    uriList.add(contentUri);
                }
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            } else {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

        } else if (uris.size() == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            File file = new File(uris.get(0).getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), file));
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }

        boolean hasImg = false;
        boolean hasVideo = false;
        for (Uri uri : uris) {
            if (uri.getPath().toLowerCase().contains(".jpg") || uri.getPath().toLowerCase().contains(".png")) {
                hasImg = true;
            } else if (uri.getPath().toLowerCase().contains(".ts") || uri.getPath().toLowerCase().contains(".mp4") || uri.getPath().toLowerCase().contains(".mkv") || uri.getPath().toLowerCase().contains(".mov")) {
                hasVideo = true;
            }
        }
        if (hasImg && hasVideo) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.tip_choose_file_5), Toast.LENGTH_SHORT).show();
            return;
        } else if (hasImg && !hasVideo) {
            shareIntent.setType("image/*");
        } else if (!hasImg && hasVideo) {
            shareIntent.setType("video/*");
        } else {
            shareIntent.setType("*/*");
        }


        startActivity(shareIntent);

    }

    /**
     * Entering edit mode shows the edit bar; leaving it hides the bar and clears every selection,
     * and the redraw shows or hides the row checkboxes.
     */
    private void setEditMode(boolean isEdit) {
        isEditMode = isEdit;
        editLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        if (!isEdit) {
            for (LocalFile localFile : mFileList) {
                localFile.isSelected = false;
            }
        }
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Snapshot of one file's metadata at construction; when the file does not exist only path is
     * set, and name, date and format stay null.
     */
    class LocalFile {
        public String name;
        public String path;
        public long size;
        public String date;
        String format;
        boolean isSelected;

        public LocalFile(String path) {
            this.path = path;
            File file = new File(path);
            if (file.exists()) {
                this.name = path.substring(path.lastIndexOf("/") + 1);
                this.size = file.length();
                this.date = sdf.format(new Date(file.lastModified()));
                // The last three characters of the path: "a.mp4" gives "mp4" and "b.ts" gives
                // ".ts".
                format = path.substring(path.length() - 3);
            }
        }
    }

    /**
     * Positions map directly to indexes in mFileList, and each item id is its position.
     */
    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int i) {
            return mFileList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // A new row is inflated, with its Holder stored in the tag, only when no recycled view
            // is offered; reused rows take the Holder from the tag, so every field below is set on
            // each call.
            if (view == null) {
                view = mInflater.inflate(R.layout.file_item, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.fileNameTv.setText(mFileList.get(i).name);
            holder.fileSizeTv.setText(Utils.getFileSize(mFileList.get(i).size));
            holder.fileDateTv.setText(mFileList.get(i).date);

            // JPG rows load a thumbnail from the file path; every other format shows the generic
            // video icon.
            if (mFileList.get(i).format.equalsIgnoreCase("JPG")) {
                ImageUtils.displayImage(holder.imageView, mFileList.get(i).path);
            } else {
                holder.imageView.setImageResource(R.mipmap.type_video);
            }

            // Background and checkbox visibility follow isEditMode, so changing the mode needs
            // notifyDataSetChanged for rows to redraw.
            view.setBackgroundResource(isEditMode ? R.color.translucence : R.color.transparency);
            holder.checkBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(mFileList.get(i).isSelected);
            return view;
        }

        /**
         * Caches the child view lookups for one row so recycled rows skip findViewById.
         */
        class Holder {
            public ImageView imageView;
            public TextView fileNameTv;
            public TextView fileSizeTv;
            public TextView fileDateTv;
            public CheckBox checkBox;

            public Holder(View view) {
                imageView = view.findViewById(R.id.imageview);
                fileNameTv = view.findViewById(R.id.file_name_tv);
                fileSizeTv = view.findViewById(R.id.file_size_tv);
                fileDateTv = view.findViewById(R.id.file_date_tv);
                checkBox = view.findViewById(R.id.checkbox);
            }

        }
    }
}
