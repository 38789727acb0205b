/*
 * Wires the views of the action bar layout into an ActionbarHolder and attaches click listeners
 * that forward taps to the holder's handler methods. inject must run before any code reads the
 * holder's view fields. Each lookup uses findRequiredView, so a missing id fails during injection
 * rather than later. reset nulls the same eight view fields that inject fills, so the holder stops
 * referencing the views.
 */
package com.calrotro.airpanopanorama.utils;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;

/**
 * Binds the views and click handlers of ActionbarHolder.
 */
public class ActionbarHolder$$ViewInjector {
    /**
     * The string passed with each id names the field or method being bound, and it is the text
     * reported when that view cannot be found.
     */
    public static void inject(ButterKnife.Finder finder, final ActionbarHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.actionbar_title, "field 'title'");
        target.title = (TextView) view;
        view = finder.findRequiredView(source, R.id.actionbar_menu, "field 'homeButton' and method 'onHomeButtonClick'");
        target.homeButton = (ImageButton) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0
                    ) {
                        target.onHomeButtonClick();
                    }
                });
        // Both the ticket block and the ripple view further down call onTicketBtnClick. A tap on
        // either one goes through the same guard in the holder.
        view = finder.findRequiredView(source, R.id.actionbar_ticket_block, "field 'ticketBlock' and method 'onTicketBtnClick'");
        target.ticketBlock = (LinearLayout) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0
                    ) {
                        target.onTicketBtnClick();
                    }
                });
        view = finder.findRequiredView(source, R.id.actionbar_ticket_count, "field 'ticketCount'");
        target.ticketCount = (TextView) view;
        view = finder.findRequiredView(source, R.id.actionbar_ticket_btn, "field 'ticketBtn'");
        target.ticketBtn = (ImageButton) view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.toolbar = (Toolbar) view;
        view = finder.findRequiredView(source, R.id.actionbar_background, "field 'background'");
        target.background = (LinearLayout) view;
        view = finder.findRequiredView(source, R.id.action_bar, "field 'mainBlock'");
        target.mainBlock = (RelativeLayout) view;
        // This view is bound only for its click listener and no field holds it, so reset has
        // nothing to clear for it.
        view = finder.findRequiredView(source, R.id.actionbar_ticket_block_ripple, "method 'onTicketBtnClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0
                    ) {
                        target.onTicketBtnClick();
                    }
                });
    }

    /**
     * Only the holder's references are dropped. The listeners already set on the views stay
     * attached.
     */
    public static void reset(ActionbarHolder target) {
        target.title = null;
        target.homeButton = null;
        target.ticketBlock = null;
        target.ticketCount = null;
        target.ticketBtn = null;
        target.toolbar = null;
        target.background = null;
        target.mainBlock = null;
    }
}
