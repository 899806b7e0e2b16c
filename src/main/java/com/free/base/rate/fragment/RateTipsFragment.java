/*
 * Shows an inline rate prompt whose layout id comes from the fragment's arguments, falling back to
 * fragment_rate_tips when that id is 0. The rate button opens the store page through
 * RateTipsDialog and then removes the fragment, while the close button only removes it. Both
 * buttons end the prompt through the same remove transaction on the fragment's own manager.
 */
package com.free.base.rate.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.free.base.R;
import com.free.base.rate.dialog.RateTipsDialog;

/**
 * A short "rate this app" tip shown inside a screen. A layout passed in must hold the same ids
 * (btnRate, btnClose); 0 means the fragment's own layout.
 */
public class RateTipsFragment extends Fragment {
    private static final String KEY_LAYOUT = "layout_res_id";

    /**
     * Keeps the layout id in the arguments bundle rather than in a field, so the value is still
     * there when Android recreates the fragment. Pass 0 to get the default layout.
     */
    public static RateTipsFragment newInstance(int layoutResId) {
        RateTipsFragment fragment = new RateTipsFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires a fragment built by newInstance, since only that puts the arguments read here.
        int layoutResId = getArguments().getInt(KEY_LAYOUT);
        View view = inflater.inflate(layoutResId != 0 ? layoutResId : R.layout.fragment_rate_tips, container, false);
        view.findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateTipsDialog.openStorePage(getActivity());
                close();
            }
        });
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    /**
     * The commit is queued rather than run at once, so the view stays on screen until the manager
     * carries out the removal.
     */
    private void close() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
