/*
 * Bus message exposing a selected hotspot's panorama info through a public field.
 */
package com.calrotro.airpanopanorama.base.event;

import com.calrotro.airpanopanorama.model.PanoramaInfo;

public class PanoramaHotspotSelected {

    public PanoramaInfo item;
}
