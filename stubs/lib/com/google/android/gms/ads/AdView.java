// Stand-in for Google Mobile Ads' AdView (ad service, not served here): an empty FrameLayout in which no ad
// ever loads; loadAd makes the listener hear onAdFailedToLoad, and destroy has nothing to free. The size is taken
// and not used.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.fail(adListener);
    }

    public void destroy() {
    }
}
