/*
 * Bus message exposing the clicked panorama's info through a public field.
 */
package com.calrotro.airpanopanorama.base.event;

import com.calrotro.airpanopanorama.model.PanoramaInfo;

public class PanoItemClick {

    public PanoramaInfo item;
}
