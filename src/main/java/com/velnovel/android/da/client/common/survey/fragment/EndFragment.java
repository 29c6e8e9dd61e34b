package com.velnovel.android.da.client.common.survey.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.SurveyActivity;
import com.velnovel.android.da.common.util.Logger;

import java.io.IOException;

/**
 * A fragment to be shown at the end of the survey
 */
public final class EndFragment extends Fragment {
    /**
     * The container activity
     */
    private SurveyActivity activity;
    /**
     * The close survey button
     */
    private View closeButton;
    /**
     * The text to be shown at the body of this fragment
     */
    private String bodyText;

    /**
     * Returns a new instance of {@link EndFragment}
     * 
     * @return The newly created {@link EndFragment} instance
     */
    public static EndFragment newInstance() {
        return new EndFragment();
    }

    /**
     * Returns a new instance of {@link EndFragment} with the given body text
     * 
     * @param bodyText The text to be shown at the body of this fragment
     * @return The newly created {@link EndFragment} instance
     */
    public static EndFragment newInstance(String bodyText) {
        EndFragment f = new EndFragment();

        Bundle args = new Bundle();
        args.putString("body_text", bodyText);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the no-argument factory, bodyText stays null and the body view keeps its layout
        // text.
        if (getArguments() != null && getArguments().containsKey("body_text")) {
            this.bodyText = getArguments().getString("body_text");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_fragment_end, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        closeButton = v.findViewById(R.id.close_survey);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // activity is cleared in onDetach and never set for a host that is not a
                // SurveyActivity, so such clicks do nothing.
                if (activity != null) {
                    // close the survey: the answers are posted, and a successful post finishes the
                    // survey as completed (SurveyActivity runs one survey, so none follows)
                    activity.submitAnswers();
                }
            }
        });

        // Show the body text if not null
        if (this.bodyText != null) {
            ((TextView) v.findViewById(R.id.text_body)).setText(this.bodyText);
        }

		try {
			ViewGroup container = (ViewGroup) v.findViewById(R.id.iv_questionnaire_image);
			// This uses the host activity returned by getActivity(), whatever its type, since the
			// fragment is attached by the time onViewCreated runs.
			SVGImageView imageView = new SVGImageView(getActivity());
			// The asset name comes from the Svg_AppImage string resource.
			imageView.setSVG(SVG.getFromAsset(getActivity().getAssets(),
					getString(R.string.Svg_AppImage)));
			container.addView(imageView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		} catch (SVGParseException e) {

			// A parse or read failure only logs. The image is left out and the rest of the view
			// still works.
			Logger.errorWithException("EndFragment",
					"Error while parsing svg", e);
		} catch (IOException e) {
			Logger.errorWithException("EndFragment",
					"Error while parsing svg", e);
		}
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        // Other hosts are only logged. activity stays null, so the close button and the image
        // above do not use it.
        if (a instanceof SurveyActivity) {
            this.activity = (SurveyActivity) a;
        } else {
            Logger.error("EndFragment", "surveyActivity expected");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }
}
