/*
 * Names the selectable menu entries, carried by MenuItemClickEvent to subscribers.
 */
package com.calrotro.airpanopanorama.base;

import java.io.Serializable;

public enum MenuCode implements Serializable {
    WHERE_TO_GO, MAP, ABOUT, SETTINGS
}
