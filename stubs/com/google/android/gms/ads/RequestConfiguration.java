/* Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls. */
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_MA = "MA";
    public static class Builder {
        /**
         * The rating is dropped here, unlike the SDK, which keeps it.
         */
        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
