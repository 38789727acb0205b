/*
 * Empty bus message whose type alone signals a frame layout click.
 */
package com.calrotro.airpanopanorama.base.event;

public class FrameLayoutClick {

}
