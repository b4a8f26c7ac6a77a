/*
 * Builds a column of four buttons in code. Two send the start or stop action to LorneRexService,
 * and two open settings screens. On each of the first three launches it bumps a counter in
 * SharedPreferenceUtils and opens GuildActivity. It then always requests the start action. Every
 * service request checks overlay permission first and opens the system permission screen when it
 * is missing.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lornerex.database.SharedPreferenceUtils;
import com.lornerex.service.LorneRexService;

/**
 * The launcher screen: asks for overlay permission, starts and stops the floating icon's service
 * and opens the gesture and panel settings.
 */
public class MainActivity extends Activity {
    /** No billing here: every user is a free user. */
    public static boolean mIsPremium = false;
    /**
     * Shared typefaces, also used by other screens such as the panel titles.
     */
    public static Typeface type_Roboto_Medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static Typeface type_Roboto_Regular = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final String LAUNCH_TIME_KEY = "launch_time";

    /**
     * Action strings the service reads. Other screens pass the same start string literally.
     */
    static final String ACTION_START = "com.truiton.foregroundservice.action.startforeground";
    static final String ACTION_STOP = "com.truiton.foregroundservice.action.stopforeground";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addButton(layout, "Start", ACTION_START);
        addButton(layout, "Stop", ACTION_STOP);
        addButton(layout, "Gesture settings", GestureSettingActivity.class);
        addButton(layout, "Panel settings", PanelSettingActivity.class);
        setContentView(layout);

        SharedPreferenceUtils prefs = SharedPreferenceUtils.getInstance(this);
        // Counts launches: stored values 0, 1 and 2 show the guide and become 1, 2 and 3. From 3
        // on, the counter stays at 3 and the guide is skipped.
        int launchTime = prefs.getInt(LAUNCH_TIME_KEY, 0);
        if (launchTime < 3) {
            prefs.setInt(LAUNCH_TIME_KEY, launchTime + 1);
            startActivity(new Intent(this, GuildActivity.class));
        }
        // Runs on every creation, so opening the app starts the icon or, lacking permission, opens
        // the permission screen.
        startService(ACTION_START);
    }

    /**
     * target is either an action string for the service or an activity class. The click handler
     * tells them apart by type.
     */
    private void addButton(LinearLayout layout, String text, final Object target) {
        Button button = new Button(this);
        button.setText(text);
        button.setTypeface(type_Roboto_Medium);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (target instanceof String) {
                    startService((String) target);
                } else {
                    startActivity(new Intent(MainActivity.this, (Class<?>) target));
                }
            }
        });
        layout.addView(button);
    }

    /** Sends the start or stop action to the service; without overlay permission, asks for it. */
    private void startService(String action) {
        // Without permission the action is dropped, not queued, so the user must press the button
        // again after granting it.
        if (!isSystemAlertPermissionGranted(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(this, LorneRexService.class);
        intent.setAction(action);
        // Resolves to Context.startService(Intent), not to this String overload.
        startService(intent);
    }

    public static boolean isSystemAlertPermissionGranted(Context context) {
        // Before Marshmallow the overlay permission comes with the install, so only newer versions
        // ask Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Opens the store's list of the maker's apps, in the store app or else in the browser. */
    public static void newAppsSub(Activity activity) {
        try {
            // When no app handles the market: scheme, ActivityNotFoundException sends the same
            // search to the store's web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:LorneRex")));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/search?q=pub:LorneRex")));
        }
    }
}
