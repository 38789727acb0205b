/*
 * Robolectric tests of the first screen. They cover sign-in with a device account or with the
 * default test user, and the fallback to the stored user offline or when the server is down. Also
 * covered: the one-second hand-off to MainActivity once the welcome tour was viewed, sending the
 * push token, and the three-page welcome tour ending with the city entry. Host.prepare gives each
 * test fresh server data, singletons and static caches. Results are read back through
 * DatabaseHelper and the default SharedPreferences, and time passes only through Host.wait and
 * Host.settle.
 */
package com.calrotro.airpanopanorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.User;
import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstTourActivityTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    private User storedUser() throws Exception {
        // Clearing the static cached user makes getUser read the database again, so assertions see
        // what was written, not an earlier copy.
        DatabaseHelper.user = null;
        return DatabaseHelper.getInstance(app).getUser();
    }

    private boolean shows(FirstTourActivity activity, int text) {
        // Compares against the resolved string among the texts of visible TextViews only, so a
        // hidden message does not count.
        return Host.texts(activity.getWindow().getDecorView()).contains(activity.getString(text));
    }

    /** The index of the dot drawn selected (opaque white), or -1. */
    private int selectedDot(FirstTourActivity activity) {
        for (int i = 0; i < activity.dotsLayout.getChildCount(); i++) {
            ImageView dot = (ImageView) activity.dotsLayout.getChildAt(i);
            // Each dot must be a GradientDrawable with a single colour, or the cast fails. The
            // first dot whose colour is exactly Color.WHITE is taken as the current page.
            if (((GradientDrawable) dot.getDrawable()).getColor().getDefaultColor() == Color.WHITE) {
                return i;
            }
        }
        return -1;
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null to every caller in the app.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void signsInWithTheDeviceAccount() throws Exception {
        // A Google-type account on the device supplies the user id sent to the server; the
        // assertions below check that the default test user was not created instead.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));

        FirstTourActivity activity = Robolectric.buildActivity(FirstTourActivity.class).setup().get();
        Host.settle(() -> storedUser() != null);

        assertEquals("ann@example.com", storedUser().getId());
        assertNotNull(Host.server().user("ann@example.com"));
        assertNull(Host.server().user("test.user@example.com"));
        // A second of looper time passes before the button is checked, the same wait the other
        // tests use after sign-in.
        Host.wait(1000);
        assertEquals(View.VISIBLE, activity.getGotItButton().getVisibility());
        assertFalse(shows(activity, R.string.cannot_connect_to_server));
    }

    @Test
    public void offlineOrOnServerErrorTheStoredUserIsUsed() throws Exception {
        // The first start stores the user that both later starts must reuse.
        Robolectric.buildActivity(FirstTourActivity.class).setup();
        Host.settle(() -> storedUser() != null);

        // Stopping the server first covers the server-error path while a network is present; going
        // offline afterwards covers the no-network path, each with a new activity.
        Host.server().stop();
        signInAgainWithTheStoredUser();
        goOffline();
        signInAgainWithTheStoredUser();
    }

    /** Signing in writes the user it got back and drops the cached copy: wait for that. */
    private void signInAgainWithTheStoredUser() throws Exception {
        // Loads the user into the static cache, so that the settle below can wait for signing in
        // to clear it.
        DatabaseHelper.getInstance(app).getUser();
        FirstTourActivity activity = Robolectric.buildActivity(FirstTourActivity.class).setup().get();
        // Works only because the line above filled the cache; with an empty cache this would pass
        // at once.
        Host.settle(() -> DatabaseHelper.user == null);
        Host.wait(1000);
        assertEquals("test.user@example.com", storedUser().getId());
        assertEquals(View.VISIBLE, activity.getGotItButton().getVisibility());
        assertTrue(activity.getGotItButton().isEnabled());
        assertFalse(shows(activity, R.string.cannot_connect_to_server));
    }

    @Test
    public void withNoUserAnywhereTheTourCannotGoOn() throws Exception {
        goOffline();
        FirstTourActivity activity = Robolectric.buildActivity(FirstTourActivity.class).setup().get();
        // Waits for the error text itself, since no user is ever stored in this case.
        Host.settle(() -> shows(activity, R.string.cannot_connect_to_server));

        Host.wait(1000);
        assertEquals(View.VISIBLE, activity.tourBlock.getVisibility());
        assertEquals(View.INVISIBLE, activity.getGotItButton().getVisibility());
        // The button stays hidden and disabled, so the tour cannot be finished without a user.
        assertFalse(activity.getGotItButton().isEnabled());
    }

    @Test
    public void withTheTourViewedTheGalleryOpensAfterOneSecond() throws Exception {
        // apply updates the in-memory preferences at once, so the activity built next already sees
        // the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tour_viewed", true).apply();
        FirstTourActivity activity = Robolectric.buildActivity(FirstTourActivity.class).setup().get();

        // After 900 ms of looper time nothing has started; 100 ms more reaches one second and the
        // gallery intent is there, so the delay is a full second.
        Host.wait(900);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.wait(100);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Host.settle(() -> storedUser() != null);
    }

    @Test
    public void theGallerySendsThePushToken() throws Exception {
        Host.startMain(true);
        // Gets the same token the app obtains from InstanceID for the sender id, for comparison
        // with what reached the server.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        // The server records the token on the default test user; polling continues until it
        // matches.
        Host.settle(() -> Host.server().user("test.user@example.com").path("token").asText().equals(token));
        assertEquals(token, storedUser().getToken());
    }

    @Test
    public void welcomeTourSavesTheCityAndOpensTheGallery() throws Exception {
        FirstTourActivity activity = Robolectric.buildActivity(FirstTourActivity.class).setup().get();
        Host.settle(() -> storedUser() != null);
        Host.wait(1000);
        assertEquals(View.VISIBLE, activity.tourBlock.getVisibility());
        // Three dots, one per welcome page.
        assertEquals(3, activity.dotsLayout.getChildCount());

        String[] labels = {activity.getString(R.string.great), activity.getString(R.string.sure),
                activity.getString(R.string.lets_go)};
        // Pages 0 and 1 are left with the button, and after each click 500 ms of looper time lets
        // the page change finish. On page 2 the button is not clicked, since it stays hidden until
        // a city is typed.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, activity.pager.getCurrentItem());
            assertEquals(page, selectedDot(activity));
            assertEquals(labels[page], activity.getGotItButton().getText().toString());
            if (page < 2) {
                activity.getGotItButton().performClick();
                Host.wait(500);
            }
        }
        assertEquals(View.INVISIBLE, activity.getGotItButton().getVisibility());

        EditText city = (EditText) activity.findViewById(R.id.location_text);
        // The city reaches the preferences on the text change itself, before any button press, and
        // the non-empty text brings the button back.
        city.setText("Lisbon");
        assertEquals("Lisbon", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_location_string", ""));
        assertEquals(View.VISIBLE, activity.getGotItButton().getVisibility());

        activity.getGotItButton().performClick();
        // Saved on the user at once; the reply to first=1 then replaces the stored user.
        assertEquals("Lisbon", storedUser().getCity());
        // The same click sets pref_tour_viewed, which makes later starts go straight to the
        // gallery.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_tour_viewed", false));

        // peek leaves the intent in place, so the next line can still take it.
        Host.settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Host.server().user("test.user@example.com").get("first").asInt());
        assertEquals(Integer.valueOf(1), storedUser().getFirst());
    }

    @Test
    public void anEmptiedCityFieldShowsTheLocationError() throws Exception {
        FirstTourActivity activity = Robolectric.buildActivity(FirstTourActivity.class).setup().get();
        Host.settle(() -> storedUser() != null);
        Host.wait(1000);
        // Jumps straight to the city page without using the buttons.
        activity.pager.setCurrentItem(2);
        Host.wait(500);

        EditText city = (EditText) activity.findViewById(R.id.location_text);
        // Typing and then clearing: the empty text shows the error but leaves the last non-empty
        // city in the preferences.
        city.setText("Lisbon");
        city.setText("");
        assertEquals(activity.getString(R.string.location_empty_error), city.getError().toString());
        assertEquals("Lisbon", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_location_string", ""));
    }

    @Test
    public void changeLocationOpensOnTheLocationPageAndFinishes() throws Exception {
        // A first run stores the user, so the change-location start below needs no sign-in wait.
        Robolectric.buildActivity(FirstTourActivity.class).setup();
        Host.settle(() -> storedUser() != null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_location_string", "Lisbon").apply();

        // With intent_change_location the activity opens on page 2 with the saved city filled in
        // and the button hidden until the text changes.
        Intent intent = new Intent(app, FirstTourActivity.class).putExtra("intent_change_location", true);
        FirstTourActivity activity = Robolectric.buildActivity(FirstTourActivity.class, intent).setup().get();
        Host.wait(500);
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(2, selectedDot(activity));
        assertEquals(View.INVISIBLE, activity.getGotItButton().getVisibility());
        EditText city = (EditText) activity.findViewById(R.id.location_text);
        assertEquals("Lisbon", city.getText().toString());

        city.setText("Porto");
        assertEquals(View.VISIBLE, activity.getGotItButton().getVisibility());
        activity.getGotItButton().performClick();
        assertEquals("Porto", storedUser().getCity());
        // In this mode the click saves the city on the stored user and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
