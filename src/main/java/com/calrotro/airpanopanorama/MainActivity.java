/*
 * Hosts the app's single screen: a navigation drawer holding a menu list, a toolbar holder and a
 * fragment area, whose onEvent handlers switch content on menu clicks, gallery item selection and
 * ticket-screen requests. On creation it sizes the panorama renderer from the display. It also
 * starts loading the tour gallery from the server or the local database, and registers a push
 * token with the backend when Play services are available. The drawer toggle doubles as a close
 * button: changeMenuButton animates it into an arrow and sets actionAsCloseGalleryInfo, and the
 * next ChangeMenuStateEvent or back press undoes that state. Each time the activity resumes it
 * restores in-app purchases, sends the resulting ticket total to the server and copies the reply
 * into the local user record and the toolbar. Touch input can be blocked entirely or limited to
 * one pointer through enable and multiTouchEnabled.
 */
package com.calrotro.airpanopanorama;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.calrotro.airpanopanorama.base.BaseActivity;
import com.calrotro.airpanopanorama.base.event.ActionbarSetTitleEvent;
import com.calrotro.airpanopanorama.base.event.BackPressedEvent;
import com.calrotro.airpanopanorama.base.event.ChangeGalleryBackgroundEvent;
import com.calrotro.airpanopanorama.base.event.ChangeMenuStateEvent;
import com.calrotro.airpanopanorama.base.event.GalleryItemSelected;
import com.calrotro.airpanopanorama.base.event.HideGalleryItemInfoEvent;
import com.calrotro.airpanopanorama.base.event.MenuItemClickEvent;
import com.calrotro.airpanopanorama.base.event.ShowTicketsScreenEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.model.ServerSuccessResponse;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.server.ApiException;
import com.calrotro.airpanopanorama.server.service.TourService;
import com.calrotro.airpanopanorama.server.service.UserService;
import com.calrotro.airpanopanorama.ui.YouLuckyFragment;
import com.calrotro.airpanopanorama.ui.about.AboutFragment;
import com.calrotro.airpanopanorama.ui.map.MapFragment;
import com.calrotro.airpanopanorama.ui.menu.MenuAdapter;
import com.calrotro.airpanopanorama.ui.settings.SettingsFragment;
import com.calrotro.airpanopanorama.ui.ticket.TicketsFragment;
import com.calrotro.airpanopanorama.ui.wheretogo.DownloadTourFragment;
import com.calrotro.airpanopanorama.ui.wheretogo.ListItemViewHolder;
import com.calrotro.airpanopanorama.ui.wheretogo.WhereToGoFragment;
import com.calrotro.airpanopanorama.utils.ActionbarHolder;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.InternetUtils;
import com.calrotro.airpanopanorama.utils.PersistInfoHelper;
import com.calrotro.airpanopanorama.utils.SettingsUtils;
import com.calrotro.airpanopanorama.utils.billing.BillingHelper;
import com.panoramagl.PLConstants;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity {

    /**
     * Public and static, so code holding no activity instance can reach the drawer. It is assigned
     * in onCreate, stays null before that, and each newly created activity overwrites it.
     */
    public static DrawerLayout Drawer;
    /**
     * Request code passed to the Play services error dialog. Its result comes back through
     * onActivityResult, which here forwards every result to BillingHelper.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Directory under the external storage root where getAPKExpansionFile looks for expansion
     * files; the package name is appended after it.
     */
    private static final String EXP_PATH = "/Android/obb/";
    ActionBarDrawerToggle drawerToggle;
    /**
     * Mount path of the expansion file, written by myListener when the state changes to MOUNTED.
     * Being static, it outlives this activity instance.
     */
    public static String expansionAssetPath;


    /**
     * Menu list shown inside the drawer. The RecyclerView is also the view passed to openDrawer
     * and closeDrawer, so it must be the drawer's sliding child.
     */
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    /**
     * Blocking progress dialog. It is created only when the network is up and the stored gallery
     * is empty, and dismissLoadingDialogLater sets it back to null.
     */
    ProgressDialog pd;


    /**
     * Holder whose view fields are bound by ButterKnife.inject in onCreate. All toolbar, title and
     * ticket-block access goes through it.
     */
    private ActionbarHolder actionBar;
    /**
     * True while a gallery item's info or the tickets screen is open. In that state the next
     * ChangeMenuStateEvent closes that screen instead of toggling the drawer. It is set and
     * cleared by changeMenuButton, and cleared again in onEvent(ChangeMenuStateEvent).
     */
    private boolean actionAsCloseGalleryInfo;
    /**
     * Gallery row whose info is expanded, or null. onBackPressed and onEvent(ChangeMenuStateEvent)
     * call its onItemClick to collapse it. changeMenuButton stores the event's holder, or null for
     * a close event.
     */
    private ListItemViewHolder galleryViewItemHolder;

    /**
     * Gives fragments access to the toolbar views. updateUserTickets also uses it to show the
     * restored ticket count.
     */
    public ActionbarHolder getActionBarHolder() {
        return actionBar;
    }

    /**
     * Back is handled on three levels. First a fragment is popped from the back stack; otherwise
     * an expanded gallery row is collapsed; only when neither applies does the system handle back
     * and finish the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // The holder's tiketAlreadyAdd flag is reset on every back-stack pop, before
            // subscribers hear about the back press.
            actionBar.tiketAlreadyAdd = false;

            // With EventBus's default delivery, handlers run synchronously on this thread, so they
            // run before the fragment is popped.
            EventBus.getDefault().post(new BackPressedEvent());

            try {
                // popBackStackImmediate throws IllegalStateException when called after the
                // activity state has been saved. Here that exception is only logged, and the
                // toolbar is still reset below.
                fm.popBackStackImmediate();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // A close event restores the hamburger icon, shows the toolbar again and unlocks the
            // drawer. This undoes what changeMenuButton did when the popped screen opened.
            GalleryItemSelected event = new GalleryItemSelected();
            event.setClose(true);
            changeMenuButton(event);
        } else if (galleryViewItemHolder != null) {
            // With an empty back stack, back first collapses an expanded gallery row. The holder
            // is then dropped, so the next back press finishes the activity.
            galleryViewItemHolder.onItemClick();
            galleryViewItemHolder = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics and the persisted flags are loaded before any view is built, because
        // isFirstStart further down reads PersistInfoHelper.firstLaunch.
        AnalyticsHelper.initTrackerWithContext(getApplication());

        PersistInfoHelper.loadPersistInfo(this);

        setContentView(R.layout.activity_main);

        // The menu list is looked up after setContentView. MenuAdapter receives the RecyclerView
        // as well as the activity, and a vertical LinearLayoutManager lays it out.
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new MenuAdapter(this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);
        // The holder needs the activity context before injection. ButterKnife.inject(target,
        // activity) fills its annotated view fields from this activity's layout, so it must run
        // after setContentView.
        actionBar = new ActionbarHolder();
        actionBar.context = this;
        ButterKnife.inject(actionBar, this);

        // The toggle links the toolbar's hamburger icon to the drawer. The same where_to_go string
        // is used as both the open and the close accessibility description, and opening or closing
        // the drawer redraws the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, Drawer, actionBar.toolbar, R.string.where_to_go, R.string.where_to_go) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true); //Open/Close
        if ("".equals("KAMCHATKA")) {
            actionBar.ticketBlock.setVisibility(View.INVISIBLE);
        } else {
            // A user with unlimited == 1 gets a disabled ticket button showing the infinity count,
            // with the block dimmed to half opacity. Any other value keeps the block fully opaque.
            // A database error leaves the block as inflated.
            try {
                int unlimit = DatabaseHelper.getInstance(this).getUser().getUnlimited();
                if (unlimit == 1) {
                    actionBar.getTicketBtn().setEnabled(false);
                    actionBar.setTicketCountInfinity();
                    actionBar.getTicketBlock().setAlpha(0.5f);
                } else {
                    actionBar.getTicketBlock().setAlpha(1f);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // The where-to-go list is placed first without a back-stack entry, so back from it falls
        // through to onBackPressed's later cases instead of popping.
        setFragment(new WhereToGoFragment(), false);

        // Starts the gallery load. Its results arrive asynchronously and refresh the where-to-go
        // fragment, found by tag, when each chain completes.
        updateGallery();

        // Token registration runs only when Play services report SUCCESS. Otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            new RegisterToken().execute();
        }

        // The panorama renderer's size comes from the longer screen side. The base is that side
        // capped at 1000, the size is twice the base, and a side above 2000 uses 110% of the side
        // instead. For 1080x1920 the base is 1000, giving 2000; for 480x800 the base is 800,
        // giving 1600; for 1440x2560 the side exceeds 2000, giving 2816.
        int centerDisplayWidth = 1000;
        // getSize reports the usable display area in pixels for the current orientation. Taking
        // the larger of x and y makes the result the same in portrait and landscape.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        int height = point.y;
        int width = point.x;
        // determine the larger screen dimension
        int portraitDimension = width;
        if( portraitDimension < height )
            portraitDimension = height;

        // use at most 1000
        if( portraitDimension < centerDisplayWidth )
            centerDisplayWidth = portraitDimension;

        // double it
        if( portraitDimension > centerDisplayWidth )
            PLConstants.kMaxDisplaySize = 2 * centerDisplayWidth * 1;
        else
            PLConstants.kMaxDisplaySize = 2 * centerDisplayWidth;

        // for extra large screen, tune it at higher density
        if( portraitDimension > 2000 )
            PLConstants.kMaxDisplaySize = (int)(portraitDimension * 1.1);
        // The viewport size is set to the same value as the maximum display size, so both follow
        // the worked values above.
        PLConstants.kViewportSize = PLConstants.kMaxDisplaySize;

        // The gallery load's onCompleted hides the block again on first start and clears the
        // first-start preference.
        if (isFirstStart()) {//it is necessary to hide ticket icon
            actionBar.ticketBlock.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only while both the in-memory firstLaunch flag and the stored PREF_FIRST_START
     * preference are set; the preference reads as true when it is absent. Clearing either one ends
     * first-start behaviour.
     */
    boolean isFirstStart() {
        return PersistInfoHelper.firstLaunch && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingsUtils.PREF_FIRST_START, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the state-restore step, so the indicator matches whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its icon after rotation or another configuration
        // change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the ticket block after one second, with a 200 ms entry animation. Handler() binds to
     * the calling thread's looper, so this must be called from a looper thread, normally the main
     * thread.
     */
    public void showTicketActionBarBlock() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                actionBar.ticketBlock.setVisibility(View.VISIBLE);
                // The animation resource is loaded fresh on every call, and its duration is forced
                // to 200 ms whatever the resource declares.
                final Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.ticket_show_animation);
                animation.setDuration(200);
                actionBar.ticketBlock.setAnimation(animation);
                actionBar.ticketBlock.animate();
                animation.start();
            }
        }, 1000L);
    }

    /**
     * Refreshes the stored gallery. Nothing happens when no local user exists or it can't be read.
     * Otherwise two independent Rx chains start: one loads all tours and falls back to the
     * database, the other loads the user's own tours and marks them bought. Each chain refreshes
     * the where-to-go list when it completes.
     */
    private void updateGallery() {
        User user = null;
        try {
            user = DatabaseHelper.getInstance(this).getUser();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (user != null) {
            if ("".equals("KAMCHATKA")) {

                List<GalleryItem> arrayList = new ArrayList<>();

                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setId(9999999L);
                galleryItem.setTitle(getString(R.string.kamchatka_lake_title));
                galleryItem.setTextBackgroundColor(Color.parseColor("#2d3447"));
                galleryItem.setLocation(getString(R.string.kamchatka_kamchatka));
                galleryItem.setDescription(getString(R.string.kamchatka_lake_desc));
                galleryItem.setThumb("Kurile_Lake_cover.jpg");
                galleryItem.setBackground("Kurile_Lake_cover.jpg");
                galleryItem.setLat(51.419610d);
                galleryItem.setLon(157.037609d);
                galleryItem.setBought(true);
                try {
                    galleryItem.setUser(DatabaseHelper.getInstance(this).getUser());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                List<PanoramaInfo> panInfo = new ArrayList<>();

                PanoramaInfo info_v = new PanoramaInfo();
                info_v.setId(9999999999l);
                info_v.setPreviewFileName("lake_h1.jpg");
                info_v.setVideo(1l);
                info_v.setTitle(getString(R.string.video));
                info_v.setArchiveLink("https://downloads.example/locallakevideo-9999999999.zip?dl=1");
                Collections.addAll(panInfo, info_v);

                PanoramaInfo info1 = new PanoramaInfo();
                info1.setId(99999991L);
                info1.setPreviewFileName("lake_h1.jpg");
                info1.setTitle(getString(R.string.kamchatka_lake_title_1));
                info1.setPanClick("h1");
                info1.setArchiveLink("https://downloads.example/locallakeh1-99999991.zip?dl=1");
                Collections.addAll(panInfo, info1);
                PanoramaInfo info2 = new PanoramaInfo();
                info2.setId(99999992L);
                info2.setPreviewFileName("lake_h2.jpg");
                info2.setArchiveLink("https://downloads.example/locallakeh2-99999992.zip?dl=1");
                info2.setTitle(getString(R.string.kamchatka_lake_title_2));
                info2.setPanClick("h2");
                Collections.addAll(panInfo, info2);
                PanoramaInfo info3 = new PanoramaInfo();
                info3.setId(99999993L);
                info3.setPreviewFileName("lake_h3.jpg");
                info3.setArchiveLink("https://downloads.example/locallakeh3-99999993.zip?dl=1");
                info3.setTitle(getString(R.string.kamchatka_lake_title_3));
                info3.setPanClick("h3");
                Collections.addAll(panInfo, info3);
                PanoramaInfo info4 = new PanoramaInfo();
                info4.setId(99999994L);
                info4.setPreviewFileName("lake_h4.jpg");
                info4.setArchiveLink("https://downloads.example/locallakeh4-99999994.zip?dl=1");
                info4.setTitle(getString(R.string.kamchatka_lake_title_4));
                info4.setPanClick("h4");
                Collections.addAll(panInfo, info4);
                PanoramaInfo info5 = new PanoramaInfo();
                info5.setId(99999995L);
                info5.setPreviewFileName("lake_h5.jpg");
                info5.setArchiveLink("https://downloads.example/locallakeh5-99999995.zip?dl=1");
                info5.setTitle(getString(R.string.kamchatka_lake_title_5));
                info5.setPanClick("h5");
                Collections.addAll(panInfo, info5);
                PanoramaInfo info6 = new PanoramaInfo();
                info6.setId(99999996L);
                info6.setPreviewFileName("lake_h6.jpg");
                info6.setArchiveLink("https://downloads.example/locallakeh6-99999996.zip?dl=1");
                info6.setTitle(getString(R.string.kamchatka_lake_title_6));
                info6.setPanClick("h6");
                Collections.addAll(panInfo, info6);
                PanoramaInfo info7 = new PanoramaInfo();
                info7.setId(99999998L);
                info7.setPreviewFileName("lake_h8.jpg");
                info7.setArchiveLink("https://downloads.example/locallakeh8-99999998.zip?dl=1");
                info7.setTitle(getString(R.string.kamchatka_lake_title_7));
                info7.setPanClick("h8");
                Collections.addAll(panInfo, info7);
                PanoramaInfo info8 = new PanoramaInfo();
                info8.setId(99999999L);
                info8.setPreviewFileName("lake_h9.jpg");
                info8.setArchiveLink("https://downloads.example/locallakeh9-99999999.zip?dl=1");
                info8.setTitle(getString(R.string.kamchatka_lake_title_8));
                info8.setPanClick("h9");
                Collections.addAll(panInfo, info8);
                PanoramaInfo info9 = new PanoramaInfo();
                info9.setId(999999911L);
                info9.setPreviewFileName("lake_h11.jpg");
                info9.setArchiveLink("https://downloads.example/locallakeh11-999999911.zip?dl=1");
                info9.setTitle(getString(R.string.kamchatka_lake_title_9));
                info9.setPanClick("h11");
                Collections.addAll(panInfo, info9);
                PanoramaInfo info10 = new PanoramaInfo();
                info10.setId(999999912L);
                info10.setPreviewFileName("lake_h12.jpg");
                info10.setArchiveLink("https://downloads.example/locallakeh12-999999912.zip?dl=1");
                info10.setTitle(getString(R.string.kamchatka_lake_title_10));
                info10.setPanClick("h12");
                Collections.addAll(panInfo, info10);
                PanoramaInfo info11 = new PanoramaInfo();
                info11.setId(999999913L);
                info11.setPreviewFileName("lake_h13.jpg");
                info11.setArchiveLink("https://downloads.example/locallakeh13-999999913.zip?dl=1");
                info11.setTitle(getString(R.string.kamchatka_lake_title_11));
                info11.setPanClick("h13");
                Collections.addAll(panInfo, info11);
                PanoramaInfo info12 = new PanoramaInfo();
                info12.setId(999999914L);
                info12.setPreviewFileName("lake_h14.jpg");
                info12.setArchiveLink("https://downloads.example/locallakeh14-999999914.zip?dl=1");
                info12.setTitle(getString(R.string.kamchatka_lake_title_12));
                info12.setPanClick("h14");
                Collections.addAll(panInfo, info12);
                PanoramaInfo info13 = new PanoramaInfo();
                info13.setId(99999997L);
                info13.setPreviewFileName("lake_h7.jpg");
                info13.setArchiveLink("https://downloads.example/locallakeh7-99999997.zip?dl=1");
                info13.setTitle(getString(R.string.kamchatka_lake_title_13));
                info13.setPanClick("h7");
                Collections.addAll(panInfo, info13);
                PanoramaInfo info14 = new PanoramaInfo();
                info14.setId(999999910L);
                info14.setPreviewFileName("lake_h10.jpg");
                info14.setArchiveLink("https://downloads.example/locallakeh10-999999910.zip?dl=1");
                info14.setTitle(getString(R.string.kamchatka_lake_title_14));
                info14.setPanClick("h10");
                Collections.addAll(panInfo, info14);
                galleryItem.setPanoramas(panInfo);

                arrayList.add(galleryItem);

                GalleryItem item2 = new GalleryItem();
                item2.setId(19999999L);
                item2.setTitle(getString(R.string.kamchatka_volcano_title));
                item2.setTextBackgroundColor(Color.parseColor("#cc390e"));
                item2.setLocation(getString(R.string.kamchatka_kamchatka));
                item2.setDescription(getString(R.string.kamchatka_volcano_desc));
                item2.setThumb("volcano.jpg");
                item2.setBackground("volcano.jpg");
                item2.setLat(55.850650d);
                item2.setLon(160.331511d);
                item2.setBought(true);
                try {
                    item2.setUser(DatabaseHelper.getInstance(this).getUser());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                List<PanoramaInfo> panorama2 = new ArrayList<>();

                PanoramaInfo info2_v = new PanoramaInfo();
                info2_v.setId(19999999999l);
                info2_v.setPreviewFileName("lake_h1.jpg");
                info2_v.setVideo(1l);
                info2_v.setArchiveLink("https://downloads.example/localvolcanovideo-19999999999.zip?dl=1");
                info2_v.setTitle(getString(R.string.video));
                Collections.addAll(panorama2, info2_v);

                PanoramaInfo _info1 = new PanoramaInfo();
                _info1.setId(199999991L);
                _info1.setPreviewFileName("lake_h1.jpg");
                _info1.setArchiveLink("https://downloads.example/localvolcanoh1-199999991.zip?dl=1");
                _info1.setTitle(getString(R.string.kamchatka_volcano_title_1));
                _info1.setPanClick("volcanoh1");
                Collections.addAll(panorama2, _info1);
                PanoramaInfo _info2 = new PanoramaInfo();
                _info2.setId(199999992L);
                _info2.setPreviewFileName("lake_h2.jpg");
                _info2.setArchiveLink("https://downloads.example/localvolcanoh2-199999992.zip?dl=1");
                _info2.setTitle(getString(R.string.kamchatka_volcano_title_2));
                _info2.setPanClick("volcanoh2");
                Collections.addAll(panorama2, _info2);
                PanoramaInfo _info3 = new PanoramaInfo();
                _info3.setId(199999993L);
                _info3.setPreviewFileName("lake_h3.jpg");
                _info3.setArchiveLink("https://downloads.example/localvolcanoh3-199999993.zip?dl=1");
                _info3.setTitle(getString(R.string.kamchatka_volcano_title_3));
                _info3.setPanClick("volcanoh3");
                Collections.addAll(panorama2, _info3);
                PanoramaInfo _info4 = new PanoramaInfo();
                _info4.setId(199999994L);
                _info4.setPreviewFileName("lake_h4.jpg");
                _info4.setArchiveLink("https://downloads.example/localvolcanoh4-199999994.zip?dl=1");
                _info4.setTitle(getString(R.string.kamchatka_volcano_title_4));
                _info4.setPanClick("volcanoh4");
                Collections.addAll(panorama2, _info4);
                PanoramaInfo _info5 = new PanoramaInfo();
                _info5.setId(199999995L);
                _info5.setPreviewFileName("lake_h5.jpg");
                _info5.setArchiveLink("https://downloads.example/localvolcanoh5-199999995.zip?dl=1");
                _info5.setTitle(getString(R.string.kamchatka_volcano_title_5));
                _info5.setPanClick("volcanoh5");
                Collections.addAll(panorama2, _info5);
                PanoramaInfo _info6 = new PanoramaInfo();
                _info6.setId(199999996L);
                _info6.setPreviewFileName("lake_h6.jpg");
                _info6.setArchiveLink("https://downloads.example/localvolcanoh6-199999996.zip?dl=1");
                _info6.setTitle(getString(R.string.kamchatka_volcano_title_6));
                _info6.setPanClick("volcanoh6");
                Collections.addAll(panorama2, _info6);
                PanoramaInfo _info7 = new PanoramaInfo();
                _info7.setId(199999997L);
                _info7.setPreviewFileName("lake_h8.jpg");
                _info7.setArchiveLink("https://downloads.example/localvolcanoh7-199999997.zip?dl=1");
                _info7.setTitle(getString(R.string.kamchatka_volcano_title_7));
                _info7.setPanClick("volcanoh7");
                Collections.addAll(panorama2, _info7);
                PanoramaInfo _info8 = new PanoramaInfo();
                _info8.setId(199999998L);
                _info8.setPreviewFileName("lake_h9.jpg");
                _info8.setArchiveLink("https://downloads.example/localvolcanoh8-199999998.zip?dl=1");
                _info8.setTitle(getString(R.string.kamchatka_volcano_title_8));
                _info8.setPanClick("volcanoh8");
                Collections.addAll(panorama2, _info8);
                PanoramaInfo _info9 = new PanoramaInfo();
                _info9.setId(199999999L);
                _info9.setPreviewFileName("lake_h11.jpg");
                _info9.setArchiveLink("https://downloads.example/localvolcanoh9-199999999.zip?dl=1");
                _info9.setTitle(getString(R.string.kamchatka_volcano_title_9));
                _info9.setPanClick("volcanoh9");
                Collections.addAll(panorama2, _info9);
                PanoramaInfo _info10 = new PanoramaInfo();
                _info10.setId(1999999910L);
                _info10.setPreviewFileName("lake_h12.jpg");
                _info10.setArchiveLink("https://downloads.example/localvolcanoh10-1999999910.zip?dl=1");
                _info10.setTitle(getString(R.string.kamchatka_volcano_title_10));
                _info10.setPanClick("volcanoh10");
                Collections.addAll(panorama2, _info10);
                PanoramaInfo _info11 = new PanoramaInfo();
                _info11.setId(1999999911L);
                _info11.setPreviewFileName("lake_h13.jpg");
                _info11.setArchiveLink("https://downloads.example/localvolcanoh11-1999999911.zip?dl=1");
                _info11.setTitle(getString(R.string.kamchatka_volcano_title_11));
                _info11.setPanClick("volcanoh11");
                Collections.addAll(panorama2, _info11);
                PanoramaInfo _info12 = new PanoramaInfo();
                _info12.setId(1999999912L);
                _info12.setPreviewFileName("lake_h14.jpg");
                _info12.setArchiveLink("https://downloads.example/localvolcanoh12-1999999912.zip?dl=1");
                _info12.setTitle(getString(R.string.kamchatka_volcano_title_12));
                _info12.setPanClick("volcanoh12");
                Collections.addAll(panorama2, _info12);
                PanoramaInfo _info13 = new PanoramaInfo();
                _info13.setId(1999999913L);
                _info13.setPreviewFileName("lake_h7.jpg");
                _info13.setArchiveLink("https://downloads.example/localvolcanoh13-1999999913.zip?dl=1");
                _info13.setTitle(getString(R.string.kamchatka_volcano_title_13));
                _info13.setPanClick("volcanoh13");
                Collections.addAll(panorama2, _info13);
                item2.setPanoramas(panorama2);


                arrayList.add(item2);

                GalleryItem item3 = new GalleryItem();
                item3.setId(29999999L);
                item3.setTitle(getString(R.string.kamchatka_geysers_title));
                item3.setTextBackgroundColor(Color.parseColor("#163b41"));
                item3.setLocation(getString(R.string.kamchatka_kamchatka));
                item3.setDescription(getString(R.string.kamchatka_geysers_desc));
                item3.setThumb("Kurile_Lake_cover.jpg");
                item3.setBackground("Kurile_Lake_cover.jpg");
                item3.setLat(54.438471d);
                item3.setLon(160.141869d);
                item3.setBought(true);
                try {
                    item3.setUser(DatabaseHelper.getInstance(this).getUser());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                List<PanoramaInfo> panorama3 = new ArrayList<>();

                PanoramaInfo info3_v = new PanoramaInfo();
                info3_v.setId(29999999999l);
                info3_v.setPreviewFileName("lake_h1.jpg");
                info3_v.setArchiveLink("https://downloads.example/localgeysersvideo-29999999999.zip?dl=1");
                info3_v.setVideo(1l);
                info3_v.setTitle(getString(R.string.video));
                Collections.addAll(panorama3, info3_v);

                PanoramaInfo __info1 = new PanoramaInfo();
                __info1.setId(299999991L);
                __info1.setPreviewFileName("lake_h1.jpg");
                __info1.setArchiveLink("https://downloads.example/localgeysersh1-299999991.zip?dl=1");
                __info1.setTitle(getString(R.string.kamchatka_geysers_title_1));
                __info1.setPanClick("geysersh1");
                Collections.addAll(panorama3, __info1);
                PanoramaInfo __info2 = new PanoramaInfo();
                __info2.setId(299999992L);
                __info2.setPreviewFileName("lake_h1.jpg");
                __info2.setArchiveLink("https://downloads.example/localgeysersh2-299999992.zip?dl=1");
                __info2.setTitle(getString(R.string.kamchatka_geysers_title_2));
                __info2.setPanClick("geysersh2");
                Collections.addAll(panorama3, __info2);
                PanoramaInfo __info3 = new PanoramaInfo();
                __info3.setId(299999993L);
                __info3.setPreviewFileName("lake_h1.jpg");
                __info3.setArchiveLink("https://downloads.example/localgeysersh3-299999993.zip?dl=1");
                __info3.setTitle(getString(R.string.kamchatka_geysers_title_3));
                __info3.setPanClick("geysersh3");
                Collections.addAll(panorama3, __info3);
                PanoramaInfo __info4 = new PanoramaInfo();
                __info4.setId(299999994L);
                __info4.setPreviewFileName("lake_h1.jpg");
                __info4.setArchiveLink("https://downloads.example/localgeysersh4-299999994.zip?dl=1");
                __info4.setTitle(getString(R.string.kamchatka_geysers_title_4));
                __info4.setPanClick("geysersh4");
                Collections.addAll(panorama3, __info4);
                PanoramaInfo __info5 = new PanoramaInfo();
                __info5.setId(299999995L);
                __info5.setPreviewFileName("lake_h1.jpg");
                __info5.setArchiveLink("https://downloads.example/localgeysersh5-299999995.zip?dl=1");
                __info5.setTitle(getString(R.string.kamchatka_geysers_title_5));
                __info5.setPanClick("geysersh5");
                Collections.addAll(panorama3, __info5);
                PanoramaInfo __info6 = new PanoramaInfo();
                __info6.setId(299999996L);
                __info6.setPreviewFileName("lake_h1.jpg");
                __info6.setArchiveLink("https://downloads.example/localgeysersh6-299999996.zip?dl=1");
                __info6.setTitle(getString(R.string.kamchatka_geysers_title_6));
                __info6.setPanClick("geysersh6");
                Collections.addAll(panorama3, __info6);
                PanoramaInfo __info7 = new PanoramaInfo();
                __info7.setId(299999997L);
                __info7.setPreviewFileName("lake_h1.jpg");
                __info7.setArchiveLink("https://downloads.example/localgeysersh7-299999997.zip?dl=1");
                __info7.setTitle(getString(R.string.kamchatka_geysers_title_7));
                __info7.setPanClick("geysersh7");
                Collections.addAll(panorama3, __info7);
                PanoramaInfo __info8 = new PanoramaInfo();
                __info8.setId(299999998L);
                __info8.setPreviewFileName("lake_h1.jpg");
                __info8.setArchiveLink("https://downloads.example/localgeysersh8-299999998.zip?dl=1");
                __info8.setTitle(getString(R.string.kamchatka_geysers_title_8));
                __info8.setPanClick("geysersh8");
                Collections.addAll(panorama3, __info8);
                PanoramaInfo __info9 = new PanoramaInfo();
                __info9.setId(299999999L);
                __info9.setPreviewFileName("lake_h1.jpg");
                __info9.setArchiveLink("https://downloads.example/localgeysersh9-299999999.zip?dl=1");
                __info9.setTitle(getString(R.string.kamchatka_geysers_title_9));
                __info9.setPanClick("geysersh9");
                Collections.addAll(panorama3, __info9);
                PanoramaInfo __info10 = new PanoramaInfo();
                __info10.setId(2999999910L);
                __info10.setPreviewFileName("lake_h1.jpg");
                __info10.setArchiveLink("https://downloads.example/localgeysersh10-2999999910.zip?dl=1");
                __info10.setTitle(getString(R.string.kamchatka_geysers_title_10));
                __info10.setPanClick("geysersh10");
                Collections.addAll(panorama3, __info10);
                item3.setPanoramas(panorama3);

                arrayList.add(item3);

                DatabaseHelper.getInstance(this).saveGalleryItems(arrayList);

                WhereToGoFragment fragment = ((WhereToGoFragment) MainActivity.this.getFragmentManager().findFragmentByTag(WhereToGoFragment.class.getSimpleName()));
                if (fragment != null) {
                    fragment.updateAdapterData();
                }

            } else {

                // Both tour requests are made for the local user's id, using one service instance
                // shared by the two chains.
                final TourService service = new TourService(user.getId(), this);
                // The network check runs on a new thread, and flatMap picks the source from its
                // result: offline reads the database cache, online calls loadTours.
                InternetUtils.isNetworkAvailableObservable(this)
                        .subscribeOn(Schedulers.newThread())
                        .flatMap(new Func1<Boolean, Observable<ServerSuccessResponse<Collection<GalleryItem>>>>() {
                            @Override
                            public Observable<ServerSuccessResponse<Collection<GalleryItem>>> call(Boolean aBoolean) {
                                Observable<ServerSuccessResponse<Collection<GalleryItem>>> observable;
                                if (!aBoolean) {
                                    observable = getLoadedFromCacheObservable();
                                } else {
                                    List<GalleryItem> galleryItems = DatabaseHelper.getInstance(MainActivity.this).loadGallery();
                                    // An empty stored gallery means the user would otherwise see
                                    // nothing. The dialog is posted to the main thread because
                                    // this callback runs on the background thread, and it is
                                    // posted before the request is made.
                                    if (galleryItems.size() == 0) {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity.this.pd = new ProgressDialog(MainActivity.this);
                                                MainActivity.this.pd.setMessage(MainActivity.this.getString(R.string.loading_tours));
                                                MainActivity.this.pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                MainActivity.this.pd.setCancelable(false);
                                                MainActivity.this.pd.setIndeterminate(true);
                                                MainActivity.this.pd.show();
                                            }
                                        });
                                    }
                                    observable = service.loadTours();
                                }
                                return observable;
                            }
                        })
                        .onErrorResumeNext(new Func1<Throwable, Observable<ServerSuccessResponse<Collection<GalleryItem>>>>() {
                            @Override
                            public Observable<ServerSuccessResponse<Collection<GalleryItem>>> call(Throwable throwable) {
                                // Any error from the network check or loadTours is replaced by the
                                // cached tours, so those failures reach the subscriber as
                                // onCompleted, not onError.
                                return getLoadedFromCacheObservable();
                            }
                        })
                        .doOnNext(new Action1<ServerSuccessResponse<Collection<GalleryItem>>>() {
                            @Override
                            public void call(ServerSuccessResponse<Collection<GalleryItem>> collectionServerSuccessResponse) {
                                // This still runs on the background thread, because observeOn
                                // comes later. The received tours are saved to the database; on
                                // the offline path this re-saves the cached tours.
                                Collection<GalleryItem> items = collectionServerSuccessResponse.getData();
                                DatabaseHelper.getInstance(MainActivity.this).saveGalleryItems(items);

                                for (GalleryItem gI : collectionServerSuccessResponse.getData()) {
                                    // fetch() downloads each tour's background and small image
                                    // into Picasso's cache without a target, so later screens can
                                    // load them from the cache.
                                    Picasso.with(MainActivity.this).load(gI.getBackgroundImageUrl(MainActivity.this)).fetch();
                                    Picasso.with(MainActivity.this).load(gI.getSmallImageUrl(MainActivity.this)).fetch();
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ServerSuccessResponse<Collection<GalleryItem>>>() {
                            @Override
                            public void onCompleted() {
                                // Runs on the main thread after the single response. The list
                                // fragment is looked up by its simple class name tag and may be
                                // absent if another screen replaced it.
                                WhereToGoFragment fragment = ((WhereToGoFragment) MainActivity.this.getFragmentManager().findFragmentByTag(WhereToGoFragment.class.getSimpleName()));
                                if (fragment != null) {
                                    fragment.updateAdapterData();
                                }

                                // This check must run before firstLaunch is cleared below, because
                                // isFirstStart needs both flags. On first start the preference is
                                // cleared, and four seconds later YouLuckyFragment fades in over
                                // the whole content view without a back-stack entry.
                                if (isFirstStart()) {//it is necessary to hide ticket icon
                                    actionBar.ticketBlock.setVisibility(View.INVISIBLE);
                                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(SettingsUtils.PREF_FIRST_START, false).apply();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The transaction is built when the delayed runnable
                                            // fires, not when the load completes, so it uses
                                            // whatever fragment manager state exists at that
                                            // moment.
                                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in,
                                                    android.R.animator.fade_out);
                                            fragmentTransaction.add(android.R.id.content, new YouLuckyFragment()).commit();
                                        }
                                    }, 4000);
                                }
                                // Persisted after every completed load, so the next launch no
                                // longer counts as a first start.
                                PersistInfoHelper.firstLaunch = false;
                                PersistInfoHelper.updatePersistInfo(MainActivity.this);

                                // Both onCompleted and onError go through the posted helper, so
                                // the dialog is cleared whether the chain completes or fails.
                                dismissLoadingDialogLater();
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                dismissLoadingDialogLater();
                            }

                            @Override
                            public void onNext(ServerSuccessResponse<Collection<GalleryItem>> collectionServerSuccessResponse) {
                                Log.d("here", "here");
                            }
                        });

                // Second chain: the user's own tours. Its onError is empty, so a failure is
                // dropped silently, and only completion refreshes the list.
                service.loadUserTours()
                        .subscribeOn(Schedulers.newThread())
                        .doOnNext(new Action1<ServerSuccessResponse<Collection<GalleryItem>>>() {
                            @Override
                            public void call(ServerSuccessResponse<Collection<GalleryItem>> collectionServerSuccessResponse) {
                                Collection<GalleryItem> items = collectionServerSuccessResponse.getData();
                                for (GalleryItem item : items) {
                                    // Every tour returned here is flagged bought before the save,
                                    // whatever value arrived from the server.
                                    item.setBought(true);
                                }
                                DatabaseHelper.getInstance(MainActivity.this).saveGalleryItems(items);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ServerSuccessResponse<Collection<GalleryItem>>>() {
                            @Override
                            public void onCompleted() {
                                // Same tag lookup as the first chain; a missing fragment just
                                // skips the refresh.
                                WhereToGoFragment fragment = ((WhereToGoFragment) MainActivity.this.getFragmentManager().findFragmentByTag(WhereToGoFragment.class.getSimpleName()));
                                if (fragment != null) {
                                    fragment.updateAdapterData();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(ServerSuccessResponse<Collection<GalleryItem>> collectionServerSuccessResponse) {

                            }
                        });

            }
        }
    }

    /**
     * The loading thread posted the dialog's creation before the request; posting the dismissal
     * queues it after that creation.
     */
    private void dismissLoadingDialogLater() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // pd is null when no dialog was created (the gallery was already stored, or the
                // device was offline) or when it has already been dismissed.
                if (MainActivity.this.pd != null) {
                    MainActivity.this.pd.dismiss();
                    MainActivity.this.pd = null;
                }
            }
        });
    }

    /**
     * Wraps every row of the tours table in one response. The query runs synchronously on the
     * caller's thread, the background thread in both places it is used. On SQLException the
     * response is still emitted, with no data set on it.
     */
    private Observable<ServerSuccessResponse<Collection<GalleryItem>>> getLoadedFromCacheObservable() {
        ServerSuccessResponse<Collection<GalleryItem>> response = new ServerSuccessResponse<>();
        try {
            response.setData(DatabaseHelper.getInstance(MainActivity.this).getToursDao().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // just emits the single response and completes, so the subscriber's onCompleted follows
        // the cached path exactly as it follows a server reply.
        return Observable.just(response);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        return super.createPendingResult(requestCode, data, flags);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Every activity result goes to the BillingHelper singleton, including any result for
            // PLAY_SERVICES_RESOLUTION_REQUEST. When no instance exists yet, the exception is only
            // logged.
            BillingHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (BillingHelper.InstanceNotCreatedException e) {
            e.printStackTrace();
        }
    }

    public void onEvent(ActionbarSetTitleEvent event) {
        // Title changes arrive as events, so fragments set the toolbar title without holding the
        // activity.
        actionBar.getTitle().setText(event.getTitle());
    }

    /**
     * Handles ChangeMenuStateEvent. In close mode it tears down whatever opened that mode: a
     * visible DownloadTourFragment is popped after a BackPressedEvent, and a visible
     * TicketsFragment gets the toolbar restored through a close event. In every close-mode case
     * the expanded row is collapsed and the drawer unlocked. Outside close mode the event toggles
     * the drawer.
     */
    public void onEvent(ChangeMenuStateEvent ignore) {
        if (this.actionAsCloseGalleryInfo) {
            List<Fragment> fragments = getActiveFragments();
            boolean downloadFragment = false;

            // Only the first matching visible fragment is handled, in the order the fragments were
            // attached.
            for (Fragment fragment : fragments) {
                if (fragment instanceof DownloadTourFragment) {
                    downloadFragment = true;

                    break;
                } else if (fragment instanceof TicketsFragment) {
                    // For the tickets screen only the toolbar is restored here; the fragment
                    // itself is not popped by this handler.
                    actionBar.getHomeButton().setVisibility(View.INVISIBLE);
                    actionBar.getToolbar().setVisibility(View.VISIBLE);

                    GalleryItemSelected eve = new GalleryItemSelected();
                    eve.setClose(true);
                    changeMenuButton(eve);
                    break;
                }
            }
            if (downloadFragment) {
                EventBus.getDefault().post(new BackPressedEvent());
                // popBackStack is asynchronous, unlike the immediate pop in onBackPressed, so the
                // download fragment can still be visible when the lines below run.
                getFragmentManager().popBackStack();
            }
            this.actionAsCloseGalleryInfo = false;


            // The hide event is posted and the row collapsed even when a download or tickets
            // screen was the thing being closed.
            EventBus.getDefault().post(new HideGalleryItemInfoEvent());
            if (galleryViewItemHolder != null) {
                galleryViewItemHolder.onItemClick();
            }
            Drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            // START | LEFT tests the drawer on the start edge. The menu RecyclerView is the panel
            // that is opened or closed.
            if (!Drawer.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
                Drawer.openDrawer(mRecyclerView);
            } else {
                Drawer.closeDrawer(mRecyclerView);
            }
        }
    }

    /**
     * Every fragment ever attached, held weakly so the list doesn't keep destroyed fragments
     * alive. getActiveFragments skips entries that were collected or are not visible.
     */
    List<WeakReference<Fragment>> fragList = new ArrayList<>();

    @Override
    public void onAttachFragment(Fragment fragment) {
        fragList.add(new WeakReference<>(fragment));
    }

    /**
     * Returns visible fragments in attach order. A reference whose fragment has been garbage
     * collected yields null from get() and is skipped.
     */
    public List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<>();
        for (WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if (f != null) {
                if (f.isVisible()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    public void onEvent(GalleryItemSelected event) {
        // A selected or deselected gallery row goes straight to changeMenuButton, the same path
        // used by back presses and the tickets screen.
        changeMenuButton(event);
    }

    /**
     * Switches between normal mode and close mode. Entering close mode (isClose false) stores the
     * row holder, animates the hamburger into an arrow, hides the toolbar and locks the drawer
     * shut so a swipe can't open it. isClose true reverses all of this and drops the holder.
     */
    public void changeMenuButton(GalleryItemSelected event) {
        galleryViewItemHolder = event.isClose() ? null : event.getHolder();
        if (event.isClose()) {
            drawerToggleClose();
            actionAsCloseGalleryInfo = false;
            Drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerToggleOpen();
            actionAsCloseGalleryInfo = true;
            Drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Drives the toggle's icon from slide offset 0 to 1 over 300 ms with deceleration. This gives
     * the look of an opening drawer without moving the drawer itself, and when the animation ends
     * the separate home button replaces the toolbar.
     */
    void drawerToggleOpen() {
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                drawerToggle.onDrawerSlide(Drawer, slideOffset);
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                actionBar.getHomeButton().setVisibility(View.VISIBLE);
                actionBar.toolbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // You can change this duration to more closely match that of the default animation.
        anim.setDuration(300L);
        anim.start();
    }

    /**
     * Mirror of drawerToggleOpen: the offset runs from 1 back to 0, then the home button is hidden
     * and the toolbar shown again. A running opposite animation is not cancelled, so when calls
     * overlap, whichever animation ends last decides the visibility.
     */
    void drawerToggleClose() {
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                drawerToggle.onDrawerSlide(Drawer, slideOffset);
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                actionBar.getHomeButton().setVisibility(View.INVISIBLE);
                actionBar.toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // You can change this duration to more closely match that of the default animation.
        anim.setDuration(300L);
        anim.start();
    }

    /**
     * Map, About and Settings are pushed onto the back stack, so back returns to the previous
     * screen. Any other menu type rebuilds the where-to-go list without a back-stack entry. The
     * drawer is closed after every choice.
     */
    public void onEvent(MenuItemClickEvent event) {
        boolean addToBackStack = true;
        Fragment fragment;
        switch (event.getMenuType()) {
            case MAP:
                fragment = new MapFragment();
                break;

            case ABOUT:
                fragment = new AboutFragment();
                break;

            case SETTINGS:
                fragment = new SettingsFragment();
                break;

            default:
                addToBackStack = false;
                fragment = new WhereToGoFragment();
                break;
        }
        setFragment(fragment, addToBackStack);

        Drawer.closeDrawer(mRecyclerView);
    }

    /**
     * Opens the tickets screen unless the user has unlimited == 1 or a download screen is visible.
     * It enters close mode before the push, so the toggle becomes an arrow and the next
     * ChangeMenuStateEvent finds TicketsFragment and restores the toolbar.
     */
    public void onEvent(ShowTicketsScreenEvent event) {
        List<Fragment> fragments = getActiveFragments();
        boolean downloadFragment = false;

        for (Fragment fragment : fragments) {
            if (fragment instanceof DownloadTourFragment) {
                downloadFragment = true;
                break;
            }
        }
        // If the user can't be read, unlimited stays 0 and the tickets screen still opens.
        Integer unlimited = 0;
        try {
            unlimited = DatabaseHelper.getInstance(this).getUser().getUnlimited();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (unlimited != 1 && !downloadFragment) {
            GalleryItemSelected eve = new GalleryItemSelected();
            eve.setClose(false);
            changeMenuButton(eve);

            setFragment(new TicketsFragment(), true);
        }

    }

    /**
     * isShow true plays the hide animation on the title and the background. isShow false first
     * makes the main block and toolbar visible with the home button hidden, then plays the show
     * animation. The same 400 ms Animation instance is started on both views.
     */
    public void onEvent(final ChangeGalleryBackgroundEvent event) {
        Animation anim;
        if (event.isShow()) {
            anim = AnimationUtils.loadAnimation(this, R.anim.actionbar_hide);
        } else {
            anim = AnimationUtils.loadAnimation(this, R.anim.actionbar_show);

            actionBar.getMainBlock().setVisibility(View.VISIBLE);
            actionBar.getHomeButton().setVisibility(View.INVISIBLE);
            actionBar.getToolbar().setVisibility(View.VISIBLE);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(400);

        actionBar.getTitle().startAnimation(anim);
        actionBar.getBackground().startAnimation(anim);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected boolean enabled = true;

    /**
     * Global touch switch read by dispatchTouchEvent. While it is false, every touch is consumed
     * before it reaches any view.
     */
    public void enable(boolean b) {
        Log.d("CARD", "TOUCH ENABLED " + b);
        enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected boolean multiTouchEnabled = false;

    /**
     * Allows events with more than one pointer. It is off by default, so pinches and other
     * multi-finger gestures are swallowed.
     */
    public void multiTouchEnabled(boolean b) {
        multiTouchEnabled = b;
    }


    /**
     * Returning true without calling super marks the event handled, so no view in the window
     * receives it. When a second finger lands, the pointer count becomes 2, so that event and
     * every move until a finger lifts are dropped; the first finger's down event has already gone
     * through.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (enabled) {
            if (ev.getPointerCount() > 1 && !multiTouchEnabled) {
                Log.d("TOUCH", "Multitouch detected!");
                return true;
            }
            return super.dispatchTouchEvent(ev);
        } else {
            return true;
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable result shows the
     * services error dialog with PLAY_SERVICES_RESOLUTION_REQUEST, and any other failure logs and
     * finishes the activity. Both failure cases return false, so onCreate skips token
     * registration.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("GPS", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Background task that fetches the push token, stores it on the local user and sends it to the
     * server. Nothing is done on the main thread after it finishes.
     */
    private class RegisterToken extends AsyncTask<Void, Void, Void> {
        LatLng coords = null;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                InstanceID instanceID = InstanceID.getInstance(MainActivity.this);
                // getToken performs blocking network I/O, which is why it runs in doInBackground.
                // An IOException skips both the local save and the server call.
                String token = instanceID.getToken(MainActivity.this.getString(R.string.gcm_defaultSenderId),
                        "GCM", null);
                User user = null;
                try {
                    user = DatabaseHelper.getInstance(MainActivity.this).getUser();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (user != null) {
                    // The token is saved locally with createOrUpdate first and then sent. A failed
                    // local save is only logged, and the server call still goes ahead.
                    user.setToken(token);

                    Dao<User, Long> dao = DatabaseHelper.getInstance(MainActivity.this).getUserDao();

                    try {
                        dao.createOrUpdate(user);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    UserService userService = new UserService(user.getId());

                    {
                        final String finalToken = token;
                        // The server update is a separate Rx chain on a new thread. Any error from
                        // the request becomes an empty stream, so the subscriber just completes.
                        InternetUtils.isNetworkAvailableObservable(MainActivity.this)
                                .subscribeOn(Schedulers.newThread())
                                .flatMap(new Func1<Boolean, Observable<ServerSuccessResponse<User>>>() {
                                    @Override
                                    public Observable<ServerSuccessResponse<User>> call(Boolean aBoolean) {
                                        return userService.setUserToken(finalToken);
                                    }
                                })
                                .onErrorResumeNext(new Func1<Throwable, Observable<ServerSuccessResponse<User>>>() {
                                    @Override
                                    public Observable<ServerSuccessResponse<User>> call(Throwable throwable) {
                                        return Observable.empty();
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<ServerSuccessResponse<User>>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onNext(ServerSuccessResponse<User> user) {
                                    }
                                });
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * When external storage is mounted, mainVersion is positive and the directory <external
     * storage>/Android/obb/<package> holds at least one entry, returns the full path of the first
     * entry listed, provided that entry exists. In every other case it returns an empty string.
     * The listing order is whatever File.list returns, which is unspecified.
     */
    static String getAPKExpansionFile(Context ctx, int mainVersion) {
        String packageName = ctx.getPackageName();
        // Construct the path to the obb file
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Build the full path to the app's expansion files
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + EXP_PATH + packageName);

            // Check that expansion file path exists
            if (expPath.exists()) {
                String[] files = expPath.list();
                if (mainVersion > 0 && files != null && files.length > 0) {
                    // Use the first file found in the expansion directory
                    String strMainPath = expPath + File.separator + files[0];
                    File main = new File(strMainPath);
                    if (main.exists()) {
                        return strMainPath;
                    }
                }
            }
        }

        return "";
    }

    /**
     * On MOUNTED, asks mStorageManager for the mount point of the file found by
     * getAPKExpansionFile, stores it in expansionAssetPath and logs whether a file below it
     * exists. A null mount path raises NullPointerException from inside the callback. Other states
     * are only logged.
     */
    private final OnObbStateChangeListener myListener = new OnObbStateChangeListener() {
        @Override
        public void onObbStateChange(String path, int state) {
            super.onObbStateChange(path, state);
            Log.d("TAG", path + " changed to state " + state);
            switch (state) {
                case OnObbStateChangeListener.MOUNTED:
                    expansionAssetPath = mStorageManager.getMountedObbPath(getAPKExpansionFile(MainActivity.this, 30));
                    if (null == expansionAssetPath) {
                        throw new NullPointerException("Could not get path to mounted OBB path");
                    }
                    Log.d("TAG", "Checking if " + expansionAssetPath + "/" + "path/to/file" + " exists");
                    File f = new File(expansionAssetPath + "/path/to/file");
                    Log.d("TAG", "" + f.exists());
                    break;

            }
        }
    };
    private StorageManager mStorageManager;


    /**
     * Assigned in restorePurchases; each call replaces it with a new instance from
     * createAndStoreNewInstance, which updateUserTickets later uses to consume purchases.
     */
    private BillingHelper billingHelper;

    /**
     * Receiver registered in onResume and unregistered in onPause; a new instance is created on
     * every resume.
     */
    private BroadcastReceiver promoReceiver;

    class PromoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Connects a fresh BillingHelper and, once connected, reads all owned purchases in a
     * background AsyncTask. Owning the unlimited item wins outright. Otherwise owned items are
     * summed, 1 per ticket_03 and 5 per tickets_5, with other ids adding nothing. For ticket_03,
     * tickets_5, ticket_03 the total is 7, and updateUserTickets(null, 7) runs on the main thread.
     */
    private void restorePurchases() {
        billingHelper = BillingHelper.createAndStoreNewInstance(this, new BillingHelper.OnServiceConnectedListener() {
            @Override
            public void onConnected() {
                new AsyncTask<Void, Boolean, ArrayList<String>>() {
                    @Override
                    protected ArrayList<String> doInBackground(Void... voids) {
                        return billingHelper.restoreAllPurchase();
                    }

                    @Override
                    protected void onPostExecute(ArrayList<String> ticketIds) {
                        super.onPostExecute(ticketIds);
                        if (ticketIds.contains("buy_unlimited_non_consumable")) {
                            updateUserTickets("buy_unlimited_non_consumable", 0);
                        } else {
                            int allTicketsCount = 0;
                            for (String ticketId : ticketIds) {
                                switch (ticketId) {
                                    case "ticket_03":
                                        allTicketsCount++;
                                        break;
                                    case "tickets_5":
                                        allTicketsCount += 5;
                                        break;
                                }
                            }
                            // With no owned items the total is 0 and the ticket id is null, so
                            // updateUserTickets sends an empty map.
                            updateUserTickets(null, allTicketsCount);
                        }
                    }
                }.execute();
            }
        });
    }


    /**
     * Sends the restored tickets to the server and copies the reply into local state. Nothing
     * happens without a local user, and offline the stream is empty, so nothing is updated.
     */
    private void updateUserTickets(final String ticketId, final int allCount) {
        try {
            this.user = DatabaseHelper.getInstance(this).getUser();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (this.user != null) {
            InternetUtils.isNetworkAvailableObservable(MainActivity.this)
                    .subscribeOn(Schedulers.newThread())
                    .flatMap(new Func1<Boolean, Observable<ServerSuccessResponse<User>>>() {
                        @Override
                        public Observable<ServerSuccessResponse<User>> call(Boolean aBoolean) {
                            Observable<ServerSuccessResponse<User>> observable;
                            if (!aBoolean) {
                                observable = Observable.empty();
                            } else {
                                // Builds the request map. A positive allCount is added to the
                                // user's current tickets: 2 stored plus 7 restored sends ticket=9.
                                // Otherwise ticketId selects +1, +5 or unlimed=1. With allCount 0
                                // and no ticketId the map stays empty, and updateUser is still
                                // called with it. A database error leaves the map as built so far.
                                HashMap<String, String> map = new HashMap<>();
                                UserService userService = new UserService(user.getId());
                                User currentUser;
                                try {
                                    currentUser = DatabaseHelper.getInstance(MainActivity.this).getUser();
                                    int userTickets = currentUser.getTicket();
                                    if (allCount > 0) {
                                        map.put("ticket", "" + (allCount + userTickets));
                                    } else if (ticketId != null) {
                                        switch (ticketId) {
                                            case "ticket_03":
                                                map.put("ticket", "" + (userTickets + 1));
                                                break;
                                            case "tickets_5":
                                                map.put("ticket", "" + (userTickets + 5));
                                                break;
                                            case "buy_unlimited_non_consumable":
                                                map.put("unlimed", 1 + "");
                                                break;
                                        }
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                observable = userService.updateUser(map);
                            }
                            return observable;
                        }
                    })
                    .doOnNext(new Action1<ServerSuccessResponse<User>>() {
                        @Override
                        public void call(ServerSuccessResponse<User> collectionServerSuccessResponse) {

                        }
                    })
                    .onErrorResumeNext(new Func1<Throwable, Observable<? extends ServerSuccessResponse<User>>>() {
                        @Override
                        public Observable<? extends ServerSuccessResponse<User>> call(Throwable throwable) {
                            Observable<? extends ServerSuccessResponse<User>> observable;
                            // An ApiException whose message contains the already-added text
                            // becomes one empty response, so onNext still runs. Every other error
                            // becomes an empty stream, and nothing below happens.
                            if (throwable instanceof ApiException && ((ApiException) throwable).getError().getData().message.contains("The tour has been already added")) {
                                ServerSuccessResponse<User> data = new ServerSuccessResponse<>();
                                observable = Observable.just(data);
                            } else {
                                observable = Observable.empty();
                            }
                            return observable;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ServerSuccessResponse<User>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(ServerSuccessResponse<User> userServerSuccessResponse) {
                            try {
                                // Writes the server's ticket count into the stored user. The
                                // toolbar then shows infinity when the reply says unlimited == 1,
                                // and the count otherwise; the static DatabaseHelper.user is
                                // updated the same way.
                                User currentUser = DatabaseHelper.getInstance(MainActivity.this).getUser();
                                currentUser.setTicket(userServerSuccessResponse.getData().getTicket());
                                DatabaseHelper.getInstance(MainActivity.this).getUserDao().createOrUpdate(currentUser);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            if (userServerSuccessResponse.getData().getUnlimited() == 1) {
                                getActionBarHolder().setTicketCountInfinity();
                                DatabaseHelper.user.setUnlimed(1);
                            } else {
                                getActionBarHolder().setTicketCountText(userServerSuccessResponse.getData().getTicket() + "");
                                DatabaseHelper.user.setTicket(userServerSuccessResponse.getData().getTicket());
                            }

                            // consumePurchases is reached only from onNext, so an offline run or
                            // an unrecognised server error never calls it.
                            billingHelper.consumePurchases();
                        }
                    });
        }
    }


    /**
     * Local user loaded by updateUserTickets; the flatMap reads its id on the background thread.
     */
    private User user;

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume registers a new receiver for the billing purchases-updated broadcast, which
        // reruns restorePurchases whenever it arrives.
        promoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restorePurchases();
            }
        };
        IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        this.registerReceiver(promoReceiver, promoFilter);

        // Restore also runs at once, so every return to the foreground re-syncs tickets with the
        // server.
        restorePurchases();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the receiver is
        // registered only between onResume and onPause.
        unregisterReceiver(promoReceiver);
    }
}
