package com.milato.hihz.update;

/** The newest version as the update service describes it. */
public class AppBean {
    private final int code;
    private final String name;
    private final String content;
    private final String apkUrl;
    private final String downloadUrl;
    private final boolean must;

    public AppBean(int code, String name, String content, String apkUrl, String downloadUrl, boolean must) {
        this.code = code;
        this.name = name;
        this.content = content;
        this.apkUrl = apkUrl;
        this.downloadUrl = downloadUrl;
        this.must = must;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean getMust() {
        return must;
    }
}
