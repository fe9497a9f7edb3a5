/*
 * Keeps one encrypted string in the private "odt_storage" preferences file under a single key.
 * save encrypts through CipherHelper, stores the IV and ciphertext together as a JSON array, and
 * writes asynchronously. load reverses this, decoding the Base64 IV and passing it with the
 * ciphertext to decrypt. Failures in either direction are reported to ErrorReporter rather than
 * thrown: a failed load returns an empty string, and a failed save leaves the previously stored
 * value in place.
 */
package odt.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import crypto.CipherHelper;

import errors.ErrorFactory;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;

import reporting.ErrorCode;
import reporting.ErrorReporter;
import reporting.ErrorType;

public final class OdtStorage
{
    private static final String STORAGE_NAME = "odt_storage";
    private static final String STORAGE_KEY  = "odt";

    public final SharedPreferences preferences;
    public final CipherHelper      cipher;

    public OdtStorage(Context context)
    {
        preferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        cipher = new CipherHelper();
    }

    // Stored value is a JSON array of [Base64 IV, encrypted text]
    public final String load()
    {
        String input = preferences.getString(STORAGE_KEY, null);
        // Covers both a missing key and an empty stored string. Both return "" without touching
        // the cipher.
        if (TextUtils.isEmpty(input))
        {
            return "";
        }

        try
        {
            JSONArray jsonArray = new JSONArray(input);
            // getString(0) or getString(1) throws JSONException if the stored array is shorter or
            // not an array, and the first catch reports it.
            String iv = jsonArray.getString(0);
            byte[] byteIv = Base64.decode(iv, Base64.DEFAULT);
            String encrypted = jsonArray.getString(1);
            return cipher.decrypt(encrypted, byteIv);
        }
        catch (IOException | JSONException | InvalidAlgorithmParameterException |
                    NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException ex)
        {
            ErrorReporter.report(ErrorType.ENCRYPTION_EXCEPTION,
                                             ErrorFactory.create(ex, ErrorCode.FAILED_EXTRACT_ENCRYPTED_DATA));
            return "";
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ErrorType.ENCRYPTION_EXCEPTION,
                                             ErrorFactory.create(ex, ErrorCode.FAILED_EXTRACT_ENCRYPTED_DATA));
            return "";
        }
    }

    public final void save(String input)
    {
        try
        {
            Pair<String, String> result = cipher.encrypt(input);
            JSONArray jsonArray = new JSONArray();
            // load reads index 0 as the Base64 IV and index 1 as the ciphertext, so this order
            // must match the pair from cipher.encrypt.
            jsonArray.put(result.first).put(result.second);
            // apply updates memory at once and writes to disk later, so a load right after save
            // already sees the new value.
            preferences.edit()
                       .putString(STORAGE_KEY, jsonArray.toString())
                       .apply();
        }
        catch (IOException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                       NoSuchPaddingException | InvalidKeyException ex)
        {
            ErrorReporter.report(ErrorType.ENCRYPTION_EXCEPTION,
                                             ErrorFactory.create(ex, ErrorCode.FAILED_STORE_ENCRYPTED_DATA));
        }
        catch (Exception ex)
        {
            // Unexpected runtime errors get the same error code as checked cipher failures and are
            // likewise not rethrown.
            ErrorReporter.report(ErrorType.ENCRYPTION_EXCEPTION,
                                             ErrorFactory.create(ex, ErrorCode.FAILED_STORE_ENCRYPTED_DATA));
        }
    }
}
