/*
 * Binds a panorama list row's preview image and title to its holder's fields, and routes clicks on
 * the preview image to the holder's onPreviewClick. reset clears both fields again.
 */
package com.calrotro.airpanopanorama.ui.panoramas;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class PanoListItemHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final PanoListItemHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.panorama_info_preview_image, "field 'previewImage' and method 'onPreviewClick'");
        target.previewImage = (RoundedImageView) view;
        // The clicked view is dropped here because onPreviewClick takes no argument.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(
                    View p0
            ) {
                target.onPreviewClick();
            }
        });
        view = finder.findRequiredView(source, R.id.panorama_info_title, "field 'title'");
        target.title = (TextView) view;
    }

    public static void reset(PanoListItemHolder target) {
        target.previewImage = null;
        target.title = null;
    }
}
