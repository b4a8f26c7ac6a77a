/*
 * Builds a list of action names from ACTION.getActionGestureList() and shows it as a dialog
 * straight from the constructor. A tap hands the stored id and the tapped position to the
 * listener, if one is set, and then dismisses. Because show() already runs inside the constructor,
 * setOnActionSelected has to be called right after construction, before the user can tap.
 */
package com.lornerex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lornerex.constant.ACTION;
import com.lornerex.datamodel.ActionItem;

import java.util.ArrayList;

/**
 * Lists the actions a gesture can run and shows itself at once. A pick is reported with the id
 * given to the constructor and the position in ACTION.getActionGestureList(), then the dialog
 * closes.
 */
public class SelectActionGestureDialog extends Dialog {
    private final int id;
    private OnActionSelected onActionSelected;

    public interface OnActionSelected {
        /**
         * action is the row position in the gesture list, not the code returned by
         * ActionItem.getAction().
         */
        void onActionSelected(int id, int action);
    }

    public SelectActionGestureDialog(Activity activity, int id) {
        super(activity);
        this.id = id;
        setTitle("Choose an action");

        ArrayList<String> names = new ArrayList<>();
        for (ActionItem item : ACTION.getActionGestureList()) {
            names.add(item.getName());
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // With no listener set, a tap only closes the dialog.
                if (onActionSelected != null) {
                    onActionSelected.onActionSelected(SelectActionGestureDialog.this.id, position);
                }
                dismiss();
            }
        });
        setContentView(listView);
        show();
    }

    public void setOnActionSelected(OnActionSelected onActionSelected) {
        this.onActionSelected = onActionSelected;
    }
}
