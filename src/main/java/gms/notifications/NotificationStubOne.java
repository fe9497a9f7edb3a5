/*
 * Declares an empty abstract class with no members or behavior.
 */
package gms.notifications;

public abstract class NotificationStubOne {
}
