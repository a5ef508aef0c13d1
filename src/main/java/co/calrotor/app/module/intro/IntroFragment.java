/*
 * Builds an intro page fragment from an Intro by putting its two string resource ids in the
 * arguments bundle, and reads them back when it creates the view. The arguments survive the system
 * recreating the fragment, so the text comes back without keeping the Intro object.
 */
package co.calrotor.app.module.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.calrotor.app.R;

/**
 * Shows the title and text of one intro page; the activity shows its image.
 */
public class IntroFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";

    public static IntroFragment newInstance(Intro intro) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, intro.getTitle());
        args.putInt(ARG_DESC, intro.getDesc());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false so that the fragment manager, not this call, adds the view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        ((TextView) view.findViewById(R.id.intro_tv_title)).setText(getArguments().getInt(ARG_TITLE));
        ((TextView) view.findViewById(R.id.intro_tv_desc)).setText(getArguments().getInt(ARG_DESC));
        return view;
    }
}
