/* Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** A rewarded video that plays at once: show() reports shown, rewards, then dismisses, on the main thread. */
public class RewardedAd {
    private FullScreenContentCallback callback;
    /** How many times show() was called; read by tests. */
    public static int shown = 0;

    /**
     * Nothing is fetched here and the unit id and request are ignored, unlike the SDK.
     */
    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback loadCallback) {
        final int code = MobileAds.failLoadsWithCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (code != 0) loadCallback.onAdFailedToLoad(new LoadAdError(code, "stand-in load failure"));
                else loadCallback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Plays nothing and can be shown again. One posted task reports shown, then the reward, then
     * dismissed, so the reward always comes.
     */
    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        shown++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (callback != null) callback.onAdShowedFullScreenContent();
                listener.onUserEarnedReward(new RewardItem() {});
                if (callback != null) callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
