package com.milato.hihz;

import android.content.Intent;

/**
 * Full-screen live preview of the stream URL in the "url" extra. DeviceFragment finishes
 * MainActivity when it opens this, so the back button and the back key start MainActivity again.
 */
public class PreviewActivity extends VLCPlayerActivity {

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void back() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
