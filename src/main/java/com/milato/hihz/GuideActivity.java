/*
 * Shows a one-time, swipeable introduction made of drawable images and then opens
 * DisclaimerActivity. onCreate first lets jumpLoadPage mark the guide as seen for non-Chinese
 * locales, then reads the "isFirstIn" preference; when it is false, or the app runs under one
 * fixed package name, it starts DisclaimerActivity and finishes. It then inflates one page per
 * image into list, which ViewPagerAdapter hands to the ViewPager and CircleIndicator follows. Only
 * the last page shows an enter button, and that button stores the seen flag before moving on.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.view.CircleIndicator;
import com.milato.hihz.vlc.VLCApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GuideActivity extends Activity {
    /**
     * Page views in display order, shared with ViewPagerAdapter, which adds and removes these same
     * objects from the pager.
     */
    ViewPager mviewpager;
    List<View> list = new ArrayList<>();

    CircleIndicator mindicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs before the preference is read below, so a non-Chinese locale already finds
        // "isFirstIn" false and takes the redirect.
        jumpLoadPage();
        mviewpager = findViewById(R.id.guide_viewpager);
        mindicator = findViewById(R.id.guide_indicator);
        // Defaults to true when nothing is stored, so a fresh install sees the guide.
        boolean isFirstIn = (boolean) SPUtils.get(GuideActivity.this, "isFirstIn", true);

        if (isFirstIn) {
            String appName = VLCApplication.getAppContext().getPackageName();
            // For this package both the guide and the agreement count as done: both flags are
            // stored, and the local flag is flipped so the check below redirects.
            if ("com.gact.wificamera".equals(appName)) {
                SPUtils.put(GuideActivity.this, "isFirstIn", false);
                SPUtils.put(GuideActivity.this, "isAgreeIn", true);
                isFirstIn = !isFirstIn;
            }
        }

        if (!isFirstIn) {
            Intent intent = new Intent(GuideActivity.this, DisclaimerActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

        // The first image is always added; the other three only when the app label does not start
        // with the given prefix, so such builds get one page that is also the last page with the
        // button.
        imgList.add(R.drawable.guide_one);
        String sAppName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        if (!sAppName.startsWith("LCKT")) {
            imgList.add(R.drawable.guide_two);
            imgList.add(R.drawable.guide_three);
            imgList.add(R.drawable.guide_four);
        }
        for (int i = 0; i < imgList.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.guide_frame, null);
            ImageView imageView = view.findViewById(R.id.guide_image);
            imageView.setBackgroundResource(imgList.get(i));
            TextView btn_enter = view.findViewById(R.id.enter_button);
            // Every page gets the listener, but only the last page's button is visible; storing
            // false makes later launches of this activity redirect at once.
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SPUtils.put(GuideActivity.this, "isFirstIn", false);
                    Intent intent = new Intent(GuideActivity.this, DisclaimerActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
            list.add(view);

            // With four images, index 3 shows the button and indexes 0 to 2 hide it.
            if (i == imgList.size() - 1) {
                btn_enter.setVisibility(View.VISIBLE);
            } else {
                btn_enter.setVisibility(View.GONE);
            }
        }
        mviewpager.setAdapter(new ViewPagerAdapter());
        mindicator.setViewPager(mviewpager);
        mviewpager.setCurrentItem(0);
    }

    /**
     * 如果是英文等其他语言，跳过引导页
     */
    private void jumpLoadPage() {
        Locale locale;
        // API 24 and above take the first entry of the locale list; older versions use the single
        // configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        String currentLanguage = locale.getLanguage();
        if (currentLanguage == null) return;
        currentLanguage = currentLanguage.toLowerCase().trim();
        // Only marks the guide as seen; a "zh" locale leaves whatever value is already stored.
        if (!"zh".equals(currentLanguage)) {
            SPUtils.put(GuideActivity.this, "isFirstIn", false);
        }
    }

    /**
     * Filled in onCreate; its size sets the page count and which page counts as last.
     */
    ArrayList<Integer> imgList = new ArrayList<>();

    class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Yields the page count, or 0 when list is empty.
            return list != null && list.size() > 0 ? list.size() : 0;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object is the view itself, since instantiateItem returns the view it
            // added.
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Adds the prebuilt view rather than inflating a new one, and destroyItem removes that
            // same view, so pages are reused across swipes.
            container.addView(list.get(position));
            return list.get(position);
        }
    }

}
