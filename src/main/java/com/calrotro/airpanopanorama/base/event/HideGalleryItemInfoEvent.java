/*
 * Bus message carrying only an int array location for hiding gallery item info.
 */
package com.calrotro.airpanopanorama.base.event;

import lombok.Data;

@Data
public class HideGalleryItemInfoEvent{
    private int[] location;
}
