/*
 * Shows the about screen. It sets the action bar title, reports an "About" screen view to
 * analytics when created and inflates a fixed layout. A tap on one of four social buttons opens a
 * web page through a view intent.
 */
package com.calrotro.airpanopanorama.ui.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseFragment;
import com.calrotro.airpanopanorama.base.event.MenuItemClickEvent;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;

public class AboutFragment extends BaseFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    actionbarTitle = getString(R.string.about_airpano);
    AnalyticsHelper.tracker.setScreenName("About");
    AnalyticsHelper.tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_about, container, false);
  }

  /**
   * Menu item clicks are received but cause no action on this screen.
   */
  @Override public void onEvent(MenuItemClickEvent event) {

  }

  @OnClick({R.id.social_button_site, R.id.social_button_vkontakte, R.id.social_button_facebook,
    R.id.social_button_twitter }) protected void onSocialButtonClick(View view) {
    String url;

    // The clicked button's id picks the page; the site button has no case of its own and falls to
    // the default, as would any other id.
    switch (view.getId()) {
      case R.id.social_button_facebook:
        url = "https://www.facebook.com/examplepage";
        break;

      case R.id.social_button_twitter:
        url = "https://twitter.com/examplepage";
        break;

      case R.id.social_button_vkontakte:
        url = "http://vk.com/examplepage";
        break;

      default:
        url = "http://www.sample-tours.example/";
        break;
    }

    // ACTION_VIEW with the URL as data lets the system choose the app that opens the page.
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    getActivity().startActivity(i);
  }
}
