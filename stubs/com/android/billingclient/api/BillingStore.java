/*
 * Stand-in for the Play Store's billing service behind the Play Billing client (it can't be had
 * here). Per device, in its own preferences, it keeps the catalogue and the purchases made on this
 * device that are still owned (not consumed), makes purchases and signs each purchase's JSON with
 * a key it makes once per device. BillingClient answers from it.
 *
 * It answers unpaid: the catalogue starts empty and a launched purchase flow ends USER_CANCELED.
 * The three public methods are TEST-ONLY controls: only a test's own call may add products, mark
 * the next purchase paid or deliver a paid purchase. No main code, start or setting calls them.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStore {

    private static final String PREFS = "billing_store";
    private static final String CATALOGUE = "catalogue";
    private static final String OWNED = "owned";
    private static final String PAY_NEXT = "pay_next";
    private static final String ORDER_COUNT = "order_count";
    private static final String SIGNING_KEY = "signing_key";

    /** Clients that connected; a delivered purchase reaches the ready ones of its app. */
    private static final Set<BillingClient> clients = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<BillingClient, Boolean>()));

    private BillingStore() {
    }

    /** Test-only: puts a one-time product with its price in the catalogue. */
    public static void addProduct(Context context, String productId, long priceAmountMicros, String currencyCode) {
        JSONObject catalogue = read(context, CATALOGUE);
        try {
            catalogue.put(productId, new JSONObject().put("micros", priceAmountMicros).put("currency", currencyCode));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(CATALOGUE, catalogue.toString()).apply();
    }

    /** Test-only: the next launched purchase flow ends paid instead of USER_CANCELED. */
    public static void payNextPurchase(Context context) {
        prefs(context).edit().putBoolean(PAY_NEXT, true).apply();
    }

    /**
     * Test-only: a paid purchase of a catalogue product made outside the app's own purchase flow
     * (e.g. a payment that went through later). It is owned from now on and reaches the app's
     * connected clients later on the main looper.
     */
    public static void deliverPurchase(Context context, String productId) {
        Purchase purchase = makePurchase(context, productId);
        synchronized (clients) {
            for (BillingClient client : clients) {
                if (client.context == context.getApplicationContext()) {
                    client.deliver(purchase);
                }
            }
        }
    }

    static void register(BillingClient client) {
        clients.add(client);
    }

    static ProductDetails productDetails(Context context, String productId) {
        JSONObject product = read(context, CATALOGUE).optJSONObject(productId);
        return product == null ? null
                : new ProductDetails(productId, product.optLong("micros"), product.optString("currency"));
    }

    static SkuDetails skuDetails(Context context, String productId) {
        ProductDetails product = productDetails(context, productId);
        return product == null ? null : new SkuDetails(productId,
                product.getOneTimePurchaseOfferDetails().getPriceAmountMicros(),
                product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
    }

    /** Whether the next purchase is paid; the mark is used up. */
    static boolean takePayment(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean paid = prefs.getBoolean(PAY_NEXT, false);
        prefs.edit().remove(PAY_NEXT).apply();
        return paid;
    }

    /** Makes a paid purchase of a catalogue product, owned until consumed. */
    static Purchase makePurchase(Context context, String productId) {
        if (productDetails(context, productId) == null) {
            throw new IllegalArgumentException("Not in the catalogue: " + productId);
        }
        SharedPreferences prefs = prefs(context);
        int order = prefs.getInt(ORDER_COUNT, 0) + 1;
        SecureRandom random = new SecureRandom();
        byte[] token = new byte[24];
        random.nextBytes(token);
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), order))
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                    .put("quantity", 1);
            String originalJson = json.toString();
            // The signature comes from a key made on this device, so it won't verify against the
            // app's public key from the Play Console, as a real Play purchase would.
            String signature = sign(context, originalJson);
            JSONObject owned = read(context, OWNED);
            owned.put(json.getString("purchaseToken"), new JSONObject().put("json", originalJson).put("signature", signature));
            // Owned purchases are kept in the app's own preferences, so clearing the app's data or
            // reinstalling it loses them, whereas real purchases stay with the user's account.
            prefs.edit().putInt(ORDER_COUNT, order).putString(OWNED, owned.toString()).apply();
            return new Purchase(originalJson, signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Purchase> owned(Context context) {
        List<Purchase> purchases = new ArrayList<>();
        JSONObject owned = read(context, OWNED);
        try {
            for (Iterator<String> tokens = owned.keys(); tokens.hasNext(); ) {
                JSONObject entry = owned.getJSONObject(tokens.next());
                purchases.add(new Purchase(entry.getString("json"), entry.getString("signature")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return purchases;
    }

    static boolean owns(Context context, String productId) {
        for (Purchase purchase : owned(context)) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /** Ends ownership of the purchase with that token; false when no owned purchase has it. */
    static boolean consume(Context context, String purchaseToken) {
        JSONObject owned = read(context, OWNED);
        if (purchaseToken == null || owned.remove(purchaseToken) == null) {
            return false;
        }
        prefs(context).edit().putString(OWNED, owned.toString()).apply();
        return true;
    }

    static String formatPrice(long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(BigDecimal.valueOf(priceAmountMicros, 6));
    }

    private static String sign(Context context, String data) {
        SharedPreferences prefs = prefs(context);
        try {
            String stored = prefs.getString(SIGNING_KEY, null);
            PrivateKey key;
            if (stored == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                key = generator.generateKeyPair().getPrivate();
                prefs.edit().putString(SIGNING_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
            } else {
                key = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.decode(stored, Base64.NO_WRAP)));
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject read(Context context, String name) {
        try {
            return new JSONObject(prefs(context).getString(name, "{}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
