/*
 * Holds the action bar's views, turns taps on them into EventBus events and updates the ticket
 * counter display. The views arrive through the generated injector. context must be set before the
 * ticket-count setters or dpToPixels run, because they read resources from it. Both setters also
 * write the shared counters in PersistInfoHelper, but they do not save them to the file.
 */
package com.calrotro.airpanopanorama.utils;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.event.ChangeMenuStateEvent;
import com.calrotro.airpanopanorama.base.event.ShowTicketsScreenEvent;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import lombok.Data;

@Data
public class ActionbarHolder implements Serializable {
    @InjectView(R.id.actionbar_title)
    protected TextView title;
    @InjectView(R.id.actionbar_menu)
    protected ImageButton homeButton;
    @InjectView(R.id.actionbar_ticket_block)
    public LinearLayout ticketBlock;
    @InjectView(R.id.actionbar_ticket_count)
    protected TextView ticketCount;
    @InjectView(R.id.actionbar_ticket_btn)
    protected ImageButton ticketBtn;
    @InjectView(R.id.toolbar)
    public Toolbar toolbar;
    @InjectView(R.id.actionbar_background)
    protected LinearLayout background;
    @InjectView(R.id.action_bar)
    protected RelativeLayout mainBlock;

    public Activity context;


    /**
     * Set once a tickets-screen event has been posted. It blocks further posts until the home
     * button clears it, so repeated ticket taps post the event only once.
     */
    public boolean tiketAlreadyAdd;

    /**
     * Clears the ticket guard before posting, so the next ticket tap can post its event again.
     */
    @OnClick(R.id.actionbar_menu)
    protected void onHomeButtonClick() {
        tiketAlreadyAdd = false;
        ChangeMenuStateEvent event= new ChangeMenuStateEvent();
        EventBus.getDefault().post(event);
    }

    @OnClick({R.id.actionbar_ticket_block_ripple,R.id.actionbar_ticket_block})
    protected void onTicketBtnClick() {
        if (!tiketAlreadyAdd) {
            tiketAlreadyAdd = true;
            EventBus.getDefault().post(new ShowTicketsScreenEvent());
        }
    }

    /**
     * Sets the shared unlimited flag to 1 and renders the HTML entity as the count. The bottom
     * padding comes from an integer resource, in dp. The whole block is dimmed to half opacity.
     */
    public void setTicketCountInfinity(){
        PersistInfoHelper.ticketsInfinity = 1L;
        ticketCount.setText(Html.fromHtml("&#8734;"));
        int bottomPadding = context.getResources().getInteger(R.integer.infinity_bottom_padding);
        ticketCount.setPadding(dpToPixels(5), 0, dpToPixels(5), dpToPixels(bottomPadding));
        ticketBlock.setAlpha(0.5f);
    }

    /**
     * Long.valueOf throws NumberFormatException for non-numeric input such as an empty string,
     * before any view is touched. Padding and opacity are reset to undo setTicketCountInfinity,
     * but ticketsInfinity is left as it was.
     */
    public void setTicketCountText(String count){
        PersistInfoHelper.ticketsCount = Long.valueOf(count);
        ticketCount.setText(count);
        ticketCount.setPadding(dpToPixels(5), 0, dpToPixels(5), 0);
        ticketBlock.setAlpha(1.0f);
    }

    /**
     * Rounds to the nearest pixel. At density 1.5, 5 dp gives 5 * 1.5 + 0.5 = 8.0, which casts to
     * 8.
     */
    int dpToPixels(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

}
