package com.milato.hihz.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageUtils {
    /** Loads a photo (camera URL or local path) into the list's thumbnail view. */
    public static void displayImage(ImageView view, String url) {
        Glide.with(view.getContext()).load(url).centerCrop().into(view);
    }
}
