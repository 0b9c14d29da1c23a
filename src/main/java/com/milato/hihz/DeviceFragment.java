/*
 * Shows whether the phone is linked to the camera and opens its live preview. A GetTimeStamp query
 * runs on resume, when the tab becomes visible and when Wi-Fi reports connected. A reply that
 * passes its check marks the camera connected and syncs its clock, and any other reply marks it
 * disconnected. The preview button runs GetRTSP_AV1, which reads the stream type from the camera's
 * reply, builds an RTSP address and starts PreviewActivity, or retries when no reply comes back.
 * The connection flag is the static MainActivity.isConnected, shared with the activity, and
 * sendCount counts retries across chained tasks.
 */
package com.milato.hihz;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.http.NetworkUtils;

import java.net.URL;

public class DeviceFragment extends Fragment implements MainActivity.NetWorkStateChangeListener {

    Button previewBtn;
    Button connectBtn;
    ImageView helpImage;
    ProgressBar progressBar;
    TextView connectStateTv;
    /**
     * Status label texts, filled in onCreateView and read by setConnectedState and the give-up
     * toast.
     */
    String connected;
    String disconnected;
    //尝试发送次数 最多3次
    private int sendCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.device_fragment, null);
        initview(v);
        // Both strings are loaded after initview, so no label text exists until onCreateView ends.
        connected = getResources().getString(R.string.connected);
        disconnected = getResources().getString(R.string.disconnected);
        return v;
    }

    private void initview(View v) {
        progressBar = v.findViewById(R.id.setting_pb);
        previewBtn = v.findViewById(R.id.setting_btn_preview);
        previewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled while a query or its retries run, which stops parallel queries.
                // Only the failure paths turn it back on. Each query gets its full set of tries.
                previewBtn.setEnabled(false);
                sendCount = 0;
                new GetRTSP_AV1().execute();
            }
        });
        connectBtn = v.findViewById(R.id.setting_btn_connect);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        connectStateTv = v.findViewById(R.id.connect_state);
        helpImage = v.findViewById(R.id.setting_info);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),UserTipsActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without Wi-Fi no query is sent, and the label keeps its last state.
        if (NetworkUtils.isWifiConnect()) {
            new GetTimeStamp().execute();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Shows the stored flag at once, and the fresh query below may then overwrite it.
            setConnectedState(MainActivity.isConnected);
            if (NetworkUtils.isWifiConnect()) {
                new GetTimeStamp().execute();
            }
        }
    }

    @Override
    public void onChange(NetworkInfo.State state) {
        // Two separate checks, so states other than CONNECTED and DISCONNECTED change nothing.
        if (state == NetworkInfo.State.CONNECTED) {
            new GetTimeStamp().execute();
        }if (state == NetworkInfo.State.DISCONNECTED) {
            setConnectedState(false);
        }
    }

    private void setConnectedState(boolean connected) {
        // The shared flag is written even when the view is gone, so the activity always sees the
        // latest result.
        MainActivity.isConnected = connected;
        // Tasks can finish after the fragment is detached, so the label is only updated while both
        // the activity and the view exist.
        if (getActivity() != null && connectStateTv != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectStateTv.setText(MainActivity.isConnected ? DeviceFragment.this.connected : DeviceFragment.this.disconnected);
                }
            });
        }
    }

    //查询预览流类型并打开预览
    private class GetRTSP_AV1 extends AsyncTask<URL, Integer, String> {
        String targetIP;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The camera IP is read on the UI thread before the request, and onPostExecute uses it
            // to build the stream address. Each retry task reads it again.
            targetIP = CameraCommand.getCameraIp();
        }

        @Override
        protected String doInBackground(URL... params) {
            // Stays null when no query URL exists or the request returns nothing, which sends
            // onPostExecute to the retry branch.
            String result = null;

            URL url = CameraCommand.commandQueryAV1Url();
            if (url != null) {
                result = CameraCommand.sendRequest(url);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String str) {
            // The user has left the screen: no preview to open and no more tries.
            if (getActivity() == null)
                return;
            int av = 1;
            String liveStreamUrl = "http://" + targetIP + "/cgi-bin/liveMJPEG";
            Log.d("HiHZ", "liveStreamUrl:" + liveStreamUrl);
            if (str != null) {
                try {
                    // Example: the reply holds "Camera.Preview.RTSP.av=4" and then a line break.
                    // split[1] then starts with "4", split1[0] is "4", so av is 4 and the address
                    // ends in /liveRTSP/av4. A reply without the key makes split[1] throw, and the
                    // catch below re-enables the button.
                    String[] split = str.split("Camera.Preview.RTSP.av=");
                    String[] split1 = split[1].split(System.getProperty("line.separator"));
                    av = Integer.valueOf(split1[0]);
                    switch (av) {
                        case 1:
                            liveStreamUrl = "rtsp://" + targetIP + "/liveRTSP/av1";
                            break;
                        case 2:
                            liveStreamUrl = "rtsp://" + targetIP + "/liveRTSP/v1";
                            break;
                        case 4:
                            liveStreamUrl = "rtsp://" + targetIP + "/liveRTSP/av4";
                            break;
                        // Value 3 maps to the av2 path, not av3.
                        case 3:
                            liveStreamUrl = "rtsp://" + targetIP + "/liveRTSP/av2";
                            break;
                        default:
                            break;
                    }
                    // Only values 1 to 4 open the preview. The host activity is then finished, so
                    // this fragment goes away with it. Any other value lets the user try again.
                    if (av == 1 || av == 2 || av == 3 || av == 4) {
                        Intent playIntent = new Intent(getActivity(), PreviewActivity.class);
                        playIntent.putExtra("url", liveStreamUrl);
                        startActivity(playIntent);
                        getActivity().finish();
                    } else {
                        previewBtn.setEnabled(true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    previewBtn.setEnabled(true);
                }
            } else {
                // Post-increment means the check sees the old count. Four requests in a row must
                // come back null (counts 0, 1, 2, 3) before it gives up. The count goes back to 0
                // here and when the preview button starts a new query.
                if (sendCount++ >= 3) {
                    sendCount = 0;
                    previewBtn.setEnabled(true);
                    Toast.makeText(getActivity(), disconnected, Toast.LENGTH_SHORT).show();
                } else {
                    // A new task is needed because an AsyncTask instance can execute only once.
                    // sendCount lives on the fragment, so it carries across the chain.
                    new GetRTSP_AV1().execute();
                }
            }
            super.onPostExecute(str);
        }
    }

    private class GetTimeStamp extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            String result = null;
            URL url = CameraCommand.commandTimeStampUrl();
            if (url != null) {
                result = CameraCommand.sendRequest(url);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String str) {
            // Connected needs both markers in the reply. A null reply, an error text or a reply
            // missing either marker counts as disconnected.
            if (str != null && str.contains("OK") && str.contains("MJPEG.TimeStamp")) {
                setConnectedState(true);
                // The whole reply text is handed over, not just the timestamp part.
                DVRHelper.syncCameraTime(str);//校准摄像头时间
            } else {
                setConnectedState(false);
            }
        }
    }

}
