package com.calrotro.airpanopanorama.ui.panorama.video;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseActivity;
import com.calrotro.airpanopanorama.widget.CustomFontButton;
import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetObserver;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFHotspot;
import com.panframe.android.lib.PFHotspotClickListener;
import com.panframe.android.lib.PFNavigationMode;
import com.panframe.android.lib.PFObjectFactory;
import com.panframe.android.lib.PFView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a 360° video in a PFView inside frameContainer. It observes the asset's status, moves the
 * scrubber from the playback time, and switches between touch and motion navigation and between
 * normal and stereo mode.
 */
public class VideoPanoramaActivity extends BaseActivity implements PFAssetObserver, SeekBar.OnSeekBarChangeListener, PFHotspotClickListener
{
    @InjectView(R.id.video_framecontainer)
    protected FrameLayout frameContainer;
    @InjectView(R.id.video_playbutton)
    protected CustomFontButton playButton;
    @InjectView(R.id.video_scrubber)
    protected SeekBar scrubber;
    @InjectView(R.id.panorama_back_btn)
    protected ImageButton panoramaBackBtn;
    @InjectView(R.id.panorama_menu_btn)
    protected ImageButton menuBtn;
    @InjectView(R.id.panorama_stereo_btn)
    protected ImageButton panoramaStereoBtn;
    @InjectView(R.id.panorama_gyroscope_btn)
    protected CustomFontButton gyroscopeBtn;

    /**
     * True while the two-eyed stereo view is on. The controls are hidden then, and playback
     * restarts on COMPLETE.
     */
    private boolean stereoEnabled;

    /**
     * Set on the first PLAYING status and cleared again on STOPPED or COMPLETE. PLAYING only
     * creates it while it is null, so resuming after a pause does not start a second timer.
     */
    Timer scrubberMonitorTimer;

    PFNavigationMode currentNavigationMode = PFNavigationMode.TOUCH;

    PFView pfview;
    PFAsset pfasset;

    /**
     * Cleared while the user drags the scrubber, so the timer does not move the thumb out from
     * under the finger.
     */
    boolean updateThumb = true;

    private View.OnClickListener playListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Any status other than PLAYING, such as loaded, paused or stopped, starts playback.
            // pfasset is only set by loadVideo; before that the click does nothing.
            if (pfasset == null)
                return;
            if (pfasset.getStatus() == PFAssetStatus.PLAYING)
                pfasset.pause();
            else
                pfasset.play();
        }
    };

    private View.OnClickListener touchListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Navigation can only change once loadVideo has created the view. Before that the
            // click does nothing and the label stays as it is.
            if (pfview != null)
            {
                if (currentNavigationMode == PFNavigationMode.TOUCH)
                {
                    currentNavigationMode = PFNavigationMode.MOTION;
                    gyroscopeBtn.setText(R.string.on);
                }
                else
                {
                    currentNavigationMode = PFNavigationMode.TOUCH;
                    gyroscopeBtn.setText(R.string.off);
                }

                pfview.setNavigationMode(currentNavigationMode);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_panorama);
        ButterKnife.inject(this);

        // set black background on the framecontainer
        frameContainer.setBackgroundColor(Color.BLACK);
        // handle the play button
        playButton.setOnClickListener(playListener);
        gyroscopeBtn.setOnClickListener(touchListener);
        // set the scrubber's listener
        scrubber.setOnSeekBarChangeListener(this);
        // Stays disabled until the first PLAYING status gives it a range from the duration.
        scrubber.setEnabled(false);
        showControls(true);
    }

    /*
     * Show or hide the video control bar
     */
    public void showControls(boolean bShow)
    {
        int visibility = bShow ? View.VISIBLE : View.GONE;
        playButton.setVisibility(visibility);
        gyroscopeBtn.setVisibility(visibility);
        panoramaBackBtn.setVisibility(visibility);
        menuBtn.setVisibility(visibility);
        scrubber.setVisibility(visibility);

        /*
         * If a PFView exists and we're not allowed to use motion for navigation then hide the 'Gyro' button
         */
        if (pfview != null && !pfview.supportsNavigationMode(PFNavigationMode.MOTION))
            gyroscopeBtn.setVisibility(View.GONE);
    }

    public void loadVideo(String filename)
    {
        pfview = PFObjectFactory.view(this);
        pfasset =
                PFObjectFactory.assetFromUri(this, Uri.parse(filename), this);
        pfview.displayAsset(pfasset);
        pfview.setNavigationMode(currentNavigationMode);
        // Index 0 puts the video behind the control views already in the container.
        frameContainer.addView(pfview.getView(), 0);
    }

    /*
     * Called when the status of the video changes
     */
    public void onStatusMessage(final PFAsset asset, PFAssetStatus status)
    {

        switch (status)
        {
            // The video is loaded and ready to play
            case LOADED:
                Log.d("SimplePlayer", "Loaded");
                break;

            // The 360° movie is currently downloading. The downloaded percentage can be polled with the PFAsset.getDownloadProgress() method.
            case DOWNLOADING:
                Log.d("SimplePlayer", "Downloading 360\ufffd movie: "
                        + pfasset.getDownloadProgress() + " percent complete");
                break;

            // The 360° movie is now completely downloaded.
            case DOWNLOADED:
                Log.d("SimplePlayer", "Downloaded to " + asset.getUrl());
                break;

            // The download was cancelled
            case DOWNLOADCANCELLED:
                Log.d("SimplePlayer", "Download cancelled");
                break;

            // The video is playing, show the playing artwork on the play button
            case PLAYING:
                Log.d("SimplePlayer", "Playing");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                scrubber.setEnabled(true);
                // The range is the duration cast to int. The timer writes playback time on the
                // same scale, and onStopTrackingTouch sends the progress back unchanged.
                scrubber.setMax((int) asset.getDuration());
                playButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_video_pause, 0);
                playButton.setText(R.string.pause);
                if (scrubberMonitorTimer == null)
                {
                    // start a timer to continuously update the scrubber with the current playback time

                    // move the thumb every 33ms(at 30 fps) to keep it moving fairly smoothly
                    scrubberMonitorTimer = new Timer();
                    TimerTask task = new TimerTask()
                    {
                        public void run()
                        {
                            if (updateThumb)
                            {
                                scrubber.setProgress((int) asset.getPlaybackTime());
                            }
                        }
                    };
                    scrubberMonitorTimer.schedule(task, 0, 33);
                }
                break;

            // The video is paused
            case PAUSED:
                Log.d("SimplePlayer", "Paused");
                // A pause keeps the timer and the screen-on flag, so the thumb holds its place and
                // resumes without a new timer.
                playButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_video_play, 0);
                playButton.setText(R.string.play);
                break;

            // The video has been stopped. The scrubber can be reset to zero.
            case STOPPED:
                Log.d("SimplePlayer", "Stopped");
                playButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_video_play, 0);
                playButton.setText(R.string.play);
                // A cancelled Timer cannot be scheduled again, so it is dropped and the next
                // PLAYING builds a new one.
                scrubberMonitorTimer.cancel();
                scrubberMonitorTimer.purge();
                scrubberMonitorTimer = null;
                // Only STOPPED resets and disables the scrubber. COMPLETE leaves it where it
                // ended.
                scrubber.setProgress(0);
                scrubber.setEnabled(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            // The playback has finished.
            case COMPLETE:
                Log.d("SimplePlayer", "Complete");
                playButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_video_play, 0);
                playButton.setText(R.string.play);
                scrubberMonitorTimer.cancel();
                scrubberMonitorTimer.purge();
                scrubberMonitorTimer = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // In stereo mode there is no visible play button, so the video is restarted.
                // Outside stereo it stays stopped until the user presses play.
                if (stereoEnabled)
                    pfasset.play();
                break;

            // An error has occurred.
            case ERROR:
                Log.d("SimplePlayer", "Error");
                break;
        }
    }

    public void onPause()
    {
        super.onPause();

        // Only a playing asset is paused. pfasset is null if loadVideo never ran.
        if (pfasset != null && pfasset.getStatus() == PFAssetStatus.PLAYING)
        {
            pfasset.pause();
        }
    }

    /*
     * A pause keeps the scrubber timer, so it is cancelled once the screen is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (scrubberMonitorTimer != null)
            scrubberMonitorTimer.cancel();
    }

    /*
     * SeekBar playback scrubber methods
     */
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
    }

    public void onStartTrackingTouch(SeekBar seekbar)
    {
        // while we're temporarily controlling the thumb we won't be updating the indicator
        updateThumb = false;
    }

    public void onStopTrackingTouch(SeekBar seekbar)
    {
        // set the playback time back to the video
        pfasset.setPLaybackTime(seekbar.getProgress());
        // we're done moving the thumb, start updating the indicator again
        updateThumb = true;
    }

    /*
     * A hotspot has been clicked, play its animation.
     */
    @Override
    public void onClick(PFHotspot hotspot)
    {
        hotspot.animate();

        // The tag is only logged. A hotspot click changes nothing else.
        Log.d("SimplePlayer", "Hotspot clicked: " + hotspot.getTag());
    }

    @OnClick(R.id.panorama_back_btn)
    protected void onBackClick(View v)
    {
        finish();
    }

    @OnClick(R.id.panorama_stereo_btn)
    protected void stereoBtnClick(View v)
    {
        // Before loadVideo there is no view to switch, and the click does nothing.
        if (pfview == null)
            return;
        // Turning stereo off always returns to touch navigation, whatever mode was in use before
        // stereo.
        if (stereoEnabled)//disable
        {
            stereoEnabled = false;
            pfview.setMode(0, 0);// normal mode
            showControls(true);

            currentNavigationMode = PFNavigationMode.TOUCH;
            gyroscopeBtn.setText(R.string.off);

            pfview.setNavigationMode(currentNavigationMode);
        }
        else//enable
        {
            stereoEnabled = true;
            pfview.setMode(2, 0);// two-eyed stereo mode
            showControls(false);
            // The controls are hidden in stereo, so playback is started and motion navigation is
            // switched on here. The gyro label is kept in step for when stereo is turned off.
            if (pfasset.getStatus() != PFAssetStatus.PLAYING)
                pfasset.play();
            if (currentNavigationMode == PFNavigationMode.TOUCH)
            {
                currentNavigationMode = PFNavigationMode.MOTION;
                gyroscopeBtn.setText(R.string.on);
                pfview.setNavigationMode(currentNavigationMode);
            }
        }
    }
}
