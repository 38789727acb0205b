/*
 * Reports taps on itself and its children through the default EventBus. dispatchTouchEvent first
 * lets the children handle each event, then records where a press went down. On release it posts
 * FrameLayoutClick if the finger moved less than the touch slop on both axes. Outside code sets
 * the public touchDisabled flag to make the layout intercept and consume every touch, so children
 * stop receiving them. Taps are still detected then, because dispatchTouchEvent records the press
 * before that check applies.
 */
package com.calrotro.airpanopanorama.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.calrotro.airpanopanorama.base.event.FrameLayoutClick;

import de.greenrobot.event.EventBus;

/**
 * FrameLayout that posts FrameLayoutClick on a tap, after its children have had the touch. While touchDisabled it keeps touches from its
 * children.
 */
public class ClickableFrameLayout extends FrameLayout {

    public boolean touchDisabled;

    private float downX;
    private float downY;

    public ClickableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Example: with a slop of 8 px, a release 5 px right and 3 px down of the press posts
            // the event, while 8 px or more on either axis does not.
            if (Math.abs(ev.getX() - downX) < slop && Math.abs(ev.getY() - downY) < slop) {
                EventBus.getDefault().post(new FrameLayoutClick());
            }
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchDisabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchDisabled || super.onTouchEvent(event);
    }
}
