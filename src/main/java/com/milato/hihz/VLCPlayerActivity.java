package com.milato.hihz;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCInstance;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Plays the video in the "url" extra: a camera file (http://), a downloaded one (file://) or,
 * in PreviewActivity, the live stream (rtsp://).
 */
public class VLCPlayerActivity extends Activity {
    private VLCVideoLayout mVideoLayout;
    private MediaPlayer mMediaPlayer;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_vlc_player);
        mUrl = getIntent().getStringExtra("url");
        mVideoLayout = findViewById(R.id.video_layout);
        mMediaPlayer = new MediaPlayer(VLCInstance.get());
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    /** The back button finishes the player. */
    protected void back() {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMediaPlayer.attachViews(mVideoLayout, null, false, false);
        Media media = new Media(VLCInstance.get(), Uri.parse(mUrl));
        media.setHWDecoderEnabled((boolean) SPUtils.get(this, "HWDecode", false), false);
        mMediaPlayer.setMedia(media);
        media.release();
        mMediaPlayer.play();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMediaPlayer.stop();
        mMediaPlayer.detachViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMediaPlayer.release();
    }
}
