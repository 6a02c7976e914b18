package com.mibetec.live.weather.forecast.weather.radar.util;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Builds the ads and starts loading them; the listener hears how loading went.
 */
public final class AdHelper {

    private static AdView createBanner(Context context, AdSize size, AdListener listener) {
        AdView banner = new AdView(context);
        banner.setAdSize(size);
        banner.setAdListener(listener);
        banner.loadAd(buildAdRequest(context));
        return banner;
    }

    public static AdView createDefaultBanner(Context context, AdListener listener) {
        return createBanner(context, AdSize.BANNER, listener);
    }

    public static AdView createPageBanner(Context context, AdListener listener) {
        return createBanner(context, AdSize.LARGE_BANNER, listener);
    }

    public static AdView createMediumBanner(Context context, AdListener listener) {
        return createBanner(context, AdSize.MEDIUM_RECTANGLE, listener);
    }

    /**
     * 320x100, the height the news card keeps free.
     */
    public static AdView createWeatherNewsBanner(Context context, AdListener listener) {
        return createBanner(context, AdSize.LARGE_BANNER, listener);
    }

    public static InterstitialAd createOpenAppInterstitial(Context context, AdListener listener) {
        InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdListener(listener);
        interstitial.loadAd(buildAdRequest(context));
        return interstitial;
    }

    public static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    /**
     * Moves banner from wherever it is shown into container, in place of what that held. Either
     * may be null (no ad made, or no screen), and then nothing changes.
     */
    public static void attachBanner(ViewGroup container, AdView banner) {
        if (container == null || banner == null) {
            return;
        }
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        container.removeAllViews();
        container.addView(banner);
    }
}
