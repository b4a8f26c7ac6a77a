/*
 * Shows every activity that answers a launcher intent, in one list sorted by display name, with
 * rows built in code. A tap either starts that activity or, by default, sends the app's label and
 * package to LorneRexService together with the slot index passed in as "pos". The boolean extra
 * "lauch_app" chooses between the two. The screen finishes after either path.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lornerex.datamodel.AppInfo;
import com.lornerex.service.LorneRexService;

import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps by name. With "lauch_app" a pick launches the app; otherwise the pick
 * goes back to the service as "add_app_key", with the "pos" of the favourite slot it fills.
 */
public class AllAppActivity extends Activity {
    private PackageManager packageManager;
    /**
     * Queried and sorted once in onCreate. Adapter rows and click positions both index this same
     * list.
     */
    private List<ResolveInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Matches activities, not packages, so an app with two launcher activities appears twice.
        apps = packageManager.queryIntentActivities(launcherIntent, 0);
        // Sorted in place before the adapter is set, so click positions line up with the rows
        // shown.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        ListView listView = new ListView(this);
        listView.setAdapter(new AppAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAppPicked(apps.get(position));
            }
        });
        setContentView(listView);
    }

    private void onAppPicked(ResolveInfo app) {
        ActivityInfo activityInfo = app.activityInfo;
        if (getIntent().getBooleanExtra("lauch_app", false)) {
            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            // Targets the picked activity exactly. FLAG_ACTIVITY_NEW_TASK lets it start in its own
            // task, apart from this list, which is about to finish.
            launch.setClassName(activityInfo.packageName, activityInfo.name);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        } else {
            Intent startIntent = new Intent(AllAppActivity.this, LorneRexService.class);
            startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
            startIntent.putExtra("add_app_key",
                    new AppInfo(app.loadLabel(packageManager).toString(), activityInfo.packageName));
            // Passes back the slot index this screen was started with, or 0 if none was given.
            startIntent.putExtra("pos", getIntent().getIntExtra("pos", 0));
            startService(startIntent);
        }
        // Closes the list whichever branch ran.
        finish();
    }

    /** One row per app: its icon, then its name. */
    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already holds the icon at child 0 and the name at child 1, so only
            // their contents are set below.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                float density = getResources().getDisplayMetrics().density;
                // 8 dp of padding and 48 dp icons. On a density of 2.0 that is 16 and 96 pixels.
                int padding = (int) (8 * density);
                int iconSize = (int) (48 * density);
                row = new LinearLayout(AllAppActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                row.addView(new ImageView(AllAppActivity.this), new LinearLayout.LayoutParams(iconSize, iconSize));
                TextView name = new TextView(AllAppActivity.this);
                // The name sits twice the padding (16 dp) to the right of the icon.
                name.setPadding(2 * padding, 0, 0, 0);
                name.setTextSize(16);
                row.addView(name);
            }
            ResolveInfo app = apps.get(position);
            ((ImageView) row.getChildAt(0)).setImageDrawable(app.loadIcon(packageManager));
            ((TextView) row.getChildAt(1)).setText(app.loadLabel(packageManager));
            return row;
        }
    }
}
