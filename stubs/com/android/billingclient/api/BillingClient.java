/*
 * Stand-in for the Play Billing client (com.android.billingclient), whose Play Store billing
 * service can't be had here. It answers from the store stand-in BillingStore (catalogue, owned
 * purchases), later on the main looper as the real client does. Unpaid unless a test says so: a
 * launched purchase flow ends USER_CANCELED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";

        private FeatureType() {
        }
    }

    final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PendingPurchasesParams pendingPurchasesParams;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pendingPurchasesParams = params;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A listener for purchase updates is needed.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.oneTimeProducts) {
                throw new IllegalArgumentException("Pending purchases of one-time products must be enabled.");
            }
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        BillingStore.register(this);
        // Setup here always ends OK, and onBillingServiceDisconnected is never called; the real
        // client can end setup with an error code and can lose its connection later.
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        if (FeatureType.PRODUCT_DETAILS.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        // Only PRODUCT_DETAILS counts as supported in this stub; the real client answers per
        // feature, so features such as subscriptions may be supported there.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        boolean connected = ready;
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            if (connected) {
                for (QueryProductDetailsParams.Product product : params.products) {
                    ProductDetails details = BillingStore.productDetails(context, product.productId);
                    if (details != null && ProductType.INAPP.equals(product.productType)) {
                        found.add(details);
                    }
                }
            }
            responseListener.onProductDetailsResponse(connected ? result(BillingResponseCode.OK, "") : disconnected(), found);
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        boolean connected = ready;
        mainHandler.post(() -> {
            if (!connected) {
                responseListener.onSkuDetailsResponse(disconnected(), null);
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.skus) {
                SkuDetails details = BillingStore.skuDetails(context, sku);
                if (details != null && SkuType.INAPP.equals(params.type)) {
                    found.add(details);
                }
            }
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    /**
     * Checks the request at once; the outcome reaches the PurchasesUpdatedListener later: the
     * purchase when the store was told to take payment, ITEM_ALREADY_OWNED while an unconsumed
     * purchase of the product is owned, USER_CANCELED otherwise.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        String productId = null;
        if (!params.productDetailsParamsList.isEmpty()) {
            productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        } else if (params.skuDetails != null) {
            productId = params.skuDetails.getSku();
        }
        if (activity == null || productId == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "A purchase flow needs an activity and a product.");
        }
        if (BillingStore.productDetails(context, productId) == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Not available for purchase: " + productId);
        }
        String id = productId;
        mainHandler.post(() -> {
            if (BillingStore.owns(context, id)) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Already owned: " + id), null);
            } else if (BillingStore.takePayment(context)) {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                        Collections.singletonList(BillingStore.makePurchase(context, id)));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Not paid: the purchase was canceled."), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        boolean connected = ready;
        mainHandler.post(() -> {
            if (!connected) {
                responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
            } else if (ProductType.INAPP.equals(params.productType)) {
                responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), BillingStore.owned(context));
            } else {
                responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>());
            }
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean connected = ready;
        mainHandler.post(() -> {
            BillingResult answer;
            if (!connected) {
                answer = disconnected();
            } else if (BillingStore.consume(context, params.purchaseToken)) {
                answer = result(BillingResponseCode.OK, "");
            } else {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
            }
            responseListener.onConsumeResponse(answer, params.purchaseToken);
        });
    }

    /** A purchase the store made outside a purchase flow reaches the listener later. */
    void deliver(Purchase purchase) {
        if (ready) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the billing service.");
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }
}
