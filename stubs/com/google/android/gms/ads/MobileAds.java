/* Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** 0: every banner and rewarded ad loads. Any other value makes each load fail with that code; only a test sets it. */
    public static int failLoadsWithCode = 0;
    public static boolean initialized = false;

    public static void initialize(Context context) {
        initialized = true;
    }

    /**
     * Ignored here; the SDK applies this configuration to later requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
