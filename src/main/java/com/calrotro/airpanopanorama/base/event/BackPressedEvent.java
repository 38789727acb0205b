/*
 * Empty bus message whose type alone signals a back press.
 */
package com.calrotro.airpanopanorama.base.event;

public class BackPressedEvent{

}
