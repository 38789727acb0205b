// Stand-in for PanoramaGL (an OpenGL panorama renderer): a hotspot placed at ath/atv degrees on
// the panorama; the view passes taps on it to touchDown. Nothing draws hotspots here, so their
// identifier, size, alpha and images are not kept.
package com.panoramagl.hotspots;

import com.panoramagl.PLIImage;
import com.panoramagl.PLITexture;

public class PLHotspot {

    private final float atv;
    private final float ath;
    private String onClick;
    private boolean collisionEnabled = true;

    public PLHotspot(long identifier, float atv, float ath) {
        this.atv = atv;
        this.ath = ath;
    }

    public PLHotspot(long identifier, float atv, float ath, float width, float height) {
        this(identifier, atv, ath);
    }

    public PLHotspot(long identifier, PLITexture texture, float atv, float ath) {
        this(identifier, atv, ath);
    }

    public PLHotspot(long identifier, PLITexture texture, float atv, float ath, float width, float height) {
        this(identifier, atv, ath);
    }

    public PLHotspot(long identifier, PLIImage image, float atv, float ath) {
        this(identifier, atv, ath);
    }

    public PLHotspot(long identifier, PLIImage image, float atv, float ath, float width, float height) {
        this(identifier, atv, ath);
    }

    /** Called by the view for a tap on this hotspot; returns whether the tap was handled. */
    public boolean touchDown(Object sender) {
        return false;
    }

    public float getAth() {
        return ath;
    }

    public float getAtv() {
        return atv;
    }

    public String getOnClick() {
        return onClick;
    }

    public void setOnClick(String onClick) {
        this.onClick = onClick;
    }

    public void setIdentifier(long identifier) {
    }

    public void setAlpha(float alpha) {
    }

    public boolean isCollisionEnabled() {
        return collisionEnabled;
    }

    public void setCollisionEnabled(boolean collisionEnabled) {
        this.collisionEnabled = collisionEnabled;
    }

    public void addImage(PLIImage image) {
    }

    public void removeAllTextures() {
    }
}
