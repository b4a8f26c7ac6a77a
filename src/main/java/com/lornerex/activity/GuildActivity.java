/*
 * Shows autostart instructions that fit the device brand, as HTML text. Tapping the button stores
 * 3 under MainActivity.LAUNCH_TIME_KEY and closes the screen.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.assistivetouch.quicktouch.R;
import com.lornerex.database.SharedPreferenceUtils;

public class GuildActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guild);

        TextView tvGuild = findViewById(R.id.guild_text);
        // Brands are compared ignoring case; any other brand keeps the text set in the layout.
        if (Build.BRAND.equalsIgnoreCase("Xiaomi")) {
              tvGuild.setText(Html.fromHtml(getString(R.string.message_autostart_miui_v6)));
        } else if (Build.BRAND.equalsIgnoreCase("Huawei")) {
            tvGuild.setText(Html.fromHtml(getString(R.string.message_autostart_emui)));
        } else if (Build.BRAND.equalsIgnoreCase("OPPO")) {
            tvGuild.setText(Html.fromHtml( getString(R.string.message_autostart_oppo_coloros2)));
        } else if (Build.BRAND.equalsIgnoreCase("samsung")) {
            tvGuild.setText(Html.fromHtml(getString(R.string.message_autostart_samsung_smart)));
        }

        TextView button = findViewById(R.id.guild_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is saved before finish(), so it is stored even though the activity
                // closes right away.
                SharedPreferenceUtils.getInstance(GuildActivity.this).setInt(MainActivity.LAUNCH_TIME_KEY, 3);
                finish();
            }
        });
    }
}
