/*
 * Base class for the app's fragments. It keeps each fragment subscribed to the default EventBus
 * from onCreate until onDestroy and binds injected views once the view exists. On every resume it
 * posts the fragment's title and, inside MainActivity, refreshes the action bar ticket counter
 * from the user stored in the database.
 */
package com.calrotro.airpanopanorama.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.event.ActionbarSetTitleEvent;
import com.calrotro.airpanopanorama.base.event.MenuItemClickEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.User;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

public class BaseFragment extends Fragment {

    /**
     * Set to a default in onCreate; a subclass can overwrite it after super.onCreate, and the
     * value is posted on each resume.
     */
    protected String actionbarTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        actionbarTitle = getString(R.string.where_to_go);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is posted on every resume, so the action bar follows whichever fragment most
        // recently came back to the foreground.
        ActionbarSetTitleEvent event = new ActionbarSetTitleEvent();
        event.setTitle(actionbarTitle);
        EventBus.getDefault().post(event);
        if(getActivity() instanceof MainActivity){
            try {
                User user = DatabaseHelper.getInstance(getActivity()).getUser();
                // An unlimited value of 1 shows the infinity marker; any other value shows the
                // ticket number as text, for example 3 becomes "3".
                if (user.getUnlimited()==1) {
                    ((MainActivity) getActivity()).getActionBarHolder().setTicketCountInfinity();
                } else {
                    ((MainActivity) getActivity()).getActionBarHolder().setTicketCountText(user.getTicket() + "");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done here because the view passed in already exists, so subclasses' annotated view
        // fields can be bound.
        ButterKnife.inject(this, view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so events still arrive while the fragment is
        // paused.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Gives every subclass an onEvent method for the bus to find on registration; subclasses
     * override it to react to menu clicks.
     */
    public void onEvent(MenuItemClickEvent event) {
    }

}
