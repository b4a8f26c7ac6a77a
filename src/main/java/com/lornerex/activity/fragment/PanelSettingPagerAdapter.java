/*
 * Supplies a view pager with two pages, one per stored menu list, each a PanelFragment built from
 * its preference key and title. A fragment reads its slots straight from the in-memory lists in
 * LorneRexApplication and shows them in a three-column grid. A tap offers every entry of
 * ACTION.getActionMenuList() in a dialog. The choice overwrites that slot in place, the list is
 * saved under the same key, the service is started through ScreenOnOffReceiver, and
 * PanelSettingActivity.refresh() is called.
 */
package com.lornerex.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerex.LorneRexApplication;
import com.lornerex.activity.MainActivity;
import com.lornerex.activity.PanelSettingActivity;
import com.lornerex.constant.ACTION;
import com.lornerex.datamodel.ActionItem;
import com.lornerex.service.ScreenOnOffReceiver;

import java.util.ArrayList;

/**
 * The pages of the panel settings: the main panel and the setting panel, each showing its 9 slots.
 * Every page is rebuilt on PanelSettingActivity.refresh().
 */
public class PanelSettingPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Parallel arrays: index i gives page i's preference key and title. The favourite list has no
     * page here.
     */
    private static final String[] KEYS = {"list_main", "list_setting"};
    private static final String[] TITLES = {"Main panel", "Setting panel"};

    public PanelSettingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Fragments get their page through arguments, which the framework keeps when it recreates
        // them. A constructor field would be lost.
        args.putString(PanelFragment.ARG_KEY, KEYS[position]);
        args.putString(PanelFragment.ARG_TITLE, TITLES[position]);
        PanelFragment fragment = new PanelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return KEYS.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    /** Every page counts as changed, so notifyDataSetChanged rebuilds them all. */
    @Override
    public int getItemPosition(Object object) {
        // Without this, a FragmentStatePagerAdapter keeps fragments it has already made, and an
        // edited slot would still show its old action.
        return POSITION_NONE;
    }

    /**
     * One panel's slots in a grid of 3 columns. Tapping a slot offers the menu actions; the choice
     * replaces the slot, is saved, and the running service is started again so its menu uses it.
     */
    public static class PanelFragment extends Fragment {
        static final String ARG_KEY = "key";
        static final String ARG_TITLE = "title";

        /**
         * Read from the arguments in onCreateView, before the grid's adapter or a slot dialog
         * needs it.
         */
        private String key;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Must be set before new SlotAdapter() below, whose field initialiser calls getList(),
            // which branches on key.
            key = getArguments().getString(ARG_KEY);
            // 8 dp in pixels, for example 24 on a density of 3.0. Used for the padding and the row
            // spacing.
            int padding = (int) (8 * getResources().getDisplayMetrics().density);

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);

            TextView title = new TextView(getActivity());
            title.setText(getArguments().getString(ARG_TITLE));
            title.setTypeface(MainActivity.type_Roboto_Medium);
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setPadding(0, padding, 0, padding);
            layout.addView(title);

            GridView grid = new GridView(getActivity());
            grid.setNumColumns(3);
            grid.setVerticalSpacing(padding);
            grid.setAdapter(new SlotAdapter());
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    chooseAction(position);
                }
            });
            // Height 0 with weight 1 gives the grid all the space left under the title.
            layout.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            return layout;
        }

        private ArrayList<ActionItem> getList() {
            LorneRexApplication app = (LorneRexApplication) getActivity().getApplicationContext();
            // Any key other than "list_main" maps to the setting list. The application's own list
            // field is returned, so edits made here change it directly.
            return "list_main".equals(key) ? app.getActionListMain() : app.getActionListSetting();
        }

        private void chooseAction(final int slot) {
            // actions and names share indices, so the dialog's which picks the matching item.
            final ArrayList<ActionItem> actions = ACTION.getActionMenuList();
            String[] names = new String[actions.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = actions.get(i).getName();
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("Choose an action")
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Kept before refresh(), which may detach this fragment at once.
                            PanelSettingActivity activity = (PanelSettingActivity) getActivity();
                            // The dialog can outlive the fragment's attachment. With no activity,
                            // the choice is dropped unsaved.
                            if (activity == null) {
                                return;
                            }
                            LorneRexApplication app = (LorneRexApplication) activity.getApplicationContext();
                            ArrayList<ActionItem> list = getList();
                            // Stores the menu's ActionItem itself in the tapped grid position.
                            list.set(slot, actions.get(which));
                            // Persists the whole list, all its slots, under this page's key.
                            app.saveList(key, list);
                            // Runs after the save, so the service is started once the edited list
                            // is stored.
                            ScreenOnOffReceiver.startIconService(activity);
                            activity.refresh();
                        }
                    })
                    .show();
        }

        /** One cell per slot: the action's icon above its name. */
        private class SlotAdapter extends BaseAdapter {
            /**
             * Captured once per adapter. A rebuilt fragment creates a new adapter that reads the
             * list again.
             */
            private final ArrayList<ActionItem> list = getList();

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int position) {
                return list.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell keeps the icon at child 0 and the name at child 1.
                LinearLayout cell = (LinearLayout) convertView;
                if (cell == null) {
                    int iconSize = (int) (48 * getResources().getDisplayMetrics().density);
                    cell = new LinearLayout(getActivity());
                    cell.setOrientation(LinearLayout.VERTICAL);
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.addView(new ImageView(getActivity()), new LinearLayout.LayoutParams(iconSize, iconSize));
                    TextView name = new TextView(getActivity());
                    name.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.addView(name);
                }
                ActionItem item = list.get(position);
                // The item's drawable is shared with the floating menu's buttons in the service.
                // A view takes over the drawable's callback and bounds, so each cell draws its
                // own copy.
                Drawable icon = item.getIcon();
                // Null when the drawable cannot make copies. The shared drawable itself is then
                // shown.
                Drawable.ConstantState state = icon.getConstantState();
                ((ImageView) cell.getChildAt(0)).setImageDrawable(state != null ? state.newDrawable(getResources()) : icon);
                ((TextView) cell.getChildAt(1)).setText(item.getName());
                return cell;
            }
        }
    }
}
