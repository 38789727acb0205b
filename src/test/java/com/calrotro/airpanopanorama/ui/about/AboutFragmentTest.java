/*
 * Checks that the About screen, reached through the drawer's third entry, shows its title and that
 * each of its four social buttons starts a view intent for its own page. Under Robolectric a
 * started activity is only recorded on the activity's shadow. Each tap is therefore followed by a
 * short wait, and then the recorded intent is read back and checked.
 */
package com.calrotro.airpanopanorama.ui.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.ui.menu.MenuTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void buttonsOpenTheirPages() throws Exception {
        MainActivity main = MenuTest.startMain();
        MenuTest.choose(main, 3);
        assertEquals(main.getString(R.string.about_airpano),
                ((android.widget.TextView) main.findViewById(R.id.actionbar_title)).getText().toString());

        // The buttons and pages arrays are paired by index, so an entry added to one must go in at
        // the same position in the other.
        int[] buttons = {R.id.social_button_site, R.id.social_button_facebook, R.id.social_button_twitter,
                R.id.social_button_vkontakte};
        String[] pages = {"http://www.sample-tours.example/", "https://www.facebook.com/examplepage",
                "https://twitter.com/examplepage", "http://vk.com/examplepage"};
        for (int i = 0; i < buttons.length; i++) {
            MenuTest.tap(main.findViewById(buttons[i]));   // on the landscape screen, each within reach
            Host.wait(10);
            // getNextStartedActivity takes the oldest recorded intent off the shadow's queue, so
            // each turn of the loop sees only the intent its own tap produced.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
    }
}
