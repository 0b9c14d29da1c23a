/*
 * Gates the app behind a privacy agreement. It loads a policy page into a WebView and lets the
 * user agree only once the checkbox is ticked, then stores the choice under "isAgreeIn" and moves
 * on to MainActivity. Disagreeing stores false and ends the process. A user who agreed before is
 * sent straight to MainActivity at the end of onCreate.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

public class DisclaimerActivity extends Activity {
    Button agree, disagree;
    private WebView mWebView;
    private TextView tvPrivacy;
    private CheckBox checkbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer_layout);
        agree = findViewById(R.id.agree);
        disagree = findViewById(R.id.disagree);
        tvPrivacy = findViewById(R.id.tv_privacy);
        mWebView = findViewById(R.id.webView);
        checkbox = findViewById(R.id.checkbox);
        //取得应用程序名称
        CharSequence appName = VLCApplication.getAppContext().getApplicationInfo().loadLabel(VLCApplication.getAppContext().getPackageManager());
        // The app's display label decides which of two policy page resources is loaded.
        if ("DHiHZ".equals(appName)) {
            mWebView.loadUrl(getResources().getString(R.string.web_dhihz_privacy));
        } else {
            mWebView.loadUrl(getResources().getString(R.string.web_hihz_privacy));
        }
        String privacyText = getString(R.string.user_privacy);
        SpannableString privacyString = new SpannableString(privacyText);

        // LinkMovementMethod makes the TextView react to taps on link spans in its text.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(privacyString);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkbox.isChecked()) {
                    agree.setTextColor(0xff43cd80);
                    // Making the button unclickable stops a second tap from starting MainActivity
                    // again before finish takes effect.
                    agree.setClickable(false);
                    // The flag is saved before navigating, so later launches skip this screen.
                    SPUtils.put(DisclaimerActivity.this, "isAgreeIn", true);
                    Intent intent = new Intent(DisclaimerActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(DisclaimerActivity.this, R.string.user_privacys, Toast.LENGTH_SHORT).show();
                }
            }
        });
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SPUtils.put(DisclaimerActivity.this, "isAgreeIn", false);
                finish();
                // System.exit ends the whole process, not just this activity. With false stored,
                // the next launch shows the disclaimer again.
                System.exit(0);
            }
        });

        // Defaults to false when the key was never saved. The check runs after the layout and
        // WebView load have started, so an agreed user still sees this screen's setup briefly
        // before it finishes.
        Boolean agreeIn = (Boolean) SPUtils.get(this, "isAgreeIn", false);
        if (agreeIn) {
            Intent intent = new Intent(DisclaimerActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
