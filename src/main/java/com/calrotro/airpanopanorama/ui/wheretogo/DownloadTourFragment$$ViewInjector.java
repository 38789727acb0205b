/*
 * Binds the three download views of a DownloadTourFragment to its fields and clears them again.
 * inject looks up each id in source through the ButterKnife finder and casts it to the field's
 * type. reset nulls the same three fields so the fragment stops holding the views.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;

public class DownloadTourFragment$$ViewInjector {

    /**
     * findRequiredView fails if an id is absent from source, and the quoted text names the field
     * in that failure message.
     */
    public static void inject(final ButterKnife.Finder finder, final com.calrotro.airpanopanorama.ui.wheretogo.DownloadTourFragment target, Object source) {
        // Inject views into field
        target.progressBar = (android.view.View)finder.findRequiredView(source, com.calrotro.airpanopanorama.R.id.download_progress_bar, "field 'progressBar'");
        target.progress = (TextView)finder.findRequiredView(source, com.calrotro.airpanopanorama.R.id.download_percentage, "field 'progress'");
        target.logo = (ImageView)finder.findRequiredView(source, com.calrotro.airpanopanorama.R.id.download_logo, "field 'logo'");
    }

    public static void reset(com.calrotro.airpanopanorama.ui.wheretogo.DownloadTourFragment target) {
        target.progressBar = null;
        target.progress = null;
        target.logo = null;
    }
}
