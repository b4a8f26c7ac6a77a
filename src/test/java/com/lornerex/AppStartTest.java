/*
 * Robolectric tests of the app's first start. With the overlay permission, launching MainActivity
 * must send a start request to LorneRexService, and running that service must add exactly one
 * overlay window, a FloatingView, and post a foreground notification with the running title.
 * Without the permission, no service start is requested, this package's overlay-permission screen
 * is opened, and a start request delivered anyway adds no window and makes the service stop
 * itself.
 */
package com.lornerex;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import com.lornerex.activity.MainActivity;
import com.lornerex.service.LorneRexService;
import com.lornerex.view.floatingview.FloatingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainActivityStartsTheServiceWhoseIconAndNotificationShow() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();

        // getNextStartedService takes the request off the queue, so it is read once and handed to
        // TestHost, which runs the service.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(LorneRexService.class.getName(), request.getComponent().getClassName());
        ServiceController<LorneRexService> service = TestHost.startService(request);

        assertEquals(1, TestHost.overlayWindows().size());
        assertTrue(TestHost.overlayWindows().get(0) instanceof FloatingView);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Assistive Touch is running", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void withoutOverlayPermissionTheSystemScreenOpensAndNoWindowIsAdded() {
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(MainActivity.class).setup();

        assertNull(shadowOf(app).getNextStartedService());
        // The guide opens on the first launches, then the overlay-permission screen.
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Skips the other started activities until the overlay-permission screen turns up; if that
        // screen were never started, the queue would run out and the loop would fail on a null
        // intent.
        while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened.getAction())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("package:" + app.getPackageName(), opened.getData().toString());

        // A start request that reaches the service anyway adds no window and stops it.
        ServiceController<LorneRexService> service = TestHost.startService(new Intent(app, LorneRexService.class));
        assertTrue(TestHost.overlayWindows().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
