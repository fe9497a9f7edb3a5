/*
 * Stand-in for the device's package manager checksums (PackageManager.requestChecksums), which
 * Robolectric lacks: answers one checksum of the requested type, the SHA-256 of the app's package
 * file that the build makes (the resource package named in test_config.properties), delivered
 * later on the main looper as Android delivers it.
 */
package org.cocos2dx.lib;

import android.content.pm.ApkChecksum;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * ApplicationPackageManager is not in the public SDK, so it is named by className. Extending
 * Robolectric's own shadow keeps that shadow's other behaviour.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowChecksums extends ShadowApplicationPackageManager {

    /** The app's package file, as the build's test_config.properties names it. */
    private static String packageFile() throws IOException {
        // Loads the build's test config from the classpath. android_resource_apk gives the path of
        // the package file to hash.
        Properties config = new Properties();
        try (InputStream in = ShadowChecksums.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return config.getProperty("android_resource_apk");
    }

    @Implementation
    protected void requestChecksums(String packageName, boolean includeSplits, int required,
            List<Certificate> trustedInstallers, PackageManager.OnChecksumsReadyListener listener)
            throws PackageManager.NameNotFoundException {
        byte[] value;
        try {
            // The whole file is read into memory and hashed on every request.
            value = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(packageFile())));
        } catch (IOException | NoSuchAlgorithmException e) {
            // Read and digest failures reach the caller as NameNotFoundException, the one checked
            // exception this method declares.
            throw new PackageManager.NameNotFoundException(packageName);
        }
        // The checksum has the type the caller required and a null split name, for the base
        // package. includeSplits and trustedInstallers are not used.
        ApkChecksum checksum = new ApkChecksum(null, required, value);
        // Posted to the main looper, so the listener fires only on a later Engine.idle and never
        // inside this call.
        new Handler(Looper.getMainLooper()).post(() -> listener.onChecksumsReady(Collections.singletonList(checksum)));
    }
}
