package com.lornerex.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.assistivetouch.quicktouch.R;
import com.lornerex.service.LorneRexService;

public class AppUtils {
    /** Creates the notification channel of the service's foreground notification (Android O on). */
    @TargetApi(26)
    public static void createChanelID(Context context) {
        NotificationChannel channel = new NotificationChannel(LorneRexService.CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /** Whether the app may change system settings (always below Android M). */
    public static boolean checkIsCanWriteSetting(Context context) {
        return !Utils.isAndroid23() || Settings.System.canWrite(context);
    }

    /** Opens the screen where the user lets the app write system settings. */
    public static void openAndroidPermissionsMenu(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
