/*
 * Binds the seven view fields of an InfoWindowViewHolder to views looked up by id in a source
 * object, and clears them again. inject must run before the holder's fields are read, and reset
 * sets every field back to null so the holder no longer refers to those views.
 */
package com.calrotro.airpanopanorama.ui.panoramas;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;

public class PanoramaDetailsListViewAdapter$InfoWindowViewHolder$$ViewInjector {
  /**
   * Each field is looked up with findRequiredView, whose last argument names the field in the
   * error raised when that id is missing. The view is then cast to the field's declared type, so
   * hiddenBlock needs no cast.
   */
  public static void inject(ButterKnife.Finder finder, final PanoramaDetailsListViewAdapter.InfoWindowViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.hidden_mirrored_content, "field 'hiddenBlock'");
    target.hiddenBlock = view;
    view = finder.findRequiredView(source, R.id.pin_hidden_desc_background, "field 'hiddenImageBackground'");
    target.hiddenImageBackground = (ImageView) view;
    view = finder.findRequiredView(source, R.id.pin__hidden_title_button, "field 'hiddenTextView'");
    target.hiddenTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.map_info_short, "field 'shortBlock'");
    target.shortBlock = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.pin_image, "field 'pinImage'");
    target.pinImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.main_info_title_block, "field 'titleBlock'");
    target.titleBlock = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.pin_title_button, "field 'pinTitle'");
    target.pinTitle = (TextView) view;
  }

  public static void reset(PanoramaDetailsListViewAdapter.InfoWindowViewHolder target) {
    target.hiddenBlock = null;
    target.hiddenImageBackground = null;
    target.hiddenTextView = null;
    target.shortBlock = null;
    target.pinImage = null;
    target.titleBlock = null;
    target.pinTitle = null;
  }
}
