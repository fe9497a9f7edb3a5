/*
 * Stand-in for the renamed HTTP request of the bundled HTTP client (not served under this name).
 * It keeps the URL and method the builder is given; c0_2 sends it with the JDK's HTTP client.
 */
package be;

public final class e0_2 {

    final String url;
    final String method;

    e0_2(a_2 builder) {
        this.url = builder.url;
        this.method = builder.method;
    }

    /** Request builder: B(url), p() for a HEAD request, b() builds. */
    public static final class a_2 {
        String url;
        String method = "GET";

        public a_2 B(String url) {
            this.url = url;
            return this;
        }

        public a_2 p() {
            this.method = "HEAD";
            return this;
        }

        public e0_2 b() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new e0_2(this);
        }
    }
}
