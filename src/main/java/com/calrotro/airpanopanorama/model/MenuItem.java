/*
 * Holds one menu entry's icon, label and selection state, printing only its label in toString.
 */
package com.calrotro.airpanopanorama.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class MenuItem implements Serializable {
    private int iconResourceId;
    private String value;
    private boolean selected;

    @Override
    public String toString() {
        return "MenuItem(" + getValue() + ")";
    }
}
