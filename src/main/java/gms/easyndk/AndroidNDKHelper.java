/*
 * Keeps a single static receiver reference, shared by every caller and replaced by each call to
 * setNDKReceiver.
 */
package gms.easyndk;

/**
 * Holds the object that messages from the engine are delivered to.
 */
public class AndroidNDKHelper {

    private static Object _receiver;

    /**
     * A later call replaces the earlier receiver, so the newest activity gets the messages.
     */
    public static void setNDKReceiver(Object receiver) {
        _receiver = receiver;
    }
}
