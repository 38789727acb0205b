/*
 * Binds the seven views of a map info window to the fields of an InfoWindowViewHolder. inject
 * looks each one up by id in the source view and casts it to the field's type. reset sets every
 * field back to null so the holder no longer refers to the views.
 */
package com.calrotro.airpanopanorama.ui.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;

public class MapFragment$InfoWindowViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.calrotro.airpanopanorama.ui.map.MapFragment.InfoWindowViewHolder target, Object source) {
    View view;
    // hiddenBlock is a plain View, so this is the only lookup without a cast; the others need the
    // layout's view to be the ImageView, TextView or RelativeLayout the field declares.
    view = finder.findRequiredView(source, R.id.hidden_mirrored_content, "field 'hiddenBlock'");
    target.hiddenBlock = view;
    view = finder.findRequiredView(source, R.id.pin_hidden_desc_background, "field 'hiddenImageBackground'");
    target.hiddenImageBackground = (ImageView)view;
    view = finder.findRequiredView(source, R.id.pin__hidden_title_button, "field 'hiddenTextView'");
    target.hiddenTextView = (TextView)view;
    view = finder.findRequiredView(source, R.id.map_info_short, "field 'shortBlock'");
    target.shortBlock = (RelativeLayout)view;
    view = finder.findRequiredView(source, R.id.pin_image, "field 'pinImage'");
    target.pinImage = (ImageView)view;
    view = finder.findRequiredView(source, R.id.main_info_title_block, "field 'titleBlock'");
    target.titleBlock = (RelativeLayout)view;
    view = finder.findRequiredView(source, R.id.pin_title_button, "field 'pinTitle'");
    target.pinTitle = (TextView)view;
  }

  public static void reset(com.calrotro.airpanopanorama.ui.map.MapFragment.InfoWindowViewHolder target) {
    target.hiddenBlock = null;
    target.hiddenImageBackground = null;
    target.hiddenTextView = null;
    target.shortBlock = null;
    target.pinImage = null;
    target.titleBlock = null;
    target.pinTitle = null;
  }
}
