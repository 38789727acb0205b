/*
 * A PanoramaGL hotspot that, when touched while it lies near the camera's heading, finds the
 * panorama named by its onClick string in the current gallery. If that panorama is downloaded, it
 * loads it into the fragment, swaps its own image for fragment.icon0 and posts
 * PanoramaHotspotSelected. setFragment must be called before any touch, because touchDown reads
 * the fragment's camera, activity and gallery.
 */
package com.calrotro.airpanopanorama.ui.panorama;

import com.calrotro.airpanopanorama.base.event.PanoramaHotspotSelected;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.panoramagl.PLIImage;
import com.panoramagl.PLITexture;
import com.panoramagl.PLImage;
import com.panoramagl.hotspots.PLHotspot;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

public class AirpanoPLHotspot extends PLHotspot {

    /**
     * Must be set through setFragment before touches arrive; touchDown dereferences it without a
     * check.
     */
    private PanoramaFragment fragment;

    public AirpanoPLHotspot(long identifier, float atv, float ath) {
        super(identifier, atv, ath);
    }

    public AirpanoPLHotspot(long identifier, float atv, float ath, float width, float height) {
        super(identifier, atv, ath, width, height);
    }

    public AirpanoPLHotspot(long identifier, PLITexture texture, float atv, float ath) {
        super(identifier, texture, atv, ath);
    }

    public AirpanoPLHotspot(long identifier, PLITexture texture, float atv, float ath, float width, float height) {
        super(identifier, texture, atv, ath, width, height);
    }

    public AirpanoPLHotspot(long identifier, PLIImage image, float atv, float ath) {
        super(identifier, image, atv, ath);
    }

    public AirpanoPLHotspot(long identifier, PLIImage image, float atv, float ath, float width, float height) {
        super(identifier, image, atv, ath, width, height);
    }

    @Override
    public boolean touchDown(Object o) {
        boolean result = false;
        float fov =  fragment.getCamera().getFov();
        float ath = this.getAth();
        float yaw = fragment.getCamera().getYaw();

        // The angle between the two headings, the short way round: yaw -30 and ath 30 give 60.
        float dif = Math.abs(yaw - ath);
        // Folds differences past 180 back: yaw 170 and ath -170 give 340, which becomes 20.
        if (dif > 180) dif = 360 - dif;

        // Only react to hotspots that are roughly in the current field of view
        if (dif < fov * 1.5 - 5) {
            // The limit grows with the field of view: fov 60 accepts differences under 85 degrees
            // (60 × 1.5 − 5). Inside it, a non-empty onClick takes the lookup path.
            if (getOnClick() != null && getOnClick().length() > 0) {
                String onclick = getOnClick();

                PanoramaInfo item = null;
                try {
                    // Matches both the click key and the fragment's gallery; queryForFirst gives
                    // null when nothing matches.
                    item = DatabaseHelper.getInstance(fragment.getActivity()).getPanoramaDao().queryBuilder().where()
                            .eq("panClick", onclick).
                                    and().eq("gallery_id", fragment.gItem.getId()).queryForFirst();

                    if (item != null) {
                        // Only a panorama with a download record is loaded; otherwise nothing
                        // changes, yet the touch still counts as handled.
                        DownloadedPanorama downloadedPanorama = DatabaseHelper.getInstance(fragment.getActivity()).getDownloadedPanoramaDao().queryBuilder().where().eq("panorama_id", item.getId()).queryForFirst();
                        if (downloadedPanorama != null) {
                            fragment.loadPanorama(downloadedPanorama, true);

                            // Drops the current textures so icon0 becomes the hotspot's only
                            // image.
                            removeAllTextures();
                            addImage(new PLImage(fragment.icon0, false));
                            PanoramaHotspotSelected event = new PanoramaHotspotSelected();
                            event.item = downloadedPanorama.getPanoramaInfo();
                            EventBus.getDefault().post(event);

                        }
                    }
                } catch (SQLException e) {
                    // A database error is printed and swallowed, and the touch is still reported
                    // as handled.
                    e.printStackTrace();
                }
                result = true;
            } else {
                // Hotspots without an onClick fall back to the base class behavior.
                result = super.touchDown(o);
            }
        }

        // False whenever the hotspot is outside the accepted angle.
        return result;
    }

    public void setFragment(PanoramaFragment fragment) {
        this.fragment = fragment;
    }
}
