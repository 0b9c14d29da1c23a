package com.milato.hihz.http;

public interface DownloadListener {
    void onSuccess(String path);

    void onProgress(long done, long total);

    void onFailed();
}
