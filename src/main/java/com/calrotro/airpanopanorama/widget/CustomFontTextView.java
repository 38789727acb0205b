/*
 * TextView that sets its typeface through TypeFaces by font file name. Without attributes it uses
 * Roboto-Black.ttf; from XML it reads the name from index 0 of the CustomFontTextView styleable
 * and falls back to that file when it is unset.
 */
package com.calrotro.airpanopanorama.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calrotro.airpanopanorama.R;

public class CustomFontTextView extends TextView {

    private Context context;

    public CustomFontTextView(Context context) {
        super(context);

        this.context = context;
        setTypeface(TypeFaces.get(context, "Roboto-Black.ttf"));
    }


    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initLayout(attrs);
    }


    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initLayout(attrs);

    }

    /**
     * Null attrs set the default font first, then the styled attributes are still read and the
     * default is applied again.
     */
    private void initLayout(AttributeSet attrs) {
        if (attrs == null) {
            setTypeface(TypeFaces.get(context, "Roboto-Black.ttf"));
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, 0, 0);

        try {

            String fontName = a.getString(0);

            if (fontName == null) {
                fontName = "Roboto-Black.ttf";
            }

            setTypeface(TypeFaces.get(context, fontName));
        } finally {
            // Recycling in finally returns the TypedArray even when TypeFaces.get throws.
            a.recycle();
        }
    }
}
