/*
 * Looks up four views by id in the source and stores them, cast to their field types, into a
 * WhereToGoFragment. reset clears the same fields so the fragment no longer refers to those views.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;

public class WhereToGoFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WhereToGoFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wheretogo_view_list, "field 'list'");
    target.list = (GalleryRecyclerView) view;
    view = finder.findRequiredView(source, R.id.tour_info_background_block, "field 'fullInfoBackgroundBlock'");
    target.fullInfoBackgroundBlock = view;
    view = finder.findRequiredView(source, R.id.tour_info_background, "field 'fullInfoBackground'");
    target.fullInfoBackground = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tour_info_shadow, "field 'fullInfoShadow'");
    target.fullInfoShadow = (ImageView) view;
  }

  /**
   * Clears exactly the four fields that inject assigns.
   */
  public static void reset(WhereToGoFragment target) {
    target.list = null;
    target.fullInfoBackgroundBlock = null;
    target.fullInfoBackground = null;
    target.fullInfoShadow = null;
  }
}
