/*
 * Backs a list with one row per panorama, then one row with the gallery's description, then one
 * row holding a lite-mode map. The row type comes from the position alone, and getView inflates
 * views per type and caches their lookups in a Holder tag. Map rows add a MapFragment whose ready
 * callback stores the map and starts a background task. That task builds a custom pin bitmap and
 * adds it as a marker on the UI thread. The inner InfoWindowViewHolder fills a marker info window
 * with a gallery's title and preview image.
 */
package com.calrotro.airpanopanorama.ui.panoramas;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.widget.CustomFontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class PanoramaDetailsListViewAdapter extends BaseAdapter {
    public static final int VIEW_TYPE_PANORAMA = 0;
    public static final int VIEW_TYPE_DESCRIPTION = 1;
    public static final int VIEW_TYPE_MAP = 2;
    public List<PanoramaInfo> panoramas;
    GalleryItem galleryItem;
    Context context;
    LayoutInflater layoutInflater;


    /**
     * The list must not be empty, because the first panorama is marked selected with get(0). Each
     * preview is fetched at 215x190, the same size getView later requests, so rows can be served
     * from Picasso's cache. The context must be an Activity, because map rows cast it to one for
     * the fragment manager and the UI thread.
     */
    public PanoramaDetailsListViewAdapter(Context c, GalleryItem parent, List<PanoramaInfo> items) {
        this.context = c;
        galleryItem = parent;
        panoramas = items;
        items.get(0).setSelected(true);
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        markerViews = new HashMap<>();
        for (PanoramaInfo panoramaInfo: items) {
            Picasso.with(c).load(panoramaInfo.getPreviewUrl(c)).resize(215, 190).fetch();
        }
    }

    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Positions below the panorama count are panorama rows, the position equal to it is the
     * description, and anything past it is the map. With 4 panoramas, positions 0 to 3 are
     * panoramas, 4 is the description and 5 is the map.
     */
    public int getItemViewType(int position) {
        int panoramasCount = panoramas.size();
        return position < panoramasCount ?
                VIEW_TYPE_PANORAMA :
                position == panoramasCount ? VIEW_TYPE_DESCRIPTION : VIEW_TYPE_MAP;
    }

    /**
     * Two extra rows follow the panoramas: the description and the map.
     */
    public int getCount() {
        return panoramas.size() + 2;
    }

    public Object getItem(int i) {

        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Because getViewTypeCount reports three types, a recycled view passed in here was inflated
     * for the same type as position i, so its Holder tag matches the layout.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if(view == null) {
            if (getItemViewType(i) == VIEW_TYPE_PANORAMA) {
                view = layoutInflater.inflate(R.layout.view_list_pano_item, null);
            } else if (getItemViewType(i) == VIEW_TYPE_DESCRIPTION) {
                view = layoutInflater.inflate(R.layout.view_list_gallery_item_description, null);
            } else {
                view = layoutInflater.inflate(R.layout.view_list_gallery_item_map, null);
            }

            // findViewById returns null for ids that are absent from the inflated layout, so only
            // the fields of the current row type are set.
            holder = new Holder();

            holder.panorama_info_preview_image = (RoundedImageView) view.findViewById(R.id.panorama_info_preview_image);
            holder.panorama_info_title = (CustomFontTextView) view.findViewById(R.id.panorama_info_title);
            holder.panorama_info_title_background = (LinearLayout) view.findViewById(R.id.panorama_info_title_background);
            holder.panorama_info_video = (ImageView) view.findViewById(R.id.panorama_info_video);

            holder.gallery_item_description = (CustomFontTextView) view.findViewById(R.id.gallery_item_description);

            holder.map_view_container = (FrameLayout) view.findViewById(R.id.map_view_container);
            // A non-null container marks the map layout, and a new lite-mode MapFragment is added
            // into it using the container's id.
            if (holder.map_view_container != null){
                GoogleMapOptions mapOptions = new GoogleMapOptions();
                mapOptions.liteMode(true);
                final MapFragment mapFrag = MapFragment.newInstance(mapOptions);
                mapFrag.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // gMap must be stored before MapPinUtils runs, because the marker is added
                        // to it. The camera is centred on the gallery's coordinate at zoom 0.
                        gMap = googleMap;
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(galleryItem.getCoordinate(), 0));
                        new MapPinUtils().execute();
                    }
                });
                FragmentManager fm = ((Activity)context).getFragmentManager();
                fm.beginTransaction().add(holder.map_view_container.getId(), mapFrag).commit();
            }

            view.setTag(holder);
        }else {
            holder = (Holder) view.getTag();
        }

        if (getItemViewType(i) == VIEW_TYPE_PANORAMA) {
            PanoramaInfo item = panoramas.get(i);
            holder.panorama_info_title.setText(item.getTitle());
            Picasso.with(context)
                    .load(item.getPreviewUrl(context))
                    .resize(215, 190)
                    .centerCrop()
                    .into(holder.panorama_info_preview_image);
            // Selected panoramas get a 3 dp border. The title background's side and bottom margins
            // equal the border width so it stays inside the border, and its top margin is -10 dp.
            float borderWidth = 0;
            if (item.isSelected()) {
                borderWidth = dpToPixels(3);
            }
            holder.panorama_info_preview_image.setBorderWidth(borderWidth);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.panorama_info_title_background.getLayoutParams();
            params.setMargins((int) borderWidth, dpToPixels(-10), (int) borderWidth, (int) borderWidth);
            holder.panorama_info_title_background.setLayoutParams(params);

            holder.panorama_info_video.setVisibility(item.getVideo() != null ? View.VISIBLE : View.GONE);
        } else if (getItemViewType(i) == VIEW_TYPE_DESCRIPTION) {
            holder.gallery_item_description.setText(galleryItem.getDescription());
        }


        return view;
    }

    class Holder {
        RoundedImageView panorama_info_preview_image;
        CustomFontTextView panorama_info_title;
        LinearLayout panorama_info_title_background;
        ImageView panorama_info_video;

        CustomFontTextView gallery_item_description;

        FrameLayout map_view_container;
    }

    private GoogleMap gMap;
    private HashMap<String, View> markerViews;

    /**
     * Loads the gallery's small image synchronously at 27 dp square, so it must run off the main
     * thread. It draws the pin_short drawable at the origin of a 37.33 x 40 dp bitmap and places
     * the image on top, 5 dp right and 4 dp down. Throws IOException if the image cannot be
     * loaded.
     */
    private BitmapDescriptor getMapIcon(GalleryItem tour) throws IOException {
        //create the pin image with the icon in it
        int imageSize = dpToPixels(27);
        Bitmap imageBmp = Picasso.with(context).load(tour.getSmallImageUrl(context)).resize(imageSize, imageSize).get();
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types

        Bitmap bmp = Bitmap.createBitmap(dpToPixels(37.333332f), dpToPixels(40), conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);
        Paint paintBmp = new Paint();
        paintBmp.setColor(Color.BLACK);

        Bitmap iconImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_short);
        canvas.drawBitmap(iconImage, 0f, 0f, paintBmp);
        canvas.drawBitmap(imageBmp, dpToPixels(5), dpToPixels(4), paintBmp);
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * Converts a dp value to pixels, rounding to the nearest pixel: with density 1.5, an input of
     * 3 gives 3 * 1.5 + 0.5 = 5.0, so 5 pixels.
     */
    int dpToPixels(float px){
        Resources r = context.getResources();
        return (int) (px * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Builds the marker icon off the main thread, then posts the addMarker call back to the UI
     * thread, where map calls must run. The anchor (0.5, 1) puts the bottom centre of the pin on
     * the gallery's coordinate. A failed image load only prints the stack trace and adds no
     * marker.
     */
    private class MapPinUtils extends AsyncTask<Void, Void, Void> {
        LatLng coords = null;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                final BitmapDescriptor icon = getMapIcon(galleryItem);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gMap.addMarker(new MarkerOptions()
                                .icon(icon)
                                .anchor(0.5f, 1f)
                                .position(galleryItem.getCoordinate()));
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }
    }

    /**
     * The view fields are filled from the info window layout by the view injector, and gallery
     * must be set before initLayout is called.
     */
    protected class InfoWindowViewHolder {
        @InjectView(R.id.main_info_title_block)
        protected RelativeLayout titleBlock;
        @InjectView(R.id.pin_title_button)
        protected TextView pinTitle;
        @InjectView(R.id.pin_image)
        protected ImageView pinImage;
        @InjectView(R.id.map_info_short)
        protected RelativeLayout shortBlock;
        @InjectView(R.id.pin__hidden_title_button)
        protected TextView hiddenTextView;
        @InjectView(R.id.pin_hidden_desc_background)
        protected ImageView hiddenImageBackground;
        @InjectView(R.id.hidden_mirrored_content)
        protected View hiddenBlock;

        public GalleryItem gallery;


        private boolean imageLoaded;

        /**
         * Sets both title views to the gallery title and loads its preview image into pinImage at
         * 27 dp square. While imageLoaded is false, a successful load calls showInfoWindow on the
         * marker again so the window appears with the image; load errors are ignored.
         */
        public void initLayout(final Marker marker){
            pinTitle.setText(gallery.getTitle());
            hiddenTextView.setText(gallery.getTitle());
            int imageSize = dpToPixels(27);
            if (!imageLoaded) {
                Picasso.with(context).load(gallery.getPreviewImageUrl(context)).resize(imageSize, imageSize).into(pinImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        marker.showInfoWindow();
                    }

                    @Override
                    public void onError() {

                    }
                });

            } else {
                Picasso.with(context).load(gallery.getPreviewImageUrl(context)).resize(imageSize, imageSize).into(pinImage);
            }


        }

        int dpToPixels(float px){
            Resources r = context.getResources();
            return (int) (px * r.getDisplayMetrics().density + 0.5f);
        }

    }

}
