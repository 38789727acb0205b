/*
 * Empty bus message whose type alone reports that a panorama loaded.
 */
package com.calrotro.airpanopanorama.base.event;

public class PanoramaLoadedEvent {
}
