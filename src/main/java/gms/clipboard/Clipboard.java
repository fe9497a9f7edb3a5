/*
 * Registers a Clipboard_set bridge handler that copies the "value" string from its JSON input to
 * the system clipboard as plain text labelled "GMS", then returns an empty JSON object.
 */
package gms.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import gms.nativeBridge.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class Clipboard {
    public static void init(Activity activity) {
        NativeBridge.registerFunction("Clipboard_set", (in) -> {
            JSONObject out = new JSONObject();
            // Gives the calling thread a Looper when it has none, before the clipboard service is
            // fetched; a thread that already has one keeps it.
            if (Looper.myLooper() == null)
                Looper.prepare();
            try {
                // A missing "value" key throws JSONException, which is logged, and the clipboard
                // is left unchanged.
                String text = in.getString("value");
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("GMS", text);
                clipboard.setPrimaryClip(clip);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return out;
        });
    }
}
