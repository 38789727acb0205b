/*
 * Describes one panorama as a row that ORMLite stores and that Jackson can fill from JSON, with
 * Lombok generating the accessors. Besides the stored fields, it builds three derived values.
 * getVideo turns the raw video column and the title into a flag. getArchiveUrl and getPreviewUrl
 * prefix stored file names with the media host from mediaUrl. In one branch, getPreviewUrl first
 * tries to map fixed ids to drawables bundled with the app.
 */
package com.calrotro.airpanopanorama.model;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.calrotro.airpanopanorama.R;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

@SuppressWarnings("unused")
@Data
@ToString(exclude = "galleryItem")
@DatabaseTable
public class PanoramaInfo implements Serializable {
    /**
     * The primary key is assigned (id = true, not generated), so its value must already be set
     * before the row is saved.
     */
    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private String previewFileName;

    /**
     * The JSON key "zip" fills this field with a relative archive name, which getArchiveUrl
     * appends after the media host and "admin/zip/".
     */
    @JsonProperty("zip")
    @DatabaseField
    private String archiveLink;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private String panClick;

    /**
     * This field has no DatabaseField, so it is never written to the table. It lives only on the
     * object and in its Java serialization.
     */
    private boolean selected;

    /**
     * This is the raw stored value. Callers reading through getVideo get the derived flag instead.
     */
    @DatabaseField
    private Long video;

    /**
     * This is the foreign key column gallery_id. With foreignAutoRefresh, ORMLite loads the linked
     * GalleryItem whenever a panorama is queried, not just its id.
     */
    @DatabaseField(columnName = "gallery_id",
            foreign = true,
            foreignAutoRefresh = true)
    private GalleryItem galleryItem;

    /**
     * Returns 1L when the stored video is 1 or the title contains "Видео" or "Video", and
     * otherwise null rather than 0. For example, video null with title "Video walk" gives 1L, and
     * video 0 with title "Forest" gives null. Unless video is 1, title must be non-null, because
     * contains is called on it.
     */
    public Long getVideo() {
        return (video != null && video == 1) || title.contains("Видео") || title.contains("Video") ? 1L : null;
    }

    /**
     * Builds the archive URL by plain concatenation. For archiveLink "p12.zip", the result is the
     * media host followed by "admin/zip/p12.zip".
     */
    public String getArchiveUrl() {
        // The Kamchatka build stores full archive links; other builds get them from the server
        return "".equals("KAMCHATKA") ? archiveLink : mediaUrl() + "admin/zip/" + archiveLink;
    }

    /**
     * Returns a preview location as a string. In the bundled branch it can return an
     * android.resource URI built from the package name and a drawable resource id; otherwise it
     * returns the remote large-image URL.
     */
    public String getPreviewUrl(Context context) {

        // The Kamchatka build ships some previews as bundled drawables
        if ("".equals("KAMCHATKA")) {

            // result stays null unless one of the listed ids matches, which lets control fall
            // through to the remote URL at the end.
            Uri result = null;

            // Comparing the Long id with a long literal unboxes it, so id must be non-null here.
            // Each listed id maps to the drawable named "l" plus that id.
            if (id == 9999999999L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l9999999999));
            }

            else if (id == 99999991L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999991));
            }

            else if (id == 99999992L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999992));
            }

            else if (id == 99999993L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999993));
            }

            else if (id == 99999994L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999994));
            }

            else if (id == 99999995L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999995));
            }

            else if (id == 99999996L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999996));
            }

            else if (id == 99999998L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999998));
            }

            else if (id == 99999999L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999999));
            }

            else if (id == 999999911L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l999999911));
            }

            else if (id == 999999912L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l999999912));
            }

            else if (id == 999999913L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l999999913));
            }

            else if (id == 999999914L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l999999914));
            }

            else if (id == 99999997L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l99999997));
            }

            else if (id == 999999910L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l999999910));
            }

            // This starts a new if chain rather than continuing with else-if, so it is checked
            // even after a match above. Because all listed ids differ, at most one branch across
            // the chains assigns result.
            if (id == 19999999999L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l19999999999));
            }

            else if (id == 199999991L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999991));
            }

            else if (id == 199999992L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999992));
            }

            else if (id == 199999993L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999993));
            }

            else if (id == 199999994L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999994));
            }

            else if (id == 199999995L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999995));
            }

            else if (id == 199999996L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999996));
            }

            else if (id == 199999997L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999997));
            }

            else if (id == 199999998L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999998));
            }

            else if (id == 199999999L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l199999999));
            }

            else if (id == 1999999911L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l1999999911));
            }

            else if (id == 1999999912L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l1999999912));
            }

            else if (id == 1999999913L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l1999999913));
            }

            else if (id == 1999999910L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l1999999910));
            }

            // The third chain follows the same pattern as the second, with its own distinct ids.
            if (id == 29999999999L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l29999999999));
            }

            else if (id == 299999991L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999991));
            }

            else if (id == 299999992L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999992));
            }

            else if (id == 299999993L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999993));
            }

            else if (id == 299999994L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999994));
            }

            else if (id == 299999995L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999995));
            }

            else if (id == 299999996L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999996));
            }

            else if (id == 299999997L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999997));
            }

            else if (id == 299999998L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999998));
            }

            else if (id == 299999999L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l299999999));
            }

            else if (id == 2999999910L) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        String.valueOf(R.drawable.l2999999910));
            }

            // A match returns the resource URI immediately, so the remote URL is built only for
            // unmatched ids.
            if (result != null) {
                return result.toString();
            }

        }

        // For previewFileName "abc.jpg", the result is the media host followed by
        // "admin/images/large_abc.jpg".
        return mediaUrl() + "admin/images/large_" + previewFileName;
    }

    /** The media host: the media.url setting, read on each call. */
    private static String mediaUrl() {
        // Callers append paths without a separator, so the property value must end with "/", as
        // the default does.
        return System.getProperty("media.url", "http://media-host.example/");
    }
}
