/*
 * Checks three device modules as the engine reaches them by name. A text set by the game must land
 * in the system clipboard. Build data must answer the package checksum and the version name and
 * code. Haptics must report vibrator presence and the API level, and turn effect requests into
 * vibrator calls. Each test starts the app with `Engine.start` and reads what Robolectric's
 * shadows recorded.
 */
package gms.haptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.ralvilor.rt.AppActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.cocos2dx.lib.Engine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/** Clipboard, build data and haptics, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {

    @Test
    public void clipboardSet() {
        // The clipboard is read back from the activity's own `ClipboardManager`, so the test
        // passes only if the module wrote to that system service.
        AppActivity activity = Engine.start(true).get();
        Engine.call("Clipboard_set", "{\"value\":\"code 42\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // The checksum is the device's, here the SHA-256 of the package file that the build makes.
    @Test
    public void buildData() throws Exception {
        Engine.start(true);
        StringBuilder hex = new StringBuilder();
        // Builds the expected value as lowercase hex, two digits per byte. For example, byte
        // `0x0a` gives "0a". A negative byte such as `-11` gives "f5", because `Formatter` adds
        // 256 to negative `Byte` values for `%x`.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get("target/resources.ap_")))) {
            hex.append(String.format("%02x", b));
        }
        // The checksum and the two version values sit under a nested `"result"` key inside the
        // reply's `"result"` object.
        assertEquals(hex.toString(), Engine.call("BuildData_getAppCheckSum", "{}").getJSONObject("result").get("result"));
        assertEquals("1.0", Engine.call("BuildData_getVersionName", "{}").getJSONObject("result").get("result"));
        assertEquals("1", Engine.call("BuildData_getVersionCode", "{}").getJSONObject("result").get("result"));
    }

    @Test
    public void haptics() throws Exception {
        AppActivity activity = Engine.start(true).get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        JSONObject info = Engine.call("HapticFeedback_getDeviceInfo", "{}").getJSONObject("result");
        assertTrue(info.getBoolean("hasVibrator"));
        // 35 is the SDK level this Robolectric run simulates, which the module reports as
        // `apiLevel`.
        assertEquals(35, info.getInt("apiLevel"));

        // Type 6 must become a waveform. Android reads such a pattern as alternating off and on
        // times starting with a wait, so this one is 0 ms off, 40 on, 80 off and 160 on. The test
        // passes an intensity of 1.7, above 1.0.
        Engine.call("HapticFeedback_generateEffect", "{\"type\":6,\"intensity\":1.7}");
        assertArrayEquals(new long[]{0, 40, 80, 160}, vibrator.getPattern());
        // Type 2 at intensity 0.5 gives a single 30 ms vibration. The type given as the string
        // "strong" gives the predefined `EFFECT_CLICK`.
        Engine.call("HapticFeedback_generateEffect", "{\"type\":2,\"intensity\":0.5}");
        assertEquals(30, vibrator.getMilliseconds());
        Engine.call("HapticFeedback_generateEffect", "{\"type\":\"strong\"}");
        assertEquals(VibrationEffect.EFFECT_CLICK, vibrator.getEffectId());
    }
}
