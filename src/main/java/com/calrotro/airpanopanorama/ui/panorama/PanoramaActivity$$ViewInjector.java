/*
 * Binds the views of a PanoramaActivity layout to that activity's fields and forwards clicks on
 * some of them to its handler methods. inject looks up each view by id through the given Finder,
 * casts it to the field's type and stores it, then attaches an OnClickListener that calls the
 * matching method on the target. reset sets the same fields back to null. inject must run after
 * the layout exists, and reset undoes only the field assignments.
 */
package com.calrotro.airpanopanorama.ui.panorama;

import android.view.View;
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

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.ClickableFrameLayout;
import com.calrotro.airpanopanorama.widget.CustomFontTextView;

public class PanoramaActivity$$ViewInjector {
  /**
   * Each step is a lookup, a cast and a store, and some steps add a listener. The cast must match
   * the field's declared type, so a view of another class under that id fails here with a
   * ClassCastException. The listeners capture the final target, so a click calls back into
   * whichever activity was injected.
   */
  public static void inject(ButterKnife.Finder finder, final PanoramaActivity target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from source. Its description string names the
    // field and method that needed the view, so the failure points at the binding that broke.
    view = finder.findRequiredView(source, R.id.panos_list_block, "field 'panosListBlock' and method 'onMenuClick'");
    target.panosListBlock = (RelativeLayout) view;
    // Both this block and menuBtn forward to onMenuClick, so a tap on the open list's block closes
    // the menu the same way the menu button does.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onMenuClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.panos_list_background, "field 'backgroundView'");
    target.backgroundView = view;
    view = finder.findRequiredView(source, R.id.panos_list_menu_block, "field 'menuListBlock'");
    target.menuListBlock = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.panos_title, "field 'panosTitle'");
    target.panosTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.panos_list, "field 'panosList'");
    target.panosList = (ListView) view;
    view = finder.findRequiredView(source, R.id.panorama_main_block, "field 'mainBlock'");
    target.mainBlock = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.panorama_gyroscope_btn, "field 'gyroscopeBtn' and method 'gyroscopeClickBtn'");
    target.gyroscopeBtn = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.gyroscopeClickBtn(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.panorama_right_view, "field 'rightView'");
    target.rightView = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.panorama_left_view, "field 'leftView'");
    target.leftView = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.panorama_vr_click_mode, "field 'vrClickBlock' and method 'vrClick'");
    // Declared as a plain View on the target, so no cast is needed. The same holds for
    // backgroundView, panoramaBackBtn, menuBtn and panoramaStereoBtn.
    target.vrClickBlock = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.vrClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.panorama_back_btn, "field 'panoramaBackBtn' and method 'onBackClick'");
    target.panoramaBackBtn = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onBackClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.panorama_menu_btn, "field 'menuBtn' and method 'onMenuClick'");
    target.menuBtn = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onMenuClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.panorama_stereo_btn, "field 'panoramaStereoBtn' and method 'stereoBtnClick'");
    target.panoramaStereoBtn = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.stereoBtnClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.panorama_logo, "field 'panoramaLogo'");
    target.panoramaLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.panframe_logo, "field 'panframeLogo'");
    target.panframeLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.panorama_sponsors, "field 'panoramaSponsors'");
    target.panoramaSponsors = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.first_load_spinner, "field 'firstLoadSpinner'");
    target.firstLoadSpinner = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.panorama_video_frame, "field 'videoFrame'");
    target.videoFrame = (ClickableFrameLayout) view;
    view = finder.findRequiredView(source, R.id.video_playbutton, "field 'videoPlayButton' and method 'playClick'");
    target.videoPlayButton = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.playClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.video_scrubber, "field 'videoScrubber'");
    target.videoScrubber = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.video_scrubber_text, "field 'videoScrubberText'");
    target.videoScrubberText = (CustomFontTextView) view;
    view = finder.findRequiredView(source, R.id.video_mute_btn, "field 'videoMute' and method 'videoMuteClick'");
    target.videoMute = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.videoMuteClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.panorama_panos_list, "field 'panosListV'");
    target.panosListV = (LinearLayout) view;
  }

  /**
   * Clears every field that inject assigned. The click listeners stay attached to the views, and
   * since they hold the target they can still call its handlers.
   */
  public static void reset(PanoramaActivity target) {
    target.panosListBlock = null;
    target.backgroundView = null;
    target.menuListBlock = null;
    target.panosTitle = null;
    target.panosList = null;
    target.mainBlock = null;
    target.gyroscopeBtn = null;
    target.rightView = null;
    target.leftView = null;
    target.vrClickBlock = null;
    target.panoramaBackBtn = null;
    target.menuBtn = null;
    target.panoramaStereoBtn = null;
    target.panoramaLogo = null;
    target.panframeLogo = null;
    target.panoramaSponsors = null;
    target.firstLoadSpinner = null;
    target.videoFrame = null;
    target.videoPlayButton = null;
    target.videoScrubber = null;
    target.videoScrubberText = null;
    target.videoMute = null;
    target.panosListV = null;
  }
}
