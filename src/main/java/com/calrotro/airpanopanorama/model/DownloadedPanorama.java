/*
 * Table row linking a user to a panorama saved in a local directory. The unique panorama_id allows
 * at most one row per panorama, and both related objects are loaded when a row is read.
 */
package com.calrotro.airpanopanorama.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;

@Data
@DatabaseTable
public class  DownloadedPanorama {
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String panoramaLocalDirectory;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "user_id")
    private User user;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "panorama_id",unique = true)
    private PanoramaInfo panoramaInfo;
}
