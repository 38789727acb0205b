/*
 * Wires the about screen's four social buttons to AboutFragment.onSocialButtonClick. inject looks
 * up each button in the source view by id and installs a click listener that passes the clicked
 * view on, so the fragment can tell the buttons apart by id. reset has nothing to clear, because
 * no fields are bound.
 */
package com.calrotro.airpanopanorama.ui.about;

import android.view.View;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;

public class AboutFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.calrotro.airpanopanorama.ui.about.AboutFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the layout lacks this id, so all
    // four ids must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.social_button_facebook, "method 'onSocialButtonClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onSocialButtonClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.social_button_site, "method 'onSocialButtonClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onSocialButtonClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.social_button_twitter, "method 'onSocialButtonClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onSocialButtonClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.social_button_vkontakte, "method 'onSocialButtonClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onSocialButtonClick(p0);
        }
      });
  }

  public static void reset(com.calrotro.airpanopanorama.ui.about.AboutFragment target) {
  }
}
