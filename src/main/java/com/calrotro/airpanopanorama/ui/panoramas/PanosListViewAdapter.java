/*
 * A RecyclerView adapter that shows one pano item row for each PanoramaInfo in the list it is
 * given, keeping a reference to that list rather than a copy. Each holder is created with the
 * activity passed at construction.
 */
package com.calrotro.airpanopanorama.ui.panoramas;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.model.PanoramaInfo;

import java.util.List;

public class PanosListViewAdapter extends RecyclerView.Adapter<PanoListItemHolder> {

    private final Activity activity;
    private List<PanoramaInfo> panos;


    public PanosListViewAdapter(final List<PanoramaInfo> panoramas, Activity activity) {
        panos = panoramas;
        this.activity = activity;
    }


    @Override
    public PanoListItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = View.inflate(parent.getContext(), R.layout.view_list_pano_item, null);
        return new PanoListItemHolder(itemView, activity);
    }


    @Override
    public void onBindViewHolder(final PanoListItemHolder holder, final int position) {
        // The holder receives its item and the full list before initLayout, which runs last.
        PanoramaInfo info = panos.get(position);
        holder.setPanorama(info);
        holder.setPanoramas(panos);
        holder.initLayout();
     }

    /**
     * Get the item at the provided index in the underlying data source
     */
    public PanoramaInfo getItem(final int position) {
        return this.panos.get(position);
    }

    @Override
    public int getItemCount() {
        return this.panos.size();
    }



}
