package com.milato.hihz.http;

import com.milato.hihz.update.AppBean;

public interface AppCheckListener {
    void onSuccess(AppBean bean);

    void onFailed();
}
