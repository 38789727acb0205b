/*
 * Binds the three purchase buttons of a TicketsFragment. inject looks up each button through the
 * ButterKnife Finder, stores it in the fragment's field, and routes its click to the matching buy
 * handler. reset nulls those fields again, so the fragment stops holding the buttons.
 */
package com.calrotro.airpanopanorama.ui.ticket;

public class TicketsFragment$$ViewInjector
{
    public static void inject(butterknife.ButterKnife.Finder finder, final com.calrotro.airpanopanorama.ui.ticket.TicketsFragment target, Object source)
    {
        android.view.View view;
        // A required lookup fails with an error rather than returning null. The quoted text names
        // the field and method so that error can say which binding broke.
        view = finder.findRequiredView(source, 2131624191, "field 'oneTicketButton' and method 'onBuyOneTicketClick'");
        target.oneTicketButton = (android.widget.Button) view;
        // The listener captures the final target and ignores the clicked view, so a click always
        // calls the fragment's handler.
        view.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(
                    android.view.View view)
            {
                target.onBuyOneTicketClick();
            }
        });
        view = finder.findRequiredView(source, 2131624192, "field 'fiveTicketsButton' and method 'onBuyFiveTicketsClick'");
        target.fiveTicketsButton = (android.widget.Button) view;
        view.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(
                    android.view.View view)
            {
                target.onBuyFiveTicketsClick();
            }
        });
        view = finder.findRequiredView(source, 2131624193, "field 'unlimitedTicketsButton' and method 'onBuyUnlimitedTicketsClick'");
        target.unlimitedTicketsButton = (android.widget.Button) view;
        view.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(
                    android.view.View view)
            {
                target.onBuyUnlimitedTicketsClick();
            }
        });
    }

    /**
     * Once this runs, initLayouts sees oneTicketButton as null and skips the price labels.
     */
    public static void reset(com.calrotro.airpanopanorama.ui.ticket.TicketsFragment target)
    {
        target.oneTicketButton = null;
        target.fiveTicketsButton = null;
        target.unlimitedTicketsButton = null;
    }
}
