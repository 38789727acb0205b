/*
 * Connects ListItemViewHolder to its item layout. inject looks up each required view by id in
 * source, casts it into the matching holder field, and attaches click listeners that forward to
 * openTourClick or onItemClick. reset clears the same nineteen fields. inject must run before the
 * holder touches any view field, because until then every one of them holds null.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class ListItemViewHolder$$ViewInjector {
  /**
   * Each findRequiredView call gets a description of the field or method that needs the id, and
   * that text is used when the view is absent. The cast that follows fails at runtime if the
   * layout uses a different widget class for that id.
   */
  public static void inject(ButterKnife.Finder finder, final ListItemViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tour_info_description_block, "field 'fullDescriptionBlock'");
    target.fullDescriptionBlock = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tour_info_description, "field 'fullTourDescription'");
    target.fullTourDescription = (TextView) view;
    view = finder.findRequiredView(source, R.id.tour_info_preview_image, "field 'shortInfoImagePreview'");
    target.shortInfoImagePreview = (RoundedImageView) view;
    view = finder.findRequiredView(source, R.id.tour_info_from_to_block, "field 'fullFromToBlock'");
    target.fullFromToBlock = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tour_info_from, "field 'fullFromValue'");
    target.fullFromValue = (TextView) view;
    view = finder.findRequiredView(source, R.id.tour_info_to, "field 'fullToValue'");
    target.fullToValue = (TextView) view;
    view = finder.findRequiredView(source, R.id.tour_info_num_of_panoramas, "field 'fullNumOfPanoramas'");
    target.fullNumOfPanoramas = (TextView) view;
    view = finder.findRequiredView(source, R.id.tour_info_user_one_ticket_block, "field 'fullOneTicketBlock'");
    target.fullOneTicketBlock = (LinearLayout) view;
    // The open-tour button is both stored and given a listener, so a tap reaches openTourClick.
    // The holder itself gates that path by enabling or disabling this same button.
    view = finder.findRequiredView(source, R.id.tour_open_tour_btn, "field 'fullOpenTourBtn' and method 'openTourClick'");
    target.fullOpenTourBtn = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.openTourClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tour_info_short_info_block, "field 'shortInfoBlock'");
    target.shortInfoBlock = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.short_block_background, "field 'blockBackground'");
    target.blockBackground = (View) view;
    view = finder.findRequiredView(source, R.id.tour_info_short_info_location_block, "field 'shortLocationBlock'");
    target.shortLocationBlock = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tour_info_title, "field 'shortTitle'");
    target.shortTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tour_info_location, "field 'shortLocation'");
    target.shortLocation = (TextView) view;
    // The whole card layout and the two ripple views bound below all forward to the same
    // onItemClick, so a tap anywhere on the card toggles it.
    view = finder.findRequiredView(source, R.id.gallery_item_layout, "field 'block' and method 'onItemClick'");
    target.block = (RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onItemClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tour_info_left_blank_block, "field 'leftBlock'");
    target.leftBlock = (Space) view;
    view = finder.findRequiredView(source, R.id.tour_info_preview_image_background, "field 'imageBackground'");
    target.imageBackground = (View) view;
    view = finder.findRequiredView(source, R.id.gallery_item_tour_watched, "field 'tourWatched'");
    target.tourWatched = (ImageView) view;
    view = finder.findRequiredView(source, R.id.gallery_item_tour_new, "field 'tourNew'");
    target.tourNew = (ImageView) view;
    // The ripple views are not stored in any field; only their click listeners are kept, held by
    // the views themselves.
    view = finder.findRequiredView(source, R.id.ripple_tour_image, "method 'onItemClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onItemClick();
        }
      });
    view = finder.findRequiredView(source, R.id.ripple_tour_info, "method 'onItemClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onItemClick();
        }
      });
  }

  /**
   * Only the field references are cleared. The listeners set by inject stay attached to the views
   * and still refer to the target.
   */
  public static void reset(ListItemViewHolder target) {
    target.fullDescriptionBlock = null;
    target.fullTourDescription = null;
    target.shortInfoImagePreview = null;
    target.fullFromToBlock = null;
    target.fullFromValue = null;
    target.fullToValue = null;
    target.fullNumOfPanoramas = null;
    target.fullOneTicketBlock = null;
    target.fullOpenTourBtn = null;
    target.shortInfoBlock = null;
    target.blockBackground = null;
    target.shortLocationBlock = null;
    target.shortTitle = null;
    target.shortLocation = null;
    target.block = null;
    target.leftBlock = null;
    target.imageBackground = null;
    target.tourWatched = null;
    target.tourNew = null;
  }
}
