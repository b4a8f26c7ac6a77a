/*
 * Runs the floating touch button as a foreground service. It puts a draggable icon in a system
 * overlay window, maps tap, double tap and long press on that icon to action codes, and attaches a
 * half-circle menu of nine buttons whose contents switch between a main list, a favourites list
 * and a settings list. Each start command reloads the lists, gesture codes and look settings from
 * the application object and rebuilds the whole menu, so onStartCommand must run before any click
 * handler or refresh method. The buttons and actionListCurrent are matched by index:
 * refreshMenuIcon draws from that list, and the click handlers look up the item by button
 * position. Hiding the icon swaps in a notification that brings it back, and actions that need a
 * permission or the accessibility service hand off to an activity or a settings screen.
 */
package com.lornerex.service;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.assistivetouch.quicktouch.R;
import com.lornerex.LorneRexApplication;
import com.lornerex.activity.AllAppActivity;
import com.lornerex.activity.HideIconActivity;
import com.lornerex.activity.MainActivity;
import com.lornerex.activity.PhoneBoostActivity;
import com.lornerex.activity.RequestPermissionActivity;
import com.lornerex.activity.ScreenShotActivity;
import com.lornerex.activity.ShowIconActivity;
import com.lornerex.circularfloatingactionmenu.library.FloatingActionMenu;
import com.lornerex.circularfloatingactionmenu.library.SubActionButton;
import com.lornerex.constant.ACTION;
import com.lornerex.constant.Constants;
import com.lornerex.controller.ClearRamController;
import com.lornerex.controller.Controller;
import com.lornerex.controller.LockScreenController;
import com.lornerex.database.AppPreferencesUtils;
import com.lornerex.datamodel.ActionItem;
import com.lornerex.datamodel.AppInfo;
import com.lornerex.datamodel.GestureListener;
import com.lornerex.dialog.ExitDialog;
import com.lornerex.dialog.RateStarDialog;
import com.lornerex.util.AppUtils;
import com.lornerex.util.LogUtils;
import com.lornerex.util.ToastUtils;
import com.lornerex.util.Utils;
import com.lornerex.view.floatingview.FloatingView;
import com.lornerex.view.floatingview.FloatingViewListener;
import com.lornerex.view.floatingview.FloatingViewManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Also acts as the FloatingViewListener of its own FloatingViewManager, so the manager's finish
 * callback stops this service.
 */
public class LorneRexService extends Service implements FloatingViewListener {


    /**
     * Foreground id used while the icon is shown; the hiding paths call startForeground with 101
     * and notificationHide instead.
     */
    private static final int NOTIFICATION_ID = 9083150;
    private FloatingViewManager mFloatingViewManager;
    private FloatingActionMenu mFloatingActionMenu;
    /**
     * Set by createScreenShot and requestPermission just before they close the menu, read and
     * cleared in onMenuClosed, and reset on every start command.
     */
    private boolean isDontShowIconWhenPopupDismiss = false;

    /**
     * Items behind the nine buttons right now, item i driving button i. It is refilled by copying
     * one of the three lists below and must hold at least SIZE items before refreshMenuIcon or
     * refreshActionChecked run; the constructor numbers are only initial capacities.
     */
    private ArrayList<ActionItem> actionListCurrent = new ArrayList<>(8);
    /**
     * The three list fields are replaced in onStartCommand by whatever the application object
     * returns. The favourites list is also edited in place by the add-app and remove-app paths and
     * saved under list_favor.
     */
    private ArrayList<ActionItem> actionListMain = new ArrayList<>(9);
    private ArrayList<ActionItem> actionListFavor = new ArrayList<>(9);
    private ArrayList<ActionItem> actionListSetting = new ArrayList<>(9);
    /**
     * One content ImageView per button, at the same index as arrSubActionButtons; refreshMenuIcon
     * sets their icons and rotation.
     */
    private ArrayList<ImageView> arrImageViews = new ArrayList<>(9);
    /**
     * Menu buttons in slot order; the click and long-click handlers find a slot by scanning this
     * list for the clicked view.
     */
    private ArrayList<SubActionButton> arrSubActionButtons = new ArrayList<>(8);

    /**
     * The value in mCurrentType records which list actionListCurrent was copied from. An outside
     * dismissal resets anything other than TYPE_MAIN back to main, and TYPE_FAVOR makes
     * refreshActionChecked mark every button checked.
     */
    private static final int TYPE_MAIN = 1;
    private static final int TYPE_FAVOR = 2;
    private static final int TYPE_SETTING = 3;
    private int mCurrentType = TYPE_MAIN;

    /**
     * Both notifications are built once in onCreate. In the shown variant, tapping the main area
     * opens MainActivity; in the hidden variant, it brings the icon back.
     */
    private Notification notificationShow;
    private Notification notificationHide;

    private Controller mController;
    private LorneRexApplication mApp;
    public static String INTENT_FLOATING = "floating";

    private IBinder mChatHeadServiceBinder;
    private FloatingView floatingView;
    /**
     * Margins for the content inside a button: blueContentParams for system actions,
     * blueContentParamsApps for app-type codes 2000, 1013, 1011 and 1014, as refreshMenuIcon
     * chooses.
     */
    private FrameLayout.LayoutParams blueContentParams;
    private FrameLayout.LayoutParams blueContentParamsApps;

    /**
     * One options object is reused for every addViewToWindow call in onStartCommand.
     */
    private FloatingViewManager.Options options;
    private FrameLayout floatingViewContent;
    private ImageView floatingViewIcon;

    /**
     * Look settings read from the application object and converted in onStartCommand before use.
     */
    private int displaySize;
    private int displayAnim;
    private float displayAlpha;
    private int displayColor;

    private ExitDialog exitDialog;

    /**
     * Binder returned by onBind. It holds the service only weakly, so getService can return null
     * once the service object is no longer reachable elsewhere.
     */
    public static class ChatHeadServiceBinder extends Binder {
        private final WeakReference<LorneRexService> mService;

        ChatHeadServiceBinder(LorneRexService service) {
            mService = new WeakReference<LorneRexService>(service);
        }

        public LorneRexService getService() {
            return mService.get();
        }
    }


    /**
     * Action codes that doAction runs for a single tap, a double tap and a long press. The
     * defaults hold only until onStartCommand loads the one_click, double_click and long_press
     * settings.
     */
    private int gestureOneAction = 1026;
    private int gestureDoubleAction   = 1029;
    private int gestureLongAction =  1027;

    /**
     * Gives other classes the double-tap code, which is the loaded setting once a start command
     * has run.
     */
    public int getGestureDoubleAction() {
        return gestureDoubleAction;
    }

    /**
     * Channel used on Android 8 and later; getNotification calls AppUtils.createChanelID before
     * each use.
     */
    public static final String CHANNEL_ID = "quick_channel_01";

    /**
     * Builds the parts that last across start commands: the controller, both notifications, the
     * binder, and the inflated icon view with its gesture listeners. It also creates the window
     * manager and its options and, on Android 8 and later, registers the two receivers; the menu
     * itself is built only in onStartCommand.
     */
    @Override
    public void onCreate() {
        mController = new Controller(LorneRexService.this);
        initNotification();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getMetrics(metrics);

        mChatHeadServiceBinder = new LorneRexService.ChatHeadServiceBinder(this);
        // Inflated with no parent, so the root's XML layout params are ignored; FloatingView
        // receives the view as a child below.
        floatingViewContent = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.f_widget_chathead, null, false);
        floatingViewIcon = floatingViewContent.findViewById(R.id.chatheadview_bg);

        //init floating view
        floatingView = new FloatingView(this);
        floatingView.addView(floatingViewContent);

        // Tap and double tap go through GestureListener and long press through its own listener.
        // All three call doAction with whatever code the matching field holds at the moment of the
        // gesture, so reloading those fields changes behaviour without new listeners.
        floatingView.setOnClickListener(new GestureListener(this) {
            @Override
            public void onViewDoubleClick(FloatingView floatingView) {
                doAction(gestureDoubleAction);
            }

            @Override
            public void onViewClick(FloatingView floatingView) {
                doAction(gestureOneAction);
            }
        });


        floatingView.setOnLongPressListener(new FloatingView.OnLongPressListener() {
            @Override
            public void onLongPress(FloatingView view) {
                doAction(gestureLongAction);
            }
        });
        mFloatingViewManager = new FloatingViewManager(this, this);
        options = new FloatingViewManager.Options();
        options.shape = 1.0f;
        // Screen on/off and power connect/disconnect broadcasts are registered only on Android 8
        // and later, and destroyView unregisters them under the same check.
        if (Utils.isAndroid26()) {
            IntentFilter intent = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intent.addAction(Intent.ACTION_SCREEN_OFF);
            intent.setPriority(Integer.MAX_VALUE);
            registerReceiver(ScreenOnOffReceiver.newInstance(), intent );

            IntentFilter intentBattery = new IntentFilter();
            intentBattery.addAction(Intent.ACTION_POWER_CONNECTED);
            intentBattery.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(PlugInControlReceiver.newInstance(), intentBattery);
        }

        super.onCreate();
    }

    /**
     * Built once per service instance, so a change to getNotification shows only after the service
     * is created again.
     */
    private void initNotification() {
        this.notificationShow = getNotification(true);
        this.notificationHide = getNotification(false);
    }

    /**
     * On each start, the method stops early without the overlay permission, re-adds the icon
     * window, reloads data and gesture codes, applies the look settings and rebuilds all nine
     * buttons and the menu. It then handles an added favourite app, a hide request or a stop
     * request carried by the intent. A null intent counts as show-icon with no extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TEST", "Received Start Foreground Intent ");
        // A missing extra and a null intent both mean visible; only an explicit false hides the
        // icon at the end.
        boolean isVisibleController = intent != null ? intent.getBooleanExtra(Constants.SHOW_ICON_EXTRA,true) : true;
        // Without the overlay permission nothing is added. On Android 8 and later, the
        // notification is posted before stopping, which the platform requires of a service started
        // with startForegroundService.
        if (!MainActivity.isSystemAlertPermissionGranted(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, notificationShow);
            }
            stopForeground(true);
            stopSelf();
            return START_STICKY;
        }

        // A menu left open (say the screen went off) would keep its buttons and backdrop on screen
        // once the menu is rebuilt below, so it is closed first.
        if (mFloatingActionMenu != null) {
            mFloatingActionMenu.close(false, true);
        }
        // If adding fails, every view is removed and the add is tried once more; a second failure
        // is not caught.
        try {
            mFloatingViewManager.addViewToWindow(floatingView, options);
            floatingView.setScale(FloatingView.SCALE_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager.addViewToWindow(floatingView, options);
            floatingView.setScale(FloatingView.SCALE_NORMAL);
        }


        // mApp is first set here, after the permission check, so onDestroy skips saving when the
        // service stopped before this point.
        mApp = (LorneRexApplication) getApplicationContext();
        mApp.loadDataList();

        gestureOneAction = mApp.getGestureAction("one_click");
        gestureDoubleAction = mApp.getGestureAction("double_click");
        gestureLongAction = mApp.getGestureAction("long_press");


        // actionListCurrent receives a fresh copy of the main list's entries; the ActionItem
        // objects themselves are shared with the source list.
        actionListMain = mApp.getActionListMain();
        actionListFavor = mApp.getActionListFavor();
        actionListSetting = mApp.getActionListSetting();

        actionListCurrent.clear();
        actionListCurrent.addAll(actionListMain);

        // The stored theme index picks the icon resource out of the theme list.
        this.floatingViewIcon.setImageResource(mApp.getThemeList().get(mApp.getDisplayTheme()));

        displayAnim = mApp.getDisplayAnim();
        // The stored size is offset by 50, so a setting of 30 gives 80.
        displaySize = mApp.getDisplaySize() + 50;
        // The alpha setting is shifted by 10 and scaled to a fraction: a setting of 90 gives 1.0f
        // and a setting of 0 gives 0.1f.
        displayAlpha = ( mApp.getDisplayAlpha() +10)/100f;
        displayColor = mApp.getDisplayBackground();

        this.floatingView.updateDisplay(displaySize,displayAlpha);

        Log.d("TEST", "actionListCurrent: " + actionListCurrent.size());
        startForeground(NOTIFICATION_ID, notificationShow);
        // A rebuilt menu always starts on the main list.
        mCurrentType = TYPE_MAIN;
        // The menu is rebuilt closed below, so no dismissal is left for a screenshot or permission
        // request that a gesture made while the menu was not open.
        isDontShowIconWhenPopupDismiss = false;

        // All these dimensions are in pixels: the arc radius, the size of the button params, the
        // two content margins, and the size each button is given when added to the menu.
        int radius = getResources().getDimensionPixelSize(R.dimen.red_action_menu_radius);
        final int itemSizeBlue = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_content_margin);
        int marginApps = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_content_margin_apps);
        int itemSize = getResources().getDimensionPixelSize(R.dimen.sub_action_button_size);

        LayerDrawable layerDrawableNormal = (LayerDrawable) getResources().getDrawable(R.drawable.sub_icon_menu_bg_normal);
        GradientDrawable gradientDrawableNormal = (GradientDrawable) layerDrawableNormal.findDrawableByLayerId(R.id.sub_icon_menu_shape_normal);
        // Subtracting in the top byte lowers the ARGB alpha. A color of 0xFF2196F3 gives
        // 0xDC2196F3 for the normal state and 0xED2196F3 for the pressed one, so the pressed state
        // is more opaque.
        gradientDrawableNormal.setColor(this.displayColor - 0x23000000);

        LayerDrawable layerDrawablePressed =  (LayerDrawable) getResources().getDrawable(R.drawable.sub_icon_menu_bg_pressed);
        GradientDrawable gradientDrawablePressed = (GradientDrawable) layerDrawablePressed.findDrawableByLayerId(R.id.sub_icon_menu_shape_pressed);
        gradientDrawablePressed.setColor(this.displayColor - 0x12000000);

        // The pressed state must be added before the empty state set, because StateListDrawable
        // picks the first match and the empty set matches every state.
        StateListDrawable stateListDrawableNormal = new StateListDrawable();
        stateListDrawableNormal.addState(new int[]{android.R.attr.state_pressed}, layerDrawablePressed);
        stateListDrawableNormal.addState(new int[]{}, layerDrawableNormal);

        SubActionButton.Builder subBuilder = new SubActionButton.Builder(this);
        subBuilder.setBackgroundDrawable(stateListDrawableNormal);
        // This one StateListDrawable instance is shared by the floating view's setting button and
        // by every button built from subBuilder.
        this.floatingView.setSettingButtonBackground(stateListDrawableNormal);

        blueContentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        blueContentParams.setMargins(margin, margin, margin, margin);

        blueContentParamsApps = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        blueContentParamsApps.setMargins(marginApps, marginApps, marginApps, marginApps);

        // The builder is reused, so all nine buttons get the same size params and background.
        subBuilder.setLayoutParams(new FrameLayout.LayoutParams(itemSizeBlue, itemSizeBlue));
        // These lists persist across start commands, so they are cleared before refilling;
        // otherwise new indices would point at buttons of the previous menu.
        arrImageViews.clear();
        arrSubActionButtons.clear();


        // Views are created first so the next loop can wrap view i into button i; add(i, ...) on
        // the emptied list simply appends in order.
        for (int i = 0; i < SIZE; i++) {
            ImageView iconContent = new ImageView(this);
            arrImageViews.add(iconContent);
        }
        for (int i = 0; i < SIZE; i++) {
            SubActionButton button = subBuilder.setContentView(arrImageViews.get(i), blueContentParams).build();
            arrSubActionButtons.add(i, button);
        }

        FloatingActionMenu.Builder builder = new FloatingActionMenu.Builder(this, true);

        // Buttons spread over an arc from -90 to 90 degrees around the floating view, drawn as a
        // system overlay.
        builder.setRadius(radius)
                .setStartAngle(-90)
                .setSystemOverlay(true)
                .setEndAngle(90)
                .attachTo(floatingView);
        for (int i = 0; i < SIZE; i++) {
            builder.addSubActionView(arrSubActionButtons.get(i), itemSize, itemSize);
        }
        mFloatingActionMenu = builder.build();
        // Animation speed comes from the stored display setting.
        mFloatingActionMenu.updateAnimSpeed(this.displayAnim);





        // Opening expands the floating window and then pulls each button's on/off state from the
        // controllers.
        mFloatingActionMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                if (mFloatingViewManager != null) {
                    mFloatingViewManager.open();
                }
                refreshActionChecked();

            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu, boolean  isDismissedByTouchOutside) {
                // Only dismissals reported as touch-outside are handled; any other close leaves
                // the list and the icon as they are.
                if (isDismissedByTouchOutside) {
                    // The flag is set only by the screenshot and permission paths. It keeps the
                    // floating icon hidden for the one dismissal that follows and is cleared there.
                    if (isDontShowIconWhenPopupDismiss) {
                        isDontShowIconWhenPopupDismiss = false;
                        if (mFloatingViewManager != null) {
                            mFloatingViewManager.close(false);
                        }
                    } else {
                        // A normal outside dismissal shrinks the window back and returns to the
                        // main list with default content margins. It then redraws the icons and
                        // offers the rating dialog.
                        if (mFloatingViewManager != null) {
                            mFloatingViewManager.close(true);
                        }
                        if (mCurrentType != TYPE_MAIN) {
                            actionListCurrent.clear();
                            actionListCurrent.addAll(actionListMain);
                            mCurrentType = TYPE_MAIN;

                            for (SubActionButton view : arrSubActionButtons) {
                                view.updateView(blueContentParams);

                            }

                            refreshMenuIcon();

                        }
                        // The rating dialog is built again on every such dismissal until is_rated
                        // is stored as true.
                        boolean isRated = AppPreferencesUtils.getInstance(LorneRexService.this).getBoolean("is_rated", false);
                        if (!isRated) {
                            new RateStarDialog(LorneRexService.this);
                        }
                    }
                }
            }

        });
        // The same two listener instances serve every button and tell buttons apart by their
        // index.
        for (int i = 0; i < SIZE; i++) {
            arrSubActionButtons.get(i).setOnClickListener(mOnClickListener);
            arrSubActionButtons.get(i).setOnLongClickListener(mOnLongClickListener);
        }

        // Draws the main list into the fresh buttons; this needs actionListCurrent to hold SIZE
        // items.
        refreshMenuIcon();

        // The 1013 add-app click opens AllAppActivity with the slot index in pos. When an intent
        // comes back here with add_app_key, that app is put into that favourites slot as an action
        // 2000 item, list_favor is saved, and the menu opens on favourites.
        if (intent != null) {
            AppInfo appInfo = intent.getParcelableExtra("add_app_key");
            int position = intent.getIntExtra("pos", 0);
            Log.i("TEST", "Add App " + (appInfo != null) + "pos: " + position);
            if (appInfo != null) {
                Drawable icon = null;
                try {
                    icon = getPackageManager().getApplicationIcon(appInfo.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (icon != null) {
                    // The slot is replaced only if the app icon loads. For a missing package, the
                    // list stays unchanged but is still saved and shown. A missing pos extra means
                    // slot 0.
                    actionListFavor.remove(position);
                    actionListFavor.add(position, new ActionItem(2000, appInfo.getName(), icon, 1, appInfo.getPackageName()));
                }
                LogUtils.showLogList("startCommand", actionListFavor);
                mApp.saveList("list_favor", actionListFavor);
                setListViewDisplay(TYPE_FAVOR);
            }

        }

        // This runs after startForeground has posted notificationShow, so hiding replaces the
        // shown notification with the hidden one.
        if(!isVisibleController){
            hideIconToNotification();
        }
        // A matching action stops the service only after the full rebuild above, and START_STICKY
        // is still returned.
        if (intent != null && intent.getAction() != null && intent.getAction()
                .equals("com.truiton.foregroundservice.action.stopforeground")) {
            Log.i("TEST", "Received Stop Foreground Intent");
            stopForeground(true);
            stopSelf();
        }

        Log.i("TEST", "arrSubActionButtons: " + arrSubActionButtons.size());
        return START_STICKY;
    }

    /**
     * Removes every overlay window through destroyView, which also releases the flashlight and, on
     * Android 8 and later, unregisters the receivers. It then switches the floating view to its
     * hidden state, posts the hidden notification under id 101, and vibrates for 50 ms, using
     * VibrationEffect on Android 8 and later and the older int overload below that.
     */
    public void hideIconToNotification() {
        destroyView();
        floatingView.hidenIconToNotification();
        startForeground(101, notificationHide);

        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));

        } else {
            vibrator.vibrate(50);
        }
    }

    /**
     * Favourites are saved only if a start command got past the permission check and set mApp. The
     * manager is nulled after destroyView, so later null checks skip it.
     */
    @Override
    public void onDestroy() {
        if (mApp != null) {
            LogUtils.showLogList("onDestroy", actionListFavor);
            mApp.saveList("list_favor", actionListFavor);
        }
        super.onDestroy();
        destroyView();
        mFloatingViewManager=null;


    }

    /**
     * Tears down everything tied to showing the icon. Each step catches its own exceptions so one
     * failure does not skip the rest. unregisterReceiver throws for a receiver that is not
     * registered, so both calls succeed only if newInstance returns the instances registered in
     * onCreate.
     */
    private void destroyView() {
        if (mFloatingViewManager != null) {
            try {
                mFloatingViewManager.removeAllViewToWindow();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }

        try {
            // The flashlight controller releases its resources and its state is refreshed whenever
            // the icon is hidden or the service ends.
            mController.getFlashlightController().release();
            mController.refreshFlashlight(true);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (Utils.isAndroid26()) {
            try {

                unregisterReceiver(ScreenOnOffReceiver.newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                unregisterReceiver(PlugInControlReceiver.newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every client receives the same binder built in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mChatHeadServiceBinder;
    }

    /**
     * The FloatingViewManager calls this through the listener interface; stopSelf then leads to
     * onDestroy.
     */
    @Override
    public void onFinishFloatingView() {
        stopSelf();
    }


    /**
     * Removes all views without the exception guard used in destroyView, then nulls the manager so
     * the menu listener's null checks skip it.
     */
    private void destroy_2() {
        if (mFloatingViewManager != null) {
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager = null;
        }
    }

    /**
     * A minimal ongoing, lowest-priority service notification that opens MainActivity; unlike
     * getNotification, it sets no channel.
     */
    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_panorama_fish_eye_white_24dp);
        builder.setContentTitle(getResources().getString(com.wang.avi.R.string.app_name) + " is running");
        builder.setContentText("Touch to open");
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    /**
     * Finds the clicked button's slot by scanning arrSubActionButtons and runs the item at the
     * same index in actionListCurrent, so the list and the buttons must stay aligned. A view not
     * found in the list falls back to slot 0.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = 0;
            for (int i = 0; i < arrSubActionButtons.size(); i++) {
                if (arrSubActionButtons.get(i).equals(v)) {
                    pos = i;
                    break;
                }
            }
            ActionItem actionItem = actionListCurrent.get(pos);
            if (actionItem != null) {
                Log.d("TEST", "OnClick: " + pos + " action: " + actionItem.getAction());
                // Actions that leave the current screen close the menu first. Toggles such as
                // wifi, rotate, sound, bluetooth, flashlight and brightness keep it open and
                // update the button in place. Codes 1003, 1011, 1014 and 1001 swap the menu
                // contents.
                switch (actionItem.getAction()) {

                    case 1000: // home
                        mFloatingActionMenu.close(false, true);

                       mController.getHomePressController().handleHomePress();
                        break;
                    case 1018: // notifications
                        mFloatingActionMenu.close(false, true);
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                        break;
                    case 1021: // screenshot
                        createScreenShot();
                        break;
                    case 1002: // lock screen
                        mFloatingActionMenu.close(false, true);
                        new LockScreenController(LorneRexService.this).handleClickLockScreen();
                        break;

                    case 1005: // wifi
                        // The controller is refreshed first, then setWifi receives the item's
                        // checked value. refreshAll then pushes that value to every equal item in
                        // the current list and to its button.
                        mController.refreshWifi(false);
                        mController.getWifiController().setWifi(actionItem.isChecked());
                        refreshAll(actionItem);
                        break;
                    case 1008: // auto rotate
                        // Rotate shows an image level instead of a checked flag, set directly on
                        // the clicked button.
                        mController.refreshRotate(false);
                        mController.getRotateController().setRotateSetting(actionItem.isChecked());

                        ((SubActionButton) v).setImageLevel(actionItem.isChecked());
                        break;
                    case 1015: // volume up
                        // Sound actions need do-not-disturb policy access on Android 6 and later;
                        // without it, checkDisturbPermission opens the settings screen and nothing
                        // changes.
                        if(checkDisturbPermission()) {
                        mController.getSoundModeController().volumeUp();
                        mController.refreshSoundMode();}
                        break;
                    case 1016: // volume down
                        if(checkDisturbPermission()) {
                            mController.getSoundModeController().volumeDown();
                            mController.refreshSoundMode();
                        }
                        break;
                    case 1012: // sound mode
                        if(checkDisturbPermission()) {
                            mController.getSoundModeController().changeSoundMode();
                            mController.refreshSoundMode();
                            ((SubActionButton) v).setImageLevel(actionItem.isChecked());
                        }
                        break;
                    case 1007: // bluetooth
                        mController.refreshBluetooth(false);
                        mController.getBlueToothController().setBluetooth(actionItem.isChecked());
                        refreshAll(actionItem);
                        break;
                    case 1010: // flashlight
                        // Without camera permission the icon is hidden and
                        // RequestPermissionActivity starts instead of toggling the light.
                        if(AppUtils.checkPermission(LorneRexService.this,Manifest.permission.CAMERA)){
                            if (!mController.getFlashlightController().isFlashOn()) {
                                mController.getFlashlightController().setFlashlight(true);
                            } else {
                                mController.getFlashlightController().setFlashlight(false);
                            }
                            mController.refreshFlashlight(false);
                        } else{
                            requestPermission(Manifest.permission.CAMERA);
                        }

                        break;
                    case 1025: // mobile data
                        mFloatingActionMenu.close(false, true);
                        mController.gotoMobileDataSetting();
                        break;
                    case 1017: // brightness
                        // The brightness step returns the new level, which is stored in the item
                        // and shown as the button's image level.
                        actionItem.setChecked(mController.getBrightnessController().switchBrighness());
                        ((SubActionButton) v).setImageLevel(actionItem.isChecked());
                        break;
                    case 1006: // airplane mode
                        mFloatingActionMenu.close(false, true);
                        mController.getAirPlaneModeController().gotoAirplaneSetting();
                        break;
                    case 1004: // location
                        mFloatingActionMenu.close(false, true);
                        mController.getLocationController().gotoLocationSetting();
                        break;

                    // A favourite slot stores the package name of the app it launches.
                    case 2000: // favourite app
                        mFloatingActionMenu.close(false, true);
                        mController.getLauchAppController().launchApp(actionItem.getPackageName());
                        break;
                    case 1009: // clean ram
                        // If RAM is not yet optimized, the button plays its clean animation and
                        // the menu stays open; otherwise the menu closes. cleanRam runs in both
                        // cases.
                        if(!ClearRamController.isOptimized()){
                            ((SubActionButton) v).startCleaAnim();
                        }else{
                            mFloatingActionMenu.close(false, true);
                        }
                        mController.getClearRamController().cleanRam(false);

                        break;
                    // This slot's index is passed on so the chosen app returns to the same slot in
                    // onStartCommand.
                    case 1013: { // add app
                        mFloatingActionMenu.close(false, true);
                        Intent intent = new Intent(LorneRexService.this, AllAppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("pos", pos);
                        startActivity(intent);
                        break;
                    }
                    case 1019: // recents
                        mFloatingActionMenu.close(false, true);
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                        break;
                    case 1020: { // all apps
                        mFloatingActionMenu.close(false, true);
                        Intent intent = new Intent(LorneRexService.this, AllAppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("lauch_app", true);
                        startActivity(intent);
                        break;
                    }
                    case 1022: // back
                        mFloatingActionMenu.close(false, true);
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                        break;
                    case 1023: // power dialog
                        mFloatingActionMenu.close(false, true);
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                        break;

                    // Switches the list: 1003 opens favourites, 1011 and 1014 return to main, and
                    // 1001 opens settings. setListViewDisplay ignores these while the menu is
                    // animating.
                    case 1003:
                        setListViewDisplay(TYPE_FAVOR);
                        break;
                    case 1011:
                    case 1014:
                        setListViewDisplay(TYPE_MAIN);
                        break;
                    case 1001:
                        setListViewDisplay(TYPE_SETTING);
                        break;
                }
            }
        }
    };

    /**
     * Uses the same slot lookup as clicks. A long press mostly opens the system settings page
     * behind a toggle, or sets the volume to max or to mute. It returns true in every case, which
     * consumes the event so the plain click does not also fire.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int pos = 0;
            for (int i = 0; i < arrSubActionButtons.size(); i++) {
                if (arrSubActionButtons.get(i).equals(v)) {
                    pos = i;
                    break;
                }
            }
            ActionItem actionItem = actionListCurrent.get(pos);
            if (actionItem != null) {
                switch (actionItem.getAction()) {

                    case 1000:
                        mFloatingActionMenu.close(false, true);
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                        break;

                    case 1001:
                        mFloatingActionMenu.close(false, true);
                        mController.gotoSetting();
                        break;


                    // Auto-rotate and brightness both open the brightness settings.
                    case 1008:
                    case 1017:
                        mFloatingActionMenu.close(false, true);
                        mController.getBrightnessController().gotoBrightnessSetting();
                        break;

                    case 1005:
                        mFloatingActionMenu.close(false, true);
                        mController.getWifiController().gotoWifiSetting();
                        break;
                    case 1007:
                        mFloatingActionMenu.close(false, true);
                        mController.getBlueToothController().gotoBluetoothSetting();
                        break;

                    case 1012:
                        mFloatingActionMenu.close(false, true);
                        if(checkDisturbPermission()) {
                            mController.getSoundModeController().changeSoundMode();
                        }
                        break;
                    case 1015:
                        if(checkDisturbPermission()) {
                            mController.getSoundModeController().volumeMax();
                            mController.refreshSoundMode();
                        }
                        break;
                    case 1016:
                        if(checkDisturbPermission()) {
                            mController.getSoundModeController().volumeMute();
                            mController.refreshSoundMode();
                        }
                        break;

                    case 2000:
                        // replace the favourite app with the "add app" placeholder
                        actionListFavor.remove(pos);
                        actionListFavor.add(pos, ACTION.ADD_APP);
                        arrImageViews.get(pos).setImageDrawable(actionListFavor.get(pos).getIcon());
                        actionListCurrent.clear();
                        actionListCurrent.addAll(actionListFavor);
                        mApp.saveList("list_favor", actionListFavor);
                        break;
                }
            }
            return true;
        }
    };

    /**
     * With storage permission, the flag is set so the next dismissal keeps the icon hidden, the
     * menu closes, and ScreenShotActivity starts as a new task, which a service context needs.
     * Without the permission, the permission request path runs instead.
     */
    private void createScreenShot() {
        if(AppUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            isDontShowIconWhenPopupDismiss = true;
            mFloatingActionMenu.close(false, true);
            Intent intent = new Intent(LorneRexService.this, ScreenShotActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else{
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Copies actionItem's checked value onto every item in the current list that equals it. For
     * level-based actions 1017, 1008 and 1012 it only logs; for the rest it sets the button at
     * that index checked when the value is 1.
     */
    public void refreshAll(ActionItem actionItem) {
        for (int i = 0; i < actionListCurrent.size(); i++) {
            ActionItem item = actionListCurrent.get(i);

            if (item != null) {
                if (item.equals(actionItem)) {
                    item.setChecked(actionItem.isChecked());
                    if (item.getAction() == 1017 || item.getAction() == 1008 || item.getAction() == 1012) {
                        Log.d("TEST", "Name: " + item.getName() + " at " + i + " " + actionItem.isChecked());
                    } else {
                        arrSubActionButtons.get(i).setChecked(actionItem.isChecked() == 1);
                    }
                }

            }

        }
    }

    /**
     * In favourites, every button shows as checked. Otherwise each of the nine slots asks its
     * controller to refresh and then shows either a checked flag, where a value of 1 means on, or
     * an image level. Actions with no state fall to default and show as checked.
     */
    public void refreshActionChecked() {
        Log.d("TEST", "actionListCurrent: " + actionListCurrent.size());
        if (mCurrentType == TYPE_FAVOR) {
            for (int i = 0; i < actionListCurrent.size(); i++) {
                arrSubActionButtons.get(i).setChecked(true);
            }
        } else {
            for (int i = 0; i < SIZE; i++) {
                ActionItem item = actionListCurrent.get(i);
                switch (item.getAction()) {
                    case 1006:
                        mController.refreshAirplane(true);
                        arrSubActionButtons.get(i).setChecked(item.isChecked() == 1);
                        break;
                    case 1007:
                        mController.refreshBluetooth(true);
                        arrSubActionButtons.get(i).setChecked(item.isChecked() == 1);
                        break;
                    case 1005:
                        mController.refreshWifi(true);
                        arrSubActionButtons.get(i).setChecked(item.isChecked() == 1);
                        break;
                    case 1004:
                        mController.refreshLocation(true);
                        arrSubActionButtons.get(i).setChecked(item.isChecked() == 1);
                        break;
                    case 1012:
                        mController.refreshSoundMode();
                        arrSubActionButtons.get(i).setImageLevel(item.isChecked());
                        break;
                    case 1010:
                        mController.refreshFlashlight(true);
                        arrSubActionButtons.get(i).setChecked(item.isChecked() == 1);
                        break;
                    case 1017:
                        // The brightness level is read from the controller and stored into the
                        // item before it is shown.
                        item.setChecked(mController.getBrightnessController().getBrighnessImageLevel());
                        arrSubActionButtons.get(i).setImageLevel(item.isChecked());
                        break;
                    case 1008:
                        mController.refreshRotate(true);
                        arrSubActionButtons.get(i).setImageLevel(item.isChecked());
                        break;
                    default:
                        arrSubActionButtons.get(i).setChecked(true);
                        break;
                }
            }
        }
    }

    /**
     * Does nothing while the menu is animating. For each known type it closes the menu without
     * animation if open, copies the chosen list into actionListCurrent, records the type and
     * toggles the menu open again; the icons are then redrawn. An unknown type only redraws the
     * icons.
     */
    public void setListViewDisplay(int typeListView) {
        if (mFloatingActionMenu.isAnimating()) {
            return;
        }
        switch (typeListView) {
            case TYPE_MAIN:
                if (mFloatingActionMenu.isOpen()) {
                    mFloatingActionMenu.close(false, false);
                }
                actionListCurrent.clear();
                actionListCurrent.addAll(actionListMain);
                mCurrentType = TYPE_MAIN;

                mFloatingActionMenu.toggle(true, true);
                break;
            case TYPE_FAVOR:
                if (mFloatingActionMenu.isOpen()) {
                    mFloatingActionMenu.close(false, false);
                }
                actionListCurrent.clear();
                actionListCurrent.addAll(actionListFavor);
                mCurrentType = TYPE_FAVOR;

                mFloatingActionMenu.toggle(true, true);
                break;
            case TYPE_SETTING:
                if (mFloatingActionMenu.isOpen()) {
                    mFloatingActionMenu.close(false, false);
                }
                actionListCurrent.clear();
                actionListCurrent.addAll(actionListSetting);
                mCurrentType = TYPE_SETTING;
                mFloatingActionMenu.toggle(true, true);
                break;
        }
        refreshMenuIcon();
    }

    /**
     * Draws each of the nine slots from actionListCurrent and stops at the first null item, so
     * later slots keep their old icons. Rotation is reset for every item except back (1022), which
     * is turned 90 degrees, because the image views are reused across lists. App-type codes get
     * the apps margins.
     */
    public void refreshMenuIcon() {
        for (int i = 0; i < SIZE; i++) {
            final ActionItem actionItem = actionListCurrent.get(i);
            if (actionItem == null) {
                return;
            }
            arrImageViews.get(i).setImageDrawable(actionItem.getIcon());

            if(actionItem.getAction() == 1022){
                arrImageViews.get(i).setRotation(90);
            }else{
                arrImageViews.get(i).setRotation(0);
            }

            if(actionItem.getAction() == 2000 || actionItem.getAction() == 1013 || actionItem.getAction() == 1011 || actionItem.getAction() == 1014){
                arrSubActionButtons.get(i).updateView(blueContentParamsApps);
            }else{
                arrSubActionButtons.get(i).updateView(blueContentParams);
            }
        }
    }

    /**
     * Makes the hidden-state notification the foreground notification under id 101.
     */
    public void handleLongPress() {
        Intent iShowIcon = new Intent(this, ShowIconActivity.class);
        iShowIcon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingShowIcon = PendingIntent.getActivity(this, 0, iShowIcon, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getResources().getString(com.wang.avi.R.string.app_name) + " in here")
                .setTicker(getResources().getString(com.wang.avi.R.string.app_name) + " in here")
                .setContentText("Click here back to screen")
                .setSmallIcon(R.drawable.ic_panorama_fish_eye_white_24dp)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingShowIcon)
                .setOngoing(true);
        Notification notification = builder.build();
        startForeground(101, notificationHide);
    }

    /**
     * Opens the system accessibility settings as a new task and shows a long toast asking the user
     * to turn the service on.
     */
    private void gotoAccessibility() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        ToastUtils.showToast(this, "Turn on accessibility for Assistive Touch  to use this function", Toast.LENGTH_LONG);
    }

    /**
     * Global actions go through the running NavigationService instance. If the secure setting says
     * the service is not enabled, the menu closes and settings open. If it is enabled but the
     * static instance is still null, settings open as well. Any exception from the call shows a
     * short Not support toast.
     */
    @TargetApi(16)
    private void performGlobalAction(int action) {
        if (!isAccessibilityEnabled()) {
            if (mFloatingActionMenu != null) {
                mFloatingActionMenu.close(false, true);
            }
            gotoAccessibility();
        } else {
            if (NavigationService.navigationService == null) {
                gotoAccessibility();
            } else {
                try {
                    NavigationService.navigationService.performGlobalAction(action);
                } catch (Exception e) {
                    ToastUtils.showToast(this, "Not support", Toast.LENGTH_SHORT);
                }

            }

        }
    }


    /**
     * Reads the global accessibility switch, treating a missing setting as 0. Only when it is 1
     * does it split the colon-separated list of enabled services and compare each entry, ignoring
     * case, with this package plus /com.lornerex.service.NavigationService. For package p, the
     * value x/y.Z:p/com.lornerex.service.NavigationService matches on its second entry.
     */
    public boolean isAccessibilityEnabled() {
        int accessibilityEnabled = 0;
        final String serviceName = this.getPackageName() + "/com.lornerex.service.NavigationService";
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String accessibilityService = colonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(serviceName)) {
                        return true;
                    }
                }
            }
        } else {
            Log.d("TEST", "***ACCESSIBILIY IS DISABLED***");
        }
        Log.e("TEST", "***ACCESSIBILIY IS false ***");
        return false;
    }

    /**
     * Builds one of the two foreground notifications, with a custom RemoteViews body.
     * isShowControl decides whether tapping the main area opens MainActivity or ShowIconActivity,
     * and which texts appear. Several PendingIntents share request code 0 but target different
     * activities, so they stay distinct.
     */
    private Notification getNotification(boolean isShowControl) {
        Intent iMain = new Intent(this, MainActivity.class);
        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingMain = PendingIntent.getActivity(this, 0, iMain, 0);
        // show button
        Intent iShowIcon = new Intent(this, ShowIconActivity.class);
        iShowIcon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingShowIcon = PendingIntent.getActivity(this, 0, iShowIcon, 0);
        Intent iPhoneBoost = new Intent(this, PhoneBoostActivity.class);
        PendingIntent pendingPhoneBoost = PendingIntent.getActivity(this, 0, iPhoneBoost, PendingIntent.FLAG_UPDATE_CURRENT);
        // hide button
        Intent iHideIcon = new Intent(this, HideIconActivity.class);
        iHideIcon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingHideIcon = PendingIntent.getActivity(this, 0, iHideIcon, 0);

        Bitmap iconLarge = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        String channelId = "";
        // Channels exist only from Android 8, so the channel is created before the builder uses
        // its id.
        if (Utils.isAndroid26()) {
            AppUtils.createChanelID(this);
            channelId = CHANNEL_ID;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getResources().getString(com.wang.avi.R.string.app_name) + " is running")
                .setTicker(getResources().getString(com.wang.avi.R.string.app_name) + " is running")
                .setContentText("Notification keeps app always run properly")
                .setSmallIcon(R.drawable.ic_panorama_fish_eye_white_24dp)
                .setPriority(Notification.PRIORITY_MIN)
                .setLargeIcon(Bitmap.createScaledBitmap(iconLarge, (int) getResources().getDimension(R.dimen.chathead_size), (int) getResources().getDimension(R.dimen.chathead_size), false))
                .setOngoing(true);
        // The hidden variant overrides the title, text and ticker set above.
        if (!isShowControl) {

            builder.setContentTitle(getResources().getString(com.wang.avi.R.string.app_name) + " in here").setContentText("Click here back to screen")
                    .setTicker(getResources().getString(com.wang.avi.R.string.app_name) + " in here");
        }
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setOnClickPendingIntent(R.id.notification_layout_boost_container, pendingHideIcon);
        contentView.setOnClickPendingIntent(R.id.notification_layout_show_icon_container, pendingShowIcon);
        if (isShowControl) {
            contentView.setOnClickPendingIntent(R.id.notification_layout_main_container, pendingMain);
            contentView.setTextViewText(R.id.notification_layout_tv_first, getResources().getString(com.wang.avi.R.string.app_name));
            contentView.setTextViewText(R.id.notification_layout_tv_second, "Touch to open");
        } else {
            contentView.setOnClickPendingIntent(R.id.notification_layout_main_container, pendingShowIcon);
            contentView.setTextViewText(R.id.notification_layout_tv_first, getResources().getString(com.wang.avi.R.string.app_name) + " in here");
            contentView.setTextViewText(R.id.notification_layout_tv_second, "Tap here back to screen");
        }
        Notification notification = builder.build();
        // The custom layout is assigned on the built notification and replaces the standard
        // content view the builder produced.
        notification.contentView = contentView;
        return notification;
    }

    /**
     * Number of menu slots. Every list copied into actionListCurrent must hold at least this many
     * items, since the loops index 0 to 8.
     */
    private static final int SIZE = 9;

    /**
     * Runs a gesture's action code. 1026 opens the menu only when the app may write system
     * settings; otherwise it opens that permission screen. Any code not listed here does nothing.
     */
    private void doAction(int actionUsing) {
        switch (actionUsing) {

            case 1026: // open the menu
                if(!AppUtils.checkIsCanWriteSetting(this)){
                    AppUtils.openAndroidPermissionsMenu(this);
                }else{
                    mFloatingActionMenu.toggle(true, false);
                }
                break;
            case 1027: // hide icon
                hideIconToNotification();
                break;
            case 1000: // home
                mFloatingActionMenu.close(false, true);
                mController.getHomePressController().handleHomePress();
                break;

            case 1020: // all apps
                mFloatingActionMenu.close(false, true);
                Intent allAppsIntent = new Intent(LorneRexService.this, AllAppActivity.class);
                allAppsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                allAppsIntent.putExtra("lauch_app", true);
                startActivity(allAppsIntent);
                break;

            case 1018: // notifications
                mFloatingActionMenu.close(false, true);
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                break;

            case 1021:
               //screen shot
                this.createScreenShot();
                break;
            case 1002: // lock screen
                mFloatingActionMenu.close(false, true);
                new LockScreenController(LorneRexService.this).handleClickLockScreen();
                break;
            case 1009: // clear ram
                // Unlike the button click, the gesture clean runs without the button animation and
                // without closing the menu.
                mController.getClearRamController().cleanRam(false);
                break;
            case 1010: // flashlight
                if(AppUtils.checkPermission(this,Manifest.permission.CAMERA)){
                    if (!mController.getFlashlightController().isFlashOn()) {
                        mController.getFlashlightController().setFlashlight(true);
                    } else {
                        mController.getFlashlightController().setFlashlight(false);
                    }
                    // The refresh passes true here, while the button click path passes false.
                    mController.refreshFlashlight(true);
                } else{
                   requestPermission(Manifest.permission.CAMERA);
                }
                break;
            case 1022: // back
                mFloatingActionMenu.close(false, true);
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                break;
            case 1023: // power dialog
                mFloatingActionMenu.close(false, true);
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                break;
            case 1028: // camera
                // Opens the still-image camera as a new task without closing the menu.
                Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(cameraIntent);
                break;
            case 1019: // recents
                mFloatingActionMenu.close(false, true);
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                break;
        }
    }

    /**
     * destroyView removes the overlay first, which also releases the flashlight and receivers. The
     * hidden notification is then posted, the flag keeps the icon hidden on the next dismissal,
     * and RequestPermissionActivity receives the permission name in permission_extra.
     */
    private void requestPermission(String permission) {
        // hide the floating icon
        destroyView();
        startForeground(101, notificationHide);
        isDontShowIconWhenPopupDismiss = true;
        mFloatingActionMenu.close(false, true);
        // ask for the permission
        Intent intent = new Intent(this, RequestPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permission_extra", permission);
        startActivity(intent);
    }

    /**
     * Below Android 6 there is no policy access to check, so it returns true. Without access it
     * closes the menu, opens the policy access settings, and returns false so the caller skips the
     * sound change. If no activity handles that settings action, it returns true and the caller
     * goes ahead.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkDisturbPermission() {
        if (!Utils.isAndroid23()) return true;
        NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean isNotificationAccessEnabled = n.isNotificationPolicyAccessGranted();
        if (!isNotificationAccessEnabled) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mFloatingActionMenu.close(false, true);
            try{
               startActivity(intent);
            }catch (ActivityNotFoundException e){
                return true;
            }

            return false;
        } else {
            return true;
        }
    }
}
