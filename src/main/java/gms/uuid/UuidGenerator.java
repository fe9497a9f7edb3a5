/*
 * Registers one bridge function that answers a fresh random UUID; init must have run before the
 * engine calls UuidGenerator_generate.
 */
package gms.uuid;

import android.app.Activity;

import gms.nativeBridge.NativeBridge;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UuidGenerator {
    public static void init(Activity activity) {
        // Each call answers a new random (version 4) UUID under "result".
        NativeBridge.registerFunction("UuidGenerator_generate", (in) -> {
            JSONObject out = new JSONObject();
            try {
                out.put("result", UUID.randomUUID().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        });
    }
}
