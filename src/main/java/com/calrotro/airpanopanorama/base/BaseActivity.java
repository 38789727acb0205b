/*
 * Base for the app's activities. Each instance is subscribed to the default EventBus for its whole
 * life: it registers after super.onCreate and unregisters after super.onDestroy. setFragment swaps
 * whole screens into R.id.container. Subclasses inherit the no-op MenuItemClickEvent handler, so
 * the registration in onCreate succeeds even when a subclass declares no handler of its own.
 */
package com.calrotro.airpanopanorama.base;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.event.MenuItemClickEvent;

import de.greenrobot.event.EventBus;

/**
 * Base activity: listens on the default EventBus from onCreate to onDestroy, as BaseFragment does,
 * and puts screens into the layout's container.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Replaces the container's screen, tagged with the fragment's simple class name.
     */
    public void setFragment(Fragment fragment, boolean addToBackStack) {
        // The same tag names the back-stack entry, so a screen can later be found with
        // findFragmentByTag under its class's simple name.
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * EventBus rejects subscribers with no onEvent method; this no-op keeps every subclass
     * registrable.
     */
    public void onEvent(MenuItemClickEvent event) {
    }
}
