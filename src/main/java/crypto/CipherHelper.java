/*
 * Encrypts and decrypts strings with AES-GCM under one AndroidKeyStore key, which getKey fetches
 * or creates on first use. encrypt turns UTF-8 text into a pair of Base64 strings: the fresh IV
 * first, then the ciphertext with its tag. decrypt takes that ciphertext string but the IV as raw
 * bytes, so the caller must Base64-decode the pair's first element before passing it. Each call
 * builds its own Cipher, so no cipher state is shared between calls.
 */
package crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with one key that never leaves the device's AndroidKeyStore. The key is made on first
 * use and kept under KEY_ALIAS.
 */
public final class CipherHelper
{
    /**
     * Provider name used both to open the key store and to make the key generator, so the key is
     * created inside the same store that getKey later reads.
     */
    private static final String KEY_STORE      = "AndroidKeyStore";
    private static final String KEY_ALIAS      = "odt_storage_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM tag length in bits, used only when decrypting; it must match the tag the encrypting
     * cipher appended, or the tag check fails.
     */
    private static final int    TAG_LENGTH     = 128;

    // Returns Pair of (Base64 IV, Base64 encrypted text)
    public Pair<String, String> encrypt(String input)
            throws IOException, CertificateException, KeyStoreException, UnrecoverableKeyException,
                   NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException,
                   NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
                   BadPaddingException
    {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The cipher picks a new random IV for every encryption.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        // The tag is appended to the ciphertext. With a 128-bit tag, the two bytes of "hi" become
        // 18 bytes, which NO_WRAP encodes as 24 Base64 characters on a single line.
        byte[] encrypted = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
        return new Pair<>(Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
                          Base64.encodeToString(encrypted, Base64.NO_WRAP));
    }

    // Altered text or a wrong IV fails the GCM tag check and throws BadPaddingException
    public String decrypt(String encrypted, byte[] iv)
            throws IOException, CertificateException, KeyStoreException, UnrecoverableKeyException,
                   NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException,
                   NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
                   BadPaddingException
    {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH, iv));
        // Base64.DEFAULT decoding also reads the single-line NO_WRAP text that encrypt produces.
        byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKey getKey()
            throws IOException, CertificateException, KeyStoreException, UnrecoverableKeyException,
                   NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException
    {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // A KeyStore must be loaded before getKey can be called on it; AndroidKeyStore takes no
        // input stream, hence null.
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key != null)
        {
            return key;
        }

        // The generator stores the new key in the key store under the alias.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // The key permits only encryption and decryption with GCM and no padding, matching
        // TRANSFORMATION; a cipher with another mode or padding would be refused when initialised
        // with this key.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                               KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                               .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                               .setKeySize(256)
                               .build());
        return generator.generateKey();
    }
}
