/*
 * Binds FirstTourActivity's four view fields to views looked up by id in the given source, and
 * routes the got-it button's clicks to onGotItBtnClick; reset nulls those fields again.
 */
package com.calrotro.airpanopanorama;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class FirstTourActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final FirstTourActivity target, Object source) {
        View view;
        // Each lookup is required, so a layout without the id fails with an error that names the
        // field instead of leaving it null.
        view = finder.findRequiredView(source, R.id.quick_tour_block, "field 'tourBlock'");
        target.tourBlock = view;
        view = finder.findRequiredView(source, R.id.first_look_pager, "field 'pager'");
        target.pager = (ViewPager) view;
        view = finder.findRequiredView(source, R.id.first_look_dots, "field 'dotsLayout'");
        target.dotsLayout = (LinearLayout) view;
        view = finder.findRequiredView(source, R.id.tour_got_it_btn, "field 'gotItButton' and method 'onGotItBtnClick'");
        target.gotItButton = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View p0) {
                target.onGotItBtnClick(p0);
            }
        });
    }

    /**
     * Only the fields are cleared; the click listener set in inject stays on the button.
     */
    public static void reset(FirstTourActivity target) {
        target.tourBlock = null;
        target.pager = null;
        target.dotsLayout = null;
        target.gotItButton = null;
    }
}
