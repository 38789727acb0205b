/*
 * Shows the tour gallery as a horizontal list and reacts to two events. onViewCreated wires a
 * RecyclerListAdapter with an empty list to the injected list view, then fills it from the
 * database through updateAdapterData. updateAdapterData also updates the ticket count in the host
 * MainActivity's action bar. A ChangeGalleryBackgroundEvent fades a background image in or out
 * while locking list scrolling, and a PanoramaDownloadedEvent marks the tour bought and
 * downloaded, saves it and opens PanoramaActivity for it.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import butterknife.InjectView;

import com.google.android.gms.analytics.HitBuilders;
import com.j256.ormlite.dao.Dao;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseFragment;
import com.calrotro.airpanopanorama.base.event.ChangeGalleryBackgroundEvent;
import com.calrotro.airpanopanorama.base.event.PanoramaDownloadedEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.ui.panorama.PanoramaActivity;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.SettingsUtils;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Tour List fragment.
 */
public class WhereToGoFragment extends BaseFragment {


    /**
     * WhereToGoFragment$$ViewInjector assigns this field and the three views below, and its reset
     * sets them back to null.
     */
    @InjectView(R.id.wheretogo_view_list)
    protected GalleryRecyclerView list;

    @InjectView(R.id.tour_info_background_block)
    protected View fullInfoBackgroundBlock;
    @InjectView(R.id.tour_info_background)
    protected ImageView fullInfoBackground;
    @InjectView(R.id.tour_info_shadow)
    protected ImageView fullInfoShadow;


    private LinearLayoutManager mLayoutManager;
    private RecyclerListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // actionbarTitle is inherited from BaseFragment and is set here before any view exists.
        actionbarTitle = getString(R.string.where_to_go);

        AnalyticsHelper.tracker.setScreenName("Where To Go");
        AnalyticsHelper.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_wheretogo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLayoutManager.setRecycleChildrenOnDetach(false);

        // The adapter gets the list view and a fresh empty ArrayList; updateAdapterData later
        // refills that same list in place, so the adapter must exist before it is called.
        adapter = new RecyclerListAdapter(list, new ArrayList<GalleryItem>());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(adapter);
        // With no item animator, data refreshes redraw without change animations.
        list.setItemAnimator(null);
        list.setHasFixedSize(true);

        updateAdapterData();
    }

    public void onEvent(ChangeGalleryBackgroundEvent event) {
        Animation anim;

        if (event.isShow())
        {
            fullInfoBackgroundBlock.setVisibility(View.VISIBLE);
            anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            Picasso.with(getActivity()).load(event.getGallery().getBackgroundImageUrl(getActivity())).into(fullInfoBackground);
            fullInfoBackground.startAnimation(anim);
            fullInfoBackgroundBlock.startAnimation(anim);

            // Scrolling stays off until a hide event's fade-out finishes.
            list.setScrollEnabled(false);
        }
        else
        {
            anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    list.setScrollEnabled(true);
                    // The block becomes GONE only after the fade-out, so it stays visible while it
                    // fades.
                    fullInfoBackgroundBlock.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        // Both branches share this setup: the animation keeps its end state and lasts 400 ms, and
        // it is then started on the block and on the image.
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setDuration(400);
        fullInfoBackgroundBlock.startAnimation(anim);
        fullInfoBackground.startAnimation(anim);
    }

    public void onEvent (PanoramaDownloadedEvent event) {

        Intent intent = new Intent(getActivity(), PanoramaActivity.class);
        GalleryItem tour = event.getTour();
        // The tour is marked before it is saved; a failed createOrUpdate is only logged, and the
        // activity still starts with the tour id.
        tour.setBought(true);
        tour.setDownloaded(true);

        Dao<GalleryItem, Long> dao = DatabaseHelper.getInstance(getActivity()).getToursDao();

        try {
            dao.createOrUpdate(tour);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        intent.putExtra(SettingsUtils.DATA_GALLERY_ITEM_ID, tour.getId());

        getActivity().startActivity(intent);
        DownloadTourFragment.needDropLastFragment = true;
    }


    public void updateAdapterData() {
        // Clears and refills the adapter's own list, since getGallery returns the list the adapter
        // renders.
        adapter.getGallery().clear();
        adapter.getGallery().addAll(DatabaseHelper.getInstance(getActivity()).loadGallery());
        adapter.notifyDataSetChanged();

        User user;

        try {
            user = DatabaseHelper.getInstance(getActivity()).getUser();
            // An unlimited value of 1 shows the infinity ticket marker; any other value shows the
            // ticket count as text. The host activity must be a MainActivity for these casts.
            if (user.getUnlimited() == 1)
                ((MainActivity) getActivity()).getActionBarHolder().setTicketCountInfinity();
            else
                ((MainActivity) getActivity()).getActionBarHolder().setTicketCountText(""+user.getTicket());

        } catch (SQLException e) {
            // A failed user lookup is only logged and leaves the ticket display unchanged, while
            // the gallery refresh above has already taken place.
            e.printStackTrace();
        }
    }
}
