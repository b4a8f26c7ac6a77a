package com.lornerex;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.lornerex.service.LorneRexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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

    /** The windows the app has added to the screen, activities' windows aside. */
    public static List<View> overlayWindows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (!view.getClass().getSimpleName().equals("DecorView")) {
                views.add(view);
            }
        }
        return views;
    }
}
