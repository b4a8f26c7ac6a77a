package com.lornerex;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.lornerex.service.LorneRexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: runs the service requests the app makes and lists the windows on
 * screen, as a device would.
 */
public class TestHost {
    /** Creates the service and hands it the given start request. */
    public static ServiceController<LorneRexService> startService(Intent intent) {
        ServiceController<LorneRexService> controller = Robolectric.buildService(LorneRexService.class, intent).create();
        controller.get().onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Hands the app's next start request to a running service. */
    public static Intent deliverNextStart(LorneRexService service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.onStartCommand(intent, 0, 2);
        ShadowLooper.idleMainLooper();
        return intent;
    }

    /**
     * The windows on screen, activities' windows aside. Read from the real window list: the
     * shadow's list also keeps a view whose second addView threw.
     */
    public static List<View> overlayWindows() {
        ShadowLooper.idleMainLooper();
        List<View> views = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!view.getClass().getSimpleName().equals("DecorView")) {
                views.add(view);
            }
        }
        return views;
    }
}
