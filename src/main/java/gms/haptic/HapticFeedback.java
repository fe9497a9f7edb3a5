/*
 * Plays short device vibrations on request from the native bridge. init caches the system Vibrator
 * in a static field and registers three bridge functions: a plain click, a report of the device's
 * vibration hardware, and a typed effect. A typed request picks either a fixed one-shot length or
 * an on/off pattern by number. Each player falls back to the older duration-only vibrate calls
 * below Android O, or below Q for the predefined click. init must run before any bridge call,
 * since every player uses the cached vibrator.
 */
package gms.haptic;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import gms.nativeBridge.NativeBridge;

import org.json.JSONObject;

public class HapticFeedback {
    /**
     * Set once by init. generateHapticEffect returns early when it is null or has no motor, while
     * the click and one-shot players use it directly.
     */
    private static Vibrator vibrator;

    /**
     * Effect codes sent by the caller as the "type" field: 0–5 map to one-shot lengths and 6–8 to
     * patterns.
     */
    private static final int SELECTION = 0;
    private static final int IMPACT_LIGHT = 1;
    private static final int IMPACT_MEDIUM = 2;
    private static final int IMPACT_HEAVY = 3;
    private static final int IMPACT_SOFT = 4;
    private static final int IMPACT_RIGID = 5;
    private static final int NOTIFICATION_SUCCESS = 6;
    private static final int NOTIFICATION_WARNING = 7;
    private static final int NOTIFICATION_ERROR = 8;

    private static void generateHapticEffect(int type, float intensity) {
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }

        // One-shots differ only in length, all at the default strength; IMPACT_MEDIUM, for
        // example, buzzes for 30 ms. Pattern arrays alternate wait and buzz times starting with a
        // wait, so {0, 40, 80, 160} buzzes 40 ms, pauses 80 ms, then buzzes 160 ms.
        switch (type) {
            case SELECTION:
                playOneShot(22, VibrationEffect.DEFAULT_AMPLITUDE);
                break;
            case IMPACT_LIGHT:
                playOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE);
                break;
            case IMPACT_MEDIUM:
                playOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE);
                break;
            case IMPACT_HEAVY:
                playOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE);
                break;
            case IMPACT_SOFT:
                playOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE);
                break;
            case IMPACT_RIGID:
                playOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE);
                break;
            case NOTIFICATION_SUCCESS:
                playWaveform(new long[]{0, 40, 80, 160}, new int[]{});
                break;
            case NOTIFICATION_WARNING:
                playWaveform(new long[]{0, 100, 180, 20}, new int[]{});
                break;
            case NOTIFICATION_ERROR:
                playWaveform(new long[]{0, 40, 120, 40, 120, 90}, new int[]{});
                break;
            // Unknown codes get the same 40 ms buzz as IMPACT_HEAVY.
            default:
                playOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE);
                break;
        }
    }

    public static void init(Activity activity) {
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        NativeBridge.registerFunction("HapticFeedback_clickEffect", (data) -> {
            playClickEffect();
            return new JSONObject();
        });

        NativeBridge.registerFunction("HapticFeedback_getDeviceInfo", (data) -> {
            JSONObject info = new JSONObject();
            try {
                // Both flags read false when no Vibrator service was found, so the reply still has
                // every key.
                info.put("hasVibrator", vibrator != null && vibrator.hasVibrator());
                info.put("hasAmplitudeControl", vibrator != null && vibrator.hasAmplitudeControl());
                info.put("apiLevel", Build.VERSION.SDK_INT);
                info.put("manufacturer", Build.MANUFACTURER);
                info.put("model", Build.MODEL);
            } catch (Exception e) {
                Log.e("HapticFeedback", "getDeviceInfo failed: " + e.getMessage());
            }
            return info;
        });

        NativeBridge.registerFunction("HapticFeedback_generateEffect", (data) -> {
            try {
                // A missing or non-numeric "type" or "intensity" throws here and lands in the
                // catch, which plays a plain click instead.
                int type = data.getInt("type");
                float intensity = (float) data.getDouble("intensity");
                // Clamps to 0..1, so 1.7 becomes 1 and -0.2 becomes 0.
                intensity = Math.max(0f, Math.min(1f, intensity));
                generateHapticEffect(type, intensity);
            } catch (Exception e) {
                playClickEffect();
            }
            return new JSONObject();
        });
    }

    private static void playClickEffect() {
        // EFFECT_CLICK needs API 29; older devices get a fixed 40 ms buzz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VibrationEffect effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
            vibrator.vibrate(effect);
        } else {
            vibrator.vibrate(40);
        }
    }

    private static void playOneShot(long durationMs, int amplitude) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createOneShot(durationMs, amplitude);
            vibrator.vibrate(effect);
        } else {
            vibrator.vibrate(durationMs);
        }
    }

    private static void playWaveform(long[] timings, int[] amplitudes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect;
            // Per-step strengths are used only when some are given and the motor can vary them;
            // otherwise every buzz step runs at the default strength. The -1 repeat index plays
            // the pattern once.
            if (amplitudes.length > 0 && vibrator.hasAmplitudeControl()) {
                effect = VibrationEffect.createWaveform(timings, amplitudes, -1);
            } else {
                effect = VibrationEffect.createWaveform(timings, -1);
            }
            vibrator.vibrate(effect);
        } else {
            vibrator.vibrate(timings, -1);
        }
    }
}
