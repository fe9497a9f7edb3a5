/*
 * Backup agent that registers a SharedPreferences helper under a fixed key when the application's
 * meta-data names a preferences file. SecureStorage writes to the file of that same name, so its
 * values are included in backups. Without the entry no helper is added.
 */
package gms.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class BackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    static final String MY_PREFS_BACKUP_KEY = "zenvoro_game_prefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        String backupName;
        try {
            PackageManager manager = getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
            backupName = info.metaData == null ? "no-value" : info.metaData.getString("com.zenvoro.backup_name", "no-value");
            // "no-value" marks both a missing meta-data bundle and a missing entry, and in either
            // case nothing is registered.
            if(backupName.compareTo("no-value") != 0){
                SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                        backupName);
                addHelper(MY_PREFS_BACKUP_KEY, helper);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
