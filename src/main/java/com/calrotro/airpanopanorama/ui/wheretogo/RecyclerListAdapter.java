/*
 * Feeds a horizontal gallery list from a list of GalleryItem, wrapped by a leading spacer and a
 * trailing footer. Position 0 is the spacer, positions 1 through size are gallery items and
 * position size + 1 is the footer, so getItemCount is size + 2. getItemViewType and getItemId
 * return the same codes, 1, 2 and 3, for these three kinds; onCreateViewHolder builds a view for
 * each code and onBindViewHolder fills it by position. The gallery list is held by reference, so
 * the owner changes it in place and then notifies the adapter.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.model.GalleryItem;

import java.util.List;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final List<GalleryItem> gallery;

    /**
     * Passed to the item holders and used during binding to read resources and the window size, so
     * it must be set before any view is bound.
     */
    private RecyclerView list;


    public RecyclerListAdapter(RecyclerView list, List<GalleryItem> gallery) {
        this.list = list;
        this.gallery = gallery;

    }

    public List<GalleryItem> getGallery() {
        return gallery;
    }

    @Override
    public long getItemId(int i) {
        if (i == 0) {
            return 1;
        }

        if (i == gallery.size()+1) {
            if (!"".equals("KAMCHATKA"))
            return 3;
        }

        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder viewHolder;
        if (i == 1)
        {
            View v = new View(viewGroup.getContext());
            // The spacer width is the gallery_left_space integer read as thousandths of the screen
            // width, less half the left padding. For example, 150 on a 1080 px screen gives 162
            // px, and a 40 px padding brings that to 142 px.
            int leftSpaceVisible = (int)(viewGroup.getContext().getResources().getInteger(R.integer.gallery_left_space)/1000f * viewGroup.getContext().getResources().getDisplayMetrics().widthPixels);
            leftSpaceVisible -= viewGroup.getContext().getResources().getDimension(R.dimen.gallery_left_padding) / 2;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(leftSpaceVisible, ViewGroup.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(lp);
            viewHolder = new EmptyViewHolder(v);
        }
        else if (i == 2)
        {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_list_gallery_item, viewGroup, false);
            // The parent's context is cast to Activity, so the list must live inside an activity
            // context.
            viewHolder = new ListItemViewHolder(v, (Activity)viewGroup.getContext(), this);

            ((ListItemViewHolder) viewHolder).setList(list);
        }
        else
        {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_tour_every_week, viewGroup, false);
            viewHolder = new EmptyViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Item positions are shifted by one to skip the spacer, so position 1 shows
        // gallery.get(0).
        if (i > 0 && i < gallery.size() + 1)
        {
            ListItemViewHolder itemHolder = (ListItemViewHolder)viewHolder;
            itemHolder.gallery = gallery.get(i - 1);
            itemHolder.setCurrentPosition(i);
            itemHolder.fillLayout();
        }
        else if (i == 0)
        {

        }
        else
        {
            RelativeLayout shortInfoBlock = (RelativeLayout)viewHolder.itemView.findViewById(R.id.tour_info_short_info_block);
            WindowManager wm = (WindowManager) list.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)shortInfoBlock.getLayoutParams();

            // The footer info block's width follows the screen height. For example, a height of
            // 1920 px, a top margin of 200 px and a density of 3 (19.5 dp becomes 59 px) give
            // (1920 - 200 - 59) / 1.6 = 1038 px.
            int newWidth = (int)((height - list.getContext().getResources().getDimension(R.dimen.gallery_item_top_margin) - dpToPixels(19.5f)) / 1.6);
            layout.width = newWidth;

            shortInfoBlock.setLayoutParams(layout);

        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 19.5 dp at density
     * 3 is 58.5 + 0.5, which gives 59.
     */
    int dpToPixels(float dp) {
        float scale = list.getContext().getResources().getDisplayMetrics().density;
        return (int)(dp*scale + 0.5f);
    }

    @Override
    public int getItemCount() {
        return gallery.size() + 2;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 1;

        if (position == gallery.size()+1) {
            if (!"".equals("KAMCHATKA"))
                return 3;
        }

        return 2;
    }

    public void setList(RecyclerView list) {
        this.list = list;
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
