/*
 * Writes an error to the Android log at error level, with its stack trace.
 */
package reporting;

import android.util.Log;

/**
 * Reports errors to the log under their type.
 */
public final class ErrorReporter
{
    private static final String TAG = "ErrorReporter";

    private ErrorReporter()
    {
    }

    public static void report(ErrorType type, Exception error)
    {
        Log.e(TAG, type.name(), error);
    }
}
