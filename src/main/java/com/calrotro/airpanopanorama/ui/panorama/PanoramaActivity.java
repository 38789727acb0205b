/*
 * Shows one gallery's panoramas full screen, either as still panoramas drawn by two
 * PanoramaFragments or as a 360° video played through a PFView and PFAsset inside videoFrame.
 * onCreate reads the gallery from the database and fills the side list through initLayout. It then
 * opens the first panorama as stills or as video, and each list tap goes through openPanorama,
 * which tears one mode down and builds the other. The flags videoOpened, stereoEnabled,
 * gyroscopeEnabled and controlsHidden are shared by every button handler and choose which branch
 * each handler takes. Sensor readings seed the fragments' starting rotations, and a timer started
 * on PLAYING keeps the video scrubber moving.
 */
package com.calrotro.airpanopanorama.ui.panorama;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseActivity;
import com.calrotro.airpanopanorama.base.ClickableFrameLayout;
import com.calrotro.airpanopanorama.base.event.FrameLayoutClick;
import com.calrotro.airpanopanorama.base.event.PanoramaHotspotSelected;
import com.calrotro.airpanopanorama.base.event.PanoramaNotLoadedEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.ui.map.MapFragment;
import com.calrotro.airpanopanorama.ui.panoramas.PanoramaDetailsListViewAdapter;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.SettingsUtils;
import com.calrotro.airpanopanorama.widget.CustomFontTextView;
import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetObserver;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFHotspot;
import com.panframe.android.lib.PFHotspotClickListener;
import com.panframe.android.lib.PFNavigationMode;
import com.panframe.android.lib.PFObjectFactory;
import com.panframe.android.lib.PFView;
import com.panoramagl.PLIView;
import com.panoramagl.PLViewListener;
import com.panoramagl.ios.UITouch;
import com.panoramagl.transitions.PLITransition;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity receives its own sensor, player-status and scrubber callbacks: onResume registers
 * it with the sensor manager, loadVideo passes it as the asset observer, and onCreate sets it as
 * the scrubber listener.
 */
public class PanoramaActivity extends BaseActivity implements SensorEventListener, PFAssetObserver, PFHotspotClickListener, SeekBar.OnSeekBarChangeListener {

    @InjectView(R.id.panorama_main_block)
    protected RelativeLayout mainBlock;
    @InjectView(R.id.panos_list_block)
    protected RelativeLayout panosListBlock;
    @InjectView(R.id.panos_list_background)
    protected View backgroundView;
    @InjectView(R.id.panos_list_menu_block)
    protected RelativeLayout menuListBlock;
    @InjectView(R.id.panos_list)
    protected ListView panosList;
    @InjectView(R.id.panorama_gyroscope_btn)
    protected ImageButton gyroscopeBtn;
    /**
     * False while the overlay buttons are showing. toggleShowControls flips it each time it runs,
     * and it does not run while in stereo.
     */
    private boolean controlsHidden;
    @InjectView(R.id.panos_title)
    protected TextView panosTitle;
    @InjectView(R.id.panorama_right_view)
    protected FrameLayout rightView;
    @InjectView(R.id.panorama_left_view)
    protected FrameLayout leftView;
    @InjectView(R.id.panorama_vr_click_mode)
    protected View vrClickBlock;
    @InjectView(R.id.panorama_back_btn)
    protected View panoramaBackBtn;
    @InjectView(R.id.panorama_menu_btn)
    protected View menuBtn;
    @InjectView(R.id.panorama_stereo_btn)
    protected View panoramaStereoBtn;
    @InjectView(R.id.panorama_logo)
    protected ImageView panoramaLogo;
    @InjectView(R.id.panframe_logo)
    protected ImageView panframeLogo;
    @InjectView(R.id.panorama_sponsors)
    protected LinearLayout panoramaSponsors;
    @InjectView(R.id.first_load_spinner)
    protected ProgressBar firstLoadSpinner;

    @InjectView(R.id.panorama_video_frame)
    protected ClickableFrameLayout videoFrame;
    @InjectView(R.id.video_playbutton)
    protected ImageButton videoPlayButton;
    @InjectView(R.id.video_scrubber)
    protected SeekBar videoScrubber;
    @InjectView(R.id.video_scrubber_text)
    protected CustomFontTextView videoScrubberText;
    @InjectView(R.id.video_mute_btn)
    protected ImageButton videoMute;
    /**
     * Mirrors the mute button's icon and the asset volume. openPanorama resets it to false each
     * time a video is opened from the list.
     */
    private boolean videoMuted = false;

    /**
     * fragment draws into the left container and fragment1 into the right one, and the right one
     * is visible only in stills VR. Both stay null while the gallery is showing its opening video,
     * until a still is picked.
     */
    private PanoramaFragment fragment;
    private PanoramaFragment fragment1;

    private PanoramaDetailsListViewAdapter adapter;

    private GalleryItem gItem;

    /**
     * Used only by the stills branches. For video the gyroscope state lives in
     * currentNavigationMode instead.
     */
    private boolean gyroscopeEnabled;
    private boolean stereoEnabled;
    /**
     * Chooses between the player branch and the fragment branch in almost every handler, so it
     * must be set whenever the mode changes.
     */
    private boolean videoOpened;

    private MapFragment map;
    @InjectView(R.id.panorama_panos_list)
    protected LinearLayout panosListV;

    private SensorManager mSensorManager;
    float azimut;
    float pitch;
    float roll;
    Sensor accelerometer;
    Sensor magnetometer;
    /**
     * These hold the latest accelerometer and magnetic readings. Both must have arrived before
     * onSensorChanged can derive an orientation.
     */
    float[] mGravity;
    float[] mGeomagnetic;
    Sensor rotation;

    PFView pfview;
    PFAsset pfasset;
    Timer scrubberMonitorTimer;
    /**
     * Applied to each new PFView in loadVideo, so a freshly opened video starts in whatever mode
     * this holds.
     */
    PFNavigationMode currentNavigationMode = PFNavigationMode.TOUCH;
    /**
     * Set to false while the user drags the scrubber, so the timer stops moving the thumb under
     * their finger.
     */
    boolean updateThumb = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 19 and up the activity starts immersive, with the navigation and status bars
        // hidden. The listener set at the end of onCreate reacts when they come back.
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        // The id is -1 when the intent carries no gallery id.
        long gItemId = getIntent().getLongExtra(SettingsUtils.DATA_GALLERY_ITEM_ID, -1);
        try {
            gItem = DatabaseHelper.getInstance(PanoramaActivity.this).getToursDao().queryForId(gItemId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Marks the gallery as seen and writes that back before anything is shown.
        gItem.setNewItem(false);
        try {
            DatabaseHelper.getInstance(PanoramaActivity.this).getToursDao().update(gItem);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_panorama);
        // Injection must come before initLayout, because initLayout writes to panosTitle and
        // panosList.
        ButterKnife.inject(this);

        initLayout();

        map = new MapFragment();
        Bundle args = new Bundle();
        args.putBoolean("one_item", true);
        args.putLong("gallery_id", gItem.getId());
        args.putLong("gallery_zoom", 20);
        map.setArguments(args);

        Collection<PanoramaInfo> galleryPanoramas = gItem.getPanoramas();
        // The first element of the panorama collection decides between stills and video. An empty
        // collection has already thrown in initLayout.
        PanoramaInfo firstPano = ((PanoramaInfo) galleryPanoramas.toArray()[0]);

        // A panorama without a video opens in stills mode at index 0, which is the same item
        // initLayout marked as selected.
        if (firstPano.getVideo() == null) {
            initPanoramas(0);
        } else {
            DownloadedPanorama downloadedPanorama = null;
            try {
                downloadedPanorama = DatabaseHelper.getInstance(PanoramaActivity.this).getDownloadedPanoramaDao().queryBuilder().where().
                        eq("panorama_id", firstPano.getId()).queryForFirst();
                loadVideo("file://" + downloadedPanorama.getPanoramaLocalDirectory() + "/360video.mp4");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            videoOpened = true;

            // These are the same view changes the video branch of openPanorama makes: both
            // fragment containers are hidden and the player and its controls are shown.
            leftView.setVisibility(View.GONE);
            rightView.setVisibility(View.GONE);
            videoFrame.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.VISIBLE);
            videoScrubber.setVisibility(View.VISIBLE);
            videoScrubberText.setVisibility(View.VISIBLE);
            videoMute.setVisibility(View.VISIBLE);
        }

        // The sensors are only looked up here. Listening starts in onResume and stops in onPause.
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        videoScrubber.setOnSeekBarChangeListener(this);
        // The scrubber stays disabled until onStatusMessage sees PLAYING and sets its range.
        videoScrubber.setEnabled(false);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the navigation flag clears, the system bars have come back. In VR this
                // leaves stereo through vrClick, which also hides the tap overlay.
                if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    if (stereoEnabled)
                        vrClick(vrClickBlock);
                }
            }
        });
    }

    public void onEvent(PanoramaNotLoadedEvent event) {
        // Leaves the screen the same way the back key does.
        onBackPressed();
    }

    @OnClick(R.id.panorama_vr_click_mode)
    protected void vrClick(View v) {
        stereoBtnClick(v);
        v.setVisibility(View.GONE);
        if (!videoOpened) {
            fragment.setGyroFirstCoords(false);
            fragment1.setGyroFirstCoords(false);
        } else {
            toggleShowControls();
        }
    }

    void initPanoramas(int startIndex) {
        // Both fragments get one shared Bundle holding the gallery and the start index. fragment1
        // is handed to fragment as its slave, and the right container stays hidden until stills VR
        // shows it.
        fragment = new PanoramaFragment();
        fragment1 = new PanoramaFragment();

        Bundle args = new Bundle();
        args.putSerializable(SettingsUtils.DATA_GALLERY_ITEM, gItem);
        args.putInt(SettingsUtils.DATA_GALLERY_ITEM_INITIAL_INDEX, startIndex);
        fragment.setGallery(gItem);
        fragment1.setGallery(gItem);
        fragment.setArguments(args);
        fragment1.setArguments(args);
        fragment.setSlaveFragment(fragment1, true);
        // The transactions are committed asynchronously, so the fragments may not be attached yet
        // when the listeners are set below.
        getFragmentManager().beginTransaction().add(R.id.panorama_right_view, fragment1, "fragment1").commit();
        getFragmentManager().beginTransaction().add(R.id.panorama_left_view, fragment, "fragment").commit();
        rightView.setVisibility(View.GONE);
        fragment.setListener(panoramaClickListener);
        fragment1.setListener(panoramaClickListener);
    }

    /**
     * Hides the first-load spinner whenever a panorama transition ends. The change is posted to
     * the UI thread so the view is touched there.
     */
    private PLViewListener panoramaClickListener = new PLViewListener() {
        @Override
        public void onTouchesEnded(PLIView panoramaView, List<UITouch> touches, MotionEvent event) {
            super.onTouchesEnded(panoramaView, touches, event);
        }

        @Override
        public void onDidEndTransition(PLIView panoramaView, final PLITransition transition) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    firstLoadSpinner.setVisibility(View.GONE);
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // All three sensors are registered on every resume at the UI rate, and the single
        // unregister in onPause removes all of them.
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        // The screen stays on only while the activity is in the foreground, because onPause clears
        // the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        if (pfasset != null) {
            // A playing video is paused when the activity leaves the screen. Nothing here resumes
            // it, so the user has to press play.
            if (pfasset.getStatus() == PFAssetStatus.PLAYING) {
                pfasset.pause();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A pause keeps the scrubber timer, so it is cancelled once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scrubberMonitorTimer != null) {
            scrubberMonitorTimer.cancel();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only the third value of the rotation vector is used. It overwrites both the current and
        // the initial Z rotation of each fragment that exists.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            Log.d("TAG", "x " + event.values[0] + " " + "y " + event.values[1] + " " + "z " + event.values[2]);
            if (fragment != null) {
                fragment.initialGyroscopeRotationZ = fragment.mGyroscopeRotationZ = event.values[2];
            }
            if (fragment1 != null) {
                fragment1.initialGyroscopeRotationZ = fragment1.mGyroscopeRotationZ = event.values[2];
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the latest values array is kept for each sensor.
            mGravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }

        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // When no rotation matrix can be computed, success is false and nothing is updated.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimut = orientation[0]; // orientation contains: azimut, pitch and roll
                pitch = orientation[1];
                roll = orientation[2];
                if (fragment != null) {
                    // Only roll is passed on, offset by 1.5, as each fragment's initial Y
                    // rotation. azimut and pitch are stored but not used here.
                    fragment.initialGyroscopeRotationY = roll + 1.5f;
                }
                if (fragment1 != null) {
                    fragment1.initialGyroscopeRotationY = roll + 1.5f;
                }
            }
        }
    }

    /**
     * Runs at once on the UI thread, so onCreate goes on with the panoramas stored here. Loads
     * this gallery's panoramas by gallery_id, stores them on gItem, marks the first one selected,
     * and wires the list adapter and item clicks.
     */
    private void initLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                panosTitle.setText(gItem.getTitle());
                try {
                    List<PanoramaInfo> panoramas = DatabaseHelper.getInstance(PanoramaActivity.this).getPanoramaDao().queryBuilder().where().
                            eq("gallery_id", gItem.getId()).query();
                    gItem.setPanoramas(panoramas);

                    // get(0) throws on an empty list, which is why onCreate can read the first
                    // element.
                    panoramas.get(0).setSelected(true);
                    adapter = new PanoramaDetailsListViewAdapter(PanoramaActivity.this, gItem, panoramas);
                    panosList.setAdapter(adapter);
                    panosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Taps at positions beyond adapter.panoramas are ignored.
                            if (position < adapter.panoramas.size()) {
                                PanoramaInfo item = adapter.panoramas.get(position);
                                // Every item is deselected first, so exactly one item ends up
                                // selected.
                                for (PanoramaInfo p : adapter.panoramas) {
                                    p.setSelected(false);
                                }
                                item.setSelected(true);
                                openPanorama(item);
                            }
                        }
                    });

                    adapter.notifyDataSetChanged();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @OnClick(R.id.panorama_back_btn)
    protected void onBackClick(View view) {
        finish();
    }

    @OnClick({R.id.panorama_menu_btn, R.id.panos_list_block})
    protected void onMenuClick(View view) {
        showMenu();
    }

    private void showMenu() {
        // The menu is toggled by the block's current visibility.
        if (panosListBlock.getVisibility() == View.GONE) {
            // Show menu
            panosListBlock.setVisibility(View.VISIBLE);
            Animation animation1 = AnimationUtils.loadAnimation(PanoramaActivity.this, R.anim.panorama_menu_show_animation);
            animation1.setFillEnabled(true);
            animation1.setFillAfter(true);
            menuListBlock.startAnimation(animation1);

            Animation animation = AnimationUtils.loadAnimation(PanoramaActivity.this, android.R.anim.fade_in);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            backgroundView.startAnimation(animation);
            panosListV.setVisibility(View.VISIBLE);
            // The gyroscope button is hidden while the list is open and shown again on close.
            gyroscopeBtn.setVisibility(View.INVISIBLE);
        } else {
            Animation animation1 = AnimationUtils.loadAnimation(PanoramaActivity.this, R.anim.panorama_menu_hide_animation);
            animation1.setFillEnabled(true);
            animation1.setFillAfter(true);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The block is set to GONE only when the slide-out finishes, so it stays
                    // visible during the animation, and the next call still sees it as open until
                    // then.
                    panosListBlock.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            menuListBlock.startAnimation(animation1);

            Animation animation = AnimationUtils.loadAnimation(PanoramaActivity.this, android.R.anim.fade_out);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            backgroundView.startAnimation(animation);
            gyroscopeBtn.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.panorama_gyroscope_btn)
    protected void gyroscopeClickBtn(View view) {
        // In video the button switches the player between TOUCH and MOTION. In MOTION the frame
        // ignores touches. If no player exists, the tap does nothing.
        if (videoOpened) {
            if (pfview != null) {
                if (currentNavigationMode == PFNavigationMode.TOUCH) {
                    currentNavigationMode = PFNavigationMode.MOTION;
                    gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_on);
                    videoFrame.touchDisabled = true;
                    sendGyroOn();
                } else {
                    currentNavigationMode = PFNavigationMode.TOUCH;
                    gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_off);
                    videoFrame.touchDisabled = false;
                    sendGyroOff();
                }
                pfview.setNavigationMode(currentNavigationMode);
            }
        } else {
            // In stills the left camera is updated first. Its yaw seeds both fragments' X rotation
            // when the gyroscope is turned on.
            fragment.updateCamera();
            if (gyroscopeEnabled) {
                fragment.allowGyroTap = false;
                fragment1.allowGyroTap = false;

                fragment.stopSensorialRotation();
                fragment1.stopSensorialRotation();

                fragment.setTouchDisabled(false);
                fragment1.setTouchDisabled(false);

                fragment.setGyroFirstCoords(false);
                fragment1.setGyroFirstCoords(false);

                gyroscopeEnabled = false;

                gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_off);
                sendGyroOff();
            } else {
                // Both fragments take the left camera's yaw, negated and scaled, so the two eyes
                // start from the same heading.
                fragment.initialGyroscopeRotationX = -fragment.getCamera().getYaw() * .01745329251994329444f;
                fragment1.initialGyroscopeRotationX = -fragment.getCamera().getYaw() * .01745329251994329444f;

                fragment.allowGyroTap = true;
                fragment1.allowGyroTap = true;

                gyroscopeEnabled = true;

                fragment.startSensorialRotation();
                fragment1.startSensorialRotation();

                fragment.setTouchDisabled(true);
                fragment1.setTouchDisabled(true);

                gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_on);

                // The hotspot locators are hidden in gyroscope mode. Only stills VR shows them.
                fragment.plViewHotSpotLocator.setVisibility(View.GONE);
                fragment1.plViewHotSpotLocator.setVisibility(View.GONE);
                sendGyroOn();
            }
        }
    }

    void sendGyroOn() {
        // Each of these helpers sends one analytics event with category Gyroscope or VR and action
        // on or off.
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder().setCategory("Gyroscope").setAction("on").build());
    }

    void sendGyroOff() {
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder().setCategory("Gyroscope").setAction("off").build());
    }

    void sendVROn() {
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder().setCategory("VR").setAction("on").build());
    }

    void sendVROff() {
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder().setCategory("VR").setAction("off").build());
    }

    private void toggleShowControls() {
        // While in stereo the overlay stays as VR left it.
        if (stereoEnabled)
            return;

        int visibility = View.VISIBLE;
        int logoVisibility = View.GONE;
        int panframeVisibility = View.GONE;
        int sponsorVisibility = View.GONE;
        // When the controls are showing they become INVISIBLE, which keeps their layout space. The
        // logo appears, the panframe logo appears only for video, and the sponsors appear only for
        // gallery ids 20 and 18. When the controls are hidden, these defaults restore the buttons
        // and hide all three extras.
        if (!controlsHidden) {
            visibility = View.INVISIBLE;
            logoVisibility = View.VISIBLE;
            if (videoOpened) {
                panframeVisibility = View.VISIBLE;
            } else {
                panframeVisibility = View.GONE;
            }
            if (gItem.getId() == 20 || gItem.getId() == 18) {
                sponsorVisibility = View.VISIBLE;
            } else {
                sponsorVisibility = View.GONE;
            }
        }
        panoramaStereoBtn.setVisibility(visibility);
        gyroscopeBtn.setVisibility(visibility);
        menuBtn.setVisibility(visibility);
        panoramaBackBtn.setVisibility(visibility);
        panoramaLogo.setVisibility(logoVisibility);
        panframeLogo.setVisibility(panframeVisibility);
        panoramaSponsors.setVisibility(sponsorVisibility);
        // The bottom padding grows from 20dp to 60dp only when the panframe logo and the sponsors
        // are both visible.
        if (panframeVisibility == View.VISIBLE && sponsorVisibility == View.VISIBLE) {
            panoramaSponsors.setPadding(dpToPixels(20), dpToPixels(20),
                    dpToPixels(20), dpToPixels(60));
        } else {
            panoramaSponsors.setPadding(dpToPixels(20), dpToPixels(20),
                    dpToPixels(20), dpToPixels(20));
        }

        // The player controls follow the button visibility only in video mode. In stills they stay
        // GONE.
        if (videoOpened) {
            videoPlayButton.setVisibility(visibility);
            videoScrubber.setVisibility(visibility);
            videoScrubberText.setVisibility(visibility);
            videoMute.setVisibility(visibility);
        }

        controlsHidden = !controlsHidden;
    }

    int dpToPixels(float dp) {
        // The value is rounded to the nearest pixel. For example, 20dp at density 1.5 gives
        // 20*1.5+0.5 = 30.5, which truncates to 30 px, and at density 2.625 gives 53 px.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @OnClick(R.id.panorama_stereo_btn)
    protected void stereoBtnClick(View view) {
        View decorView = getWindow().getDecorView();
        if (videoOpened) {
            if (stereoEnabled) {
                vrClickBlock.setVisibility(View.GONE);

                videoFrame.touchDisabled = false;

                stereoEnabled = false;
                // 0: regular (mono) view mode
                pfview.setMode(0, 0.0f);

                currentNavigationMode = PFNavigationMode.TOUCH;
                gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_off);
                pfview.setNavigationMode(currentNavigationMode);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                sendVROff();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                vrClickBlock.setVisibility(View.VISIBLE);
                // toggleShowControls is called before stereoEnabled becomes true, because it
                // returns early once the flag is set.
                toggleShowControls();

                videoFrame.touchDisabled = true;

                stereoEnabled = true;
                // 2: side-by-side stereo view mode
                pfview.setMode(2, 0.0f);

                // Entering VR starts playback if it is paused or stopped, and switches to MOTION
                // navigation unless MOTION is already on.
                if (pfasset.getStatus() != PFAssetStatus.PLAYING) {
                    pfasset.play();
                }

                if (currentNavigationMode == PFNavigationMode.TOUCH) {
                    currentNavigationMode = PFNavigationMode.MOTION;
                    gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_on);
                    pfview.setNavigationMode(currentNavigationMode);
                }

                // The logos are hidden directly, because the toggle above may have just made them
                // visible.
                panoramaLogo.setVisibility(View.GONE);
                panoramaSponsors.setVisibility(View.GONE);
                panframeLogo.setVisibility(View.GONE);
                sendVROn();
            }
        } else {
            // Stills flip stereoEnabled once at the end of this branch rather than inside each
            // half.
            fragment.allowGyroTap = false;
            fragment1.allowGyroTap = false;
            if (stereoEnabled) {
                gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_off);
                vrClickBlock.setVisibility(View.GONE);
                panoramaBackBtn.setVisibility(View.VISIBLE);
                menuBtn.setVisibility(View.VISIBLE);
                gyroscopeBtn.setVisibility(View.VISIBLE);
                panoramaStereoBtn.setVisibility(View.VISIBLE);
                // Leaving stills VR restores the buttons directly, hides the right eye, and turns
                // the gyroscope fully off in both fragments.
                rightView.setVisibility(View.GONE);

                fragment.stopSensorialRotation();
                fragment1.stopSensorialRotation();

                fragment.setTouchDisabled(false);
                fragment1.setTouchDisabled(false);

                fragment.setGyroFirstCoords(false);
                fragment1.setGyroFirstCoords(false);

                gyroscopeEnabled = false;

                fragment.stereo = false;

                fragment.plViewHotSpotLocator.setVisibility(View.GONE);
                fragment1.plViewHotSpotLocator.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                sendVROff();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_on);
                vrClickBlock.setVisibility(View.VISIBLE);
                // Entering stills VR shows the right eye and hides all four buttons. The overlay
                // tap through vrClick is the way out.
                rightView.setVisibility(View.VISIBLE);
                panoramaBackBtn.setVisibility(View.GONE);
                menuBtn.setVisibility(View.GONE);
                gyroscopeBtn.setVisibility(View.GONE);
                panoramaStereoBtn.setVisibility(View.GONE);
                fragment.initialGyroscopeRotationX = -fragment.getCamera().getYaw() * .01745329251994329444f;
                fragment1.initialGyroscopeRotationX = -fragment.getCamera().getYaw() * .01745329251994329444f;
                gyroscopeEnabled = true;

                // Only the left fragment is started here. fragment1 was passed to it as its slave
                // in initPanoramas.
                fragment.startSensorialRotation();

                fragment.setTouchDisabled(true);
                fragment1.setTouchDisabled(true);

                // Both eyes are reset to the left fragment's initial field of view so they match.
                fragment.getCamera().setFov(fragment.initialFov);
                fragment1.getCamera().setFov(fragment.initialFov);

                fragment.plViewHotSpotLocator.setVisibility(View.VISIBLE);
                fragment1.plViewHotSpotLocator.setVisibility(View.VISIBLE);

                fragment.stereo = true;
                sendVROn();
            }
            stereoEnabled = !stereoEnabled;
        }
    }

    void openPanorama(PanoramaInfo panorama) {
        // Every list pick sends an analytics event whose value is the panorama id.
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder().setCategory("Tour").setAction("open_panorama").setLabel("panorama_id").setValue(panorama.getId()).build());
        vrClickBlock.setVisibility(View.GONE);

        if (panorama.getVideo() == null) {
            // Panorama opened
            if (videoOpened) {
                firstLoadSpinner.setVisibility(View.VISIBLE);
                // The index is the panorama's position in the gallery collection, matched by id.
                // For example, ids 7, 9, 12 and a pick of 12 give index 2. An id that isn't found
                // leaves index equal to the collection size.
                int index = 0;
                for (PanoramaInfo panoramaInfo : gItem.getPanoramas()) {
                    if (panoramaInfo.getId().equals(panorama.getId())) {
                        break;
                    }
                    index++;
                }
                // New fragments are built at that index, and then the video is closed.
                initPanoramas(index);
                closeVideo();

                stereoEnabled = false;
                gyroscopeEnabled = false;

                gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_off);

            } else {
                // When stills are already open, the existing fragments load the new panorama.
                // downloadedPanorama stays null if no row matches or the query throws.
                DownloadedPanorama downloadedPanorama = null;
                try {
                    downloadedPanorama = DatabaseHelper.getInstance(PanoramaActivity.this).getDownloadedPanoramaDao().queryBuilder().where().
                            eq("panorama_id", panorama.getId()).queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                fragment.loadPanorama(downloadedPanorama, true);
                fragment1.loadPanorama(downloadedPanorama, true);
            }

            leftView.setVisibility(View.VISIBLE);
            rightView.setVisibility(View.GONE);
            videoFrame.setVisibility(View.GONE);
            // showMenu is called with the list open, since the pick came from it, so here it
            // closes the list.
            showMenu();
            adapter.notifyDataSetChanged();

            videoOpened = false;

            videoPlayButton.setVisibility(View.GONE);
            videoScrubber.setVisibility(View.GONE);
            videoScrubberText.setVisibility(View.GONE);
            videoMute.setVisibility(View.GONE);
        } else {
            // Video opened
            if (!videoOpened) {
                // Leaving stills removes both fragments, but the fields keep referring to them.
                getFragmentManager().beginTransaction().remove(fragment1).commit();
                getFragmentManager().beginTransaction().remove(fragment).commit();
            } else {
                // The open video goes first: its stop reports STOPPED, which ends its timer.
                closeVideo();
            }

            stereoEnabled = false;
            gyroscopeEnabled = false;

            videoMuted = false;
            videoMute.setImageResource(R.drawable.ic_volume);

            gyroscopeBtn.setImageResource(R.drawable.ic_gyroscope_off);
            // Navigation is reset to TOUCH before loadVideo, so the new view starts in touch mode.
            currentNavigationMode = PFNavigationMode.TOUCH;
            DownloadedPanorama downloadedPanorama = null;

            try {
                downloadedPanorama = DatabaseHelper.getInstance(PanoramaActivity.this).getDownloadedPanoramaDao().queryBuilder().where().
                        eq("panorama_id", panorama.getId()).queryForFirst();
                loadVideo("file://" + downloadedPanorama.getPanoramaLocalDirectory() + "/360video.mp4");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            showMenu();
            adapter.notifyDataSetChanged();

            videoOpened = true;

            leftView.setVisibility(View.GONE);
            rightView.setVisibility(View.GONE);
            videoFrame.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.VISIBLE);
            videoScrubber.setVisibility(View.VISIBLE);
            videoScrubberText.setVisibility(View.VISIBLE);
            videoMute.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops and releases the open video, if any, and removes its view from the frame.
     */
    private void closeVideo() {
        if (pfasset != null) {
            pfasset.stop();
            pfasset.release();
        }
        if (pfview != null) {
            pfview.release();
        }

        videoFrame.removeAllViews();
    }

    public void loadVideo(String filename) {
        // A new view and asset are created on each call. This activity is the asset's observer, so
        // status changes arrive in onStatusMessage.
        pfview = PFObjectFactory.view(this);
        pfasset = PFObjectFactory.assetFromUri(this, Uri.parse(filename), this);
        pfview.displayAsset(pfasset);
        pfview.setNavigationMode(currentNavigationMode);
        // Adding at index 0 places the video view first among the frame's children, so the other
        // children draw over it.
        videoFrame.addView(pfview.getView(), 0);
        pfasset.play();
    }

    @OnClick(R.id.video_playbutton)
    protected void playClick(View view) {
        // The button icon is not changed here; onStatusMessage updates it when the status changes.
        if (pfasset.getStatus() == PFAssetStatus.PLAYING) {
            pfasset.pause();
        } else {
            pfasset.play();
        }
    }

    @OnClick(R.id.video_mute_btn)
    protected void videoMuteClick(View view) {
        if (videoMuted) {
            videoMuted = false;
            videoMute.setImageResource(R.drawable.ic_volume);
            // Volume 1.0 is full and 0.0 is silent. The flag and the icon switch together with it.
            pfasset.setVolume(1.0f);
        } else {
            videoMuted = true;
            videoMute.setImageResource(R.drawable.ic_mute);
            pfasset.setVolume(0.0f);
        }
    }

    @Override
    public void onStatusMessage(final PFAsset asset, PFAssetStatus status) {
        switch (status) {
            case LOADED:
                Log.d("SimplePlayer", "Loaded");
                break;

            case DOWNLOADING:
                Log.d("SimplePlayer", "Downloading 360\ufffd movie: " + pfasset.getDownloadProgress() + " percent complete");
                break;

            case DOWNLOADED:
                Log.d("SimplePlayer", "Downloaded to " + asset.getUrl());
                break;

            case DOWNLOADCANCELLED:
                Log.d("SimplePlayer", "Download cancelled");
                break;

            case PLAYING:
                Log.d("SimplePlayer", "Playing");
                videoScrubber.setEnabled(true);
                // The scrubber's range is the duration truncated to whole units of the asset's
                // playback time. The timer feeds it getPlaybackTime in the same units.
                videoScrubber.setMax((int) asset.getDuration());

                videoPlayButton.setImageResource(R.drawable.ic_pause_button);

                // PAUSED leaves the timer running, so PLAYING after a resume reuses it. STOPPED
                // and COMPLETE cancel it and clear the field, which lets the next PLAYING create a
                // fresh one; onDestroy cancels it too.
                if (scrubberMonitorTimer == null) {
                    scrubberMonitorTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (updateThumb) {
                                // The timer runs every 33 ms on its own thread. It moves the thumb
                                // there and posts the text update to the UI thread. For example, a
                                // playback time of 125.7 and a duration of 3605 give 2:05/60:05.
                                videoScrubber.setProgress((int) asset.getPlaybackTime());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int currentMinutes = (int) asset.getPlaybackTime() / 60;
                                        int currentSeconds = (int) asset.getPlaybackTime() % 60;
                                        int allMinutes = (int) asset.getDuration() / 60;
                                        int allSeconds = (int) asset.getDuration() % 60;
                                        videoScrubberText.setText(String.format("%d:%02d/%d:%02d", currentMinutes, currentSeconds, allMinutes, allSeconds));
                                    }
                                });
                            }
                        }
                    };

                    scrubberMonitorTimer.schedule(task, 0, 33);
                }
                break;

            case PAUSED:
                Log.d("SimplePlayer", "Paused");
                videoPlayButton.setImageResource(R.drawable.ic_play_button);
                break;

            case STOPPED:
                Log.d("SimplePlayer", "Stopped");
                videoPlayButton.setImageResource(R.drawable.ic_play_button);
                if (scrubberMonitorTimer != null) {
                    scrubberMonitorTimer.cancel();
                    scrubberMonitorTimer.purge();
                    scrubberMonitorTimer = null;
                }
                // After a stop the thumb returns to 0 and the text reads 0:00 over the full
                // duration.
                videoScrubber.setProgress(0);
                videoScrubber.setEnabled(false);
                int currentMinutes = 0;
                int currentSeconds = 0;
                int allMinutes = (int) asset.getDuration() / 60;
                int allSeconds = (int) asset.getDuration() % 60;
                videoScrubberText.setText(String.format("%d:%02d/%d:%02d", currentMinutes, currentSeconds, allMinutes, allSeconds));
                break;

            case COMPLETE:
                Log.d("SimplePlayer", "Complete");
                videoPlayButton.setImageResource(R.drawable.ic_play_button);
                if (scrubberMonitorTimer != null) {
                    scrubberMonitorTimer.cancel();
                    scrubberMonitorTimer.purge();
                    scrubberMonitorTimer = null;
                }
                // In VR a finished video starts again, so it loops until stereo is left.
                if (stereoEnabled) {
                    pfasset.play();
                }
                break;

            case ERROR:
                Log.d("SimplePlayer", "Error");
                break;
        }
    }

    @Override
    public void onClick(PFHotspot hotspot) {
        // Only animates the hotspot and logs its tag.
        hotspot.animate();
        Log.d("SimplePlayer", "Hotspot clicked: " + hotspot.getTag());
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Only the user's drags update the preview text. The timer's setProgress calls arrive with
        // fromUser false.
        if (fromUser) {
            int currentMinutes = seekbar.getProgress() / 60;
            int currentSeconds = seekbar.getProgress() % 60;
            int allMinutes = (int) pfasset.getDuration() / 60;
            int allSeconds = (int) pfasset.getDuration() % 60;
            videoScrubberText.setText(String.format("%d:%02d/%d:%02d", currentMinutes, currentSeconds, allMinutes, allSeconds));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        updateThumb = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // The seek happens on release, using the thumb position as the playback time. updateThumb
        // is set back to true only after that, so the timer resumes from the new position.
        pfasset.setPLaybackTime(seekbar.getProgress());

        int currentMinutes = seekbar.getProgress() / 60;
        int currentSeconds = seekbar.getProgress() % 60;
        int allMinutes = (int) pfasset.getDuration() / 60;
        int allSeconds = (int) pfasset.getDuration() % 60;
        videoScrubberText.setText(String.format("%d:%02d/%d:%02d", currentMinutes, currentSeconds, allMinutes, allSeconds));
        updateThumb = true;
    }

    public void onEvent(PanoramaHotspotSelected event) {
        // Every list item whose id matches the selected hotspot's item is marked selected, and all
        // others are cleared.
        for (PanoramaInfo panoramaInfo : adapter.panoramas) {
            panoramaInfo.setSelected(false);
            if (panoramaInfo.getId().equals(event.item.getId())) {
                panoramaInfo.setSelected(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void onEvent(FrameLayoutClick event) {
        // A tap on the frame toggles the controls unless the left fragment's panorama is locked; a
        // video needs no fragment, and a tour that starts with a video has none.
        if (videoOpened || !fragment.getPanorama().isLocked())
            toggleShowControls();
    }
}
