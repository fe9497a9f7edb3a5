/*
 * Stand-in for the renamed HTTP client of the bundled HTTP client library (not served under this
 * name). It keeps the timeouts the builder is given and makes the real request with the JDK's
 * HttpURLConnection.
 */
package be;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public final class c0_2 {

    final int connectTimeoutMillis;
    final int readTimeoutMillis;

    c0_2(a_2 builder) {
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.readTimeoutMillis = builder.readTimeoutMillis;
    }

    /** A call of the request on this client. */
    public b_2 a(e0_2 request) {
        return new b_2(request);
    }

    /** Client builder: e() connect timeout, S() read timeout, c() builds. */
    public static final class a_2 {
        int connectTimeoutMillis = 10_000;
        int readTimeoutMillis = 10_000;

        public a_2 e(long timeout, TimeUnit unit) {
            connectTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        public a_2 S(long timeout, TimeUnit unit) {
            readTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        public c0_2 c() {
            return new c0_2(this);
        }
    }

    /** One request sent on the calling thread. */
    public final class b_2 {
        private final e0_2 request;

        b_2(e0_2 request) {
            this.request = request;
        }

        /** Sends the request and answers the status; a connection failure throws IOException. */
        public g0_2 execute() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setReadTimeout(readTimeoutMillis);
                connection.setRequestMethod(request.method);
                return new g0_2(connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        }
    }
}
