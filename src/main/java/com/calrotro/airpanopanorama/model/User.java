/*
 * Describes a user stored by ORMLite, whose tours are loaded lazily as a foreign collection of
 * GalleryItem. tourId is filled from JSON key "tour_id" but is never stored, since it has no
 * DatabaseField.
 */
package com.calrotro.airpanopanorama.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

@SuppressWarnings("unused")
@Data
@DatabaseTable
public class User implements Serializable {
    @DatabaseField(id = true, unique = true)
    private String id;

    @DatabaseField
    private Integer vr;

    @DatabaseField
    private Integer ticket;

    @DatabaseField
    private Integer unlimed;

    @DatabaseField
    private Integer first;

    @ForeignCollectionField(eager = false)
    private Collection<GalleryItem> tours;

    @DatabaseField
    private String city;

    @DatabaseField
    private String token;

    @JsonProperty("tour_id")
    private Long tourId;

    /**
     * Normalises unlimed to 0 or 1, where only a value of 1 gives 1. For example, null gives 0, 2
     * gives 0, and 1 gives 1.
     */
    public Integer getUnlimited() {
        return unlimed == null || unlimed != 1 ? 0 : 1;
    }
}
