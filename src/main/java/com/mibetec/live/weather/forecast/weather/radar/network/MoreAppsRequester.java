/*
 * Fetches the promoted-apps list with one request and listens for the reply itself. On success it
 * parses the body as JSON, takes the string under "moreapp" and passes it to
 * AppIntents.saveMoreAppsInfo. Failures and parse errors are only logged, and nothing goes back to
 * the caller.
 */
package com.mibetec.live.weather.forecast.weather.radar.network;

import android.content.Context;

import com.mibetec.live.weather.forecast.weather.radar.util.AppIntents;
import com.utility.DebugLog;

import org.json.JSONObject;

public class MoreAppsRequester implements ResponseListener {
    private Context context;

    public MoreAppsRequester(Context context) {
        this.context = context;
    }

    public void fetchMoreApps() {

        if (context != null) {
            // With a null context nothing is sent.
            new NetworkClient().requestWithContext(context, "http://linkapp.example/moreapp.php?app_id=com.mibetec.live.weather.forecast.weather.radar", "com.mibetec.live.weather.forecast.weather.radarMORE_APPS_API", false, this);

        }
    }

    @Override
    public void onResult(boolean success, Object response) {
        if (context != null) {
            if (success) {
                try {
                    // A body that is not JSON or lacks "moreapp" throws here and is caught below,
                    // so saveMoreAppsInfo is not called.
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    String moreApps = jsonObject.getString("moreapp");
                    DebugLog.loge(moreApps);
                    AppIntents.saveMoreAppsInfo(context, moreApps);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            } else {
                DebugLog.loge(response);
            }
        }
    }
}
