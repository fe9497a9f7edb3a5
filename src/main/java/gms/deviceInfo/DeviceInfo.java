/*
 * Collects device facts (CPU, memory, storage, locale, audio, display cutout, advertising and app
 * set IDs) and serves them to native code through named NativeBridge handlers that return JSON,
 * mostly under a "result" key. init fills the CPU and memory statics synchronously. The
 * advertising ID is looked up on a background thread, and the app set ID by a Play services
 * success listener. Handlers read those two statics as they stand, so they return empty strings
 * until the lookups finish. The public static getters return zero for CPU and memory until init
 * has run.
 */
package gms.deviceInfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import gms.nativeBridge.NativeBridge;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Both IDs start empty and keep that value if their lookup fails or never completes.
     */
    private static String advertID = "";
    private static String appSetID = "";

    private static final Runtime gRuntime = Runtime.getRuntime();
    /**
     * Total RAM in megabytes, set by init.
     */
    private static int gTotalDeviceMemory = 0;
    /**
     * Highest per-core maximum clock in MHz, or -1 when no core's frequency file could be read.
     */
    private static int gProcessorFreqMHz = 0;
    private static int gTotalProcessorCore = 0;

    public static int getDeviceProcessorCores() { return gTotalProcessorCore; }
    public static int getDeviceProcessorFreq() { return gProcessorFreqMHz; }
    public static int getDeviceRam() { return gTotalDeviceMemory; }
    /**
     * Bytes currently in use by the Java heap: allocated total minus free.
     */
    public static long getMemoryUsedJava() {
        return (gRuntime.totalMemory() - gRuntime.freeMemory());
    }

    public static int getUsedRam() {
        // Megabytes in use across the Java heap and the native heap, each truncated before adding;
        // e.g. 150.7 MB Java plus 80.9 MB native gives 150 + 80 = 230.
        return (int)(((gRuntime.totalMemory() - gRuntime.freeMemory()) / 1024 / 1024) + ((Debug.getNativeHeapAllocatedSize() / 1024 / 1024)));
    }

    /**
     * Reads each core's cpuinfo_max_freq file, which holds kHz, divides by 1000 and keeps the
     * largest; e.g. 2841600 gives 2841 MHz. Cores without the file are skipped. Any read or parse
     * error ends the scan and returns the maximum found so far, or -1.
     */
    private static int getProcessorFreqMHz() {
        int frequency = -1;
        try {
            for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                File source = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                if (!source.exists()) {
                    continue;
                }

                BufferedReader reader = new BufferedReader(new FileReader(source));
                int tempFrequency = Integer.parseInt(reader.readLine()) / 1000;
                reader.close();

                frequency = Math.max(frequency, tempFrequency);
            }
        } catch (Exception exception) {
        }
        return frequency;
    }

    /**
     * True only for the three most severe thermal states, critical, emergency and shutdown; lower
     * states and a missing power service give false.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean isCriticalTemperature(Context ctx)
    {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return false;
        int thermalStatus = pm.getCurrentThermalStatus();
        return thermalStatus == PowerManager.THERMAL_STATUS_CRITICAL
                || thermalStatus == PowerManager.THERMAL_STATUS_EMERGENCY
                || thermalStatus == PowerManager.THERMAL_STATUS_SHUTDOWN;
    }

    /**
     * Total RAM in megabytes from ActivityManager; e.g. 5,905,580,032 bytes / 1024 / 1024 = 5632.
     */
    public static int initTotalDeviceMemory(Activity activity) {
        ActivityManager actManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long totalMemory = memInfo.totalMem;

        return (int)(((totalMemory / 1024) / 1024));
    }

    /**
     * Any exception from the availability check is treated as unavailable.
     */
    private static boolean isGoogleServiceAvailable(Activity activity) {
        try {
            int availabilityResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            return availabilityResult == ConnectionResult.SUCCESS;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tries the secure settings first; that value is taken only when limit_ad_tracking is 0 and
     * advertising_id is non-null and lacks the run "000000". A missing setting throws
     * SettingNotFoundException and falls through to Play services. That step is skipped when Play
     * services is unavailable, and its ID is used only when limit ad tracking is off; otherwise
     * advertID keeps its value.
     */
    private static void requestIDFA(Activity activity) {
        try {
            ContentResolver cr = activity.getContentResolver();
            if (Settings.Secure.getInt(cr, "limit_ad_tracking") == 0) {
                String secureAdId = Settings.Secure.getString(cr, "advertising_id");
                if (secureAdId != null && !secureAdId.contains("000000")) {
                    advertID = secureAdId;
                    return;
                }
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }

        if (!isGoogleServiceAvailable(activity)) {
            return;
        }

        AdvertisingIdClient.Info adInfo = null;
        try {
            // Failures are logged and leave adInfo null, so advertID is not changed.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (Exception e) {
            Log.i("DeviceInfo", e.toString());
        }
        if (adInfo != null && !adInfo.isLimitAdTrackingEnabled ()) {
            advertID = adInfo.getId();
        }
    }

    public static void init(Activity activity) {
        // The Play services advertising ID call blocks and is not allowed on the main thread, so
        // the lookup runs on its own thread; DeviceInfo_getIDFA returns "" until it sets advertID.
        new Thread(() -> {
            DeviceInfo.requestIDFA(activity);
        }).start();

        final Context appContext = activity.getApplicationContext();

        // Init device info.
        // These are filled before the bridge functions are registered, so DeviceInfo_getDeviceTier
        // never reads the zero defaults.
        gProcessorFreqMHz = getProcessorFreqMHz();
        gTotalProcessorCore = gRuntime.availableProcessors();
        gTotalDeviceMemory = initTotalDeviceMemory(activity);

        try {
            // The app set ID is filled in later by the success listener; a failure to start the
            // request is only logged.
            AppSetIdClient client = AppSet.getClient(appContext);
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                    appSetID = appSetIdInfo.getId();
                }
            });
        } catch (Exception e) {
            Log.i("DeviceInfo AppSetId", e.toString());
        }

        NativeBridge.registerFunction("DeviceInfo_getFreeSpace", (in) -> {
            JSONObject out = new JSONObject();
            try {
                // Available bytes are block size times available blocks, converted to whole
                // megabytes and cast to int; e.g. 4096 × 2,621,440 = 10,737,418,240 bytes gives
                // 10240.
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                long megAvailable = bytesAvailable / (1024 * 1024);
                out.put("result", (int)megAvailable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getModel", (in) -> {
            JSONObject out = new JSONObject();
            try {
                // Manufacturer and model joined by a single space.
                String model = Build.MANUFACTURER + " " + Build.MODEL;
                out.put("result", model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getSystemVersion", (in) -> {
            JSONObject out = new JSONObject();
            try {
                out.put("result", Build.VERSION.RELEASE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getLocale", (in) -> {
            JSONObject out = new JSONObject();
            try {
                // Locale.toString form such as "en_US"; the next two handlers return its parts,
                // "US" and "en".
                out.put("result", Locale.getDefault().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getCountryCode", (in) -> {
            JSONObject out = new JSONObject();
            try {
                out.put("result", Locale.getDefault().getCountry());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });
        NativeBridge.registerFunction("DeviceInfo_getLanguageCode", (in) -> {
            JSONObject out = new JSONObject();
            try {
                out.put("result", Locale.getDefault().getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getCarrierName", (in) -> {
            JSONObject out = new JSONObject();
            try {
                TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Empty string when the device has no telephony service.
                out.put("result", telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getTimeZone", (in) -> {
            JSONObject out = new JSONObject();
            try {
                // The formatter uses the JVM default time zone, not the calendar's GMT zone, so
                // the result is the device's current UTC offset in RFC 822 form such as "+0530";
                // the calendar only supplies the current instant.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                Date currentLocalTime = calendar.getTime();
                DateFormat offsetFormat = new SimpleDateFormat("Z");
                out.put("result", offsetFormat.format(currentLocalTime));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getIDFA", (in) -> {
            JSONObject out = new JSONObject();
            try {
                out.put("result", advertID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getAppSetId", (in) -> {
            JSONObject out = new JSONObject();
            try {
                out.put("result", appSetID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getAppsFlyerUID", (in)->{
            JSONObject out = new JSONObject();
            try {
                out.put("result", AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_isTablet", (in) -> {
            // Masks out the screen size class; large and xlarge both count as tablet, while normal
            // and small do not.
            boolean isTablet = (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            JSONObject out = new JSONObject();
            try {
                out.put("result", isTablet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_isHeadphonesConnected", (in) -> {
            AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
            boolean isHeadphones = false;
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // One matching output is enough: wired headphones, a wired headset or Bluetooth A2DP.
            // Other device types, such as USB audio or Bluetooth SCO, are not counted.
            for (AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    isHeadphones = true;
                }
            }
            JSONObject out = new JSONObject();
            try {
                out.put("result", isHeadphones);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getVolumeLevel", (in) -> {
            AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Music stream volume as a float percentage; e.g. 7 of 15 gives about 46.67.
            float volumeLevel = ((float)currentVolume / maxVolume) * 100.f;

            JSONObject out = new JSONObject();
            try {
                out.put("result", volumeLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_isCriticalTemperature", (in) -> {
            JSONObject out = new JSONObject();
            try {
                // The thermal status API exists from Android Q, so older releases always report
                // false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    out.put("result", isCriticalTemperature(appContext));
                } else {
                    out.put("result", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_isNotchLeft", (in)->{
           int orientation = appContext.getResources().getConfiguration().orientation;
           int rotation = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
           boolean result = false;
           // True only in landscape at ROTATION_90; landscape at ROTATION_270 and every portrait
           // rotation give false.
           if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
               result = rotation == Surface.ROTATION_90;
           }
           JSONObject out = new JSONObject();
           try {
               out.put("result", result);
           } catch (JSONException e) {
               e.printStackTrace();
           }
           return out;
        });

        NativeBridge.registerFunction("DeviceInfo_notchSize", (in) -> {
            int notchSize = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Root insets are null until the decor view is attached, which leaves notchSize at
                // 0, as do releases below P and a display without a cutout.
                WindowInsets rootWindows = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        activity.getWindow() != null &&
                        activity.getWindow().getDecorView() != null ?
                        activity.getWindow().getDecorView().getRootWindowInsets() : null;
                if (rootWindows != null) {
                    DisplayCutout cutout = rootWindows.getDisplayCutout();
                    if (cutout != null) {
                        // Takes the first non-zero cutout inset, in pixels, in the order left,
                        // right, top; bottom is never checked. E.g. left 0, right 0, top 80 gives
                        // 80.
                        if (cutout.getSafeInsetLeft() != 0) {
                            notchSize = cutout.getSafeInsetLeft();
                        } else if (cutout.getSafeInsetRight() != 0) {
                            notchSize = cutout.getSafeInsetRight();
                        } else if (cutout.getSafeInsetTop() != 0) {
                            notchSize = cutout.getSafeInsetTop();
                        }
                    }
                }
            }
            JSONObject out = new JSONObject();
            try {
                out.put("result", notchSize);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getSafeInsets", (in) -> {
            boolean hasInsets = false;
            int bottom=0, left=0, right=0, top=0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets rootWindows = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        activity.getWindow() != null &&
                        activity.getWindow().getDecorView() != null ?
                        activity.getWindow().getDecorView().getRootWindowInsets() : null;
                if (rootWindows != null) {
                    DisplayCutout cutout = rootWindows.getDisplayCutout();
                    if (cutout != null) {
                        // All four insets are reported only when the cutout has bounding
                        // rectangles; otherwise hasInsets stays false and every side is 0.
                        if (cutout.getBoundingRects() != null && cutout.getBoundingRects().size() != 0) {
                            hasInsets = true;
                            bottom = cutout.getSafeInsetBottom();
                            left = cutout.getSafeInsetLeft();
                            right = cutout.getSafeInsetRight();
                            top = cutout.getSafeInsetTop();
                        }
                    }
                }
            }
            JSONObject out = new JSONObject();
            try {
                out.put("hasInsets", hasInsets);
                out.put("bottom", bottom);
                out.put("left", left);
                out.put("right", right);
                out.put("top", top);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getDeviceTier", (in)->{
            JSONObject out = new JSONObject();
            try {
                String tier = "low";
                // E.g. 8 cores, 2400 MHz and 5632 MB miss high on frequency and RAM but meet
                // medium; fewer than 8 cores always gives low.
                if (gTotalProcessorCore >= 8 && gProcessorFreqMHz >= 2500 && gTotalDeviceMemory >= 6000) {
                    tier = "high";
                } else if (gTotalProcessorCore >= 8 && gProcessorFreqMHz >= 2000 && gTotalDeviceMemory >= 4000) {
                    tier = "medium";
                }
                out.put("result", tier);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            return out;
        });

        NativeBridge.registerFunction("DeviceInfo_getUserPreferredLanguages", (in)->{
            JSONObject out = new JSONObject();
            JSONArray languages = new JSONArray();
            try {
                // Reads the system configuration rather than the app's, so tags follow the device
                // language settings in preference order, e.g. ["en-US","fr-FR"].
                LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
                for (int i=0; i < locales.size(); i++) {
                    languages.put(locales.get(i).toLanguageTag());
                }
                out.put("result", languages);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            return out;
        });
    }
}
