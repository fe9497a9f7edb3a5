/*
 * Exposes the app's version name, version code and an APK checksum to native code through
 * NativeBridge handlers, each returning a JSON object with a "result" key. init first starts an
 * asynchronous checksum request that fills a static field, then registers the handlers. The
 * checksum handler only reads that field, so it returns an empty string until the callback has
 * run, and on releases below Android S it always does.
 */
package gms.buildData;

import android.app.Activity;
import android.content.pm.Checksum;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import gms.nativeBridge.NativeBridge;

import org.json.JSONObject;

public class BuildData {

    /**
     * Hex text of the first checksum the package manager reports; only the requestChecksums
     * callback writes it.
     */
    private static String _appCheckSum = "";

    /**
     * Produces lowercase hex with two digits per byte; masking with 0xFF stops sign extension, so
     * byte -1 gives "ff" rather than "ffffffff", and 0x0A gives "a", which is padded to "0a".
     */
    private static String bytesToHex(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder(src.length * 2);
        for (byte b: src) {
            final String v = Integer.toHexString(b & 0xFF);
            if (v.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(v);
        }
        return stringBuilder.toString();
    }

    public static void init(Activity activity) {

        requestCheckSum(activity);

        NativeBridge.registerFunction("BuildData_getVersionName", (in) -> {
            JSONObject out = new JSONObject();
            try {
                // If the lookup throws, the exception is swallowed and the returned object has no
                // "result" key.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                out.put("result", String.valueOf(pInfo.versionName));
            } catch (Exception ignored) {}
            return out;
        });

        NativeBridge.registerFunction("BuildData_getVersionCode", (in) -> {
            JSONObject out = new JSONObject();
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // Android P and later read the long version code; older releases fall back to the
                // int field.
                out.put("result", String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode));
            } catch (Exception ignored) {}
            return out;
        });

        NativeBridge.registerFunction("BuildData_getAppCheckSum", (in)->{
           JSONObject out = new JSONObject();
           try {
               out.put("result", _appCheckSum);
           } catch (Exception ex) {
               ex.printStackTrace();
           }
           return out;
        });
    }

    private static void requestCheckSum(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            try {
                // Results arrive later through the callback. Split APKs are included, every
                // installer certificate is trusted, and only the first entry of the returned list
                // is kept.
                activity.getPackageManager().requestChecksums(activity.getPackageName(), true,
                        Checksum.TYPE_PARTIAL_MERKLE_ROOT_1M_SHA256, PackageManager.TRUST_ALL, (checksums) -> {
                    _appCheckSum = bytesToHex(checksums.get(0).getValue());
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
