/*
 * Builds the app's navigation drawer, with its menu rows and its settings toggles for temperature
 * unit, time format, lock screen, daily notification, ongoing notification, background image and
 * daily news. Toggle changes are written through PreferenceHelper and passed on to alarms,
 * services, widgets and notifier objects. Changes made elsewhere come back in through a broadcast
 * receiver, EventBus events, OnResultListener.onResult and the BaseWeatherFragment hooks, and each
 * one resets the matching toggle. The host must implement NavigationDrawerCallbacks and be a
 * MainActivity. It must call setUp before drawer rows or menu items are used, because the static
 * drawer fields are only set there.
 */
package com.mibetec.live.weather.forecast.weather.radar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mibetec.live.weather.forecast.weather.radar.AppConfig;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.custom.UnitSettingsDialog;
import com.mibetec.live.weather.forecast.weather.radar.lib.EmailSender;
import com.mibetec.live.weather.forecast.weather.radar.news.WeatherNewsHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.AlarmScheduler;
import com.mibetec.live.weather.forecast.weather.radar.util.AppIntents;
import com.mibetec.live.weather.forecast.weather.radar.util.NotificationChecker;
import com.mibetec.live.weather.forecast.weather.radar.util.PermissionHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.models.Event;
import com.mibetec.live.weather.forecast.weather.radar.models.Settings;
import com.mibetec.live.weather.forecast.weather.radar.service.ServiceLockScreen;
import com.mibetec.live.weather.forecast.weather.radar.weather.WeatherConstants;
import com.mibetec.live.weather.forecast.weather.radar.weather.common.OnResultListener;
import com.mibetec.live.weather.forecast.weather.radar.widget_guide.AppWidgetsGuideActivity;
import com.google.gson.reflect.TypeToken;
import com.utility.RuntimePermissions;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, OnResultListener {
	/**
	 * Static, so it is shared by every instance; it is created only in setUp, and
	 * onOptionsItemSelected dereferences it, so setUp must run first.
	 */
	private static ActionBarDrawerToggle drawerToggle;
	/**
	 * Public static and assigned only in setUp; closeDrawer and selectItem check it for null, but
	 * the location row uses it directly.
	 */
	public static DrawerLayout drawerLayout;
	public static View drawerView;
	private NavigationDrawerCallbacks navigationCallbacks;
	/**
	 * Position 1 is what the home row selects and position 0 the location row; saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	private int selectedPosition = 1;
	/**
	 * Mirrors the "navigation_drawer_learned" preference; it turns true the first time the drawer
	 * opens.
	 */
	private boolean drawerLearned;
	private View rootView;
	private ToggleButton lockScreenToggle, notificationToggle,
			ongoingNotificationToggle, dailyNewsToggle, hideBgToggle,temperatureToggle,timeFormatToggle;
	private String lockReason;
	/**
	 * Dereferenced without a null check when the lock screen is turned on or confirmed off, so it
	 * must be set before the user can touch that toggle.
	 */
	private OnResultListener lockStateListener;
	private View fullVersionView;
	private MainActivity mainActivity;
	private NotificationChecker notificationChecker;
	// when set, the next change of the lock screen toggle made from code is not handled as a user action
	private boolean suppressToggleEvents = false;
	private PreferenceHelper preferenceHelper = new PreferenceHelper();

	public void setLockStateListener(final OnResultListener lockStateListener) {
		this.lockStateListener = lockStateListener;
	}

	@Override
	public void onResume() {
		super.onResume();
		suppressToggleEvents = true;
		notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
		ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
		lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
		dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
		hideBgToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
		suppressToggleEvents = false;
	}

	private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is cleared again once the toggle is set, whether or not its listener ran.
			suppressToggleEvents = true;
			lockScreenToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
			suppressToggleEvents = false;
			// Set outside the flag, so the notification listener runs and re-schedules or cancels
			// alarms whenever the stored value differs from the toggle.
			notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
		}
	};

	/**
	 * onAttach requires the host activity to implement this; selectItem forwards positions to it.
	 */
	public static interface NavigationDrawerCallbacks {
		void onDrawerItemSelected(int position);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		notificationChecker = new NotificationChecker(getContext());
		// Read once here; onDrawerOpened keeps the field and the preference in step afterwards.
		drawerLearned = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean(
						"navigation_drawer_learned", false);
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState
					.getInt("selected_navigation_drawer_position");
		}
		// The host must be a MainActivity, or this cast throws. The reference is kept so that
		// onDestroy unregisters from the same object.
		mainActivity = (MainActivity) getActivity();
		// This receiver and the EventBus subscription are undone together in onDestroy(); keep both pairs
		// matched.
		mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.forecast.dailyforecast.unlock"));
		setHasOptionsMenu(true);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		mainActivity.unregisterReceiver(unlockReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final Event event) {
		if(event == Event.WEATHER_NEWS_STATUS_CHANGED) {
			if(dailyNewsToggle != null) {
				dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
			}
		}
	}
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the fragment is recreated.
		outState.putInt(
				"selected_navigation_drawer_position",
				selectedPosition);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);
		setHasOptionsMenu(true);
		setupViews();
		// Registers this fragment as MainActivity's OnResultListener, so lock state changes
		// reported there reach onResult and update the toggle.
		mainActivity.setStateListener(this);
		return rootView;
	}

	/**
	 * Requires rootView from onCreateView. Every toggle gets its starting value before its
	 * listener is attached, so the initial setChecked calls cause no saves or service calls.
	 */
	public void setupViews() {
		TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
		// If the package lookup fails, the exception is swallowed and the version view keeps its
		// layout text.
		try {
			final PackageInfo pInfo = getContext()
					.getPackageManager().getPackageInfo(
							getContext().getPackageName(), 0);

			tvVersion.setText(getResources().getString(
					R.string.app_version)
					+ " "
					+ pInfo.versionName);
		} catch (final Exception ignored) {
		}
		LinearLayout llNavi = (LinearLayout) rootView
				.findViewById(R.id.llNavigation);
		LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
		LinearLayout llShare = (LinearLayout) rootView
				.findViewById(R.id.llShare);
		LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
		LinearLayout llFeedback = (LinearLayout) rootView
				.findViewById(R.id.llfeedback);
		LinearLayout llReportProblem = (LinearLayout) rootView
				.findViewById(R.id.ll_report_problem);
		LinearLayout llMoreApp = (LinearLayout) rootView
				.findViewById(R.id.llMoreApp);
		LinearLayout llLocation = (LinearLayout) rootView
				.findViewById(R.id.llLocation);
		LinearLayout llGetFullVersion = (LinearLayout) rootView
				.findViewById(R.id.ll_get_full_version);
		LinearLayout llWeatherRadar = (LinearLayout) rootView
				.findViewById(R.id.llWeatherRadar);
		LinearLayout llWeatherWidgets = (LinearLayout) rootView
				.findViewById(R.id.ll_weather_widgets);
		LinearLayout llUnitSettings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);

		fullVersionView = rootView
				.findViewById(R.id.rl_get_full_version);
		temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
		timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
		lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
		notificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
		ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
		dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
		hideBgToggle = (ToggleButton) rootView.findViewById(R.id.tg_hide_bg);

		// The radar row is hidden on releases before KitKat, so it can't be clicked there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			llWeatherRadar.setVisibility(View.GONE);
		}

		llLocation.setOnClickListener(this);
		llNavi.setOnClickListener(this);
		llHome.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llFeedback.setOnClickListener(this);
		llReportProblem.setOnClickListener(this);
		llRate.setOnClickListener(this);
		llMoreApp.setOnClickListener(this);
		llGetFullVersion.setOnClickListener(this);
		llWeatherRadar.setOnClickListener(this);
		llWeatherWidgets.setOnClickListener(this);
		llUnitSettings.setOnClickListener(this);


		// A Gson TypeToken gives the generic Type used to read the stored Settings object. A new
		// Settings with its defaults stands in when nothing is stored.
		final Type type = new TypeToken<Settings>() {
		}.getType();
		Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", type, getContext());
		if(settings == null){
			settings = new Settings();
		}
		// Chooses where the toggles read from: the separate preference keys when true, the
		// Settings object when false. It is final and captured by the listeners, so when it is
		// false the temperature and time format toggles change only on screen and nothing is
		// saved.
		final boolean isRemember = Boolean.parseBoolean(preferenceHelper
				.getStringKey("KEY_REMEMBER", getActivity()));

		// The ongoing value set here is always replaced by one of the two branches below. Only the
		// clickable state of the notification toggle keeps the result of this check.
		if (notificationChecker.isNotificationEnabled()) {
			notificationToggle.setClickable(true);
			ongoingNotificationToggle.setChecked(true);
		} else {
			notificationToggle.setClickable(false);
			ongoingNotificationToggle.setChecked(false);
		}

		if(isRemember) {
			timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper
					.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
			temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper
					.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
			notificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));

			ongoingNotificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper
					.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
			lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
		}else {
			timeFormatToggle.setChecked(settings.isTimeFormat12);
			temperatureToggle.setChecked(settings.isTemperatureF);
			notificationToggle.setChecked(settings.isDailyNotification);
			ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
			lockScreenToggle.setChecked(settings.isLockScreen);
		}

		// Saves "true" or "false" as a string. It restarts the ongoing notification service only
		// if that toggle is on, then refreshes widgets and tells the temperature unit notifier.
		temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isRemember) {
				if (isChecked) {
					preferenceHelper
							.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
				} else {
					preferenceHelper
							.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
				}
				if(ongoingNotificationToggle.isChecked()){
					AlarmScheduler.startNotificationService(getContext());
				}
				WeatherUtils.updateWidgets(getContext());
				WeatherConstants.temperatureUnitNotifier.onSettingsChanged();
			}
		});

		// Same steps as the temperature listener, except the clock notifier is told before the
		// notification service restarts.
		timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isRemember) {
				if (isChecked) {
					preferenceHelper
							.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
				} else {
					preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
				}
				WeatherUtils.updateWidgets(getContext());
				WeatherConstants.clockNotifier.onTimeFormatChanged();
				if(ongoingNotificationToggle.isChecked()){
					AlarmScheduler.startNotificationService(getContext());
				}
			}
		});

		// A change made from code while the flag is set is swallowed, and the flag is cleared.
		// Unchecking defers to a confirmation dialog. Checking with overlay permission saves,
		// notifies and starts the service; without permission it requests it.
		lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(suppressToggleEvents){
				suppressToggleEvents = false;
				return;
			}
			if (!isChecked) {
				confirmLockScreenOff();
			} else if (WeatherUtils.hasOverlayPermission(getActivity())) {
				preferenceHelper
						.saveBooleanSPR(
								"KEY_LOCK_SCREEN", true, getActivity());
				lockStateListener.onResult(true,
						"LOCK_SETTINGS");
				startLockScreen();
			} else {
				// KEY_LOCK_SCREEN is not saved on this path and the toggle stays checked. The flag
				// stays set, so the next lock toggle change of any origin is swallowed.
				suppressToggleEvents = true;
				RuntimePermissions.requestOverlayPermission(getActivity());
			}
		});
		notificationToggle
				.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// With system notifications off, only a toast is shown; the stored value is
					// left as it was while the toggle keeps its new state.
					if (notificationChecker.isNotificationEnabled()) {
						if (isChecked) {
							AlarmScheduler.scheduleDailyAlarms(getContext());
							preferenceHelper
									.saveStringSPR(
											"KEY_NOTIFICATION",
											"true", getActivity());
						} else {
							AlarmScheduler.cancelDailyAlarms(getContext());
							preferenceHelper
									.saveStringSPR(
											"KEY_NOTIFICATION",
											"false", getActivity());
						}
					} else {
						Toast.makeText(
								getActivity(),
								R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
					}
		});

		// Starts or cancels the ongoing notification and saves the matching boolean, but only when
		// system notifications are enabled.
		ongoingNotificationToggle
				.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if(notificationChecker.isNotificationEnabled()){
						if (isChecked) {
							AlarmScheduler.startNotificationService(getContext());
							preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
						}else {
							AlarmScheduler.cancelOngoingNotification(getContext());
							preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
						}
					}else {
						Toast.makeText(
								getActivity(),
								R.string.txt_enable_notification, Toast.LENGTH_LONG).show();

					}
				});

		// Saves the choice and then has the background notifier update, so the notifier reads the
		// new value.
		hideBgToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked){
				preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
			}else{
				preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
			}
			WeatherConstants.backgroundNotifier.update();
		});


		// Turning on enables news and asks MainActivity for its overlay permission dialog. Turning
		// off acts only while news is enabled. If MainActivity's openSettings is set, news is
		// disabled directly and that field is cleared; otherwise the user confirms in
		// showTurnOffNewsDialog.
		dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {

			if(isChecked){
				if(!WeatherNewsHelper.isWeatherNewsEnabled(getContext())){
					WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
					((MainActivity)getContext()).showOverlayPermissionDialog(false);
				}
			}else {
				if(WeatherNewsHelper.isWeatherNewsEnabled(getContext())){
					if(((MainActivity)getContext()).openSettings){
						WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
						// The toggle is already unchecked at this point, so this call changes
						// nothing.
						dailyNewsToggle.setChecked(false);
						((MainActivity)getContext()).openSettings = false;
					}else {
						showTurnOffNewsDialog();
					}
				}
			}
		});

		hideFullVersionIfNeeded();
	}

	/**
	 * The toggle is checked again first, so it shows on unless the user confirms; its listener
	 * sees news still enabled and does nothing. In the turn-off action, news is disabled before
	 * unchecking. With the order swapped, the listener would find news enabled and open this
	 * dialog again.
	 */
	public void showTurnOffNewsDialog(){
		dailyNewsToggle.setChecked(true);
		new MaterialDialog.Builder(getContext())
				.title(R.string.lbl_daily_weather_news)
				.content(R.string.lbl_confirm_turn_off_weather_news)
				.negativeText(R.string.txt_turn_off)
				.onNegative((dialog, which) -> {
					WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
					dailyNewsToggle.setChecked(false);	
				})
				.positiveText(R.string.txt_keep)
				.build()
				.show();
	}
	/**
	 * Depends on fullVersionView, which setupViews assigns.
	 */
	public void hideFullVersionIfNeeded() {
		if(AppConfig.isFullVersion) {
			fullVersionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a toast, starts ServiceLockScreen, and asks for phone state permission only when it is
	 * missing.
	 */
	private void startLockScreen() {
		Toast.makeText(getContext(),
				R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
		final Intent serviceIntent = new Intent(getActivity(),
				ServiceLockScreen.class);
		getActivity().startService(serviceIntent);
		if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
			PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
		}
	}

	/**
	 * The dialog can't be cancelled, so the user must choose. Turning off stops the service, saves
	 * false and notifies lockStateListener. Keeping it rechecks the toggle with the flag set, so
	 * the listener swallows that change and doesn't start the service again.
	 */
	private void confirmLockScreenOff() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getContext());

		alertDialogBuilder.setMessage(R.string.txt_off_lock_screen);

		alertDialogBuilder.setPositiveButton(
				getContext().getString(R.string.txt_turn_off),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						getActivity().stopService(
								new Intent(getActivity(),
										ServiceLockScreen.class));
						preferenceHelper
								.saveBooleanSPR(
										"KEY_LOCK_SCREEN",
										false, getActivity());
						lockStateListener.onResult(false,
								"LOCK_SETTINGS");

					}
				});

		alertDialogBuilder.setNegativeButton(
				getContext().getString(R.string.txt_keep),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						suppressToggleEvents = true;
						lockScreenToggle.setChecked(true);
					}
				});

		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.show();

	}
	/**
	 * Removes any fragment tagged "dialog" and adds the transaction to the back stack. The same
	 * transaction is handed to show() 500 ms later on a Handler bound to the calling thread's
	 * looper.
	 */
	private void showUnitSettingsDialog(){

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.addToBackStack(null);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				UnitSettingsDialog.newInstance().show(transaction, "dialog");
			}
		},500);
	}

	private void closeDrawer(){
		if(drawerLayout != null){
			// drawerView must be the view found in setUp, or closeDrawer can't match it to a
			// drawer.
			drawerLayout.closeDrawer(drawerView);
		}
	}
	@Override
	public void onClick(final View v) {
		// Most rows close the drawer first and then act; home closes it after selecting.
		switch (v.getId()) {

		case R.id.llHome:
			selectItem(1, true);
			closeDrawer();
			break;
		case R.id.llShare:
			closeDrawer();
			AppIntents.shareApp(getActivity());
			break;

		case R.id.llRate:
			closeDrawer();
			WeatherUtils.rateApp(getContext());
			break;

		case R.id.llMoreApp:
			closeDrawer();
			AppIntents.openMoreApps(getContext());
			break;

		case R.id.ll_report_problem: {
			closeDrawer();
			// The subject is the resource text, a space, WeatherConstants.emptyString and a fixed
			// suffix; the body is a hint string resource.
			final String subject = getString(R.string.report_incorrect_st)
					+ " "
					+ WeatherConstants.emptyString
					+ "8.00";

			final String body = getString(R.string.report_hint_str);
			EmailSender.sendEmail(getContext(),
					WeatherConstants.supportEmail, subject, body);
		}
			break;

		case R.id.llfeedback: {
			closeDrawer();
			final String subject = getString(R.string.feedback_mail_sub_str)
					+ " "
					+ WeatherConstants.emptyString
					+ "8.00";

			final String body = getString(R.string.feedback_hint_str);

			EmailSender.sendEmail(getContext(),
					WeatherConstants.supportEmail, subject, body);
		}
			break;

		case R.id.ll_get_full_version:
			closeDrawer();
			AppIntents.openProApp(getContext());
			break;

		case R.id.ll_weather_widgets:
			closeDrawer();
			startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
			break;

		case R.id.llLocation:
			closeDrawer();
			// Locks the drawer closed before selecting position 0. Nothing in this class unlocks
			// it again.
			drawerLayout
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			selectItem(0, true);
			break;

		case R.id.llWeatherRadar:
			closeDrawer();
			if (getContext() instanceof MainActivity) {
				((MainActivity) getContext()).openRadar();
			}
			break;
		// With no break, this case falls through to default, which only breaks.
		case R.id.ll_unit_settings:
			closeDrawer();
			showUnitSettingsDialog();
		default:
			break;
		}
	}


	/**
	 * fragmentId must identify a view in the activity's layout. The toggle's overrides return
	 * early when the fragment is no longer added, because getActivity would then give nothing to
	 * invalidate.
	 */
	public void setUp(final int fragmentId, final DrawerLayout drawerLayout, final Toolbar toolbar) {
		drawerView = getActivity().findViewById(fragmentId);
		NavigationDrawerFragment.drawerLayout = drawerLayout;
		drawerToggle = new ActionBarDrawerToggle(getActivity(),
				drawerLayout, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {

			@SuppressWarnings("deprecation")
			@Override
			public void onDrawerClosed(final View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onDrawerOpened(final View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				// Writes the preference only on the first open, using apply so the write happens
				// in the background.
				if (!drawerLearned) {
					drawerLearned = true;
					PreferenceManager.getDefaultSharedPreferences(
							getActivity())
							.edit()
							.putBoolean(
									"navigation_drawer_learned",
									true).apply();
				}

				getActivity()
						.supportInvalidateOptionsMenu();
			}
		};

		// Posted to the drawer's message queue, so it runs after the current work. It hides the
		// drawer indicator and syncs the toggle with the drawer's open or closed state.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.setDrawerIndicatorEnabled(false);
				drawerToggle.syncState();
			}
		});

	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			navigationCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so selectItem won't call a detached activity; selectItem checks for null.
		navigationCallbacks = null;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The drawer toggle handles the item first; only items it doesn't consume reach the
		// default handling.
		return drawerToggle.onOptionsItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Records the position for saved state, closes the drawer only when asked and it exists, then
	 * tells the host. For example, the home row calls it with (1, true).
	 */
	public void selectItem(final int position, final boolean closeDrawer) {
		selectedPosition = position;
		if (drawerLayout != null && closeDrawer) {
			drawerLayout.closeDrawer(drawerView);
		}
		if (navigationCallbacks != null) {
			navigationCallbacks.onDrawerItemSelected(position);
		}
	}

	@Override
	public void onResult(final boolean state, final String channel) {
		suppressToggleEvents = true;
		lockScreenToggle.setChecked(state);
		suppressToggleEvents = false;
		this.lockReason = channel;
	}

	@Override
	public void updateDateText() {
		super.updateDateText();
	}

	@Override
	public void onUnitsChanged() {
		super.onUnitsChanged();
		// Resyncs from the stored string. If the value differs and remembering is on, the listener
		// saves the same value again and refreshes widgets and notifiers.
		temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper
				.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
	}

	@Override
	public void updateSunTimes() {
		super.updateSunTimes();
		// Resyncs the time format toggle from the stored string; the listener's side effects apply
		// as with the temperature toggle.
		timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper
				.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
	}
}
