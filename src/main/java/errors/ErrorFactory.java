/*
 * Builds exceptions that carry an ErrorCode in their message.
 */
package errors;

import reporting.ErrorCode;

/**
 * Tags an exception with the code of the operation that failed.
 */
public final class ErrorFactory
{
    private ErrorFactory()
    {
    }

    // The message names the code; the original exception is kept as the cause
    public static Exception create(Exception cause, ErrorCode code)
    {
        // For FAILED_STORE_ENCRYPTED_DATA and an IOException with message "x", the message reads
        // "FAILED_STORE_ENCRYPTED_DATA: java.io.IOException: x".
        return new Exception(code.name() + ": " + cause, cause);
    }
}
