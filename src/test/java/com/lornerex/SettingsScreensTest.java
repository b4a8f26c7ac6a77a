/*
 * Walks through the gesture settings, panel settings, guide and new-apps screens, reaching most of
 * them through MainActivity's buttons just as a user would. Picks are made through each screen's
 * own dialogs. The tests then look at the screen's rows, at the values LorneRexApplication
 * reloads, or at the running service when overlay permission allows one to start. Brand-specific
 * guide text is chosen from ShadowBuild's brand, and the guide's launch counting is seen by
 * building MainActivity several times.
 */
package com.lornerex;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.*;
import android.widget.*;

import com.assistivetouch.quicktouch.R;
import com.lornerex.activity.*;
import com.lornerex.constant.ACTION;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final LorneRexApplication app = (LorneRexApplication) RuntimeEnvironment.getApplication();
    /**
     * The guide screen's component, compared with each activity start to see whether a launch
     * opened it.
     */
    private final ComponentName guide = new ComponentName(app, GuildActivity.class);

    @Test
    public void gesturePickIsShownAndWorksAtOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        GestureSettingActivity screen = open(GestureSettingActivity.class, "Gesture settings");
        // Rows are the click, double-click and long-click gestures, in that order, joined with
        // "/".
        assertEquals("Open menu/None/Hide icon", rows(screen));
        // Picking item 2 for the double-click row stores "Hide icon" and closes the dialog; the
        // returned count shows the dialog lists every gesture action.
        assertEquals(ACTION.getActionGestureList().size(), pickGesture(screen, R.id.gesture_double_click_container, 2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Open menu/Hide icon/Hide icon", rows(screen));

        // With overlay permission the pick also asked for a service start; starting it and
        // double-tapping the icon must hide it at once.
        TestHost.startService(shadowOf(app).getNextStartedService());
        View icon = TestHost.overlayWindows().get(0);
        tap(icon);
        tap(icon);
        assertTrue(TestHost.overlayWindows().isEmpty());
    }

    @Test
    public void withoutOverlayPermissionGesturePicksAreStoredPerRowButStartNoService() {
        GestureSettingActivity screen = build(GestureSettingActivity.class);
        // Without overlay permission the picks must be stored per row and start no service: item 0
        // gives "None" and item 1 gives "Open menu", and a freshly built screen shows them.
        pickGesture(screen, R.id.gesture_click_container, 0);
        pickGesture(screen, R.id.gesture_long_click_container, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("None/None/Open menu", rows(build(GestureSettingActivity.class)));
    }

    @Test
    public void backRowAndBackKeyCloseBothScreensWithTheSlideOut() {
        // Covers the two ways of closing each screen: the back row and the back key.
        Activity[] s = {build(GestureSettingActivity.class), build(GestureSettingActivity.class),
                build(PanelSettingActivity.class), build(PanelSettingActivity.class)};
        s[0].findViewById(R.id.display_setting_layout_back_container).performClick();
        s[1].onBackPressed();
        s[2].findViewById(R.id.panel_setting_layout_back_container).performClick();
        s[3].onBackPressed();
        for (Activity screen : s) {
            assertTrue(screen.isFinishing());
            // Every close must use slide_out_right as its exit animation.
            assertEquals(android.R.anim.slide_out_right, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
        }
    }

    @Test
    public void panelSlotPickIsSavedShownAndInTheMenu() {
        ShadowSettings.setCanDrawOverlays(true);
        ViewPager pager = open(PanelSettingActivity.class, "Panel settings").findViewById(R.id.setting_layout_viewpager);
        // The current pager page holds a grid of nine slots, and slot 0 starts as "Home".
        assertEquals(9, grid(pager).getAdapter().getCount());
        assertEquals("Home", cell(grid(pager), 0));
        pickSlot(pager, 0, "Wifi");
        assertEquals("Wifi", cell(grid(pager), 0));

        TestHost.startService(shadowOf(app).getNextStartedService());
        tap(TestHost.overlayWindows().get(0));
        // After the tap the test waits one second for the menu, then checks that its first button
        // shows the icon for the action map entry 1005.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View first = ((ViewGroup) TestHost.overlayWindows().get(1)).getChildAt(0);
        assertSame(ACTION.getActionMap().get(1005).getIcon(), ((ImageView) first).getDrawable());
    }

    @Test
    public void aPickOnTheSettingPageChangesOnlyTheSettingPanel() {
        ViewPager pager = build(PanelSettingActivity.class).findViewById(R.id.setting_layout_viewpager);
        // Page 1 of the pager is the settings panel; the pick there must change that list only,
        // leaving the main list's slot 1 as "Favourites".
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        pickSlot(pager, 1, "Home");
        assertNull(shadowOf(app).getNextStartedService());
        app.loadDataList();
        assertEquals("Home", app.getActionListSetting().get(1).getName());
        assertEquals("Favourites", app.getActionListMain().get(1).getName());
    }

    @Test
    public void guideOpensUntilItsButtonIsPressed() {
        ShadowBuild.setBrand("samsung");
        // The Samsung guide text must show, and pressing the guide's button must stop the next
        // launch from opening it.
        assertTrue(launchOpensGuide());
        GuildActivity screen = build(GuildActivity.class);
        assertEquals(html(R.string.message_autostart_samsung_smart), text(screen, R.id.guild_text));
        screen.findViewById(R.id.guild_button).performClick();
        assertFalse(launchOpensGuide());
    }

    @Test
    public void guideShowsOnTheFirstThreeLaunchesAndTheBrandsText() {
        for (int i = 0; i < 4; i++) {
            // Launches 0 to 2 open the guide and the fourth does not.
            assertEquals(i < 3, launchOpensGuide());
        }
        // Brands are paired with texts by index; "google" has no text of its own and gets the
        // default one.
        String[] brands = {"Xiaomi", "HUAWEI", "OPPO", "google"};
        int[] texts = {R.string.message_autostart_miui_v6, R.string.message_autostart_emui,
                R.string.message_autostart_oppo_coloros2, R.string.guild_default_text};
        for (int i = 0; i < brands.length; i++) {
            ShadowBuild.setBrand(brands[i]);
            assertEquals(html(texts[i]), text(build(GuildActivity.class), R.id.guild_text));
        }
    }

    @Test
    public void bothScreensShowTheNewAppsButtonOpeningTheMakersApps() {
        Activity[] s = {open(GestureSettingActivity.class, "Gesture settings"), open(PanelSettingActivity.class, "Panel settings")};
        for (Activity screen : s) {
            ViewGroup button = screen.findViewById(R.id.bt_new_app_container);
            assertTrue(button.isShown());
            assertTrue(((TextView) button.getChildAt(1)).length() > 0);
            assertTrue(((AnimationDrawable) ((ImageView) button.getChildAt(0)).getDrawable()).isRunning());
            button.performClick();
            // Each screen's button first tries a market search for the maker's apps.
            assertEquals("market://search?q=pub:LorneRex", shadowOf(app).getNextStartedActivity().getDataString());
        }
        String web = "https://play.google.com/store/search?q=pub:LorneRex";
        // With checkActivities on, a start only succeeds when some activity resolves the intent.
        // Only the web address is registered here, so the button must fall back to it.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        s[1].findViewById(R.id.bt_new_app_container).performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    private <T extends Activity> T open(Class<T> screen, String button) {
        View main = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // Drains every activity and service start that MainActivity's setup queued, one per call,
        // so the next start read is the one caused by the click.
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) {
        }
        ArrayList<View> found = new ArrayList<>();
        main.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches the button label, then builds the opened screen
        // with the intent MainActivity sent.
        found.get(0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private <T extends Activity> T build(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private boolean launchOpensGuide() {
        Robolectric.buildActivity(MainActivity.class).setup();
        boolean opened = false;
        // Empties the queue of started activities, true if any of them was the guide.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened |= guide.equals(i.getComponent());
        }
        return opened;
    }

    private String html(int id) {
        // Texts are compared as plain text after HTML parsing, since the screen shows the parsed
        // form.
        return Html.fromHtml(app.getString(id)).toString();
    }

    private static int pickGesture(Activity screen, int row, int position) {
        screen.findViewById(row).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's list is the first child of its content view; clicking by position also
        // passes the position as the item id.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        return list.getCount();
    }

    private static void pickSlot(ViewPager pager, int slot, String action) {
        grid(pager).performItemClick(null, slot, slot);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is found by its label among the dialog's items, then idling lets the pick take
        // effect.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(action));
        ShadowLooper.idleMainLooper();
    }

    private static String rows(Activity s) {
        return text(s, R.id.gesture_click_tv_second) + "/" + text(s, R.id.gesture_double_click_tv_second) + "/"
                + text(s, R.id.gesture_long_click_tv_second);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static GridView grid(ViewPager pager) {
        // Takes the pager child at the current page index; the grid is that page's second child.
        return (GridView) ((ViewGroup) pager.getChildAt(pager.getCurrentItem())).getChildAt(1);
    }

    private static String cell(GridView grid, int i) {
        return ((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString();
    }

    private static void tap(View v) {
        // Both events at time 0 with no movement make a zero-length tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
