/*
 * Checks that the backup agent registers a shared-preferences helper for the file named by the
 * manifest meta-data. It also checks that SecureStorage writes into that file, and into a file
 * named SecureStorage once the meta-data is gone. The helpers are read by reflection from fields
 * inside the Android backup classes. clearMetaData changes the package info for the rest of the
 * test, so each test runs its manifest case first and the cleared case after.
 */
package gms.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupHelper;
import android.content.Context;

import java.util.Map;

import org.cocos2dx.lib.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    private static String get(String key) throws Exception {
        // Reads result.result; a key never set answers "" rather than an error.
        return Engine.call("SecureStorage_getStorageValue", "{\"key\":\"" + key + "\"}")
                .getJSONObject("result").getString("result");
    }

    // The agent backs up the preferences file named by the manifest's backup_name.
    @Test
    public void agentBacksUpNamedPreferences() {
        BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
        // mDispatcher, mHelpers and mPrefGroups are field names inside the Android backup classes,
        // so these reads break if those names change. mPrefGroups lists the preference files a
        // helper backs up.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        assertArrayEquals(new String[]{"rt_backup"}, ReflectionHelpers.getField(helpers.get("zenvoro_game_prefs"), "mPrefGroups"));

        clearMetaData();
        // A new agent built after the meta-data is cleared registers no helper at all.
        agent = Robolectric.setupBackupAgent(BackupAgent.class);
        helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        assertTrue(helpers.isEmpty());
    }

    // A manifest without meta-data entries.
    private static void clearMetaData() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Nulling metaData on the package manager's own package info makes every later read see no
        // entries.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData = null;
    }

    // Set then get; a key never set reads ""; values land in the backed-up file.
    @Test
    public void secureStorageKeepsValuesInBackedUpFile() throws Exception {
        Engine.start(true);
        assertEquals("", get("never"));
        Engine.call("SecureStorage_setStorageValue", "{\"key\":\"best\",\"value\":\"1200\"}");
        assertEquals("1200", get("best"));
        Context ctx = RuntimeEnvironment.getApplication();
        // The value is stored in the rt_backup preferences, the file the agent backs up.
        assertEquals("1200", ctx.getSharedPreferences("rt_backup", Context.MODE_PRIVATE).getString("best", null));

        clearMetaData();
        Engine.call("SecureStorage_setStorageValue", "{\"key\":\"best\",\"value\":\"900\"}");
        // Without meta-data, values go to the SecureStorage preferences instead.
        assertEquals("900", ctx.getSharedPreferences("SecureStorage", Context.MODE_PRIVATE).getString("best", null));
    }
}
