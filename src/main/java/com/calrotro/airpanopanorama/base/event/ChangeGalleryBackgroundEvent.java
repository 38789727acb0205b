/*
 * Bus message carrying a gallery item and a flag for showing its background.
 */
package com.calrotro.airpanopanorama.base.event;

import com.calrotro.airpanopanorama.model.GalleryItem;

import lombok.Data;

@Data
public class ChangeGalleryBackgroundEvent{
    private GalleryItem gallery;
    private boolean show;
}
