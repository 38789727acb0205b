/*
 * RecyclerView whose user scrolling can be switched off. While scrollEnabled is false it neither
 * intercepts nor handles touches, so its children still receive them but drags never move the
 * list.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The tour list; scrolling by the user can be locked while a tour card is open.
 */
public class GalleryRecyclerView extends RecyclerView {

    private boolean scrollEnabled = true;

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
        if (!scrollEnabled) {
            // Stops a fling already in progress, so the list does not keep moving after it is
            // locked.
            stopScroll();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return scrollEnabled && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return scrollEnabled && super.onTouchEvent(e);
    }
}
