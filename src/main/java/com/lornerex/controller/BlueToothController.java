package com.lornerex.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Switches bluetooth and opens the bluetooth settings. */
public class BlueToothController {
    private Context context;

    public BlueToothController(Context context) {
        this.context = context;
    }

    /** Turns bluetooth on when checked is 1, else off; does nothing on a device without it. */
    public void setBluetooth(int checked) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (checked == 1) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    public void gotoBluetoothSetting() {
        Controller.startActivity(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }
}
