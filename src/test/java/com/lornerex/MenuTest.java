/*
 * Checks the menu that a tap on the floating icon opens. The menu has a backdrop window and nine
 * button windows laid out on an arc, and the buttons switch between the main, favourites and
 * settings panels. Each test calls start() to show the icon, then uses touch() or open() to tap
 * it. button(i), click(i) and content(i) reach the menu's windows by their position in TestHost's
 * overlay list, where index 0 is the backdrop and the buttons follow it. Icons are compared by
 * identity against the lists LorneRexApplication holds, so a reload with loadDataList() shows
 * whether a change was stored and not only drawn.
 */
package com.lornerex;

import android.Manifest;
import android.app.Dialog;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.*;
import android.net.wifi.WifiManager;
import android.os.*;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.*;
import android.widget.*;

import com.assistivetouch.quicktouch.R;
import com.lornerex.activity.*;
import com.lornerex.constant.ACTION;
import com.lornerex.database.AppPreferencesUtils;
import com.lornerex.datamodel.ActionItem;
import com.lornerex.dialog.RateStarDialog;
import com.lornerex.service.LorneRexService;
import com.lornerex.view.floatingview.FloatingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * A fake launcher app is registered by installNotes() and picked by pickNotes().
     */
    private static final String PKG = "org.example.notes";
    private static final ComponentName NOTES = new ComponentName(PKG, PKG + ".Main");
    /**
     * A distinct drawable instance, so assertSame can tell the installed app's icon from any
     * other.
     */
    private final Drawable notesIcon = new ColorDrawable(0xFFFF0000);
    private final LorneRexApplication app = (LorneRexApplication) RuntimeEnvironment.getApplication();
    /**
     * The FloatingView captured by start(); later tests compare the overlay list against this
     * exact instance.
     */
    private FloatingView icon;

    @Test
    public void tapOpensNineMainButtonsOnTheArcAtTheChosenSpeed() {
        // The stored display_anim value is written before the service starts. With 3 the test
        // expects the opening animation to take about 550 ms, give or take 60.
        app.getSharedPreferences("lornerex_settings", 0).edit().putInt("display_anim", 3).commit();
        start();
        touch();
        // Runs tasks one at a time so the test stops while the opening animation is still running;
        // idleMainLooper() then runs the remaining frames and the clock advances with them.
        while (!icon.isOpen()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(icon.isAnimating());
        long t = SystemClock.uptimeMillis();
        ShadowLooper.idleMainLooper(); // the clock runs on with the animation's frames
        assertFalse(icon.isAnimating());
        assertEquals(550, SystemClock.uptimeMillis() - t, 60);
        assertEquals(10, TestHost.overlayWindows().size()); // backdrop and buttons
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        int r = px(R.dimen.red_action_menu_radius);
        for (int i = 0; i < 9; i++) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) button(i).getLayoutParams();
            // The nine buttons sit on a half circle around the screen center, with angles -90 +
            // 22.5·i. Button 0 is at -90°, straight above the center by r; button 4 is at 0°, r to
            // the right; button 8 is at +90°, straight below. Each button's center is compared
            // within 1.5 px.
            double a = Math.toRadians(-90 + 22.5 * i);
            assertEquals(m.widthPixels / 2 + r * Math.cos(a), p.x + p.width / 2, 1.5);
            assertEquals(m.heightPixels / 2 + r * Math.sin(a), p.y + p.height / 2, 1.5);
        }
        assertIcons(app.getActionListMain());
    }

    @Test
    public void backdropTapClosesResetsToMainAndAsksForRatingUntilRated() {
        start();
        open();
        // Slot 1 of the main panel switches to another panel, and a backdrop tap afterwards must
        // still close to just the icon and reset the next opening to the main panel.
        click(1);
        click(-1); // the backdrop
        assertEquals(Collections.singletonList((View) icon), TestHost.overlayWindows());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateStarDialog && dialog.isShowing());
        // The rating dialog is shown as an application overlay so it can appear without an
        // activity.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        open();
        assertIcons(app.getActionListMain());
        ArrayList<View> rate = new ArrayList<>();
        // findViewsWithText matches parts of the text and ignores case, so several views may
        // match; the last match is clicked.
        dialog.getWindow().getDecorView().findViewsWithText(rate, "Rate", View.FIND_VIEWS_WITH_TEXT);
        rate.get(rate.size() - 1).performClick();
        assertTrue(AppPreferencesUtils.getInstance(app).getBoolean("is_rated", false));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // Once rated, closing the menu again must not create a new dialog, so the latest dialog is
        // still the old one.
        click(-1);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void panelButtonsSwitchIconsMarginsAndCheckedLook() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        int normal = px(R.dimen.blue_sub_action_button_content_margin);
        int apps = px(R.dimen.blue_sub_action_button_content_margin_apps);
        start();
        open();
        // Slot 2 of the main panel opens the settings panel. There, slot 0 uses the app-icon
        // margin and slot 1 the normal one; the wifi icon is dimmed and the rotate icon sits at
        // drawable level 1.
        click(2);
        assertIcons(app.getActionListSetting());
        assertEquals(apps, margin(0));
        assertEquals(normal, margin(1));
        assertTrue(content(1).getAlpha() < content(0).getAlpha()); // wifi off
        assertEquals(1, content(4).getDrawable().getLevel()); // auto rotate on
        click(0);
        assertIcons(app.getActionListMain());
        assertEquals(1f, content(1).getAlpha(), 0);
        View favourites = button(1), main = button(0);
        favourites.performClick();
        // The second click lands while the menu is still moving to the favourites panel and must
        // be ignored, so after settling the favourites panel shows, with the app margin on all
        // nine slots.
        main.performClick(); // dropped: the menu still moves
        settle();
        assertIcons(app.getActionListFavor());
        for (int i = 0; i < 9; i++) {
            assertEquals(apps, margin(i));
        }
        click(0);
        assertIcons(app.getActionListMain());
    }

    @Test
    public void addedFavouriteShowsIsKeptLaunchesAndLongPressRemovesIt() {
        installNotes();
        LorneRexService service = start();
        open();
        click(1);
        click(2);
        // The empty favourites slot starts a picker whose pos extra carries the slot index, here
        // 2.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(2, pick.getIntExtra("pos", -1));
        pickNotes(pick);
        // The pick comes back to the service as a start request, which deliverNextStart hands
        // over.
        TestHost.deliverNextStart(service);
        settle();
        assertSame(notesIcon, content(2).getDrawable());
        app.loadDataList();
        assertEquals(PKG, app.getActionListFavor().get(2).getPackageName());
        click(2);
        assertEquals(NOTES, shadowOf(app).getNextStartedActivity().getComponent());
        open();
        click(1);
        // A long press clears the slot back to the ADD_APP entry on screen and in storage.
        button(2).performLongClick();
        assertSame(ACTION.ADD_APP.getIcon(), content(2).getDrawable());
        app.loadDataList();
        assertSame(ACTION.ADD_APP, app.getActionListFavor().get(2));
    }

    @Test
    public void allAppsGestureLaunchesThePickedApp() {
        installNotes();
        // With this one_click value a tap must itself start the app picker, and the picked app is
        // launched directly with no service start.
        app.setGestureAction("one_click", 1020);
        start();
        open();
        pickNotes(shadowOf(app).getNextStartedActivity());
        assertEquals(NOTES, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterPermissionRequestOrScreenshotALaterActionShowsTheIcon() {
        LorneRexService service = start();
        // The first round runs without storage permission and gets RequestPermissionActivity; the
        // second, with it, gets ScreenShotActivity. Both must take every overlay window away.
        for (boolean granted : new boolean[]{false, true}) {
            if (granted) {
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Clears starts left by the previous round so the check below sees only this round's
            // activity.
            shadowOf(app).clearNextStartedActivities();
            open();
            click(5);
            assertEquals((granted ? ScreenShotActivity.class : RequestPermissionActivity.class).getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(TestHost.overlayWindows().isEmpty());
            // After the start command, opening the menu and choosing main slot 0 must leave
            // exactly the original icon window on screen.
            service.onStartCommand(new Intent(app, LorneRexService.class), 0, 9);
            open();
            click(0);
            assertEquals(Collections.singletonList((View) icon), TestHost.overlayWindows());
        }
    }

    @Test
    public void screenshotFromAGestureLeavesTheNextMenuCloseShowingTheIcon() {
        // A double tap takes a screenshot here; the menu opened after the next start command must
        // then close back to the icon alone.
        app.setGestureAction("double_click", 1021);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LorneRexService service = start();
        touch();
        touch();
        settle();
        assertEquals(ScreenShotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.onStartCommand(new Intent(app, LorneRexService.class), 0, 9);
        open();
        click(-1);
        assertEquals(Collections.singletonList((View) icon), TestHost.overlayWindows());
    }

    @Test
    public void screenGoingOffWithTheMenuOpenLeavesOnlyTheIcon() {
        LorneRexService service = start();
        open();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The start request caused by the screen-off broadcast is delivered while the menu is
        // open, and only the icon must remain.
        TestHost.deliverNextStart(service);
        assertEquals(Collections.singletonList((View) icon), TestHost.overlayWindows());
    }

    private LorneRexService start() {
        ShadowSettings.setCanDrawOverlays(true);
        LorneRexService service = TestHost.startService(new Intent(app, LorneRexService.class)).get();
        // The icon is the first window the service adds.
        icon = (FloatingView) TestHost.overlayWindows().get(0);
        return service;
    }

    private void touch() {
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private void open() {
        touch();
        // Waits out the double-tap timeout so the tap counts as single, plus 1000 ms for the menu
        // to finish opening.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 1000, MILLISECONDS);
    }

    private void settle() {
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
    }

    private ViewGroup button(int i) {
        // Offset by one because window 0 is the backdrop; button(-1) returns the backdrop itself.
        return (ViewGroup) TestHost.overlayWindows().get(i + 1);
    }

    private void click(int i) {
        button(i).performClick();
        settle();
    }

    private ImageView content(int i) {
        // Each button is a container whose first child is the ImageView showing the action's icon.
        return (ImageView) button(i).getChildAt(0);
    }

    private int px(int dimen) {
        return app.getResources().getDimensionPixelSize(dimen);
    }

    private int margin(int i) {
        return ((FrameLayout.LayoutParams) content(i).getLayoutParams()).leftMargin;
    }

    private void assertIcons(List<ActionItem> items) {
        for (int i = 0; i < 9; i++) {
            // Checks all nine slots by identity, so a drawable that only looks the same would
            // fail.
            assertSame(items.get(i).getIcon(), content(i).getDrawable());
        }
    }

    private void installNotes() {
        // Adds a launcher activity and an app icon to Robolectric's package manager so the app
        // list can find the notes app.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(NOTES);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(NOTES, filter);
        pm.setApplicationIcon(PKG, notesIcon);
    }

    private void pickNotes(Intent pick) {
        // Builds the picker with the intent the app started, reads its ListView of ResolveInfo
        // rows, and clicks each row that belongs to the notes package.
        ListView list = (ListView) shadowOf(Robolectric.buildActivity(AllAppActivity.class, pick).setup().get()).getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            if (PKG.equals(((ResolveInfo) list.getItemAtPosition(i)).activityInfo.packageName)) {
                list.performItemClick(null, i, i);
            }
        }
    }
}
