/*
 * Stand-in for the desugared-library runtime class that Android builds generate; it hands on to
 * java.util.Objects.
 */
package j$.util;

public final class Objects {
    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        return java.util.Objects.requireNonNull(obj);
    }
}
