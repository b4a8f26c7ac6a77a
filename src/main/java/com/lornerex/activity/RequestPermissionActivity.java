package com.lornerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.lornerex.service.LorneRexService;

/**
 * This activity has no layout. It asks for the permission given in "permission_extra"; whatever
 * the answer, it starts the service again, which brings the icon back, and closes.
 */
public class RequestPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final int REQUEST_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the request is still pending; asking again would stack it.
        if (savedInstanceState == null) {
            String permission = getIntent().getStringExtra("permission_extra");
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Intent startIntent = new Intent(RequestPermissionActivity.this, LorneRexService.class);
        startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        startService(startIntent);
        finish();
    }
}
