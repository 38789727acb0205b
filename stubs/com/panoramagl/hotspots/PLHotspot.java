// Stand-in for PanoramaGL (an OpenGL panorama renderer): a hotspot placed at ath/atv degrees on
// the panorama; the view passes taps on it to touchDown.
package com.panoramagl.hotspots;

import com.panoramagl.PLIImage;
import com.panoramagl.PLITexture;

import java.util.ArrayList;
import java.util.List;

public class PLHotspot {

    private long identifier;
    private final float atv;
    private final float ath;
    private final float width;
    private final float height;
    private String onClick;
    private float alpha = 1.0f;
    private boolean collisionEnabled = true;
    private final List<Object> textures = new ArrayList<Object>();

    public PLHotspot(long identifier, float atv, float ath) {
        this(identifier, atv, ath, 0.05f, 0.05f);
    }

    public PLHotspot(long identifier, float atv, float ath, float width, float height) {
        this.identifier = identifier;
        this.atv = atv;
        this.ath = ath;
        this.width = width;
        this.height = height;
    }

    public PLHotspot(long identifier, PLITexture texture, float atv, float ath) {
        this(identifier, atv, ath);
        textures.add(texture);
    }

    public PLHotspot(long identifier, PLITexture texture, float atv, float ath, float width, float height) {
        this(identifier, atv, ath, width, height);
        textures.add(texture);
    }

    public PLHotspot(long identifier, PLIImage image, float atv, float ath) {
        this(identifier, atv, ath);
        textures.add(image);
    }

    public PLHotspot(long identifier, PLIImage image, float atv, float ath, float width, float height) {
        this(identifier, atv, ath, width, height);
        textures.add(image);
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
        this.identifier = identifier;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isCollisionEnabled() {
        return collisionEnabled;
    }

    public void setCollisionEnabled(boolean collisionEnabled) {
        this.collisionEnabled = collisionEnabled;
    }

    public void addImage(PLIImage image) {
        textures.add(image);
    }

    public void removeAllTextures() {
        textures.clear();
    }
}
