/*
 * Types passed to ErrorReporter, whose names become the log message.
 */
package reporting;

/**
 * Kinds of reported errors.
 */
public enum ErrorType
{
    ENCRYPTION_EXCEPTION
}
