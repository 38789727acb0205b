/*
 * Binds the settings layout to a SettingsFragment. inject looks up each view by id in the given
 * source, fills the version label and cache button fields, and attaches click listeners that
 * forward to the fragment's handlers. reset nulls the two fields again. inject must run after the
 * layout exists, because every lookup is required.
 */
package com.calrotro.airpanopanorama.ui.settings;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;

public class SettingsFragment$$ViewInjector {
  /**
   * Each findRequiredView call fails when the id is missing from source. The quoted text names the
   * field or method being bound, for use in that failure message.
   */
  public static void inject(ButterKnife.Finder finder, final com.calrotro.airpanopanorama.ui.settings.SettingsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.version, "field 'version'");
    target.version = (TextView) view;
    view = finder.findRequiredView(source, R.id.clear_cache_button, "field 'clearCacheBtn'");
    target.clearCacheBtn = (Button) view;
    view = finder.findRequiredView(source, R.id.clear_cache_btn, "method 'onClearCacheClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener(
      ) {
        public void onClick(
          android.view.View p0
        ) {
          target.onClearCacheClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.restore_purchases_btn, "method 'restorePurchasesClickBtn'");
    view.setOnClickListener(
      new android.view.View.OnClickListener(
      ) {
        public void onClick(
          android.view.View p0
        ) {
          target.restorePurchasesClickBtn(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.change_location_btn, "method 'changeLocationClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener(
      ) {
        public void onClick(
          android.view.View p0
        ) {
          target.changeLocationClick();
        }
      });
  }
  /**
   * Only the field references are cleared, so the fragment stops holding those views. Listeners
   * already set on the views are left in place.
   */
  public static void reset(com.calrotro.airpanopanorama.ui.settings.SettingsFragment target) {
    target.version = null;
    target.clearCacheBtn = null;
  }
}
