/*
 * Holds one gallery tour as an ORMLite table row that is also built from JSON by TourDeserializer
 * and is Java-serializable, with Lombok generating its accessors. Image URLs are built by joining
 * the images.url system property with an admin/images/ path and the stored thumb or background
 * name. Download state is not stored on the row: isDownloaded and deletePanoramas look up
 * DownloadedPanorama rows for each entry in the lazily loaded panoramas collection through
 * DatabaseHelper, and isDownloaded also checks files on disk. The map coordinate is cached in a
 * transient LatLng that custom serialization writes and restores by hand.
 */
package com.calrotro.airpanopanorama.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.server.json.TourDeserializer;
import com.calrotro.airpanopanorama.utils.PersistInfoHelper;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;

import lombok.Data;

@JsonDeserialize(using = TourDeserializer.class)
@Data
@DatabaseTable
public class GalleryItem implements Serializable {
    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String logoFilePath;
    @DatabaseField
    private String backgroundImageFilePath;
    @DatabaseField
    private String title;
    @DatabaseField
    private int textBackgroundColor;
    @DatabaseField
    private String location;
    @DatabaseField
    private String description;
    @DatabaseField
    private boolean bought;
    /**
     * New rows start flagged as new; isNewGallery also needs opened to be false.
     */
    @DatabaseField
    private boolean newItem = true;
    @DatabaseField
    private boolean opened;
    @DatabaseField
    private boolean saved;
    @DatabaseField
    private String thumb;
    @DatabaseField
    private String background;
    @DatabaseField
    private Boolean downloaded;
    /**
     * Has no DatabaseField, so it is not stored in the table, though Java serialization still
     * carries it.
     */
    private Long tourSize;
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it as two
     * extra doubles.
     */
    private transient LatLng latlon;
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lon;
    @DatabaseField
    private String xmlLocation;
    /**
     * Lazy collection: iterating it queries the database for the child rows.
     */
    @ForeignCollectionField(eager = false)
    private Collection<PanoramaInfo> panoramas;

    /**
     * foreignAutoRefresh loads the full User whenever this row is read.
     */
    @DatabaseField(columnName = "user_id", foreign = true, foreignAutoRefresh = true)
    private User user;

    public String getPreviewImageUrl(final Context context) {
        if ("".equals("KAMCHATKA")) {
            Uri url;
            if (id == 19999999L){
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.kamchatka10);
            } else if (id == 29999999L){
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.kirov10);
            } else {
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.ekb10);
            }
            return url.toString();
        }
        Log.d("IMAGE_URL", imagesUrl() + "admin/images/thumb_" + thumb);
        // Example: with thumb "a.jpg" the result is the images host followed by
        // admin/images/thumb_a.jpg.
        return imagesUrl() + "admin/images/thumb_" + thumb;
    }

    public String getSmallImageUrl(final Context context) {
        if ("".equals("KAMCHATKA")) {
            Uri url;
            if (id == 19999999L){
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.kamchatka10);
            } else if (id == 29999999L){
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.kirov10);
            } else {
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.ekb10);
            }
            return url.toString();
        }
        Log.d("IMAGE_URL", imagesUrl() + "admin/images/small_" + thumb);
        // Same host and thumb name as the preview, but with the small_ prefix.
        return imagesUrl() + "admin/images/small_" + thumb;
    }

    public String getBackgroundImageUrl(final Context context) {
        if ("".equals("KAMCHATKA")) {
            Uri url;
            if (id == 19999999L){
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.kamchatka);
            } else if (id == 29999999L){
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.kirov);
            } else {
                url = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.drawable.ekb);
            }
            return url.toString();
        }
        Log.d("IMAGE_URL", imagesUrl() + "admin/images/thumb_" + background);
        // Uses the background name rather than thumb, with the large_ prefix.
        return imagesUrl() + "admin/images/large_" + background;
    }

    public LatLng getCoordinate() {
        // Built once from lat and lon on first call and reused after that.
        if (latlon == null) {
            latlon = new LatLng(lat, lon);
        }
        return latlon;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Nothing is written when latlon is unset, so the stream may end right after the default
        // fields.
        if (latlon != null) {
            out.writeDouble(latlon.latitude);
            out.writeDouble(latlon.longitude);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // An EOFException means no coordinate was written; latlon stays null and getCoordinate
            // later rebuilds it from lat and lon.
            latlon = new LatLng(in.readDouble(), in.readDouble());
        } catch (EOFException ignore) {
        }
    }

    public boolean isBought(){
        // True if either the stored flag is set or the id appears in the shared
        // PersistInfoHelper.boughtIds collection.
        return bought || PersistInfoHelper.boughtIds.contains(this.id);
    }

    public boolean isNewGallery() {
        // Example: newItem true and opened true gives false, so opening a gallery clears its new
        // state.
        return newItem && !opened;
    }

    public void deletePanoramas(Context context) {
        // Only the first matching DownloadedPanorama row per panorama is removed, and no files are
        // touched; an SQL error on one panorama is printed and the loop moves on.
        for (PanoramaInfo panorama : this.panoramas) {
            try {
                Dao<DownloadedPanorama, Long> dao =
                        DatabaseHelper.getInstance(context).getDownloadedPanoramaDao();
                DownloadedPanorama downloadedPanorama = dao.queryBuilder().
                        where().eq("panorama_id", panorama.getId()).queryForFirst();
                if (null != downloadedPanorama) {
                    dao.delete(downloadedPanorama);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isDownloaded(Context context) {
        // Starts true and can only turn false; the loop does not stop early, so every stale row is
        // still checked and removed.
        Boolean result = true;
        if (this.panoramas.size() > 0) {
            for (PanoramaInfo panorama : this.panoramas) {
                try {
                    Dao<DownloadedPanorama, Long> dao =
                            DatabaseHelper.getInstance(context).getDownloadedPanoramaDao();
                    DownloadedPanorama downloadedPanorama = dao.queryBuilder().
                            where().eq("panorama_id", panorama.getId()).queryForFirst();
                    if (null != downloadedPanorama) {
                        File f = new File(downloadedPanorama.getPanoramaLocalDirectory() + "/config.data");
                        Boolean hasVideo = panorama.getVideo() != null;
                        File l = new File(downloadedPanorama.getPanoramaLocalDirectory() + "/360video.mp4");

                        // config.data must exist in the local directory, and 360video.mp4 is
                        // required only when the panorama has a video.
                        if (!(f.exists()) || (hasVideo && !l.exists())) {
                            result = false;
                            // Removing the stale row makes later calls treat this panorama as
                            // having no download record.
                            dao.delete(downloadedPanorama);
                        }
                    } else  {
                        // With no download row, a panorama that has a video still counts as
                        // downloaded; only one without a video makes the result false.
                        if (panorama.getVideo() == null) {
                            result = false;
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A database error counts as not downloaded.
                    result = false;
                }
            }
        } else {
            // An empty panorama collection counts as not downloaded.
            result = false;
        }
        return result;
    }

    /** The images host: the images.url setting, read on each call. */
    private static String imagesUrl() {
        // The value must end with a slash, since callers append paths straight onto it; the
        // default applies only when the property is unset.
        return System.getProperty("images.url", "http://panorama-server.example/");
    }
}
