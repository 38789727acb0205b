/*
 * Builds the drawer menu for a RecyclerView, where adapter position 0 is a header with a logo and
 * positions 1 to n are menu entries read from two parallel resource arrays. A tap on an entry
 * records its position, posts a MenuItemClickEvent carrying the MenuCode at index position minus
 * one through EventBus, and rebinds every row so only the chosen row is white. Tapping the entry
 * that is already selected posts nothing and closes the drawer instead. The click listener and
 * onBindViewHolder share lastSelectedItem, which counts the header, so it is always one more than
 * the matching list index.
 */
package com.calrotro.airpanopanorama.ui.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.MenuCode;
import com.calrotro.airpanopanorama.base.event.MenuItemClickEvent;
import com.calrotro.airpanopanorama.model.MenuItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    /**
     * Adapter position of the highlighted row, header included, so the starting value 1 marks the
     * first menu entry.
     */
    private int lastSelectedItem = 1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private ArrayList<MenuItem> menuItemsList;
    private RecyclerView mRecyclerView;
    private Context mContext;

    /**
     * Initialize the dataset of the Adapter from the menu text and icon resources.
     */
    public MenuAdapter(Context context, RecyclerView recyclerView) {
        mContext = context;
        mRecyclerView = recyclerView;
        menuItemsList = new ArrayList<MenuItem>();

        TypedArray menuTextsArr = context.getResources().obtainTypedArray(R.array.menu_items);
        TypedArray menuIconsArr = context.getResources().obtainTypedArray(R.array.menu_icons);

        // The loop length comes from the icon array, so every icon index needs a text at the same
        // index; an icon entry with no resource falls back to ic_menu_settings.
        for (int i = 0; i < menuIconsArr.length(); i++) {
            MenuItem item = new MenuItem();
            item.setValue(menuTextsArr.getString(i));
            item.setIconResourceId(menuIconsArr.getResourceId(i, R.drawable.ic_menu_settings));

            menuItemsList.add(item);
        }
        // The typed arrays are handed back to the system once read and must not be touched after
        // this.
        menuTextsArr.recycle();
        menuIconsArr.recycle();

        notifyDataSetChanged();
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView imageView;
        ImageView imageViewLogo;
        /**
         * Copies the view type (1 for an entry, 0 for the header) so onBindViewHolder can skip
         * header rows without asking the adapter.
         */
        int Holderid;

        public ViewHolder(View itemView, int ViewType) {
            super(itemView);
            // Header holders fill only imageViewLogo and entry holders only textView and
            // imageView; the other fields stay null.
            if (ViewType == TYPE_ITEM) {

                textView = (TextView) itemView.findViewById(R.id.menu_item_text);
                imageView = (ImageView) itemView.findViewById(R.id.menu_item_image);
                Holderid = 1;

            } else {
                imageViewLogo = (ImageView) itemView.findViewById(R.id.menu_item_logo);
                Holderid = 0;
            }

        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        ViewHolder vh = null;
        if (viewType == TYPE_ITEM) {


            // Create a new view.
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.view_list_menu_item, viewGroup, false);

            View rippleView = MaterialRippleLayout.on(v).rippleOverlay(true).rippleAlpha(0.2f).rippleColor(5789784)
                    .rippleHover(true).create();

            // The listener goes on the ripple wrapper, which is also the view the holder keeps,
            // and the position is looked up from the clicked view's parent.
            rippleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 0 is the header, so menu codes start at position 1
                    int itemPosition = mRecyclerView.getChildLayoutPosition((View) v.getParent());
                    // Only a change of selection posts an event; a repeat tap on the current row
                    // just closes the drawer.
                    if (lastSelectedItem != itemPosition) {
                        lastSelectedItem = itemPosition;
                        MenuItemClickEvent event = new MenuItemClickEvent();
                        // Removes the header offset to pick the enum constant: position 1 gives
                        // MenuCode.values()[0], position 3 gives values()[2]. The enum order must
                        // match the order of the menu_items array.
                        event.setMenuType(MenuCode.values()[itemPosition - 1]);
                        EventBus.getDefault().post(event);
                        // Rebinds all rows so the old row turns grey and the new one white.
                        notifyDataSetChanged();
                    } else {
                        MainActivity.Drawer.closeDrawer(mRecyclerView);
                    }
                }
            });
            vh = new ViewHolder(rippleView, viewType);
        } else if (viewType == TYPE_HEADER) {
            // Create a new view.
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.view_list_menu_header, viewGroup, false);
            vh = new ViewHolder(v, viewType);

        }


        return vh;


    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element.
        if (viewHolder.Holderid == 1) {

            // Shifts past the header: position 3 reads list index 2. Only entry holders reach
            // here, so position is never 0.
            MenuItem item = menuItemsList.get(position - 1);
            viewHolder.imageView.setImageResource(item.getIconResourceId());
            if (position == lastSelectedItem) {
                viewHolder.textView.setTextColor(mContext.getResources().getColor(android.R.color.white));
            } else {
                viewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.grey));
            }
            viewHolder.textView.setText(item.getValue());
        }
    }

    // Return the size of your dataset plus the header (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One extra slot for the header at position 0.
        return menuItemsList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

}
