/*
 * Shows one cover page whose layout is chosen by resource id: newInstance stores the id in the
 * fragment's arguments, and onCreateView reads it back to inflate that layout. Only the
 * cover_page_3 layout gets a start button, which opens the main screen and closes the hosting
 * activity.
 */
package com.quamevan.hhc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CoverFragment extends Fragment {

    public static final String LAYOUT_RESOURCE_ID = "RESOURCE_ID";

    public static final CoverFragment newInstance(int layoutResourceId) {
        CoverFragment f = new CoverFragment();
        final Bundle bdl = new Bundle(1);
        bdl.putInt(LAYOUT_RESOURCE_ID, layoutResourceId);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id is read from the arguments bundle rather than a field, so it survives the
        // framework recreating the fragment through its no-argument constructor.
        final int layoutResourceId = getArguments().getInt(LAYOUT_RESOURCE_ID);
        final View v = inflater.inflate(layoutResourceId, container, false);

        if (layoutResourceId == R.layout.cover_page_3) {
            v.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), MainActivity_.class));
                    getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    // Finishing the host right after the transition means Back from the main
                    // screen does not return to the cover pages.
                    getActivity().finish();
                }
            });
        }
        return v;
    }
}
