/*
 * Stand-in for the User Messaging Platform's form error (the consent SDK can't be had here): an
 * error code and a message.
 */
package com.google.android.ump;

public class FormError {

    /** Error codes the stand-in reports. */
    public static final class ErrorCode {
        /**
         * Only this code is defined here; the SDK also has codes for internal, internet and
         * time-out errors.
         */
        public static final int INVALID_OPERATION = 3;

        private ErrorCode() {
        }
    }

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
