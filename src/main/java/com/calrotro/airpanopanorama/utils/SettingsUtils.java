/*
 * Holds string keys for preferences and intent extras, plus a helper that recolors a view's
 * gradient background.
 */
package com.calrotro.airpanopanorama.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class SettingsUtils {
    public static final String PREF_USER_EMAIL = "pref_user_email";
    public static final String PREF_TOUR_VIEWED = "pref_tour_viewed";
    public static final String DATA_GALLERY_ITEM = "data_gallery_item";
    public static final String DATA_GALLERY_ITEM_ID = "data_gallery_item_id";
    public static final String DATA_GALLERY_ITEM_INITIAL_INDEX = "data_gallery_item_initial_index";
    public static final String PREF_LOCATION_STRING = "pref_location_string";
    public static final String INTENT_CHANGE_LOCATION = "intent_change_location";
    public static final String PREF_FIRST_START = "pref_first_start";

    /**
     * Casts the view's background, so the view must have a GradientDrawable background. That same
     * drawable is changed and returned. When isDark is set, the alpha byte is replaced with 0xCC
     * and the RGB is kept, so 0xFF336699 becomes 0xCC336699.
     */
    public static Drawable createColorDrawable(View view, boolean isDark, int color) {
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        if (isDark) {
            color = (color & 0x00FFFFFF) | 0xCC000000;
        }
        drawable.setColor(color);

        return drawable;
    }
}
