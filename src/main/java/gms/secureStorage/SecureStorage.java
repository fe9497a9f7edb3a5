/*
 * Stores string key/value pairs in app-private SharedPreferences and exposes get and set to native
 * code through NativeBridge. init must run first: it keeps the Activity that every other method
 * uses for package lookup and preference access, then registers the two bridge functions. Each
 * read or write resolves the preferences file name again, taking the backup name from the
 * application's meta-data when present so that BackupAgent backs up the same file. Writes also
 * notify BackupManager.
 */
package gms.secureStorage;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import gms.nativeBridge.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureStorage {

    private static final String keyKey = "key";
    private static final String valueKey = "value";
    private static final String resultKey = "result";

    /**
     * Set only by init. Every other method dereferences it, so calling them before init throws
     * NullPointerException.
     */
    private static Activity activity;

    private static SharedPreferences getStoragePreferences() {
        // Default file name when no meta-data entry applies, i.e. "SecureStorage".
        String preferencesName = SecureStorage.class.getSimpleName();
        try {
            String backupName;
            PackageManager manager = activity.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // "no-value" serves as a sentinel for both a missing meta-data bundle and a missing
            // entry, and either case keeps the default name.
            backupName = info.metaData == null ? "no-value" : info.metaData.getString("com.zenvoro.backup_name", "no-value");
            if(backupName.compareTo("no-value") != 0){
                preferencesName = backupName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static String getStorageValue(String key) {
        SharedPreferences prefs = getStoragePreferences();
        // A key that was never stored reads back as an empty string, the same as a stored empty
        // value.
        return prefs.getString(key,"");
    }

    public static void init(Activity act) {

        activity = act;
        NativeBridge.registerFunction("SecureStorage_getStorageValue", (JSONObject jsonObject) -> {
            JSONObject result = new JSONObject();
            try {
                String key = jsonObject.getString(keyKey);
                // If "key" is absent, the exception is logged and an empty object without a
                // "result" field is returned.
                result.put(resultKey, getStorageValue(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        });

        NativeBridge.registerFunction("SecureStorage_setStorageValue", (JSONObject jsonObject) -> {
            try {
                String key = jsonObject.getString(keyKey);
                String value = jsonObject.getString(valueKey);
                setStorageValue(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        });
    }

    public static void setStorageValue(String key, String value) {
        SharedPreferences prefs = getStoragePreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply writes asynchronously. The dataChanged call below only schedules a backup pass and
        // does not wait for this write.
        editor.apply();

        BackupManager.dataChanged(activity.getPackageName());
    }
}
