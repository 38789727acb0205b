/*
 * Empty bus message whose type alone reports that a panorama failed to load.
 */
package com.calrotro.airpanopanorama.base.event;

public class PanoramaNotLoadedEvent {
}
