/*
 * Checks that OdtStorage keeps the text it saves, under preference key odt, in a form that does
 * not contain the plain text. It also checks that a tampered value loads as the empty string.
 * prepareDevice runs first, so the key store provider is installed.
 */
package odt.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.cocos2dx.lib.Engine;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OdtStorageTest {

    // The text is stored encrypted and loads back; altered data loads as "".
    @Test
    public void saveLoadAndCorruptedData() throws Exception {
        Engine.prepareDevice(false);
        Context context = RuntimeEnvironment.getApplication();
        OdtStorage storage = new OdtStorage(context);
        // The non-ASCII ü checks that the text survives encoding. A second instance, reading the
        // same preferences, loads it back.
        storage.save("secret ü");
        String stored = storage.preferences.getString("odt", "");
        assertFalse(stored.contains("secret"));
        assertEquals("secret ü", new OdtStorage(context).load());

        // The stored value is a JSON array. Putting four extra characters before element 1 alters
        // it, and load then answers "" rather than throwing.
        JSONArray value = new JSONArray(stored);
        value.put(1, "AAAA" + value.getString(1));
        storage.preferences.edit().putString("odt", value.toString()).commit();
        assertEquals("", storage.load());
    }
}
