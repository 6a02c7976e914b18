/*
 * Settings screen that runs before MainActivity. If a remembered flag is stored, onCreate forwards
 * straight to MainActivity and builds no controls. Otherwise the toggles only edit an in-memory
 * Settings object, and the Done button writes it to preferences, schedules or cancels notification
 * alarms, tells listeners that units may have changed, and opens MainActivity. The wind speed unit
 * is the exception: it is stored the moment it is picked. Each onResume starts a location lookup
 * whose IP-based reply presets Fahrenheit and imperial units for listed countries, and onCreate
 * presets the time and date formats from the system.
 */
package com.mibetec.live.weather.forecast.weather.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.network.LocationRequester;
import com.mibetec.live.weather.forecast.weather.radar.network.RequestTag;
import com.mibetec.live.weather.forecast.weather.radar.util.AlarmScheduler;
import com.mibetec.live.weather.forecast.weather.radar.util.CountryCodes;
import com.mibetec.live.weather.forecast.weather.radar.util.DateFormats;
import com.mibetec.live.weather.forecast.weather.radar.util.NotificationChecker;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.LocationNetwork;
import com.mibetec.live.weather.forecast.weather.radar.models.Precipitation;
import com.mibetec.live.weather.forecast.weather.radar.models.Settings;
import com.mibetec.live.weather.forecast.weather.radar.models.WindSpeed;
import com.mibetec.live.weather.forecast.weather.radar.news.WeatherNewsHelper;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.google.gson.JsonObject;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {

    /**
     * Created only on the path where the controls are built, and consulted again when Done is
     * pressed.
     */
    private NotificationChecker notificationChecker;
    /**
     * Draft of the user's choices; nothing in it is persisted until Done is pressed.
     */
    private Settings settings = new Settings();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * The wind speed views and the three toggles below are assigned only when checkRememberedLogin
     * returns false; on the redirect path they stay null.
     */
    private TextView windSpeedText;
    private View windSpeedLayout;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;

    /**
     * Starts the news screen service only when news is enabled; any failure is printed and ignored
     * so that onCreate continues.
     */
    private void initNewsService() {
        try {
            if (WeatherNewsHelper.isWeatherNewsEnabled(SettingActivity.this)) {
                WeatherNewsHelper.startScreenService(SettingActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        DebugLog.loge(UtilsLib.getInfoDevices(SettingActivity.this));

        // Runs before the remembered-login check, so the location permission is requested even
        // when the screen forwards at once to MainActivity.
        if (!RuntimePermissions.checkAccessLocationPermission(asContext()))
            RuntimePermissions.requestLocationPermission(asContext());

        // Defaults to true, so the first launch marks the news as shown and then stores false,
        // which makes this block run once per install.
        if (PreferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", asContext(), true)) {
            WeatherNewsHelper.markWeatherNewsShown(asContext());
            PreferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, asContext());
        }
        initNewsService();
        // On the remembered path, checkRememberedLogin has already started MainActivity and
        // finished this activity, so no controls are set up.
        if (!checkRememberedLogin()) {
            TextView txtButton = findViewById(R.id.tvDone);

            notificationChecker = new NotificationChecker(this);
            temperatureToggle = findViewById(R.id.tgTemperature_setting);
            timeFormatToggle = findViewById(R.id.tg_format_time_setting);
            lockScreenToggle = findViewById(R.id.tgLock_settings);
            windSpeedText = findViewById(R.id.tv_wind_speed_format);
            windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
            ToggleButton dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
            ToggleButton ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);

            // Must run after timeFormatToggle is assigned, because a detected 12-hour clock checks
            // that toggle.
            detectTimeFormat();
            detectDateFormat();
            // Shows the stored unit, defaulting to Kmh. The stored text must be a WindSpeed
            // constant name, since valueOf throws for anything else.
            windSpeedText.setText(WeatherUtils.unitLabel(asContext(),
                    WindSpeed.valueOf(SharedPreference.getString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

            assert temperatureToggle != null;
            temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    settings.isTemperatureF = isChecked;
                }
            });
            assert timeFormatToggle != null;
            timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> settings.isTimeFormat12 = isChecked);


            // Checking the toggle without overlay permission opens the permission request, and the
            // value is still recorded. onActivityResult unchecks the toggle for request code 1102
            // if permission is still missing.
            lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked && !WeatherUtils.hasOverlayPermission(SettingActivity.this)) {
                    RuntimePermissions.requestOverlayPermission(SettingActivity.this);
                }
                settings.isLockScreen = isChecked;
            });
            dailyNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> settings.isDailyNotification = isChecked);
            ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> settings.isOngoingNotification = isChecked);
            // While notifications are disabled, taps on both notification toggles are ignored, so
            // their Settings fields keep their initial values.
            if (notificationChecker.isNotificationEnabled()) {
                dailyNotificationToggle.setClickable(true);
                ongoingNotificationToggle.setClickable(true);
            } else { //need to enable notification's permission first
                dailyNotificationToggle.setClickable(false);
                ongoingNotificationToggle.setClickable(false);
            }
            windSpeedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWindSpeedDialog();
                }
            });
            assert txtButton != null;
            txtButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference writes below run after startActivity but within the same
                    // click, before this activity finishes.
                    startActivity(new Intent(asContext(), MainActivity.class));
                    overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, asContext());
                    // The string "true" stored under KEY_REMEMBER is what checkRememberedLogin
                    // parses on later launches to skip this screen. Some writes here use
                    // BaseActivity.getInstance() as their Context.
                    PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getInstance());
                    PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", asContext());
                    // The 12-hour, Fahrenheit and daily notification flags are stored as "true" or
                    // "false" strings, while lock screen and ongoing notification use boolean
                    // entries, so readers must use the matching getter.
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", BaseActivity.getInstance());
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getInstance());

                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, asContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", settings.isDailyNotification + "", asContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, asContext());

                    // Location mode is always set to current location here, whatever was chosen on
                    // this screen.
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, SettingActivity.this);


                    // Alarms are changed only while notifications are enabled. Otherwise the daily
                    // setting is saved but nothing is scheduled or cancelled, and a toast asks the
                    // user to enable notifications.
                    if (notificationChecker.isNotificationEnabled()) {
                        if (settings.isDailyNotification) {
                            AlarmScheduler.scheduleDailyAlarms(SettingActivity.this);
                        } else {
                            AlarmScheduler.cancelDailyAlarms(SettingActivity.this);
                        }
                    } else {
                        Toast.makeText(SettingActivity.this, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                    }

                    // Same rule for the ongoing notification service, checked separately from the
                    // daily alarms.
                    if (notificationChecker.isNotificationEnabled()) {
                        if (settings.isOngoingNotification) {
                            AlarmScheduler.startNotificationService(SettingActivity.this);
                        } else {
                            AlarmScheduler.cancelOngoingNotification(SettingActivity.this);
                        }
                    } else {
                        Toast.makeText(SettingActivity.this, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                    }
                    // Open screens are told that the units and the time format may have changed.
                    WeatherConstants.windSpeedUnitNotifier.onSettingsChanged();
                    WeatherConstants.temperatureUnitNotifier.onSettingsChanged();
                    WeatherConstants.clockNotifier.onTimeFormatChanged();
                    finish();
                }
            });
        }

    }


    /**
     * Formats the current time with the system time format and treats a space in the trimmed text
     * as a 12-hour clock. "3:45 PM" contains one and turns the toggle on; "15:45" does not and
     * leaves the default. It only ever sets 12-hour, and setChecked also fires the toggle
     * listener, which writes the same value. Failures are logged and ignored.
     */
    public void detectTimeFormat() {
        try {
            java.text.DateFormat defaultFormat = DateFormat
                    .getTimeFormat(getApplicationContext());
            String currentTime = defaultFormat
                    .format(System.currentTimeMillis());
            currentTime = currentTime.trim();
            if (currentTime.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }

            DebugLog.loge("defaultTimeFormat: " + currentTime);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The preselected index follows WindSpeed.values() order, and the click handler maps 0..4 to
     * Mph, Kmh, Ms, Knot, Fts. Both must match the order of WindSpeed.getList. If no stored value
     * matches, index 0 is preselected; when nothing is stored, Kmh is looked up, as the screen shows.
     */
    private void showWindSpeedDialog() {
        final List<String> items = WindSpeed.getList(asContext());
        String savedUnit = SharedPreference.getString(asContext(),
                "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        int index = 0;

        // There is no break, so the last matching constant wins; with unique names that is the
        // only match.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (savedUnit.equals(WindSpeed.values()[i].toString())) {
                index = i;
            }
        }
        new MaterialDialog.Builder(asContext()).title(R.string.lbl_choose_wind_speed_unit).items(items)
                .itemsCallbackSingleChoice(index, (dialog, itemView, which, text) -> {
                    // The choice goes to SharedPreference at once rather than into settings, so it
                    // is kept even if Done is never pressed.
                    if (which == 0) {
                        SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        windSpeedText.setText(WeatherUtils.unitLabel(asContext(), WindSpeed.Mph));
                    } else if (which == 1) {
                        SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                        windSpeedText.setText(WeatherUtils.unitLabel(asContext(), WindSpeed.Kmh));
                    } else if (which == 2) {
                        SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                        windSpeedText.setText(WeatherUtils.unitLabel(asContext(), WindSpeed.Ms));
                    } else if (which == 3) {
                        SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
                        windSpeedText.setText(WeatherUtils.unitLabel(asContext(), WindSpeed.Knot));
                    } else if (which == 4)

                    {
                        SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
                        windSpeedText.setText(WeatherUtils.unitLabel(asContext(), WindSpeed.Fts));
                    }
                    return true;
                }).negativeText(R.string.button_cancel).build().show();
    }

    /**
     * Finds the entry of DateFormats.PATTERNS that gives the same text for now as the system date
     * format, and stores that pattern under DATE_FORMAT. If none matches, nothing is stored and
     * any earlier value stays. All failures are logged and swallowed.
     */
    public void detectDateFormat() {
        try {
            java.text.DateFormat formatter = null;

            String systemPattern = android.provider.Settings.System.getString(getContentResolver(),
                    android.provider.Settings.System.DATE_FORMAT);

            // An empty or missing system DATE_FORMAT setting falls back to the locale's medium
            // date format.
            if (TextUtils.isEmpty(systemPattern)) {
                formatter = DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                // An invalid system pattern makes the SimpleDateFormat constructor throw, and the
                // catch below logs it.
                formatter = new SimpleDateFormat(systemPattern);
            }
            // The day, month and year order returned here is only logged and plays no part in the
            // match.
            char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());

            for (int i = 0; i < chars.length; i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }

            String currentTime = formatter
                    .format(System.currentTimeMillis());
            currentTime = currentTime.trim();

            DebugLog.loge("currentTime: " + currentTime);

            // The first pattern whose output equals the system text wins. On a day whose day and
            // month numbers are equal, for example both 5, patterns that differ only in day and
            // month order all match, and list order decides.
            for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
                String formatted = UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.PATTERNS[i]);
                formatted = formatted.trim();
                if (formatted.equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", DateFormats.PATTERNS[i]);
                    DebugLog.loge("Date pattern: " + DateFormats.PATTERNS[i]);
                    break;
                }
            }


        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Returns true and leaves for MainActivity when KEY_REMEMBER parses as true. Any other value
     * parses as false, and the welcome is shown instead. The caller builds the settings controls
     * only on a false result.
     */
    public boolean checkRememberedLogin() {
        boolean is_remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (is_remember) {
            Intent intent = new Intent(this, MainActivity.class);
            // These flags, together with NO_ANIMATION and overridePendingTransition(0, 0), open
            // MainActivity without a visible transition.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A location passed in by a widget is forwarded, with KEY_HAS_WIDGET set alongside it.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            WeatherUtils.showWelcome(asContext());
        }
        return is_remember;
    }

    /**
     * Handles only the IP location reply, and only when its text contains country_code. A country
     * on the Fahrenheit list checks the temperature toggle, whose listener updates the draft too.
     * A country on the imperial-unit list stores Mph and inches at once and updates the wind
     * label. A code on neither list changes nothing, and any parsing or UI exception is logged.
     */
    @Override
    public void onSuccess(RequestTag tag, String response, String extra) {
        super.onSuccess(tag, response, extra);
        if (tag.equals(RequestTag.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                JsonObject jobject = gson.fromJson(response, JsonObject.class);
                // The reply is parsed to a JsonObject first and then mapped onto LocationNetwork
                // to read country_code.
                LocationNetwork locationNetwork = gson.fromJson(jobject, new com.google.gson.reflect.TypeToken<LocationNetwork>() {
                }.getType());
                for (int i = 0; i < CountryCodes.FAHRENHEIT_COUNTRIES.length; i++) {
                    String countryCode = CountryCodes.FAHRENHEIT_COUNTRIES[i];
                    if (countryCode.equals(locationNetwork.country_code)) {
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                for (int i = 0; i < CountryCodes.IMPERIAL_UNIT_COUNTRIES.length; i++) {
                    String countryCode = CountryCodes.IMPERIAL_UNIT_COUNTRIES[i];
                    if (countryCode.equals(locationNetwork.country_code)) {
                        SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(asContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(WeatherUtils.unitLabel(asContext(), WindSpeed.Mph));
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    protected void onResume() {
        // A lookup starts on every resume with this activity as the callback, so the country-based
        // units are applied again each time onSuccess gets a matching reply.
        super.onResume();
        new LocationRequester(SettingActivity.this).detectLocation(SettingActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1102, the lock-screen toggle is unchecked if overlay permission is
        // still missing; this also clears settings.isLockScreen through the toggle's listener.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasOverlayPermission(SettingActivity.this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishSafely() {
        super.finishSafely();
        finish();
    }

}
