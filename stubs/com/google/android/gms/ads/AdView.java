/* Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/** A grey banner; loadAd reports back on the main thread: loaded, or failed with MobileAds.failLoadsWithCode. */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, nothing is fetched and no ad size or unit id is checked. The outcome is
     * fixed when loadAd is called.
     */
    public void loadAd(AdRequest request) {
        final int code = MobileAds.failLoadsWithCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (code != 0) listener.onAdFailedToLoad(new LoadAdError(code, "stand-in load failure"));
                else listener.onAdLoaded();
            }
        });
    }
}
