/*
 * Builds the pages of the first-run welcome tour for a ViewPager, one page per WelcomeTourPageType
 * constant in declaration order. instantiateItem inflates the layout for the position's type, tags
 * the view with that type and adds it to the container. It returns the view itself as the page
 * key, which isViewFromObject and destroyItem then rely on. The location page reads and writes the
 * location string in the default shared preferences, and once text is entered it reveals the host
 * activity's got-it button.
 */
package com.calrotro.airpanopanorama.ui.welcometour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calrotro.airpanopanorama.FirstTourActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.utils.SettingsUtils;

public class WelcomeTourPagerAdapter extends PagerAdapter{

    private final LayoutInflater inflater;

    private final Context context;
    /**
     * Defers to PagerAdapter's default width, so each page fills the whole pager.
     */
    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    public WelcomeTourPagerAdapter (Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return WelcomeTourPageType.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * POSITION_NONE makes the pager drop and rebuild every page whenever notifyDataSetChanged is
     * called.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;

        // The position is used as the enum ordinal, so a position at or beyond getCount throws
        // ArrayIndexOutOfBoundsException.
        final WelcomeTourPageType type = WelcomeTourPageType.values()[position];

        switch (type) {
            case WELCOME: view = inflateWelcomeView(container); break;
            case VIRTUAL_REALITY: view = inflateVRView(container); break;
            case LOCATION: view = inflateLocationView(container); break;
            default: view = new View(context);
        }

        view.setTag(type);
        container.addView(view);

        return view;
    }

    @SuppressLint("NewApi")
    private View inflateLocationView(ViewGroup container) {
        final View view = inflater.inflate(R.layout.view_quick_tour_step3, container, false);
        final EditText locationEdit = (EditText) view.findViewById(R.id.location_text);
        // Prefills the field with the saved location, or leaves it empty when none is stored.
        locationEdit.setText(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SettingsUtils.PREF_LOCATION_STRING, ""));
        locationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field only shows an error; the previously saved value stays stored and
                // the button state is left as it was.
                if (s.length() == 0) {
                    locationEdit.setError(context.getString(R.string.location_empty_error));
                } else {
                    // Non-empty text is saved on every edit. The edit field's context must be a
                    // FirstTourActivity, because the got-it button is reached by casting that
                    // context.
                    final SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context).edit();
                    editor.putString(SettingsUtils.PREF_LOCATION_STRING,s.toString()).apply();

                    ((FirstTourActivity) locationEdit.getContext()).getGotItButton().setVisibility(View.VISIBLE);
                    ((FirstTourActivity) locationEdit.getContext()).getGotItButton().setEnabled(true);

                }
            }
            });
        return view;
    }

    @SuppressLint("NewApi")
    private View inflateVRView(ViewGroup container) {
        return inflater.inflate(R.layout.view_quick_tour_step2, container, false);
    }

    @SuppressLint("NewApi")
    private View inflateWelcomeView(ViewGroup container) {
        return inflater.inflate(R.layout.view_quick_tour_step1, container, false);
    }

    /**
     * Uses the same position-to-ordinal mapping as instantiateItem, so callers can look up a
     * page's type by pager position.
     */
    public WelcomeTourPageType getPageType(int position) {
        return WelcomeTourPageType.values()[position];
    }
}
