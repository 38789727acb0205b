/*
 * Bus message carrying a selected list row's view holder plus a close flag.
 */
package com.calrotro.airpanopanorama.base.event;

import com.calrotro.airpanopanorama.ui.wheretogo.ListItemViewHolder;

import lombok.Data;

@Data
public class GalleryItemSelected{
    private boolean close;
    private ListItemViewHolder holder;
}
