/*
 * Welcome screen whose OK button removes the fragment in its own transaction and then asks the
 * hosting MainActivity to show the ticket block in the action bar.
 */
package com.calrotro.airpanopanorama.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;

/**
 * Welcome shown over the screen on the first start; dismissing it brings back the ticket block.
 */
public class YouLuckyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_you_lucky, container, false);
        view.findViewById(R.id.you_lucky_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The removal is only queued by commit, so the fragment is still attached when
                // getActivity() is cast to MainActivity on the next line; any other host activity
                // makes that cast fail.
                getFragmentManager().beginTransaction().remove(YouLuckyFragment.this).commit();
                ((MainActivity) getActivity()).showTicketActionBarBlock();
            }
        });
        return view;
    }
}
