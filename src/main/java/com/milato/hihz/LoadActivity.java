/*
 * Routes each launch: when the "isAgreeIn" preference is missing or false it opens GuideActivity;
 * otherwise it opens CSJSplashActivity if TTAdManagerHolder.sInit is set, or MainActivity if not.
 * Every branch finishes this activity with no transition animation.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milato.hihz.csj.TTAdManagerHolder;
import com.milato.hihz.utils.SPUtils;

import java.util.Timer;

public class LoadActivity extends Activity {

    private Timer timer = null;
    private boolean isAgreeIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load_layout);
        isAgreeIn = (boolean) SPUtils.get(LoadActivity.this, "isAgreeIn",false);
        if (!isAgreeIn) {
            Intent in = new Intent(this, GuideActivity.class);
            startActivity(in);
            overridePendingTransition(0, 0);
            // Finishing here keeps this screen off the back stack, so Back from the next screen
            // does not return to it.
            finish();
        }else {
            if (TTAdManagerHolder.sInit){
                Intent in = new Intent(this, CSJSplashActivity.class);
                startActivity(in);
            }else {
                Intent mIntent = new Intent(this, MainActivity.class);
                startActivity(mIntent);
            }
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
