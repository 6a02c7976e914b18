/*
 * Displays one GuideStep as a page: its text in the description view and its iconRes image loaded
 * through Glide. The step is stored in the fragment arguments under the key widgetGuide, read back
 * in onCreate and used in onViewCreated. Because the framework keeps arguments, the step is still
 * there when it recreates the fragment.
 */
package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {
    Unbinder unbinder;
    private GuideStep guideStep;

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;


    /**
     * Kept public and empty for framework recreation; newInstance is what attaches the step.
     */
    public PagerWidgetGuideItem() {
    }

    public static PagerWidgetGuideItem newInstance(GuideStep guideStep) {
        Bundle args = new Bundle();
        args.putParcelable("widgetGuide", guideStep);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments guideStep stays null, yet onViewCreated reads it unconditionally,
            // so instances must come from newInstance.
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(guideStep.text);
        loadImage(getContext(), guideStep.iconRes, ivStepOfGuide);
    }

    /**
     * The same resource is the image and its placeholder; an exception while starting the load is
     * logged and the view keeps its current content.
     */
    public void loadImage(Context context, int resId, ImageView imageView) {
        try {
            Glide.with(context)
                    .load(Integer.valueOf(resId))
                    .dontAnimate()
                    .placeholder(resId)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views bound in onCreateView; the next view creation binds them again.
        unbinder.unbind();
    }
}
