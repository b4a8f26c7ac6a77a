/*
 * Goes to the home screen by starting whichever activity answers ACTION_MAIN with CATEGORY_HOME.
 */
package com.lornerex.controller;

import android.content.Context;
import android.content.Intent;

/** Goes to the home screen by starting the launcher. */
public class HomePressController {
    private Context context;

    public HomePressController(Context context) {
        this.context = context;
    }

    public void handleHomePress() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The helper adds the new-task flag the service context needs.
        intent.addCategory(Intent.CATEGORY_HOME);
        Controller.startActivity(context, intent);
    }
}
