/*
 * Holds the helpers other screen tests use to start MainActivity, open the drawer, tap views with
 * real touch events and let animations run. It also tests the drawer and the stand-alone
 * MenuFragment list. In the drawer's RecyclerView, child 0 carries no menu_item_text, and children
 * 1 to 4 are the four screens. The selected entry's text is white and the other entries are grey.
 * Animations advance only while frames are drawn. Every helper that opens or closes something
 * therefore ends with a run of frames, so later checks see the settled state.
 */
package com.calrotro.airpanopanorama.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.MenuCode;
import com.calrotro.airpanopanorama.base.event.MenuItemClickEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.ui.map.MapFragment;
import com.calrotro.airpanopanorama.ui.wheretogo.WhereToGoFragment;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Text colour of the entries that are not selected.
     */
    private static final int GREY = 0xFF9E9E9E;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /** A returning user (welcome tour seen): FirstTourActivity signs in and opens MainActivity. */
    public static MainActivity startMain() throws Exception {
        MainActivity main = Host.startMain(false).visible().get();
        // Three stored tours are the sign that sign-in and the tour load have finished.
        Host.settle(() -> DatabaseHelper.getInstance(main).loadGallery().size() == 3);
        return main;
    }

    /** Lets the clock run on, drawing a frame every 16 ms as a device does (drawer and view animations). */
    public static void frames(Activity activity, int millis) {
        // A 1x1 bitmap is enough, because drawing is done only to drive animation callbacks and no
        // pixels are inspected.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // For example, 700 ms gives 44 frames (t = 0, 16, ..., 688), which lets about 704 ms pass
        // in all.
        for (int t = 0; t < millis; t += 16) {
            Host.wait(16);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A finger's tap on the middle of the view, given to its window. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates is the view's window position plus half its width and
        // height.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events go to the root view rather than the view itself, so normal hit testing
        // chooses the target. A view that is covered or off screen does not receive the tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down event, but the clock is not moved on
        // between them.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The action bar's menu button. */
    static void menuButton(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // 700 ms of frames lets the drawer's open or close animation finish.
        frames(main, 700);
    }

    /** Opens the drawer and taps an entry (1 Where to go, 2 Map, 3 About, 4 Settings). */
    public static void choose(MainActivity main, int entry) {
        menuButton(main);
        // Entry numbers map straight onto RecyclerView children, because child 0 is not an entry.
        tap(((RecyclerView) main.findViewById(R.id.RecyclerView)).getChildAt(entry));
        frames(main, 700);
    }

    private static Fragment screen(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private static List<Integer> colours(ViewGroup list) {
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a menu_item_text view are skipped, so only the four entries add
            // colours.
            TextView text = list.getChildAt(i).findViewById(R.id.menu_item_text);
            if (text != null) {
                colours.add(text.getCurrentTextColor());
            }
        }
        return colours;
    }

    @Test
    public void drawerOpensTheChosenScreen() throws Exception {
        MainActivity main = startMain();
        RecyclerView drawer = main.findViewById(R.id.RecyclerView);

        menuButton(main);
        // The drawer is read through MainActivity's static Drawer field.
        assertTrue(MainActivity.Drawer.isDrawerOpen(Gravity.START));
        // A second press on the same button closes the drawer again.
        menuButton(main);
        assertFalse(MainActivity.Drawer.isDrawerOpen(Gravity.START));
        menuButton(main);
        assertEquals(Arrays.asList("Where to go", "Map", "About", "Settings"), Host.texts(drawer));
        int[] icons = {R.drawable.ic_menu_where_to_go, R.drawable.ic_menu_map, R.drawable.ic_menu_about, R.drawable.ic_menu_settings};
        for (int i = 0; i < icons.length; i++) {
            // Icons are read from child i + 1 because of the leading child that is not an entry.
            ImageView icon = drawer.getChildAt(i + 1).findViewById(R.id.menu_item_image);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // On start the first entry, Where to go, is the selected one.
        assertEquals(Arrays.asList(Color.WHITE, GREY, GREY, GREY), colours(drawer));

        tap(drawer.getChildAt(2));
        frames(main, 700);
        assertTrue(screen(main) instanceof MapFragment);
        // Leaving the start screen for the map adds exactly one back stack entry.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        assertFalse(MainActivity.Drawer.isDrawerOpen(Gravity.START));
        assertEquals(Arrays.asList(GREY, Color.WHITE, GREY, GREY), colours(drawer));

        // The current entry only closes the drawer.
        choose(main, 2);
        assertFalse(MainActivity.Drawer.isDrawerOpen(Gravity.START));
        // Choosing the entry already shown adds nothing to the back stack.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());

        // Choosing Where to go brings back the start screen.
        choose(main, 1);
        assertTrue(screen(main) instanceof WhereToGoFragment);
        assertFalse(MainActivity.Drawer.isDrawerOpen(Gravity.START));
    }

    /**
     * Collects the menu codes posted on the event bus; this version of the bus finds public
     * methods named onEvent, so the class and its handler must stay public.
     */
    public static class Posted {
        public final List<MenuCode> codes = new ArrayList<>();

        public void onEvent(MenuItemClickEvent event) {
            codes.add(event.getMenuType());
        }
    }

    @Test
    public void menuListPostsTheChoiceAndHides() throws Exception {
        // A plain Activity hosts MenuFragment on its own, so the list's posting and hiding can be
        // checked without MainActivity reacting to the events.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        MenuFragment menu = new MenuFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, menu).commit();
        // The wait lets the fragment transaction commit and the list be laid out.
        Host.wait(100);
        Posted posted = new Posted();
        // Registering after the list is shown means only events from the taps below are collected.
        EventBus.getDefault().register(posted);
        ViewGroup list = activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Where to go", "Map", "About", "Settings"), Host.texts(list));
        assertEquals(Arrays.asList(Color.WHITE, GREY, GREY, GREY), colours(list));

        // In this list the children start at the first entry, so child 3 is Settings.
        tap(list.getChildAt(3));
        frames(activity, 400);
        assertEquals(Arrays.asList(MenuCode.SETTINGS), posted.codes);
        assertEquals(Arrays.asList(GREY, GREY, GREY, Color.WHITE), colours(list));
        // After a pick the fragment hides itself.
        assertTrue(menu.isHidden());

        // Shown again, a tap beside the list hides it and posts nothing.
        activity.getFragmentManager().beginTransaction().show(menu).commit();
        frames(activity, 400);
        assertFalse(menu.isHidden());
        // menu_empty_layout is the area beside the list.
        activity.findViewById(R.id.menu_empty_layout).performClick();
        frames(activity, 400);
        assertTrue(menu.isHidden());
        // Closing by the empty area added no code to the one from the earlier tap.
        assertEquals(1, posted.codes.size());
    }
}
