/*
 * Caches Typefaces by asset file name, so each font file is read once per process. get is
 * synchronized because every caller shares the static HashMap.
 */
package com.calrotro.airpanopanorama.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, each loaded once.
 */
class TypeFaces {

    private static final Map<String, Typeface> cache = new HashMap<>();

    static synchronized Typeface get(Context context, String fontFileName) {
        Typeface typeface = cache.get(fontFileName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
            cache.put(fontFileName, typeface);
        }
        return typeface;
    }
}
