/*
 * Support screen whose phone-number text views open the dialer with the tapped number, and whose
 * banner height is scaled to the screen width. The back button opens UserTipsActivity and closes
 * this screen.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TecSupportActivity extends Activity implements View.OnClickListener {
    Button mback;
    TextView tv_teachphone1, tv_hotline,tv_teachphone2;
    ImageView iv_banner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);
        mback = findViewById(R.id.support_back);
        mback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts UserTipsActivity and then finishes, so this screen is replaced
                // rather than kept on the stack.
                final Intent it = new Intent(TecSupportActivity.this,
                        UserTipsActivity.class);
                startActivity(it);
                finish();
            }
        });
        tv_teachphone1 = findViewById(R.id.tv_teach_phone_1);
        tv_teachphone1.setOnClickListener(this);
        tv_teachphone2 = findViewById(R.id.tv_teach_phone_2);
        tv_teachphone2.setOnClickListener(this);
        tv_hotline =findViewById(R.id.tv_hotline_1);
        tv_hotline.setOnClickListener(this);
        iv_banner = findViewById(R.id.imageView1);
        initData();
    }

    private void initData() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without loading the bitmap's pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),R.mipmap.tec_support,options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        // The height comes from the image's aspect ratio. A 1080 by 540 image gives a ratio of
        // 2.0, so on a 720-pixel-wide screen the banner is 360 pixels tall.
        float ratio = outWidth*1.0f/outHeight;
        int screenW = getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams layoutParams = iv_banner.getLayoutParams();
        layoutParams.height = (int) (screenW/ratio);
        iv_banner.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_teach_phone_1:
            case R.id.tv_teach_phone_2:
            case R.id.tv_hotline_1:
                // The number dialed is whatever the tapped text view shows, with surrounding
                // spaces trimmed.
                callPhone(((TextView)v).getText().toString().trim());
                break;
        }
    }

    private void callPhone(String phoneNum) {
        if (null != phoneNum && !"".equals(phoneNum.trim())) {
            // ACTION_DIAL opens the dialer with the number filled in and places no call; blank
            // numbers are skipped above.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
