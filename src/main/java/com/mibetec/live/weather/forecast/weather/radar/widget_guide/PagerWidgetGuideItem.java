package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.c.a.e_2;
import com.c.a.g_2;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.utility.DebugLog;

/**
 * One page of the guide, showing a step's description and image read from the fragment's
 * arguments.
 */
public class PagerWidgetGuideItem extends i {
    Unbinder unbinder;
    private GuideItem guideStep;

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;


    public PagerWidgetGuideItem() {
    }

    public static PagerWidgetGuideItem newInstance(GuideItem guideStep) {
        Bundle args = new Bundle();
        // The step travels as a Parcelable argument under "widgetGuide", so it is available again
        // when the fragment is recreated.
        args.putParcelable("widgetGuide", guideStep);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Without arguments guideStep stays null, and the view setup below would then throw.
        if (i() != null) {
            guideStep = i().getParcelable("widgetGuide");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // Depends on guideStep having been read from the arguments earlier.
        tvStepDescription.setText(guideStep.text);
        loadImage(k(), guideStep.iconRes, ivStepOfGuide);
    }

    /**
     * Load errors are logged and swallowed. The page still shows its text.
     */
    public void loadImage(Context context, int url, ImageView imageView) {
        try {
            e_2.b(context)
                    .a(Integer.valueOf(url))
                    .d()
                    .a(url)
                    .a(g_2.IMMEDIATE)
                    .a(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void g() {
        super.g();
        // Releases the bound views after the superclass call.
        unbinder.unbind();
    }
}
