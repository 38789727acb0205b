package com.calrotro.airpanopanorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstTourActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void startsWithTheWelcomeTour() throws Exception {
        FirstTourActivity activity = Robolectric.buildActivity(FirstTourActivity.class).setup().get();
        Host.wait(1000);

        assertEquals(View.VISIBLE, activity.tourBlock.getVisibility());
        assertEquals(3, activity.dotsLayout.getChildCount());
        assertEquals(activity.getString(R.string.great), activity.getGotItButton().getText().toString());
        assertTrue(Host.texts(activity.pager).size() > 0);
    }
}
