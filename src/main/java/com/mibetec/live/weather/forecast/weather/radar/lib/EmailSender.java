/*
 * Shows a rate prompt and sends feedback mail. The prompt is gated on two values in
 * com.utility.SharedPreference: "LAUNCH_COUNT", which LibraryInitializer.init raises by one on
 * each call, and "RATE_PROMPT_DONE", which each of the three buttons sets. Closing the dialog in
 * any way sets the static exit flag that isExitReady reports.
 */
package com.mibetec.live.weather.forecast.weather.radar.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

/**
 * Feedback mail and the rate prompt shown when the user leaves the app.
 */
public final class EmailSender {
    /**
     * Volatile so that a value set in a dialog callback is seen by reads on other threads.
     */
    private static volatile boolean exitReady = false;

    public static boolean isExitReady() {
        return exitReady;
    }

    public static void setExitReady(boolean ready) {
        exitReady = ready;
    }

    /**
     * Shown once the app has been opened at least minLaunches times, until the user rates, writes
     * or declines. However the prompt closes, exit is then ready. Returns false when nothing is shown.
     */
    public static boolean showRatePrompt(final Activity activity, int minLaunches, final String supportEmail, final String appName) {
        // With minLaunches 3, launch counts 1 and 2 return false, and a count of 3 shows the
        // prompt.
        if (SharedPreference.getBoolean(activity, "RATE_PROMPT_DONE", false)
                || SharedPreference.getInt(activity, "LAUNCH_COUNT", 0) < minLaunches) {
            return false;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage(R.string.lbl_rate_message)
                .setPositiveButton(R.string.lbl_rate_app, (d, which) -> {
                    SharedPreference.setBoolean(activity, "RATE_PROMPT_DONE", true);
                    WeatherUtils.rateApp(activity);
                })
                .setNeutralButton(R.string.lbl_send_feedback, (d, which) -> {
                    SharedPreference.setBoolean(activity, "RATE_PROMPT_DONE", true);
                    sendEmail(activity, supportEmail, appName, "");
                })
                .setNegativeButton(R.string.lbl_no_thanks, (d, which) ->
                        SharedPreference.setBoolean(activity, "RATE_PROMPT_DONE", true))
                .create();
        // This also fires when the dialog is closed with back, which sets no done flag, so the
        // prompt comes back on a later call.
        dialog.setOnDismissListener(d -> setExitReady(true));
        dialog.show();
        return true;
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a mail app the error is only logged.
            DebugLog.loge(e);
        }
    }
}
