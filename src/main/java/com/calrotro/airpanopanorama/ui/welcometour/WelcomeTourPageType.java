/*
 * Pairs each welcome tour page with a background color resource and a button label resource. The
 * order of the constants sets the page order, because the pager adapter maps each position to an
 * index into values().
 */
package com.calrotro.airpanopanorama.ui.welcometour;

import com.calrotro.airpanopanorama.R;

import java.io.Serializable;

public enum WelcomeTourPageType implements Serializable {
    WELCOME(R.color.welcome_step1_background_color, R.string.great),
    VIRTUAL_REALITY(R.color.welcome_vr_background, R.string.sure),
    LOCATION(R.color.welcome_location_background, R.string.lets_go);

    private final int backgroundColorResourceId;
    private final int buttonTextResourceId;

    /**
     * Both arguments are Android resource ids, not resolved colors or strings.
     */
    WelcomeTourPageType(int color, int buttonTextResourceId) {
        this.backgroundColorResourceId = color;
        this.buttonTextResourceId = buttonTextResourceId;
    }

    public int getBackgroundColorResourceId() {
        return backgroundColorResourceId;
    }

    public int getButtonTextResourceId() {
        return buttonTextResourceId;
    }
}
