/*
 * Turns one tour JSON object into a GalleryItem, with its nested panos array becoming PanoramaInfo
 * entries. The whole object is read as a tree first and then copied field by field by key, so
 * field order in the JSON does not matter.
 */
package com.calrotro.airpanopanorama.server.json;

import android.graphics.Color;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;

import java.io.IOException;
import java.util.ArrayList;

public class TourDeserializer extends JsonDeserializer<GalleryItem> {

    @Override
    public GalleryItem deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        GalleryItem item = new GalleryItem();

        ObjectCodec oc = jp.getCodec();
        JsonNode node = oc.readTree(jp);
        // id, location_x, location_y, color, thumb and background must be present, because get
        // returns null for a missing key and the next call on it throws.
        item.setId(node.get("id").asLong());
        // location_x feeds lat and location_y feeds lon.
        item.setLat(node.get("location_x").asDouble());
        item.setLon(node.get("location_y").asDouble());
        // The color arrives without a leading hash, so ff0000 becomes #ff0000; Color.parseColor
        // throws IllegalArgumentException on text it cannot read.
        item.setTextBackgroundColor(Color.parseColor("#" + node.get("color").asText()));
        item.setThumb(node.get("thumb").asText());
        item.setBackground(node.get("background").asText());
        JsonNode contentNode = node.get("content");
        // An absent or empty content object leaves title, description and location unset.
        if (contentNode != null && contentNode.size() > 0) {
            item.setTitle(contentNode.get("title").asText(""));
            item.setDescription(contentNode.get("description").asText(""));
            item.setLocation(contentNode.get("adress").asText(""));
        }
        ArrayNode panos = (ArrayNode) node.get("panos");
        // The list is always set, so an item without panos gets an empty list rather than null.
        item.setPanoramas(new ArrayList<PanoramaInfo>());
        if(panos != null){
            for(JsonNode pano : panos){
                PanoramaInfo pInfo = new PanoramaInfo();
                pInfo.setId(pano.get("id").asLong());
                pInfo.setPreviewFileName(pano.get("file").asText(""));
                if (pano.has("zip"))
                    pInfo.setArchiveLink(pano.get("zip").asText(""));
                // Each pano must carry a content object with a title.
                pInfo.setTitle(pano.get("content").get("title").asText(""));
                pInfo.setPanClick(pano.get("on_click").asText(""));
                item.getPanoramas().add(pInfo);
            }
        }
        return item;
    }
}
