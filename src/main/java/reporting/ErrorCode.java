/*
 * Codes that ErrorFactory puts in front of an exception's message.
 */
package reporting;

/**
 * Names the operation that failed.
 */
public enum ErrorCode
{
    FAILED_EXTRACT_ENCRYPTED_DATA,
    FAILED_STORE_ENCRYPTED_DATA
}
