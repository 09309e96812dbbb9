/* Stand-in for the User Messaging Platform (not served here): consent is never required, so no form is shown. */
package com.google.android.ump;

public class FormError {
    /**
     * The SDK's FormError also gives getErrorCode and getMessage; this one never reads its
     * message.
     */
    private final String message;

    public FormError(String message) {
        this.message = message;
    }
}
