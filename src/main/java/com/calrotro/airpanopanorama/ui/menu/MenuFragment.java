/*
 * Shows the menu as a fragment with a ListView, building the same entries from the resource arrays
 * in onCreate and keeping the selection as a flag on the MenuItem objects. A tap moves the flag,
 * starts the hide animation, and posts a MenuItemClickEvent whose MenuCode index is the list
 * position itself, as there is no header row. onEvent redraws the list for every
 * MenuItemClickEvent it receives, which is how the moved flag becomes visible. Showing runs an
 * animation in onHiddenChanged, while hiding plays its animation first and hides the fragment only
 * when that animation ends.
 */
package com.calrotro.airpanopanorama.ui.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseFragment;
import com.calrotro.airpanopanorama.base.MenuCode;
import com.calrotro.airpanopanorama.base.event.MenuItemClickEvent;
import com.calrotro.airpanopanorama.model.MenuItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment {

    @InjectView(android.R.id.list)
    protected ListView menuItemsView;
    @InjectView(R.id.menu_items_block)
    protected LinearLayout itemsBlock;
    /**
     * List index of the item whose selected flag is set, with no header offset; it must stay in
     * step with that flag.
     */
    private int lastSelectedItem = 0;
    private MenuItemsAdapter adapter;
    private ArrayList<MenuItem> menuItemsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuItemsList = new ArrayList<MenuItem>();

        TypedArray menuTextsArr = getResources().obtainTypedArray(R.array.menu_items);
        TypedArray menuIconsArr = getResources().obtainTypedArray(R.array.menu_icons);

        for (int i = 0; i < menuIconsArr.length(); i++) {
            MenuItem item = new MenuItem();
            item.setValue(menuTextsArr.getString(i));
            item.setIconResourceId(menuIconsArr.getResourceId(i, R.drawable.ic_menu_settings));

            menuItemsList.add(item);
        }
        menuTextsArr.recycle();
        menuIconsArr.recycle();

        // Marks the first entry as selected; this throws if menu_icons is empty, since the list
        // would then be empty.
        menuItemsList.get(lastSelectedItem).setSelected(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter wraps the same list built in onCreate, so flags set on its items show on the
        // next redraw.
        adapter = new MenuItemsAdapter(getActivity(), menuItemsList);
        menuItemsView.setAdapter(adapter);
    }

    @OnItemClick(android.R.id.list)
    protected void onMenuItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Clears the old flag before setting the new one; when the same row is tapped again both
        // calls hit one item and it stays selected.
        adapter.getItem(lastSelectedItem).setSelected(false);
        adapter.getItem(position).setSelected(true);
        lastSelectedItem = position;

        // Reuses the empty-space handler, which ignores its view argument, to close the menu.
        onEmptySpaceClick(null);

        MenuItemClickEvent event = new MenuItemClickEvent();
        // The list position is the enum index directly, for example position 2 gives
        // MenuCode.values()[2].
        event.setMenuType(MenuCode.values()[position]);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onEvent(MenuItemClickEvent event) {
        // Redraws rows so text colors follow the selected flags; this runs for any
        // MenuItemClickEvent delivered, not only ones posted here.
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.menu_empty_layout)
    protected void onEmptySpaceClick(View v) {
        hideMenu(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fragment is hidden only after the hide animation ends, so the animation
                // stays visible; hiding then calls onHiddenChanged with true, which does nothing.
                getFragmentManager().beginTransaction().hide(MenuFragment.this).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Fill-after keeps the block in the animation's end state instead of snapping back.
            Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.menu_show_animation);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            itemsBlock.startAnimation(animation);
        }
    }

    /**
     * The listener lets the caller act once the block has finished animating out.
     */
    public void hideMenu(Animation.AnimationListener animationListener) {
        Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.menu_hide_animation);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(animationListener);
        itemsBlock.startAnimation(animation);
    }

    protected class MenuItemsAdapter extends ArrayAdapter<MenuItem> {

        public MenuItemsAdapter(Context context, List<MenuItem> objects) {
            // The base adapter inflates or reuses the row and writes the item's text into
            // menu_item_text; getView then sets the icon, color and value itself.
            super(context, R.layout.view_list_menu_item, R.id.menu_item_text, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            MenuItem item = getItem(position);

            ImageView icon = (ImageView) v.findViewById(R.id.menu_item_image);
            icon.setImageResource(item.getIconResourceId());

            TextView value = (TextView) v.findViewById(R.id.menu_item_text);
            // Color follows the item's own flag: white when selected, grey otherwise.
            if (item.isSelected()) {
                value.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                value.setTextColor(getResources().getColor(R.color.grey));
            }
            value.setText(item.getValue());

            return v;
        }
    }
}
