/*
 * Frees memory by collecting package names from the running processes and from every installed app
 * into one set, dropping this app's own package, and asking ActivityManager to kill each one's
 * background processes. The clean time is stored in a static field, so isOptimized can answer
 * without an instance.
 */
package com.lornerex.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.widget.Toast;

import com.lornerex.util.ToastUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Frees memory by asking the system to kill the background processes of the other apps. */
public class ClearRamController {
    private static final long OPTIMIZED_TIME = 30000;
    /**
     * Shared by all instances and measured on the elapsedRealtime clock, so wall clock changes do
     * not affect it; 0 means no clean has run yet.
     */
    private static long lastCleanTime;
    private Context context;

    public ClearRamController(Context context) {
        this.context = context;
    }

    /** Kills the background processes of every running and installed app but this one. */
    public void cleanRam(boolean showToast) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A set, so a package that is both running and installed is asked once and counted once in
        // the toast.
        Set<String> packages = new HashSet<>();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                Collections.addAll(packages, process.pkgList);
            }
        }
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        // Removed so the clean never stops this app's own process.
        packages.remove(context.getPackageName());
        for (String packageName : packages) {
            activityManager.killBackgroundProcesses(packageName);
        }
        lastCleanTime = SystemClock.elapsedRealtime();
        if (showToast) {
            // The count is every package asked to stop, whether or not it had a process running.
            ToastUtils.showToast(context, packages.size() + " apps closed", Toast.LENGTH_SHORT);
        }
    }

    /** True within 30 seconds after the last clean. */
    public static boolean isOptimized() {
        // Example: a clean at 100000 ms gives true at 125000 (25000 < 30000) and false at 130000.
        return lastCleanTime != 0 && SystemClock.elapsedRealtime() - lastCleanTime < OPTIMIZED_TIME;
    }
}
