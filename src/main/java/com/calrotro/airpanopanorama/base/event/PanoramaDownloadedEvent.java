/*
 * Bus message carrying the gallery item whose panorama download is reported.
 */
package com.calrotro.airpanopanorama.base.event;

import com.calrotro.airpanopanorama.model.GalleryItem;

import lombok.Data;

@Data
public class PanoramaDownloadedEvent {
    private GalleryItem tour;
}
