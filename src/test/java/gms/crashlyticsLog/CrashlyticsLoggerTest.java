/*
 * Checks that the Crashlytics bridge functions pass log lines, exceptions and custom keys to
 * FirebaseCrashlytics, and that an exception record missing a required field sends nothing.
 */
package gms.crashlyticsLog;

import static org.junit.Assert.assertEquals;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.cocos2dx.lib.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsLoggerTest {

    private final FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();

    @Before
    public void setUp() {
        // Each test starts with a fresh engine; counts are read before each call so only the
        // entries that call adds are checked.
        Engine.start(true);
    }

    @Test
    public void logAndRecordException() {
        Engine.call("CrashlyticsLogger_log", "{\"message\":\"m1\"}");
        List<String> log = fc.getLog();
        assertEquals("m1", log.get(log.size() - 1));
        int before = fc.getExceptions().size();
        Engine.call("CrashlyticsLogger_recordException",
                "{\"domain\":\"dom\",\"code\":7,\"userInfo\":{\"k\":\"v\"}}");
        List<Throwable> ex = fc.getExceptions();
        assertEquals(before + 1, ex.size());
        assertEquals("dom", ex.get(before).getMessage());
        // The numeric code 7 is stored as the string "7", and each userInfo pair becomes its own
        // custom key.
        assertEquals("7", fc.getCustomKeys().get("code"));
        assertEquals("v", fc.getCustomKeys().get("k"));
    }

    @Test
    public void missingFieldSendsNoReport() {
        int before = fc.getExceptions().size();
        Engine.call("CrashlyticsLogger_recordException", "{\"code\":1}");
        Engine.call("CrashlyticsLogger_recordException", "{\"domain\":\"d\"}");
        // A record without a domain and one without a code both fail to reach Crashlytics.
        assertEquals(before, fc.getExceptions().size());
    }
}
