/*
 * Sets up device state through Robolectric shadows and checks the DeviceInfo bridge answers. It
 * covers system and locale values, screen and notch geometry, audio output and volume, and the
 * advertising and app-set ids.
 */
package gms.deviceInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.Surface;
import android.view.ViewRootImpl;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.ralvilor.rt.AppActivity;

import java.util.Arrays;
import java.util.TimeZone;

import org.cocos2dx.lib.Engine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static Object get(String name) throws Exception {
        // The bridge answer nests the value as {"result":{"result":value}}, so it is unwrapped
        // twice.
        return Engine.call(name, "{}").getJSONObject("result").get("result");
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void systemValues() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is global to the JVM, so it is restored in finally for later
        // tests.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            ShadowBuild.setManufacturer("Acme");
            ShadowBuild.setModel("X1");
            ShadowBuild.setVersionRelease("15");
            // With Robolectric's 4096-byte blocks, the 262144 available blocks make 1 GiB,
            // reported as 1024, so free space is counted in MiB from available blocks; the 270000
            // free blocks would give 1054 instead.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300000, 270000, 262144);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            // 3000 << 20 bytes is 3000 MiB of total memory, which the code rates as "low".
            memory.totalMem = 3000L << 20;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_EMERGENCY);
            AppActivity activity = Engine.start(true).get();
            // The operator name is set on the started activity's TelephonyManager after start, so
            // the carrier is read at call time.
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Net1");

            assertEquals("Acme X1", get("DeviceInfo_getModel"));
            assertEquals("15", get("DeviceInfo_getSystemVersion"));
            // The fr-rCA qualifier yields fr_CA here but the tag form fr-CA in the
            // preferred-language list.
            assertEquals("fr_CA", get("DeviceInfo_getLocale"));
            assertEquals("CA", get("DeviceInfo_getCountryCode"));
            assertEquals("fr", get("DeviceInfo_getLanguageCode"));
            assertEquals("Net1", get("DeviceInfo_getCarrierName"));
            // Asia/Kolkata is UTC+5:30, written as +0530.
            assertEquals("+0530", get("DeviceInfo_getTimeZone"));
            assertEquals(1024, get("DeviceInfo_getFreeSpace"));
            assertEquals("[\"fr-CA\"]", get("DeviceInfo_getUserPreferredLanguages").toString());
            assertEquals("low", get("DeviceInfo_getDeviceTier"));
            assertEquals(true, get("DeviceInfo_isCriticalTemperature"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @Config(qualifiers = "large-land")
    public void screen() throws Exception {
        AppActivity activity = Engine.start(true).get();
        // Rotation and cutout are set after start; Engine.idle lets the inset change reach the
        // activity before the values are read.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        // The cutout is a 90-pixel inset on the right edge, with its bounding rectangle running
        // from x 1190 to 1280.
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 0, 90, 0), null, null, new Rect(1190, 300, 1280, 420), null));
        root.getInsetsController().onStateChanged(state);
        Engine.idle();

        assertEquals(true, get("DeviceInfo_isTablet"));
        assertEquals(true, get("DeviceInfo_isNotchLeft"));
        // The notch size equals the 90-pixel cutout inset.
        assertEquals(90, get("DeviceInfo_notchSize"));
        JSONObject insets = Engine.call("DeviceInfo_getSafeInsets", "{}").getJSONObject("result");
        // Compared as text, so the answer's key order matters as well as its values.
        assertEquals("{\"hasInsets\":true,\"bottom\":0,\"left\":0,\"right\":90,\"top\":0}", insets.toString());
    }

    @Test
    public void audio() throws Exception {
        Engine.start(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio).setOutputDevices(Arrays.asList(speaker));
        // With a music stream maximum of 15, volume 3 is 3 / 15 = 20 percent.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        assertEquals(false, get("DeviceInfo_isHeadphonesConnected"));
        assertEquals(20.0, ((Number) get("DeviceInfo_getVolumeLevel")).doubleValue(), 0.001);
        AudioDeviceInfo a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        shadowOf(audio).setOutputDevices(Arrays.asList(speaker, a2dp));
        // Adding a Bluetooth A2DP output flips the answer, so outputs are read again on each call.
        assertEquals(true, get("DeviceInfo_isHeadphonesConnected"));
    }

    private static void awaitIdfa(String expected) throws Exception {
        // The id arrives asynchronously; this polls up to 100 times, 20 ms apart, about 2 seconds,
        // before the final assert reports the last value.
        for (int i = 0; i < 100 && !expected.equals(get("DeviceInfo_getIDFA")); i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, get("DeviceInfo_getIDFA"));
    }

    @Test
    public void ids() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);
        // With tracking not limited, the expected id still comes from AdvertisingIdClient, not
        // from this setting, when the engine is started with true.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "00000000-0000");
        Engine.start(true);
        // The app-set id is fetched here and compared with the bridge answer afterwards.
        Task<AppSetIdInfo> appSet = AppSet.getClient(app).getAppSetIdInfo();
        awaitIdfa(AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
        assertEquals(appSet.getResult().getId(), get("DeviceInfo_getAppSetId"));
    }

    // Tracking not limited but no advertising_id setting: the id comes from Play services.
    @Test
    public void idfaFromPlayServicesWhenSecureIdMissing() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);
        Engine.start(true);
        awaitIdfa(AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
    }

    @Test
    public void idfaFromSecureSettingsWithoutPlayServices() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "5e1f-a7");
        // Started with false, the id is expected to equal the advertising_id secure setting.
        Engine.start(false);
        awaitIdfa("5e1f-a7");
    }
}
