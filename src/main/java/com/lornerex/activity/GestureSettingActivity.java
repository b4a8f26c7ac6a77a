/*
 * Lets the user choose which action each of three gestures (single tap, double tap, long press)
 * triggers. onCreate reads each gesture's stored action and shows its name, looked up in
 * ACTION.getActionMap(). Tapping a row opens SelectActionGestureDialog with that row's view id.
 * Its callback switches on the same ids to decide which label to update and which key
 * ("one_click", "double_click" or "long_press") to save, then calls startService(). One shared
 * click listener serves the three rows, the promo button and the back control, while ads and the
 * promo button depend on MainActivity.mIsPremium.
 */
package com.lornerex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.assistivetouch.quicktouch.R;
import com.lornerex.LorneRexApplication;
import com.lornerex.animation.ActivityAnim;
import com.lornerex.constant.ACTION;
import com.lornerex.datamodel.ActionItem;
import com.lornerex.dialog.SelectActionGestureDialog;
import com.lornerex.service.LorneRexService;
import com.lornerex.util.AdmobNativeAdvanceUtils;
import com.lornerex.util.AdmobUtils;
import com.lornerex.util.FbAdsUtil;

import java.util.HashMap;

public class GestureSettingActivity extends FragmentActivity {

    /**
     * Labels that show the name of the action each gesture is set to; filled in onCreate and
     * rewritten by the dialog callback.
     */
    private TextView tvClickSecond;
    private TextView tvDoubleClickSecond;
    private TextView tvLongClickSecond;

    /**
     * Keys 3, 2 and 1 map to the smooth, normal and quick animation speed labels.
     */
    private HashMap<Integer, String> mapAnimText = new HashMap<>();
    private LorneRexApplication mApp;
    private FrameLayout btNewAppContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_setting_layout);
        // The promo container gets the shared listener here, so taps on it reach the
        // bt_new_app_container case even when the container is hidden for premium users.
        btNewAppContainer = findViewById(R.id.bt_new_app_container);
        btNewAppContainer.setOnClickListener(onClickListener);
        mApp = (LorneRexApplication) getApplicationContext();

        // Non-premium users get native ads and an animated promo button; the cast requires
        // bt_new_app's drawable to be an AnimationDrawable, or it throws ClassCastException.
        if (MainActivity.mIsPremium == false) {
            FbAdsUtil.showNativeAd(this);
            AdmobNativeAdvanceUtils.refreshAdMain(this, 0);

            btNewAppContainer.setVisibility(View.VISIBLE);
            ImageView imageView = findViewById(R.id.bt_new_app);
            AnimationDrawable tAnimationDrawable = (AnimationDrawable) imageView.getDrawable();
            tAnimationDrawable.start();
        } else {
            AdmobUtils.hideAdsNative(this);
            btNewAppContainer.setVisibility(View.GONE);
        }
        mapAnimText.put(3, getString(R.string.str_anim_speed_smooth));
        mapAnimText.put(2, getString(R.string.str_anim_speed_normal));
        mapAnimText.put(1, getString(R.string.str_anim_speed_quick));
        RelativeLayout rlClick = findViewById(R.id.gesture_click_container);
        RelativeLayout rlDoubleClick = findViewById(R.id.gesture_double_click_container);
        RelativeLayout rlLongClick = findViewById(R.id.gesture_long_click_container);
        RelativeLayout rlBack =  findViewById(R.id.display_setting_layout_back_container);

        rlClick.setOnClickListener(onClickListener);
        rlDoubleClick.setOnClickListener(onClickListener);
        rlLongClick.setOnClickListener(onClickListener);
        rlBack.setOnClickListener(onClickListener);

        tvClickSecond = findViewById(R.id.gesture_click_tv_second);
        tvDoubleClickSecond = findViewById(R.id.gesture_double_click_tv_second);
        tvLongClickSecond = findViewById(R.id.gesture_long_click_tv_second);

        // Each gesture's stored value is used as a key into the action map and the result is
        // dereferenced at once, so every stored value must have an entry in that map.
        tvClickSecond.setText(ACTION.getActionMap().get(mApp.getGestureAction("one_click")).getName());
        tvDoubleClickSecond.setText(ACTION.getActionMap().get(mApp.getGestureAction("double_click")).getName());
        tvLongClickSecond.setText(ACTION.getActionMap().get(mApp.getGestureAction("long_press")).getName());

        mApp.getDisplayAnim();
        mApp.getDisplaySize();
        mApp.getDisplayAlpha();

        //init Image
        ImageView imgClick, imgDoubelClick, imgLongPress;

        imgClick = findViewById(R.id.gesture_click_icon);
        imgDoubelClick = findViewById(R.id.gesture_double_click_icon);
        imgLongPress = findViewById(R.id.gesture_long_click_icon);

        // MULTIPLY tints the three gesture icons with the icon_blue colour while keeping their
        // shapes.
        imgClick.setColorFilter(getResources().getColor(R.color.icon_blue), PorterDuff.Mode.MULTIPLY);
        imgDoubelClick.setColorFilter(getResources().getColor(R.color.icon_blue), PorterDuff.Mode.MULTIPLY);
        imgLongPress.setColorFilter(getResources().getColor(R.color.icon_blue), PorterDuff.Mode.MULTIPLY);

        // Needs MainActivity's static typefaces to be set already; fonts are applied after all
        // views are found.
        setTextFont();
    }
    /**
     * One listener for every clickable view here, dispatched on the clicked view's id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gesture_click_container:
                case R.id.gesture_double_click_container:
                case R.id.gesture_long_click_container: {

                    // The dialog gets the tapped row's id, and the callback below switches on the
                    // id it receives against the same three row ids.
                    SelectActionGestureDialog dialog = new SelectActionGestureDialog(GestureSettingActivity.this, v.getId());
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });

                    dialog.setOnActionSelected(new SelectActionGestureDialog.OnActionSelected() {
                        @Override
                        public void onActionSelected(int id, int action) {
                            // `action` is used as a position in getActionGestureList(), but what
                            // gets saved is actionItem.getAction(), the value onCreate later looks
                            // up in getActionMap(); the two must not be confused.
                            ActionItem actionItem = ACTION.getActionGestureList().get(action);

                            switch (id) {
                                case R.id.gesture_click_container: {
                                    tvClickSecond.setText(actionItem.getName());
                                    mApp.setGestureAction("one_click", actionItem.getAction());
                                    break;
                                }

                                case R.id.gesture_double_click_container: {
                                    tvDoubleClickSecond.setText(actionItem.getName());
                                    mApp.setGestureAction("double_click", actionItem.getAction());
                                    break;
                                }

                                case R.id.gesture_long_click_container: {
                                    tvLongClickSecond.setText(actionItem.getName());
                                    mApp.setGestureAction("long_press", actionItem.getAction());
                                    break;
                                }
                            }

                            // Runs after the new value is saved, so any start intent sent to the
                            // service comes after the change.
                            startService();
                        }
                    });
                    break;
                }

                // Promo button: hands off to MainActivity.newAppsSub with this activity.
                case R.id.bt_new_app_container: {
                        MainActivity.newAppsSub(GestureSettingActivity.this);
                    }
                    break;

                // Back control: finishes first, then applies the slide-out transition.
                case R.id.display_setting_layout_back_container: {
                    finish();
                    ActivityAnim.slideOut(GestureSettingActivity.this);
                    break;
                }
            }
        }
    };


    /**
     * Sets the title to Roboto Medium and both text lines of each gesture row to Roboto Regular,
     * using typefaces held in MainActivity's static fields.
     */
    public void setTextFont() {
        ((TextView) findViewById(R.id.tvTitle)).setTypeface(MainActivity.type_Roboto_Medium);
        ((TextView) findViewById(R.id.gesture_click_tv_first)).setTypeface(MainActivity.type_Roboto_Regular);
        ((TextView) findViewById(R.id.gesture_click_tv_second)).setTypeface(MainActivity.type_Roboto_Regular);

        ((TextView) findViewById(R.id.gesture_double_click_tv_first)).setTypeface(MainActivity.type_Roboto_Regular);
        ((TextView) findViewById(R.id.gesture_double_click_tv_second)).setTypeface(MainActivity.type_Roboto_Regular);

        ((TextView) findViewById(R.id.gesture_long_click_tv_first)).setTypeface(MainActivity.type_Roboto_Regular);
        ((TextView) findViewById(R.id.gesture_long_click_tv_second)).setTypeface(MainActivity.type_Roboto_Regular);
    }

    /**
     * The default handling finishes the activity, and the slide-out transition is applied after
     * it, as with the on-screen back control.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        ActivityAnim.slideOut(this);
    }

    /**
     * Does nothing without the overlay permission; otherwise sends the start-foreground action to
     * LorneRexService.
     */
    public void startService() {
        if (!MainActivity.isSystemAlertPermissionGranted(GestureSettingActivity.this)) {
            return;
        }

        Intent startIntent = new Intent(GestureSettingActivity.this, LorneRexService.class);
        startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        // Calls Context.startService(Intent), not this class's no-argument method, so there is no
        // recursion.
        startService(startIntent);
    }
}
