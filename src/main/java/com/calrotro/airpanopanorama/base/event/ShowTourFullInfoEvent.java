/*
 * Bus message carrying a gallery item and an int array location for showing full tour info.
 */
package com.calrotro.airpanopanorama.base.event;

import com.calrotro.airpanopanorama.model.GalleryItem;

import lombok.Data;

@Data
public class ShowTourFullInfoEvent {
    private GalleryItem gallery;
    private int[] location;
}
