/*
 * Binds the video panorama screen's seven layout views to the activity's fields, and wires the
 * back and stereo buttons to the activity's click handlers. The activity calls inject after
 * setContentView. reset then clears the same fields.
 */
package com.calrotro.airpanopanorama.ui.panorama.video;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.widget.CustomFontButton;

public class VideoPanoramaActivity$$ViewInjector {
    /**
     * Each lookup fails if the id is absent from the layout, and its description string names the
     * field and method in that failure. Each found view is cast to the field's declared type, so a
     * layout element of another type fails the cast.
     */
    public static void inject(ButterKnife.Finder finder, final VideoPanoramaActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.video_framecontainer, "field 'frameContainer'");
        target.frameContainer = (FrameLayout) view;
        view = finder.findRequiredView(source, R.id.video_playbutton, "field 'playButton'");
        target.playButton = (CustomFontButton) view;
        view = finder.findRequiredView(source, R.id.video_scrubber, "field 'scrubber'");
        target.scrubber = (SeekBar) view;
        view = finder.findRequiredView(source, R.id.panorama_back_btn, "field 'panoramaBackBtn' and method 'onBackClick'");
        target.panoramaBackBtn = (ImageButton) view;
        // Passes the clicked view to onBackClick, which finishes the activity.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(
                    View p0
            ) {
                target.onBackClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.panorama_menu_btn, "field 'menuBtn'");
        target.menuBtn = (ImageButton) view;
        view = finder.findRequiredView(source, R.id.panorama_stereo_btn, "field 'panoramaStereoBtn' and method 'stereoBtnClick'");
        target.panoramaStereoBtn = (ImageButton) view;
        // Passes the clicked view to stereoBtnClick, which switches stereo mode on or off.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(
                    View p0
            ) {
                target.stereoBtnClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.panorama_gyroscope_btn, "field 'gyroscopeBtn'");
        target.gyroscopeBtn = (CustomFontButton) view;
    }

    /**
     * Nulls all seven fields so the activity stops holding the views. The click listeners set by
     * inject stay on the views.
     */
    public static void reset(VideoPanoramaActivity target) {
        target.frameContainer = null;
        target.playButton = null;
        target.scrubber = null;
        target.panoramaBackBtn = null;
        target.menuBtn = null;
        target.panoramaStereoBtn = null;
        target.gyroscopeBtn = null;
    }
}
