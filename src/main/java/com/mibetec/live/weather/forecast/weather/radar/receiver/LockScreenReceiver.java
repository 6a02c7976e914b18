/*
 * Decides on each broadcast whether the LockScreen service should run. If the lock-screen
 * preference is off, it stops the lock screen and returns at once. Otherwise, when phone-state
 * permission is granted, it records the call state in two flags. It then always stops LockScreen
 * and restarts it only if all of these hold: the network is up, the action is screen-on or
 * boot-completed, no call is ringing or off-hook, KEY_LOCK_SCREEN is true, and at least one
 * address is saved. Every other path calls WeatherUtils.stopLockScreen.
 */
package com.mibetec.live.weather.forecast.weather.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mibetec.live.weather.forecast.weather.radar.util.PermissionHelper;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.mibetec.live.weather.forecast.weather.radar.database.ApplicationModules;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.service.LockScreen;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Call-state flags set in onReceive. They change only when phone-state permission is granted;
     * otherwise they keep whatever earlier broadcasts to this same object set, which is false on a
     * new instance.
     */
    public volatile boolean callRinging = false;
    public volatile boolean callOffHook = false;

    public LockScreenReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The global switch is checked first, so a disabled feature skips the call-state and
        // network checks entirely.
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.stopLockScreen(context);
            return;
        }

        String action = intent.getAction();

        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  //TelephonyManager object
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    callRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    callOffHook = true;
                    // Answering a ringing call moves it off-hook, so the ringing flag is cleared
                    // here.
                    callRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    callOffHook = false;
                    callRinging = false;
                    break;
            }
        }
        // The service is stopped on every enabled broadcast before any start decision, so only the
        // start branch below can bring it back; for example, ACTION_SCREEN_OFF leaves it stopped.
        Intent lockScreen = new Intent(context, LockScreen.class);
        context.stopService(lockScreen);

        if (WeatherUtils.isNetworkAvailable(context)) {
            // For example, ACTION_SCREEN_ON during a ringing call falls to the else branch and the
            // lock screen stays stopped.
            if ((action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED)) && !callOffHook && !callRinging) {

                boolean isReceiverEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
                if (isReceiverEnabled) {
                    try {
                        // With no saved addresses the service stays stopped; an exception while
                        // reading the list is only logged.
                        if (!ApplicationModules.getAddressList(context).isEmpty())
                            context.startService(lockScreen);
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                } else {
                    WeatherUtils.stopLockScreen(context);
                }
            } else {
                WeatherUtils.stopLockScreen(context);
            }
        } else {
            WeatherUtils.stopLockScreen(context);
        }
    }
}
