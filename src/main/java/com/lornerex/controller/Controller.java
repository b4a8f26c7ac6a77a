/*
 * Builds one controller of each kind around the service and hands them out through getters, and
 * keeps the shared toggle items of ACTION in step with the device. Each refresh method reads one
 * device setting, then refresh looks up the item by its hard-coded action code, sets its checked
 * value to 1 or 0, and passes the item to service.refreshAll. ACTION.init must have filled the
 * action map before any refresh call, or the lookup returns null and setChecked fails.
 */
package com.lornerex.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.lornerex.constant.ACTION;
import com.lornerex.datamodel.ActionItem;
import com.lornerex.service.LorneRexService;

/**
 * Holds the service's device controllers and keeps the shared toggle items of ACTION in step with
 * the device: refreshX(true) reads the device state into the item, refreshX(false) flips it.
 */
public class Controller {
    /**
     * The context for every controller and for the system services read here, and the receiver of
     * refreshAll.
     */
    private LorneRexService service;
    private HomePressController homePressController;
    private ClearRamController clearRamController;
    private FlashlightController flashlightController;
    private WifiController wifiController;
    private RotateController rotateController;
    private SoundModeController soundModeController;
    private BlueToothController blueToothController;
    private BrightnessController brightnessController;
    private AirPlaneModeController airPlaneModeController;
    private LocationController locationController;
    private LauchAppController lauchAppController;

    /**
     * All controllers are made up front; the flashlight one registers its torch callback here on
     * Android M and up.
     */
    public Controller(LorneRexService service) {
        this.service = service;
        homePressController = new HomePressController(service);
        clearRamController = new ClearRamController(service);
        flashlightController = new FlashlightController(service);
        wifiController = new WifiController(service);
        rotateController = new RotateController(service);
        soundModeController = new SoundModeController(service);
        blueToothController = new BlueToothController(service);
        brightnessController = new BrightnessController(service);
        airPlaneModeController = new AirPlaneModeController(service);
        locationController = new LocationController(service);
        lauchAppController = new LauchAppController(service);
    }

    /** Starts a screen from a non-activity context, which needs a new task. */
    static void startActivity(Context context, Intent intent) {
        // Without this flag, starting an activity from a service context throws, because there is
        // no task to put it in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public HomePressController getHomePressController() {
        return homePressController;
    }

    public ClearRamController getClearRamController() {
        return clearRamController;
    }

    public FlashlightController getFlashlightController() {
        return flashlightController;
    }

    public WifiController getWifiController() {
        return wifiController;
    }

    public RotateController getRotateController() {
        return rotateController;
    }

    public SoundModeController getSoundModeController() {
        return soundModeController;
    }

    public BlueToothController getBlueToothController() {
        return blueToothController;
    }

    public BrightnessController getBrightnessController() {
        return brightnessController;
    }

    public AirPlaneModeController getAirPlaneModeController() {
        return airPlaneModeController;
    }

    public LocationController getLocationController() {
        return locationController;
    }

    public LauchAppController getLauchAppController() {
        return lauchAppController;
    }

    /** Reads the device state into the item (isRead) or flips the item, then updates the buttons. */
    private void refresh(int action, boolean isRead, boolean deviceOn) {
        // An unknown code gives null and a NullPointerException on the next line.
        ActionItem item = ACTION.getActionMap().get(action);
        if (isRead) {
            item.setChecked(deviceOn ? 1 : 0);
        } else {
            // Any value other than 1 flips to 1, so the sound mode value 2 would become 1.
            item.setChecked(item.isChecked() == 1 ? 0 : 1);
        }
        service.refreshAll(item);
    }

    public void refreshWifi(boolean isRead) {
        // The WifiManager is taken from the application context rather than the service itself.
        WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        refresh(1005, isRead, wifiManager.isWifiEnabled());
    }

    public void refreshBluetooth(boolean isRead) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without bluetooth has no adapter and reads as off.
        refresh(1007, isRead, adapter != null && adapter.isEnabled());
    }

    public void refreshRotate(boolean isRead) {
        // A missing setting defaults to 0, so it reads as auto rotation off.
        refresh(1008, isRead, Settings.System.getInt(service.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
    }

    /**
     * Both callers switch the torch first, so the flipped value is the torch's new state: the item
     * always takes the torch state, which also holds when the switch failed.
     */
    public void refreshFlashlight(boolean isRead) {
        refresh(1010, true, flashlightController.isFlashOn());
    }

    public void refreshAirplane(boolean isRead) {
        boolean on;
        // From API 17 the airplane flag lives in Settings.Global; older releases keep it in
        // Settings.System.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            on = Settings.Global.getInt(service.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        } else {
            on = Settings.System.getInt(service.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        }
        refresh(1006, isRead, on);
    }

    public void refreshLocation(boolean isRead) {
        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is enabled.
        refresh(1004, isRead, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Reads the ringer mode into item 1012: 0 silent, 1 vibrate, 2 normal. */
    public void refreshSoundMode() {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Unlike the toggles, this sets the item without calling service.refreshAll.
        ACTION.getActionMap().get(1012).setChecked(audioManager.getRingerMode());
    }

    public void gotoSetting() {
        startActivity(service, new Intent(Settings.ACTION_SETTINGS));
    }

    public void gotoMobileDataSetting() {
        // There is no direct switch for mobile data here, so this opens the data roaming settings
        // screen.
        startActivity(service, new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
    }
}
