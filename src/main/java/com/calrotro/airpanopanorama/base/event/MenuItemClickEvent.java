/*
 * Bus message carrying the chosen menu entry; BaseFragment declares an empty handler for it.
 */
package com.calrotro.airpanopanorama.base.event;

import com.calrotro.airpanopanorama.base.MenuCode;

import lombok.Data;

@Data
public class MenuItemClickEvent {
    private MenuCode menuType;
}
