/*
 * Builds the radar type drop-down. It inflates its layout, fills the list from RadarUtils,
 * restores the stored selection and shows the types in a two-column grid. A tapped row is accepted
 * only while the network is reachable: the choice is stored, the grid is re-highlighted, and the
 * type is forwarded to the outer listener. Offline taps only show a toast.
 */
package com.mibetec.live.weather.forecast.weather.radar.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.base.BaseFrameLayout;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.radar.RadarType;
import com.mibetec.live.weather.forecast.weather.radar.radar.RadarTypeListener;
import com.mibetec.live.weather.forecast.weather.radar.radar.adapter.RadarTypeAdapter;
import com.mibetec.live.weather.forecast.weather.radar.util.radar.RadarUtils;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseFrameLayout implements RadarTypeSelectListener {

    private View contentView;
    private RecyclerView recyclerView;
    private List<RadarType> radarTypes = new ArrayList<>();
    private String selectedType = "";
    private RadarTypeAdapter adapter;
    private RadarTypeListener listener;
    private Context context;

    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        setupView();
    }

    /**
     * Order matters: the types and selection must be loaded before initView, which hands both to
     * the adapter.
     */
    public void setupView() {
        contentView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(contentView);
        loadRadarTypes();
        initView();
    }

    private void loadRadarTypes() {
        // Clearing first keeps the list from growing if types are loaded again, since the adapter
        // holds this same list.
        radarTypes.clear();
        radarTypes.addAll(RadarUtils.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // Fall back to the first type when nothing has been stored yet
        if (selectedType.isEmpty()) {
            // Relies on RadarUtils returning at least one type; the fallback is written back so
            // later reads match what is shown.
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void initView() {
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        recyclerView = contentView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // When offline, the selection, stored preference and outer listener are all left
        // untouched, so the previous type stays highlighted.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        } else {
            selectedType = radarType.type;
            PreferenceHelper.setRadarType(context, selectedType);
            adapter.setSelectedType(selectedType);
            listener.onRadarTypeSelected(radarType);
        }
    }
}
