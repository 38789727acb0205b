/*
 * Shows tours as image pins on a map, either the whole gallery or one tour chosen by the
 * arguments, and lets a tap on a pin's info window open, buy or download that tour. onCreate loads
 * the items and onViewCreated adds the nested map fragment. Each onResume waits for the map, sets
 * the listeners and runs MapPinUtils, which builds pin bitmaps off the main thread and adds the
 * markers on it. markerTour links marker ids to tours and markerViews caches one window view per
 * marker; the listeners read both. currentMarker is the pin hidden behind its open window.
 */
package com.calrotro.airpanopanorama.ui.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseActivity;
import com.calrotro.airpanopanorama.base.BaseFragment;
import com.calrotro.airpanopanorama.base.event.ChangeGalleryBackgroundEvent;
import com.calrotro.airpanopanorama.base.event.GalleryItemSelected;
import com.calrotro.airpanopanorama.base.event.ShowTicketsScreenEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.ui.panorama.PanoramaActivity;
import com.calrotro.airpanopanorama.ui.wheretogo.DownloadTourFragment;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.SettingsUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends BaseFragment {
  /**
   * Request code sent with the location permission request.
   */
  private static final int PERMISSION_CODE = 0;
  /**
   * True when the arguments ask for a single tour; it skips the location request and my-location
   * layer, hides the zoom controls and makes each added pin move the camera.
   */
  private boolean oneItem;
  private List<GalleryItem> items;
  private GoogleMap googleMap;
  /**
   * Maps the id of each marker added by MapPinUtils to its tour; the click listener and info
   * window adapter look tours up here.
   */
  private HashMap<String, GalleryItem> markerTour;
  private Marker currentMarker;
  /**
   * Hides the tapped pin, then routes by tour state: a downloaded tour opens at once, an unbought
   * one first asks for confirmation with the one-ticket message, and a bought but not downloaded
   * one goes straight to buyAndDownloadTour.
   */
  private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
    @Override public void onInfoWindowClick(Marker marker) {
      // The previous pin is shown again at full opacity, anchored at its bottom centre, which is
      // its normal placement.
      if (currentMarker != null) {
        currentMarker.setAlpha(1);
        currentMarker.setAnchor(0.5f, 1.0f);
      }
      currentMarker = marker;
      // A top-centre anchor and zero alpha let the info window stand in place of the pin.
      marker.setAnchor(0.5f, 0);
      currentMarker.setAlpha(0f);

      final GalleryItem gallery = markerTour.get(marker.getId());

      if (gallery.isDownloaded(getActivity())) {
        openPanoramaView(gallery);
      } else if (!gallery.isBought()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(gallery.getTitle());
        builder.setMessage(R.string.map_user_one_ticket);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            buyAndDownloadTour(gallery);
          }
        });
        builder.create().show();
      } else {
        buyAndDownloadTour(gallery);
      }
    }

    // Goes on when the user can spend a ticket or the tour is already bought; otherwise it posts a
    // ShowTicketsScreenEvent. On Wi-Fi the download starts at once; on any other connection the
    // user first sees a warning with the estimated tour size and can cancel.
    void buyAndDownloadTour(final GalleryItem gallery) {
      if (isAbleToBuy() || gallery.isBought()) {
        ConnectivityManager connManager =
            (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi.isConnected()) {
          startDownload(gallery);
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(R.string.warning);
          int panoramasCount = 0;
          int panoramasVideoCount = 0;

          // Panoramas with a video count as videos; all others count as still panoramas.
          for (PanoramaInfo panorama : gallery.getPanoramas()) {
            if (panorama.getVideo() != null) {
              panoramasVideoCount++;
            } else {
              panoramasCount++;
            }
          }

          // Each still weighs 1.8 and each video 100, and the fraction is dropped: 3 stills and 1
          // video give 5.4 + 100 = 105.4, shown as 105.
          final Long tourSize = Double.valueOf(panoramasCount * 1.8 + panoramasVideoCount * 100).longValue();
          String message = String.format(getActivity().getString(R.string.wifi_message_with_size), tourSize);
          builder.setMessage(message);
          builder.setCancelable(true);
          builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.setPositiveButton(R.string.download_tour, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              startDownload(gallery);
            }
          });
          builder.create().show();
        }
      } else {
        EventBus.getDefault().post(new ShowTicketsScreenEvent());
      }
    }

    // Posts an event asking to show this gallery as background, then a selected-item event with
    // close set to false, and then replaces the screen with a DownloadTourFragment that gets the
    // tour as a serializable argument.
    void startDownload(GalleryItem gallery) {
      ChangeGalleryBackgroundEvent changeGalleryBackgroundEvent = new ChangeGalleryBackgroundEvent();
      changeGalleryBackgroundEvent.setShow(true);
      changeGalleryBackgroundEvent.setGallery(gallery);
      EventBus.getDefault().post(changeGalleryBackgroundEvent);

      GalleryItemSelected event = new GalleryItemSelected();
      event.setClose(false);
      EventBus.getDefault().post(event);

      DownloadTourFragment downloadFragment = new DownloadTourFragment();
      Bundle args = new Bundle();
      args.putSerializable(SettingsUtils.DATA_GALLERY_ITEM, gallery);
      downloadFragment.setArguments(args);
      ((BaseActivity) getActivity()).setFragment(downloadFragment, true);
    }

    // PanoramaActivity receives only the tour's id under DATA_GALLERY_ITEM_ID, not the whole item.
    private void openPanoramaView(GalleryItem gallery) {
      final Intent i = new Intent(getActivity(), PanoramaActivity.class);
      i.putExtra(SettingsUtils.DATA_GALLERY_ITEM_ID, gallery.getId());
      getActivity().startActivity(i);
    }

    // Buying is allowed with at least one ticket or with unlimited set to 1. A missing user row or
    // a database error leaves user null, which gives false.
    private boolean isAbleToBuy() {
      User user = null;

      try {
        user = DatabaseHelper.getInstance(getActivity()).getUser();
      } catch (SQLException e) {
        e.printStackTrace();
      }

      return (user != null) && ((user.getTicket() > 0) || (user.getUnlimited() == 1));
    }
  };

  /**
   * Builds the custom window for a marker, reusing the cached view for that marker id after the
   * first time, and hides the marker's own pin while the window is open.
   */
  private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
    @Override public View getInfoWindow(Marker marker) {
      return getView(marker);
    }

    private View getView(Marker marker) {
      if (currentMarker != null) {
        currentMarker.setAlpha(1);
        currentMarker.setAnchor(0.5f, 1.0f);
      }

      View windowItem = markerViews.get(marker.getId());

      // Only the first window for a marker inflates the layout, binds a holder with its tour and
      // starts the image load; later calls return that same view.
      if (windowItem == null) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        windowItem = inflater.inflate(R.layout.view_map_info_window, null);

        InfoWindowViewHolder infoWindowViewHolder = new InfoWindowViewHolder();
        infoWindowViewHolder.gallery = markerTour.get(marker.getId());
        ButterKnife.inject(infoWindowViewHolder, windowItem);
        windowItem.setTag(infoWindowViewHolder);
        markerViews.put(marker.getId(), windowItem);
        infoWindowViewHolder.initLayout(marker);
      }

      // Same hiding as the click listener, and this marker becomes currentMarker so the next
      // window or a map click can restore it.
      marker.setAnchor(0.5f, 0);
      marker.setAlpha(0f);
      currentMarker = marker;
      return windowItem;
    }

    @Override public View getInfoContents(Marker marker) {
      return getView(marker);
    }
  };
  private com.google.android.gms.maps.MapFragment map;
  private InfoWindowViewHolder currentItem;
  private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
    @Override public void onCameraChange(CameraPosition cameraPosition) {
      if (currentItem != null) {
        currentItem.titleBlock.setVisibility(View.INVISIBLE);
      }
    }
  };
  /**
   * A tap on empty map shows the hidden pin again; currentMarker still points at it afterwards.
   */
  private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
    @Override public void onMapClick(LatLng latLng) {
      if (currentMarker != null) {
        currentMarker.setAlpha(1);
        currentMarker.setAnchor(0.5f, 1.0f);
      }
    }
  };
  /**
   * Cache of inflated info window views by marker id, filled by the adapter's getView.
   */
  private HashMap<String, View> markerViews;
  private BitmapDescriptor transparentIcon;
  /**
   * Zoom used when the map becomes ready and when centring on pins; one-item mode may replace it
   * from the arguments.
   */
  private long zoom = 20;
  /**
   * The activity the fragment was created in. The pins are built with it, also once the user has
   * left the map and the fragment is detached.
   */
  private Activity activity;

  /**
   * Reads the mode, loads the tours to pin and creates the empty marker maps before any view
   * exists. In one-item mode the tour with "gallery_id" is queried and the list holds just that
   * one entry; otherwise the whole gallery is loaded.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
    Bundle args = getArguments();

    if (args != null) {
      oneItem = args.getBoolean("one_item", false);
    }

    if (oneItem) {
      items = new ArrayList<GalleryItem>();
      // Defaults: id -1 when the key is absent, zoom 20 as in the field.
      long id = args.getLong("gallery_id", -1);
      zoom = args.getLong("gallery_zoom", 20);
      GalleryItem item = null;

      try {
        item = DatabaseHelper.getInstance(getActivity()).getToursDao().queryForId(id);
      } catch (SQLException e) {
        e.printStackTrace();
      }

      items.add(item);
    } else {
      items = DatabaseHelper.getInstance(getActivity()).loadGallery();
    }

    markerTour = new HashMap<String, GalleryItem>();
    markerViews = new HashMap<String, View>();
    actionbarTitle = getString(R.string.map);
    AnalyticsHelper.tracker.setScreenName("Map");
    AnalyticsHelper.tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    requestPermissions();
    return inflater.inflate(R.layout.fragment_map, container, false);
  }

  /**
   * Only the full map asks for location access, and only when fine or coarse permission is
   * missing; both are requested together.
   */
  private void requestPermissions() {
    if (!oneItem
        && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED)) {
      String permissions[] = new String[2];
      permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
      permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
      ActivityCompat.requestPermissions(getActivity(), permissions, PERMISSION_CODE);
    }
  }

  /**
   * Turns on the my-location layer once the map is set up and both permissions are granted; if the
   * map is not ready yet, onMapReady makes the same check.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if ((googleMap != null)
        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      googleMap.setMyLocationEnabled(true);
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The nested map fragment is added into fragment_map_container once; its view comes back with
    // this fragment's view.
    map = (com.google.android.gms.maps.MapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_map_container);
    if (map == null) {
      map = new com.google.android.gms.maps.MapFragment();
      getChildFragmentManager().beginTransaction().add(R.id.fragment_map_container, map).commit();
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Map setup runs on every resume, re-registering the listeners, clearing the pins and starting
    // MapPinUtils again.
    map.getMapAsync(new OnMapReadyCallback() {
      // Saves the map for the listeners and MapPinUtils. The full map gets zoom controls and, when
      // permitted, the user's location; one-item mode hides the zoom controls.
      @Override public void onMapReady(GoogleMap readyMap) {
        googleMap = readyMap;

        if (!oneItem) {
          if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_GRANTED
              && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
              == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
          }
          googleMap.getUiSettings().setZoomControlsEnabled(true);
        } else {
          googleMap.getUiSettings().setZoomControlsEnabled(false);
        }

        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
        googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
        googleMap.setOnCameraChangeListener(cameraChangeListener);
        googleMap.setOnMapClickListener(mapClickListener);
        googleMap.setInfoWindowAdapter(infoWindowAdapter);

        transparentIcon = BitmapDescriptorFactory.fromResource(R.drawable.market_transparent_icon);

        googleMap.clear();
        new MapPinUtils().execute();
      }
    });
  }

  /**
   * Builds each tour's pin off the main thread and adds its marker on the UI thread through the
   * activity field, recording the tour in markerTour.
   */
  private class MapPinUtils extends AsyncTask<Void, Void, Void> {

    LatLng coords = null;

    /**
     * getMapIcon blocks on the image download, which is why it runs here; a tour whose image fails
     * with IOException gets no pin, and the loop goes on with the next tour.
     */
    @Override protected Void doInBackground(Void... params) {
      for (final GalleryItem i : items) {
        try {
          final BitmapDescriptor icon = getMapIcon(i);
          activity.runOnUiThread(new Runnable() {
            @Override public void run() {
              // The bottom-centre anchor puts the tip of the pin on the tour's coordinate.
              Marker marker = googleMap.addMarker(new MarkerOptions().icon(icon)
                  .anchor(0.5f, 1.0f)
                  .position(i.getCoordinate()));
              markerTour.put(marker.getId(), i);
              // coords holds the position of the most recently added pin; in one-item mode the
              // camera also centres on each pin as it is added.
              coords = i.getCoordinate();

              if (oneItem) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, zoom));
              }
            }
          });
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      return null;
    }

    /**
     * Once the loop ends, the camera centres on coords at the current zoom if any pin set it;
     * otherwise the camera stays where it is.
     */
    @Override protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (coords != null) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, zoom));
      }
    }
  }

  /**
   * Draws the pin_short drawable at the top left of a 37.333 by 40 dp canvas, then the tour's
   * small image scaled to 27 by 27 dp at 5 dp from the left and 4 dp from the top. Picasso's get()
   * loads synchronously, so this runs off the main thread.
   */
  private BitmapDescriptor getMapIcon(GalleryItem tour) throws IOException {
    final int width = dpToPixels(27);
    Bitmap icon = Picasso.with(activity).load(tour.getSmallImageUrl(activity)).resize(width, width).get();
    // ARGB_8888 keeps an alpha channel, so areas the drawings leave uncovered stay transparent.
    Bitmap bmp = Bitmap.createBitmap(dpToPixels(37.333333f), dpToPixels(40), Bitmap.Config.ARGB_8888);
    Canvas canvas1 = new Canvas(bmp);

    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    canvas1.drawBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.pin_short), 0, 0, paint);

    int leftPadding = dpToPixels(5);
    int topPadding = dpToPixels(4);
    canvas1.drawBitmap(icon, leftPadding, topPadding, paint);

    // The descriptor keeps bmp until the map draws the pin, so it is not recycled here.
    return BitmapDescriptorFactory.fromBitmap(bmp);
  }

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 27 dp gives 40.5
   * + 0.5 = 41, and 37.333333 dp gives 56. It uses the activity field, so it also works from the
   * background task.
   */
  int dpToPixels(float dp) {
    // Get the screen's density scale
    final float scale = activity.getResources().getDisplayMetrics().density;
    // Convert the dps to pixels, based on density scale
    return (int) ((dp * scale) + 0.5f);
  }

  /**
   * Holds one info window's views, bound by ButterKnife in getView, along with the tour they show.
   */
  protected class InfoWindowViewHolder {

    public GalleryItem gallery;
    @InjectView(R.id.pin_image) protected ImageView pinImage;
    @InjectView(R.id.pin_title_button) protected TextView pinTitle;
    @InjectView(R.id.pin_hidden_desc_background) protected ImageView hiddenImageBackground;
    @InjectView(R.id.pin__hidden_title_button) protected TextView hiddenTextView;
    @InjectView(R.id.hidden_mirrored_content) protected View hiddenBlock;
    @InjectView(R.id.main_info_title_block) protected RelativeLayout titleBlock;
    @InjectView(R.id.map_info_short) protected RelativeLayout shortBlock;
    /**
     * Chooses in initLayout between a load whose callback shows the window again and a plain load.
     */
    private boolean imageLoaded;

    /**
     * Sets both title views to the tour title and loads the preview image into pinImage at 27 by
     * 27 dp.
     */
    public void initLayout(final Marker marker) {
      pinTitle.setText(gallery.getTitle());
      hiddenTextView.setText(gallery.getTitle());

      final int width = dpToPixels(27);

      if (!imageLoaded) {
        Picasso.with(getActivity())
            .load(gallery.getPreviewImageUrl(getActivity()))
            .resize(width, width)
            .into(pinImage, new Callback() {
              @Override public void onSuccess() {
                // The map draws an info window as a snapshot of its view, so the window is shown
                // again to pick up the image that arrived after the first draw.
                marker.showInfoWindow();
              }

              @Override public void onError() {

              }
            });
      } else {
        Picasso.with(getActivity())
            .load(gallery.getPreviewImageUrl(getActivity()))
            .resize(width, width)
            .into(pinImage);
      }
    }

    /**
     * Same rounding as the outer dpToPixels, but the density comes from getActivity(), so the
     * fragment must be attached.
     */
    int dpToPixels(float dp) {
      // Get the screen's density scale
      final float scale = getActivity().getResources().getDisplayMetrics().density;
      // Convert the dps to pixels, based on density scale
      return (int) ((dp * scale) + 0.5f);
    }
  }
}
