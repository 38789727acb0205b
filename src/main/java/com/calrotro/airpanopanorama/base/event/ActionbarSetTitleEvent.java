/*
 * Bus message carrying an action bar title; BaseFragment posts one on each resume.
 */
package com.calrotro.airpanopanorama.base.event;

import lombok.Data;

@Data
public class ActionbarSetTitleEvent {
    private String title;
}
