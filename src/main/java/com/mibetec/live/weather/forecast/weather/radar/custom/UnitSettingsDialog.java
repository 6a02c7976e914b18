/*
 * Shows a dialog where the user sets the temperature unit, 12-hour time, date format, and the wind
 * speed, pressure and precipitation units. The choices live in the fragment's fields.
 * loadPreferences fills them and the controls from stored preferences when the view is created and
 * on every resume. The toggles and the pickers change only the fields and labels, and nothing is
 * written until Done. saveSettings then stores each value, fires the matching notifier held in
 * WeatherConstants, refreshes widgets and invokes the host activity's back handling; closing the
 * dialog any other way stores nothing.
 */
package com.mibetec.live.weather.forecast.weather.radar.custom;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mibetec.live.weather.forecast.weather.radar.FeatureFlags;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.util.AdHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.AlarmScheduler;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormats;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Precipitation;
import com.mibetec.live.weather.forecast.weather.radar.models.Pressure;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    private Context context;
    private View rootView;
    private ToggleButton temperatureToggle, timeFormatToggle;
    private TextView distanceView, pressureView, precipitationView, dateFormatView, precipitationLabel;
    private View dateFormatRow, distanceRow, pressureRow, precipitationRow, doneButton;
    /**
     * Pending toggle states, kept in step with the buttons by the toggle listeners set in
     * bindViews.
     */
    boolean fahrenheit = false, time12h = false;
    /**
     * Hold enum constant names as text. For dateFormat the value is a pattern from
     * DateFormats.PATTERNS, "SYSTEM_DATE_FORMAT" or empty, and the last two both mean the system
     * format.
     */
    String dateFormat = "", windSpeedUnit = "", pressureUnit = "", precipitationUnit = "";
    /**
     * Picker labels, built the first time each picker opens and then reused for this instance.
     */
    private List<String> windSpeedUnits, pressureUnits, precipitationUnits;

    public static UnitSettingsDialog newInstance() {

        // The fragment takes no arguments; an empty Bundle is still attached with setArguments.
        Bundle args = new Bundle();

        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured here because bindViews and loadPreferences, which run from onCreateView after
        // onCreate, both read it.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        // bindViews must run first because loadPreferences writes into the views it finds. Calling
        // setChecked there fires the toggle listeners already set, which store the same value back
        // into the fields.
        bindViews();
        loadPreferences();
        // requestWindowFeature must come before the dialog's content is set, and DialogFragment
        // sets that content only after onCreateView returns, so this call is in time.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);
        dateFormatView = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureView = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationView = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        precipitationLabel = (TextView) rootView.findViewById(R.id.tv_precipitation);
        distanceView = (TextView) rootView.findViewById(R.id.tv_distance_format);
        distanceRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        dateFormatRow.setOnClickListener(this);
        distanceRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> fahrenheit = isChecked);
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> time12h = isChecked);
        // replaceAll treats ":" as a regex matching only the colon, so every colon is removed;
        // "Precipitation:" becomes "Precipitation".
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":",""));
        // The banner is attached only when ads are enabled and a shared banner already exists in
        // WeatherConstants.
        if (FeatureFlags.adsEnabled && WeatherConstants.adBanner != null) {
            AdHelper.attachBanner((LinearLayout) rootView.findViewById(R.id.ll_banner_dialog), WeatherConstants.adBanner);
        }
    }

    private void loadPreferences() {
        // Both flags are stored as text. Boolean.parseBoolean gives true only for "true" in any
        // letter case, so a missing or other value reads as false.
        time12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        // An empty default, like a stored "SYSTEM_DATE_FORMAT", makes the label below show the
        // system format.
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // When nothing is stored, the defaults are Kmh, mbar and mm, each kept as the constant's
        // toString text.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(time12h);
        temperatureToggle.setChecked(fahrenheit);
        // For a stored pattern the label shows today's date formatted with that pattern, not the
        // pattern itself.
        dateFormatView.setText((dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) ? context.getString(R.string.lbl_system) : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        // valueOf needs the stored text to equal a constant name of the enum; any other value
        // throws IllegalArgumentException here.
        distanceView.setText(WeatherUtils.unitLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureView.setText(WeatherUtils.unitLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationView.setText(WeatherUtils.unitLabel(context, Precipitation.valueOf(precipitationUnit)));

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current window attributes are copied first so only three values change: full width,
        // content height and centred gravity.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        // Reloading on each resume resets the fields and controls to the stored values.
        loadPreferences();
    }

    /**
     * Each value is written before its notifier fires, so listeners that read preferences see the
     * new value. Widgets are refreshed twice, once after the temperature unit is written and again
     * after the time format.
     */
    private void saveSettings() {
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());
        WeatherUtils.updateWidgets(getContext());
        WeatherConstants.temperatureUnitNotifier.onSettingsChanged();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(time12h), getActivity());
        WeatherUtils.updateWidgets(getContext());
        WeatherConstants.clockNotifier.onTimeFormatChanged();
        // The service is restarted only when the stored ongoing-notification flag parses as true.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity()))) {
            AlarmScheduler.startNotificationService(getActivity());
        }
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherConstants.clockNotifier.onSettingsChanged();
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WeatherConstants.windSpeedUnitNotifier.onSettingsChanged();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WeatherConstants.pressureUnitNotifier.onSettingsChanged();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        WeatherConstants.precipitationUnitNotifier.onSettingsChanged();
        // Closing goes through the activity's back handling rather than a call to dismiss().
        getActivity().onBackPressed();
    }

    /**
     * Returns today's date as text, not a pattern. It formats with the pattern from the system
     * DATE_FORMAT setting, or with the locale's medium date format when that setting is null or
     * empty.
     */
    private String getSystemDateFormat() {
        final String systemPattern = android.provider.Settings.System.getString(
                getContext().getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
        final java.text.DateFormat sdf = (TextUtils.isEmpty(systemPattern)
                ? DateFormat.getMediumDateFormat(
                getContext().getApplicationContext())
                : new SimpleDateFormat(systemPattern));
        return sdf.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {
        List<String> dateList = new ArrayList<>();
        // Each entry shows the current date in that format, followed by "System" or the pattern in
        // parentheses.
        dateList.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
            dateList.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.PATTERNS[i]) + " (" + DateFormats.PATTERNS[i] + ")");
        }

        // Position 0 is the system format, so stored patterns are shifted by one
        int selectedDateFormatPos = 0;
        // With no match, as for an empty or "SYSTEM_DATE_FORMAT" value, position 0 stays selected.
        // A value equal to PATTERNS[2] selects position 3.
        for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
            if (dateFormat.equals(DateFormats.PATTERNS[i])) {
                selectedDateFormatPos = i + 1;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(dateList)
                .itemsCallbackSingleChoice(selectedDateFormatPos, (dialog, view, which, text) -> {
                    // Position 0 stores the sentinel rather than an empty string, and position 3
                    // maps back to PATTERNS[2].
                    if (which == 0) {
                        dateFormat = "SYSTEM_DATE_FORMAT";
                        dateFormatView.setText(getContext().getString(R.string.lbl_system));
                    } else {
                        dateFormat = DateFormats.PATTERNS[which - 1];
                        dateFormatView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
                    }
                    // Returning true lets the picked item become the checked selection.
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * The preselected position comes from declaration order in WindSpeed.values(), while the
     * callback maps positions to Mph, Kmh, Ms, Knot and Fts by hand. getList, values() and these
     * branches must therefore keep one order.
     */
    private void showWindSpeedDialog() {
        if (windSpeedUnits == null) {
            windSpeedUnits = WindSpeed.getList(context);
        }
        int selectedPos = 0;
        // A stored name that matches no constant leaves position 0 preselected.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                selectedPos = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedUnits)
                .itemsCallbackSingleChoice(selectedPos, (dialog, view, which, text) -> {
                    // Only the field and the displayed label change here; a position past 4
                    // changes nothing.
                    if (which == 0) {
                        windSpeedUnit = WindSpeed.Mph.toString();
                        distanceView.setText(WeatherUtils.unitLabel(context, WindSpeed.Mph));
                    } else if (which == 1) {
                        windSpeedUnit = WindSpeed.Kmh.toString();
                        distanceView.setText(WeatherUtils.unitLabel(context, WindSpeed.Kmh));
                    } else if (which == 2) {
                        windSpeedUnit = WindSpeed.Ms.toString();
                        distanceView.setText(WeatherUtils.unitLabel(context, WindSpeed.Ms));
                    } else if (which == 3) {
                        windSpeedUnit = WindSpeed.Knot.toString();
                        distanceView.setText(WeatherUtils.unitLabel(context, WindSpeed.Knot));
                    } else if (which == 4) {
                        windSpeedUnit = WindSpeed.Fts.toString();
                        distanceView.setText(WeatherUtils.unitLabel(context, WindSpeed.Fts));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * The same order rule as the wind speed picker applies: positions 0 to 3 map to mmHg, inHg,
     * hPa and mbar, and values() order and getList must follow this.
     */
    private void showPressureDialog() {
        if (pressureUnits == null) {
            pressureUnits = Pressure.getList(context);
        }
        int selectedPos = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                selectedPos = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnits)
                .itemsCallbackSingleChoice(selectedPos, (dialog, view, which, text) -> {
                    // Picking position 2, for example, sets pressureUnit to hPa's text and shows
                    // its label; positions past 3 change nothing.
                    if (which == 0) {
                        pressureUnit = Pressure.mmHg.toString();
                        pressureView.setText(WeatherUtils.unitLabel(context, Pressure.mmHg));
                    } else if (which == 1) {
                        pressureUnit = Pressure.inHg.toString();
                        pressureView.setText(WeatherUtils.unitLabel(context, Pressure.inHg));
                    } else if (which == 2) {
                        pressureUnit = Pressure.hPa.toString();
                        pressureView.setText(WeatherUtils.unitLabel(context, Pressure.hPa));
                    } else if (which == 3) {
                        pressureUnit = Pressure.mbar.toString();
                        pressureView.setText(WeatherUtils.unitLabel(context, Pressure.mbar));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * Positions 0 and 1 map to mm and in. Preselection uses values() order, so the two must agree,
     * and further positions change nothing.
     */
    private void showPrecipitationDialog() {
        if (precipitationUnits == null) {
            precipitationUnits = Precipitation.getList(context);
        }
        int selectedPos = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                selectedPos = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnits)
                .itemsCallbackSingleChoice(selectedPos, (dialog, view, which, text) -> {
                    if (which == 0) {
                        precipitationUnit = Precipitation.mm.toString();
                        precipitationView.setText(WeatherUtils.unitLabel(context, Precipitation.mm));
                    } else if (which == 1) {
                        precipitationUnit = Precipitation.in.toString();
                        precipitationView.setText(WeatherUtils.unitLabel(context, Precipitation.in));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }


    /**
     * Routes clicks from the four rows and the Done button, all registered in bindViews; any other
     * id falls through the switch and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.btn_done:
                saveSettings();
                break;
        }
    }
}
