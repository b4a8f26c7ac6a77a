/*
 * Shows the panel settings as pages in a ViewPager, backed by PanelSettingPagerAdapter and the
 * support fragment manager. Ads and an animated promo button appear only for non-premium users, as
 * in the gesture screen. A shared listener handles the promo and back controls. refresh() asks the
 * adapter to update its pages.
 */
package com.lornerex.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.assistivetouch.quicktouch.R;
import com.lornerex.activity.fragment.PanelSettingPagerAdapter;
import com.lornerex.animation.ActivityAnim;
import com.lornerex.util.AdmobNativeAdvanceUtils;
import com.lornerex.util.AdmobUtils;
import com.lornerex.util.FbAdsUtil;

public class PanelSettingActivity extends FragmentActivity {
    private ViewPager viewPager;
    private PanelSettingPagerAdapter adapter;
    private FrameLayout btNewAppContainer;

    /**
     * Handles only the promo container and the back control, dispatched on view id; other ids are
     * ignored.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.bt_new_app_container) {
                MainActivity.newAppsSub(PanelSettingActivity.this);
            } else if (id == R.id.panel_setting_layout_back_container) {
                finish();
                ActivityAnim.slideOut(PanelSettingActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_setting_activity_layout);
        btNewAppContainer = findViewById(R.id.bt_new_app_container);
        btNewAppContainer.setOnClickListener(onClickListener);

        // Non-premium: loads the 120 variant of the native ad, passes 1 to refreshAdMain, and
        // starts the promo animation, which needs bt_new_app's drawable to be an
        // AnimationDrawable.
        if (MainActivity.mIsPremium == false) {
            FbAdsUtil.showNativeAd_120(this, true);
            AdmobNativeAdvanceUtils.refreshAdMain(this, 1);

            btNewAppContainer.setVisibility(View.VISIBLE);
            ImageView imageView = findViewById(R.id.bt_new_app);
            AnimationDrawable tAnimationDrawable = (AnimationDrawable) imageView.getDrawable();
            tAnimationDrawable.start();
        } else {
            AdmobUtils.hideAdsNative(this);
            btNewAppContainer.setVisibility(View.GONE);
        }
        viewPager = findViewById(R.id.setting_layout_viewpager);
        // The adapter uses the support fragment manager, so its pages are fragments, and the pager
        // opens on the first page.
        adapter = new PanelSettingPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);


        RelativeLayout rlBack = findViewById(R.id.panel_setting_layout_back_container);
        rlBack.setOnClickListener(onClickListener);
        setTextFont();
    }

    public void setTextFont() {
        ((TextView) findViewById(R.id.tvTitle)).setTypeface(MainActivity.type_Roboto_Medium);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        ActivityAnim.slideOut(this);
    }

    /**
     * Does nothing before onCreate has made the adapter. With a PagerAdapter, whether existing
     * pages are rebuilt depends on the adapter's getItemPosition.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
