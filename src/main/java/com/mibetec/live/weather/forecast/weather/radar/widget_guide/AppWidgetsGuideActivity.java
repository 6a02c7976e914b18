/*
 * Lists the widget styles as preview cards in a two-column grid, and opens a step-by-step guide
 * fragment when a card or the guide menu action is tapped. onCreate must fill widgetPreviews
 * before setupRecyclerView, because the adapter receives that same list. The guide action is
 * hidden while the guide is open and shown again by onBackPressed before the default back
 * handling. menu exists only after onCreateOptionsMenu, so each use checks it for null.
 */
package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mibetec.live.weather.forecast.weather.radar.FeatureFlags;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.FragmentUtil;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideActivity extends AppCompatActivity implements AppWidgetPreviewAdapter.WidgetClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;

    @BindView(R.id.rv_app_widgets)
    RecyclerView rvAppWidgets;
    private AppWidgetPreviewAdapter previewAdapter;
    private Context context;
    private java.util.List<GuideStep> widgetPreviews = new ArrayList<>();
    private Menu menu;
    private LinearLayout bannerBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_widget);
        // Assigned before setupRecyclerView reads it for the adapter and the layout manager.
        context = this;
        // Binding must come before setSupportActionBar, since it fills the toolbar field;
        // getSupportActionBar() is non-null only after that call.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadWidgetPreviews();
        setupRecyclerView();
    }

    public void setupRecyclerView() {
        previewAdapter = new AppWidgetPreviewAdapter(context, widgetPreviews, this);
        // With two spans the sixteen previews fill eight rows: standard styles in the first four
        // rows, transparent ones in the last four.
        rvAppWidgets.setLayoutManager(new GridLayoutManager(context, 2));
        rvAppWidgets.setAdapter(previewAdapter);
        // Looked up by hand rather than bound, and it must be assigned before setupBanner uses it.
        bannerBottom = (LinearLayout) findViewById(R.id.ll_banner_bottom);
        setupBanner();
    }

    public void setupBanner() {
        if (FeatureFlags.adsEnabled) {
            DebugLog.loge("");
            AdHelper.attachBanner(bannerBottom, WeatherConstants.adBanner);
        }
    }

    private void loadWidgetPreviews() {
        // Clearing first keeps a repeated call from doubling the list.
        widgetPreviews.clear();

        // Each label is fetched once and suffixed per size, so index 0 reads as the lbl_widget
        // text plus " [4x1]" and index 9 as the lbl_transparent_widget text plus " [4x2]".
        String lblWidgetCommonLabel = getString(R.string.lbl_widget);
        String lblTransparentLabel = getString(R.string.lbl_transparent_widget);

        // Each entry takes the preview image, the label and whatever
        // WeatherUtils.getBackgroundRes() returns at the moment of the call; list order is grid
        // order.
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_4x1, lblWidgetCommonLabel + " [4x1]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_4x2, lblWidgetCommonLabel + " [4x2]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_4x3, lblWidgetCommonLabel + " [4x3]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_4x4, lblWidgetCommonLabel + " [4x4]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_5x1, lblWidgetCommonLabel + " [5x1]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_5x2, lblWidgetCommonLabel + " [5x2]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_5x3, lblWidgetCommonLabel + " [5x3]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_5x4, lblWidgetCommonLabel + " [5x4]",
                WeatherUtils.getBackgroundRes()));

        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_4x1, lblTransparentLabel + " [4x1]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_4x2, lblTransparentLabel + " [4x2]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_4x3, lblTransparentLabel + " [4x3]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_4x4, lblTransparentLabel + " [4x4]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_5x1, lblTransparentLabel + " [5x1]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_5x2, lblTransparentLabel + " [5x2]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_5x3, lblTransparentLabel + " [5x3]",
                WeatherUtils.getBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_5x4, lblTransparentLabel + " [5x4]",
                WeatherUtils.getBackgroundRes()));

    }

    public synchronized void showWidgetGuideFragment() {
        // The back stack is cleared through FragmentUtil before the guide is shown in
        // fragment_container under the tag AppWidgetsGuideFragment.
        FragmentUtil.clearBackStack(getSupportFragmentManager());
        FragmentUtil.showFragment(AppWidgetsGuideFragment.newInstance(), true,
                "AppWidgetsGuideFragment", getSupportFragmentManager(), R.id.fragment_container);
        // Before onCreateOptionsMenu has run, menu is null and nothing is hidden.
        if (menu != null) {
            menu.findItem(R.id.action_widget_guide).setVisible(false);
        }
    }

    @Override
    public void onWidgetClick() {
        showWidgetGuideFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_guide_menu, menu);
        // Kept so showWidgetGuideFragment and onBackPressed can toggle the guide action later.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_widget_guide) {
            showWidgetGuideFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The action is shown again before the default back handling runs, and only when getBackStackEntryCount()
        // reports more than zero.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && menu != null) {
            menu.findItem(R.id.action_widget_guide).setVisible(true);
        }
        // With an empty back stack the default handling finishes the activity; otherwise it pops
        // the top back-stack entry.
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sending the up arrow through onBackPressed restores the menu action and pops the guide
        // exactly as the back key does.
        onBackPressed();
        return super.onSupportNavigateUp();
    }



}
