/*
 * Stand-in for the renamed HTTP response of the bundled HTTP client (not served under this name).
 * It keeps the status code the server answered.
 */
package be;

public final class g0_2 {

    private final int code;

    g0_2(int code) {
        this.code = code;
    }

    /** True for a 2xx status. */
    public boolean r0() {
        return code >= 200 && code < 300;
    }
}
