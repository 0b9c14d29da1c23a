package com.milato.hihz.http;

import com.milato.hihz.update.AppBean;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP calls of the app. Listeners are called on okhttp's thread; callers switch to the UI
 * thread themselves.
 */
public class HttpUtils {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Asks the update service (the "updateUrl" setting) for the newest version. An empty setting,
     * a failed request or a reply that doesn't parse ends in onFailed().
     */
    public static void checkAppUpdate(final AppCheckListener listener) {
        String url = (String) SPUtils.get(VLCApplication.getAppContext(), "updateUrl", "");
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) { // no service set ("") or not an http(s) address
            listener.onFailed();
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                AppBean bean;
                try {
                    if (!response.isSuccessful()) {
                        listener.onFailed();
                        return;
                    }
                    JSONObject json = new JSONObject(response.body().string());
                    bean = new AppBean(json.getInt("code"), json.optString("name"), json.optString("content"),
                            json.optString("apkUrl"), json.optString("downloadUrl"), json.optBoolean("must"));
                } catch (Exception e) {
                    listener.onFailed();
                    return;
                } finally {
                    response.close();
                }
                listener.onSuccess(bean);
            }
        });
    }

    /**
     * Downloads url into the file at path, reporting progress as it goes. On failure the partial
     * file is deleted and onFailed() called; after cancel() the partial file is deleted and no
     * listener method is called.
     */
    public static Call download(String url, final String path, final DownloadListener listener) {
        Call call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    listener.onFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(path);
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    long total = response.body().contentLength();
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            listener.onProgress(done, total);
                        }
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    file.delete();
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                if (call.isCanceled()) {
                    file.delete();
                } else {
                    listener.onSuccess(path);
                }
            }
        });
        return call;
    }
}
