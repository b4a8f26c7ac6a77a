/*
 * Robolectric tests that work the floating icon and its menu buttons the way a user would, then
 * check the device state that follows: wifi, torch, ringer, ring volume, home and camera intents,
 * accessibility global actions, memory cleaning, permission requests and screenshots. start()
 * launches with the overlay permission and runs the service; tap() and click() feed input and then
 * run the main looper so posted work completes. Overlay windows come from TestHost and are told
 * apart by their class.
 */
package com.lornerex;

import android.accessibilityservice.AccessibilityService;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.hardware.camera2.*;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.*;
import android.provider.*;
import android.view.*;
import android.widget.ImageView;

import com.lornerex.activity.*;
import com.lornerex.circularfloatingactionmenu.library.SubActionButton;
import com.lornerex.service.*;
import com.lornerex.view.floatingview.FloatingView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.CAMERA;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private LorneRexService service;

    /**
     * NavigationService.navigationService is static, so without this reset a connection made in
     * one test would carry over into the next.
     */
    @After
    public void disconnectNavigation() {
        NavigationService.navigationService = null;
    }

    /**
     * Starts the app as on a first launch and then drains every started activity, so later checks
     * see only the activities the test itself caused.
     */
    private void start() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        service = TestHost.startService(shadowOf(app).getNextStartedService()).get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /**
     * Each tap is a down and an up at one point 20 ms apart, followed by 50 ms of looper time, so
     * two taps fall well inside the platform's double-tap timeout; the closing second lets any
     * delayed single-tap handling run.
     */
    private void tap(int times) {
        for (int i = 0; i < times; i++) {
            long t = SystemClock.uptimeMillis();
            icon().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            icon().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Returns null when the icon is hidden.
     */
    private View icon() {
        for (View v : TestHost.overlayWindows()) if (v instanceof FloatingView) return v;
        return null;
    }

    /**
     * The slot numbers used below rely on the order in which TestHost reports these windows.
     */
    private List<SubActionButton> buttons() {
        List<SubActionButton> list = new ArrayList<>();
        for (View v : TestHost.overlayWindows()) if (v instanceof SubActionButton) list.add((SubActionButton) v);
        return list;
    }

    /**
     * Runs the looper for a second after the press and returns the button's first child, the view
     * whose alpha, level or rotation the tests read.
     */
    private View click(int slot) { // returns the button's icon
        SubActionButton button = buttons().get(slot);
        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return button.getChildAt(0);
    }

    /**
     * One tap opens the menu, and slot 2 is then treated as the settings panel.
     */
    private void openSettingPanel() {
        tap(1);
        click(2);
    }

    private String nextActivity() {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    /**
     * Wifi starts off, so its icon shows at 0.35 alpha, and one press turns it on and raises the
     * alpha to 1. The torch needs a camera with a flash plus the camera permission. One press on
     * slot 5 moves the ringer from normal to vibrate and sets the image level to 1.
     */
    @Test
    public void settingTogglesChangeDeviceAndButtons() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        ShadowCameraManager cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        cameras.addCamera("0", flash);
        shadowOf(app).grantPermissions(CAMERA);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        notifications.setNotificationPolicyAccessGranted(true);
        start();
        openSettingPanel();

        View wifiIcon = buttons().get(1).getChildAt(0);
        assertEquals(0.35f, wifiIcon.getAlpha(), 0.01f);
        click(1);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(1f, wifiIcon.getAlpha(), 0.01f);

        assertEquals(1f, click(3).getAlpha(), 0.01f);
        assertTrue(cameras.getTorchMode("0"));

        assertEquals(1, ((ImageView) click(5)).getDrawable().getLevel());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // Ring volume 3 becomes 4 after one press, and a long press sets it to the stream's
        // maximum.
        audio.setStreamVolume(STREAM_RING, 3, 0);
        click(7);
        assertEquals(4, audio.getStreamVolume(STREAM_RING));
        buttons().get(7).performLongClick();
        assertEquals(audio.getStreamMaxVolume(STREAM_RING), audio.getStreamVolume(STREAM_RING));
        // A long press on wifi opens the wifi settings instead of toggling.
        buttons().get(1).performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity());

        // Without notification-policy access, slot 8 leaves the volume at its maximum and opens
        // the screen that grants that access; a long press on the ringer likewise keeps vibrate
        // and opens the same screen.
        openSettingPanel();
        notifications.setNotificationPolicyAccessGranted(false);
        click(8);
        assertEquals(audio.getStreamMaxVolume(STREAM_RING), audio.getStreamVolume(STREAM_RING));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity());
        openSettingPanel();
        buttons().get(5).performLongClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity());
    }

    /**
     * Action code 1028 is bound to the double click here, and the final double tap checks it
     * against the still-image camera intent. Slot 0 of the main menu sends a home intent, while
     * slot 8 with no connected NavigationService opens the accessibility settings and shows a
     * toast asking the user to turn the service on.
     */
    @Test
    public void homeCameraAndGlobalActionsViaNavigationServiceElseSettings() throws Exception {
        ((LorneRexApplication) app).setGestureAction("double_click", 1028);
        start();
        tap(1);
        click(0);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        tap(1);
        click(8);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Turn on accessibility"));

        // Marks this app's NavigationService as an enabled accessibility service, then calls the
        // protected onServiceConnected by reflection so that NavigationService.navigationService
        // gets set.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + NavigationService.class.getName());
        NavigationService nav = Robolectric.buildService(NavigationService.class).create().get();
        Method connected = NavigationService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(nav);
        // Once connected, slot 8 and then slot 3 must perform back and lock screen, in that order.
        tap(1);
        click(8);
        tap(1);
        click(3);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(nav).getGlobalActionsPerformed());

        tap(2);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextActivity());
    }

    @Test
    public void clearRamKillsOtherAppsAndSpinsUnlessOptimized() {
        // An earlier test's clean would still count as recent.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // A single process lists another package and this app, so cleaning must kill only
        // com.other and leave the button content turned a full 360 degrees; a second press right
        // after leaves no menu buttons.
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        am.setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("p", 1, new String[]{"com.other", app.getPackageName()})));
        start();
        tap(1);
        View content = click(4);
        assertEquals("com.other", am.getBackgroundPackage());
        assertEquals(360f, content.getRotation(), 0.1f);
        click(4);
        assertTrue(buttons().isEmpty());

        // PhoneBoostActivity cleans on its own and reports the count, so one other package gives
        // "1 apps closed".
        am.setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("q", 2, new String[]{"com.third"})));
        Robolectric.buildActivity(PhoneBoostActivity.class).setup();
        assertEquals("com.third", am.getBackgroundPackage());
        assertEquals("1 apps closed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without the camera permission, the torch button removes every overlay window and starts an
     * activity carrying CAMERA as "permission_extra". RequestPermissionActivity asks for it, and
     * even a denied answer (-1) sends the service a new start request that brings the icon back.
     */
    @Test
    public void missingPermissionHidesIconUntilAnswered() {
        start();
        openSettingPanel();
        click(3);
        assertTrue(TestHost.overlayWindows().isEmpty());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(CAMERA, ask.getStringExtra("permission_extra"));
        RequestPermissionActivity asker = Robolectric.buildActivity(RequestPermissionActivity.class, ask).setup().get();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(asker).getLastRequestedPermission().requestedPermissions);
        asker.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{-1});
        assertNotNull(TestHost.deliverNextStart(service));
        assertNotNull(icon());
    }

    /**
     * The screenshot button hides the icon and starts ScreenShotActivity, which asks for capture
     * through the media projection intent; a cancelled answer sends a start request that restores
     * the icon. saveBitmap writes into the public Pictures directory a file that decodes back to
     * the original width of 4.
     */
    @Test
    public void screenshotHidesIconAsksCaptureSavesPng() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        tap(1);
        click(5);
        assertTrue(TestHost.overlayWindows().isEmpty());
        Intent shot = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), shot.getComponent().getClassName());
        ScreenShotActivity activity = Robolectric.buildActivity(ScreenShotActivity.class, shot).setup().get();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent(), asked.getComponent());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertNotNull(TestHost.deliverNextStart(service));
        assertNotNull(icon());

        File png = ScreenShotActivity.saveBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), png.getParentFile());
        assertEquals(4, BitmapFactory.decodeFile(png.getPath()).getWidth());
    }
}
