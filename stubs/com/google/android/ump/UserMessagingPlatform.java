/* Stand-in for the User Messaging Platform (not served here): consent is never required, so no form is shown. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    /** Consent info that is updated on the main thread and never requires a form. */
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            // Always succeeds without a network request. The parameters and the failure listener
            // are never used, and the status stays NOT_REQUIRED.
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    final OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        success.onConsentInfoUpdateSuccess();
                    }
                });
            }

            public boolean isConsentFormAvailable() {
                return false;
            }

            public int getConsentStatus() {
                return ConsentStatus.NOT_REQUIRED;
            }
        };
    }

    /** A form that is dismissed as soon as it is shown. */
    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener success,
            OnConsentFormLoadFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                success.onConsentFormLoadSuccess(new ConsentForm() {
                    public void show(Activity activity, OnConsentFormDismissedListener listener) {
                        // No form appears: the dismiss callback runs at once, inside show, with a
                        // null error.
                        listener.onConsentFormDismissed(null);
                    }
                });
            }
        });
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
