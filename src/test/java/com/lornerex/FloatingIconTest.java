/*
 * Drives the floating icon that LorneRexService puts over other apps, using synthetic touch events
 * and Robolectric's paused main looper. The @Before method grants overlay permission and starts
 * the service, so every test begins with the icon on screen. Each test then touches the icon,
 * advances the looper clock with idle() so posted work can run, and checks the result. It reads
 * that result from the overlay windows TestHost reports, from the service's foreground
 * notification, and from the activity and service starts recorded on the application.
 */
package com.lornerex;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.assistivetouch.quicktouch.R;
import com.lornerex.activity.*;
import com.lornerex.circularfloatingactionmenu.library.SubActionButton;
import com.lornerex.service.*;
import com.lornerex.view.floatingview.FloatingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller for the service started in start(); tests reach the live service through get()
     * and end it with destroy().
     */
    private ServiceController<LorneRexService> service;

    @Before
    public void start() {
        // Must come before the service starts, because the tests expect an icon only when the
        // overlay check passes; the later tests clear it to see what happens without it.
        ShadowSettings.setCanDrawOverlays(true);
        service = TestHost.startService(new Intent(app, LorneRexService.class));
    }

    @Test
    public void tapOpensMenuAfterDoubleTapTimeout() {
        // A tap is not handled at once, because a second tap could still follow: at 100 ms nothing
        // has opened, and at 400 ms (past the 300 ms default double-tap timeout) the nine menu
        // buttons are up and the icon window is gone.
        tap(icon());
        idle(100);
        assertEquals(0, count(SubActionButton.class));
        idle(300);
        assertEquals(9, count(SubActionButton.class));
        assertNull(icon());
    }

    @Test
    public void tapWithoutWriteSettingsOpensItsScreenInstead() {
        // Marking the write-settings app-op as errored makes the app act as if it lacks that
        // permission, so the tap sends the user to the system screen that grants it and the menu
        // never opens.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(icon());
        idle(500);
        assertEquals(0, count(SubActionButton.class));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void doubleTapRunsItsStoredActionOnly() {
        // Two taps in a row count as a double tap; with the default stored gestures neither opens
        // the menu and the icon stays.
        tap(icon());
        tap(icon());
        idle(1000);
        assertEquals(0, count(SubActionButton.class));
        assertNotNull(icon());

        ((LorneRexApplication) app).setGestureAction("double_click", 1026);
        ((LorneRexApplication) app).setGestureAction("one_click", 1029);
        // Another start command is delivered after the gestures are changed, and the checks below
        // expect the new values to be in force only from here on: a lone tap then opens nothing
        // even after 1000 ms, while a double tap opens the menu at once.
        service.get().onStartCommand(new Intent(app, LorneRexService.class), 0, 2);
        idle(0);
        tap(icon());
        idle(1000);
        assertEquals(0, count(SubActionButton.class));
        tap(icon());
        tap(icon());
        idle(0);
        assertEquals(9, count(SubActionButton.class));
    }

    @Test
    public void dragSnapsIconToEdgeWithoutClicking() {
        FloatingView icon = icon();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) icon.getLayoutParams();
        // The icon has to start well away from the left edge, otherwise a snap to x = 0 could not
        // be told apart from where it began.
        assertTrue(p.x > 100);
        long down = SystemClock.uptimeMillis();
        touch(icon, MotionEvent.ACTION_DOWN, down, p.x + 10, p.y + 10);
        // The pointer is released at x = 60, and after settling p.x must be 0. The icon therefore
        // snaps to the left edge and writes into this same params object, and the drag is not
        // taken as a click.
        touch(icon, MotionEvent.ACTION_MOVE, down, 60, p.y + 10);
        touch(icon, MotionEvent.ACTION_UP, down, 60, p.y + 10);
        idle(1000);
        assertEquals(0, p.x);
        assertSame(icon, icon());
        assertEquals(0, count(SubActionButton.class));
    }

    @Test
    public void longPressHidesIconToNotificationAndVibrates() {
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and 800 ms is past the 500 ms default long-press timeout. The
        // icon is therefore hidden into notification 101 with a 50 ms vibration, and no overlay
        // windows remain.
        touch(icon(), MotionEvent.ACTION_DOWN, down, 20, 20);
        idle(800);
        assertTrue(TestHost.overlayWindows().isEmpty());
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void firstTapAfterShowingAgainOpensMenu() {
        touch(icon(), MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 20, 20);
        idle(800);
        // ShowIconActivity asks for a service start, and deliverNextStart hands that intent to the
        // running service so the icon comes back; the check that follows expects its first tap to
        // open the menu rather than be lost.
        Robolectric.buildActivity(ShowIconActivity.class).setup();
        TestHost.deliverNextStart(service.get());
        tap(icon());
        idle(500);
        assertEquals(9, count(SubActionButton.class));
    }

    @Test
    public void notificationTextsAndButtonsHideAndShowTheIcon() {
        // The notification while the icon is shown: its main area opens MainActivity, and its
        // other two areas open ShowIconActivity and HideIconActivity.
        View shown = notificationView("Assistive Touch", "Touch to open");
        assertEquals(MainActivity.class.getName(), click(shown, R.id.notification_layout_main_container));
        assertEquals(ShowIconActivity.class.getName(), click(shown, R.id.notification_layout_show_icon_container));
        assertEquals(HideIconActivity.class.getName(), click(shown, R.id.notification_layout_boost_container));

        Robolectric.buildActivity(HideIconActivity.class).setup();
        TestHost.deliverNextStart(service.get());
        assertNull(icon());
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());

        // Once hidden, the notification text changes and its main area switches to bringing the
        // icon back.
        View hidden = notificationView("Assistive Touch in here", "Tap here back to screen");
        assertEquals(ShowIconActivity.class.getName(), click(hidden, R.id.notification_layout_main_container));
        Robolectric.buildActivity(ShowIconActivity.class).setup();
        TestHost.deliverNextStart(service.get());
        assertNotNull(icon());
    }

    @Test
    public void withoutOverlayPermissionShowAndHideJustClose() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission both activities finish during setup and request no service
        // start.
        assertTrue(Robolectric.buildActivity(ShowIconActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(HideIconActivity.class).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopLeavesForegroundAndStartBringsIconBackOnce() {
        // The first child of MainActivity's content view holds its buttons; index 0 starts the
        // service and index 1 stops it.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // The start asked for by MainActivity's setup reaches a service that already shows an
        // icon, and the count must stay at one.
        TestHost.deliverNextStart(service.get());
        assertEquals(1, count(FloatingView.class));
        buttons.getChildAt(1).performClick();
        TestHost.deliverNextStart(service.get());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(TestHost.overlayWindows().isEmpty());

        buttons.getChildAt(0).performClick();
        TestHost.startService(shadowOf(app).getNextStartedService());
        assertEquals(1, count(FloatingView.class));
    }

    @Test
    public void screenAndPowerBroadcastsStartTheServiceAgain() {
        // Both broadcasts must lead to a start request carrying this action string; after two such
        // starts there is still exactly one icon.
        for (String a : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_POWER_CONNECTED}) {
            app.sendBroadcast(new Intent(a));
            idle(0);
            assertEquals("com.truiton.foregroundservice.action.startforeground", TestHost.deliverNextStart(service.get()).getAction());
        }
        assertEquals(1, count(FloatingView.class));
        ShadowSettings.setCanDrawOverlays(false);
        // With overlay permission withdrawn, a screen-on broadcast must request no start.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());

        // contains() compares with equals, so the receiver the service registered must equal the
        // one ScreenOnOffReceiver.newInstance() returns; after destroy() neither the screen nor
        // the power receiver may remain.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).contains(ScreenOnOffReceiver.newInstance()));
        service.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_DISCONNECTED)));
    }

    private View notificationView(String first, String second) {
        // Inflates the RemoteViews of the last foreground notification into a throwaway
        // FrameLayout so its two text lines can be read and its areas clicked.
        View v = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals(first, ((TextView) v.findViewById(R.id.notification_layout_tv_first)).getText().toString());
        assertEquals(second, ((TextView) v.findViewById(R.id.notification_layout_tv_second)).getText().toString());
        return v;
    }

    private String click(View root, int id) {
        root.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // click is checked against the start it caused.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private FloatingView icon() {
        // Returns the first FloatingView among the overlay windows, or null when the icon is
        // hidden or was never added.
        for (View v : TestHost.overlayWindows()) if (v instanceof FloatingView) return (FloatingView) v;
        return null;
    }

    private static int count(Class<?> type) {
        int n = 0;
        for (View v : TestHost.overlayWindows()) if (type.isInstance(v)) n++;
        return n;
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that come due within the next ms milliseconds and moves the
        // clock on by that much; idle(0) runs only what is already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void touch(View v, int action, long down, float x, float y) {
        // Every event of one gesture shares the same down time, as a real touch sequence does; the
        // event time is the current clock.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void tap(View v) {
        // Down and up at the same spot and the same instant make a tap with no movement and no
        // length, so it can never become a drag or a long press.
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down, 20, 20);
        touch(v, MotionEvent.ACTION_UP, down, 20, 20);
    }
}
