package com.lornerex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lornerex.activity.MainActivity;
import com.lornerex.service.LorneRexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host and prints what the user would see. Not a test:
 * run it with `mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The user grants "display over other apps" in system settings.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();

        // The host runs the service that MainActivity asked for.
        Intent request = shadowOf(app).getNextStartedService();
        System.out.println("MainActivity started: " + request.getComponent().getClassName());
        LorneRexService service = Robolectric.buildService(LorneRexService.class, request).create().get();
        service.onStartCommand(request, 0, 1);
        ShadowLooper.idleMainLooper();

        for (View view : TestHost.overlayWindows()) {
            System.out.println("Window added over the apps: " + view.getClass().getSimpleName());
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
