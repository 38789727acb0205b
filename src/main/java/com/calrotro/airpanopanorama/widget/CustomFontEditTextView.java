/*
 * EditText that sets its typeface through TypeFaces by font file name. The code-only constructor
 * always uses Roboto-Black.ttf. The XML constructors read the name from index 0 of the
 * CustomFontTextView styleable and fall back to the same file when it is unset.
 */
package com.calrotro.airpanopanorama.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import com.calrotro.airpanopanorama.R;

public class CustomFontEditTextView extends EditText {

    /**
     * Kept so initLayout can reach the theme and pass the context to TypeFaces.
     */
    private Context context;

    public CustomFontEditTextView(Context context) {
        super(context);

        this.context = context;
        setTypeface(TypeFaces.get(context, "Roboto-Black.ttf"));
    }


    public CustomFontEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initLayout(attrs);
    }


    public CustomFontEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initLayout(attrs);

    }

    /**
     * Only usable from LOLLIPOP on, because the four-argument super constructor exists only from
     * that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomFontEditTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initLayout(attrs);
    }

    /**
     * With null attrs the default font is set first, and the styled attributes are still read, so
     * the default is applied again.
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
