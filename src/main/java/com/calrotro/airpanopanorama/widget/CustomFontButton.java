/*
 * Button that sets its typeface at inflation from the first attribute of the CustomFontTextView
 * styleable, falling back to Roboto-Black.ttf, and loads it through the shared TypeFaces cache.
 */
package com.calrotro.airpanopanorama.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.calrotro.airpanopanorama.R;

/**
 * Button with the font handling of CustomFontTextView.
 */
public class CustomFontButton extends Button {

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, 0, 0);

        try {
            String fontName = a.getString(0);

            if (fontName == null) {
                fontName = "Roboto-Black.ttf";
            }

            setTypeface(TypeFaces.get(context, fontName));
        } finally {
            // The TypedArray is recycled even when loading the font throws.
            a.recycle();
        }
    }
}
