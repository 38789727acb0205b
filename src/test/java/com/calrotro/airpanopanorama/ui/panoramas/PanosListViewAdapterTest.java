/*
 * Checks the RecyclerView adapter for a gallery's panorama rows against tour 1 as downloaded into
 * the database. The test binds the rows in a bare activity, taps one row's preview and listens on
 * the default EventBus through Clicks. It then checks the event's item, the selection flags and
 * the preview border, and finally rebinds the rows after moving the selection back.
 */
package com.calrotro.airpanopanorama.ui.panoramas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.event.PanoItemClick;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.ui.panorama.PanoramaActivityTest;
import com.makeramen.roundedimageview.RoundedImageView;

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
public class PanosListViewAdapterTest {

    /**
     * Collects every PanoItemClick posted on the bus; once the object is registered, greenrobot
     * EventBus finds the onEvent method by its name.
     */
    public static class Clicks {
        public final List<PanoramaInfo> items = new ArrayList<>();

        public void onEvent(PanoItemClick event) {
            items.add(event.item);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void rowsShowThePanoramasAndAPreviewTapSelectsOne() throws Exception {
        PanoramaActivityTest.downloadTour(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Rows come in the DAO's order for gallery_id 1. The first row is marked selected before
        // binding so the later tap has a selection to move away from.
        List<PanoramaInfo> panoramas = DatabaseHelper.getInstance(activity).getPanoramaDao().queryForEq("gallery_id", 1L);
        panoramas.get(0).setSelected(true);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PanosListViewAdapter(panoramas, activity));
        activity.setContentView(list);
        Host.wait(100);
        assertEquals(Arrays.asList("Main hall", "Throne room"), Host.texts(list));   // Garden lies below the screen

        Clicks clicks = new Clicks();
        EventBus.getDefault().register(clicks);
        // Child 1 is the second row, the Throne room panorama.
        RoundedImageView preview = (RoundedImageView) list.getChildAt(1).findViewById(R.id.panorama_info_preview_image);
        // Picasso hands on what it has loaded in batches, 200 ms apart.
        Host.settle(() -> {
            Host.wait(200);
            return preview.getDrawable() != null;
        });
        preview.performClick();

        assertEquals(1, clicks.items.size());
        assertSame(panoramas.get(1), clicks.items.get(0));
        // A selected preview gets a border width of 4, and the tap leaves exactly one panorama
        // selected.
        assertEquals(4f, preview.getBorderWidth(), 0);
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(panoramas.get(0).isSelected(),
                panoramas.get(1).isSelected(), panoramas.get(2).isSelected()));

        // The selection goes back to the first row, and the rows are bound again.
        panoramas.get(1).setSelected(false);
        panoramas.get(0).setSelected(true);
        list.getAdapter().notifyDataSetChanged();
        Host.wait(100);
        // Rebinding a row whose panorama is no longer selected sets its border back to 0.
        assertEquals(0f, ((RoundedImageView) list.getChildAt(1).findViewById(R.id.panorama_info_preview_image)).getBorderWidth(), 0);
    }
}
