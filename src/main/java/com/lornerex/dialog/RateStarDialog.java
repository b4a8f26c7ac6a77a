package com.lornerex.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.assistivetouch.quicktouch.R;
import com.lornerex.database.AppPreferencesUtils;

/**
 * Asks the user to rate the app and shows itself at once. It is built from the service, so it is
 * an overlay window. "Rate" stores is_rated and opens the store page; "Later" just closes.
 */
public class RateStarDialog extends Dialog {

    public RateStarDialog(final Context context) {
        super(context);
        setTitle(R.string.app_name);

        // Views take the dialog's theme, not the service's.
        Context themed = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(themed);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(themed);
        message.setText("Do you like the app? Please rate it with five stars.");
        layout.addView(message);

        LinearLayout buttons = new LinearLayout(themed);
        buttons.setGravity(Gravity.END);
        Button later = new Button(themed);
        later.setText("Later");
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button rate = new Button(themed);
        rate.setText("Rate");
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferencesUtils.getInstance(context).setBoolean("is_rated", true);
                String packageName = context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No store app: the store page opens in the browser.
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    context.startActivity(intent);
                }
                dismiss();
            }
        });
        buttons.addView(later);
        buttons.addView(rate);
        layout.addView(buttons);
        setContentView(layout);

        // A service has no window token, so the dialog goes above the apps as an overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        show();
    }
}
