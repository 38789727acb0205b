/*
 * Shows one row of the panorama list. The holder is built from its row view and an activity, then
 * given its item and the shared list of all items through the setters. initLayout then fills the
 * title, loads the preview with Picasso and draws a border when the item is selected. A preview
 * click borders the row, posts a PanoItemClick carrying the item on the default EventBus, and
 * moves the selection flag to this item. Both setters must run before a click.
 */
package com.calrotro.airpanopanorama.ui.panoramas;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.event.PanoItemClick;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.List;

public class PanoListItemHolder extends RecyclerView.ViewHolder
{
    @InjectView(R.id.panorama_info_preview_image)
    protected RoundedImageView previewImage;
    @InjectView(R.id.panorama_info_title)
    protected TextView title;
    private final View mainView;
    private final Activity activity;
    private PanoramaInfo panorama;
    private List<PanoramaInfo> panoramas;

    public PanoListItemHolder(View itemView, Activity activity)
    {
        super(itemView);
        this.mainView = itemView;
        ButterKnife.inject(this, itemView);
        this.activity = activity;
    }

    /**
     * Does nothing until setPanorama has supplied a non-null item.
     */
    public void initLayout()
    {
        if (panorama != null)
        {
            title.setText(panorama.getTitle());
            Picasso.with(activity).load(panorama.getPreviewUrl(activity)).into(previewImage);
            previewImage.setBorderWidth(panorama.isSelected() ? 4.0f : 0f);
        }
    }

    public void setPanorama(PanoramaInfo panorama)
    {
        this.panorama = panorama;
    }

    @OnClick(R.id.panorama_info_preview_image)
    protected void onPreviewClick()
    {
        previewImage.setBorderWidth(4.0f);
        previewImage.requestLayout();
        PanoItemClick event = new PanoItemClick();
        event.item = this.panorama;
        EventBus.getDefault().post(event);
        // Clears every item, then flags this one, so exactly one item ends selected. Other rows
        // keep their drawn border until initLayout runs for them again.
        for (PanoramaInfo panoramaInfo : panoramas)
        {
            panoramaInfo.setSelected(false);
        }
        panorama.setSelected(true);
    }

    public void setPanoramas(List<PanoramaInfo> panoramas)
    {
        this.panoramas = panoramas;
    }
}
