/*
 * Connects Google Play Billing for one-time in-app products to a native layer. init builds a
 * BillingClient, registers named functions with NativeBridge, and connects so that owned purchases
 * are queried at startup. Product details go into one of two static maps: the newer
 * product-details API fills one when the device supports it, and the older SKU API fills the
 * other. Price lookups and purchase launches read whichever map holds the id. Only one purchase is
 * tracked at a time, through a current product id and callback. onPurchasesUpdated resolves that
 * callback, records other or pending purchases as unhandled transactions, and re-queries up to
 * twice when an OK response lacks the current product. All state is static, and init must run
 * before any bridge function is called.
 */
package gms.purchases;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import gms.crashlyticsLog.CrashlyticsLogger;
import gms.nativeBridge.NativeBridge;
import gms.utils.JsonHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasesService {
    @FunctionalInterface
    public interface ConnectCallback {
        /**
         * success is true when the client was already ready or setup returned OK; message is then
         * empty, and otherwise it describes the failure.
         */
        void call(boolean success, String message);
    }

    @FunctionalInterface
    public interface PurchaseCallback {
        /**
         * Receives the single final result for the purchase that was current when it was
         * registered.
         */
        void call(PurchaseResultData resultData);
    }

    /**
     * Converted to JSON by getJsonPurchaseResult, which leaves out fields that are null and a
     * price of zero.
     */
    public static class PurchaseResultData {
        String state = PurchaseResultDataState.UNKNOWN;
        String productId;
        String transactionId;
        String token;
        String originalJson;
        String signature;
        double price;
        String currencyCode;
        String errorMessage;

        /**
         * Only a PURCHASED purchase gets a token, JSON, signature and price. PENDING maps to
         * Deferred and any other state maps to Failed. transactionId is copied in every case and
         * may be null.
         */
        void initFromPurchase(Purchase purchase, String productId) {
            this.productId = productId;
            transactionId = purchase.getOrderId();
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                state = PurchaseResultDataState.COMPLETED;
                token = purchase.getPurchaseToken();
                originalJson = purchase.getOriginalJson();
                signature = purchase.getSignature();

                // Product details take precedence over SKU details. For example, 990000 micros
                // divided by 1e6 gives a price of 0.99.
                if (productDetailsMap.containsKey(this.productId)) {
                    ProductDetails productDetails = productDetailsMap.get(this.productId);
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                    price = offerDetails.getPriceAmountMicros() / 1e6;
                    currencyCode = offerDetails.getPriceCurrencyCode();
                } else if (skuDetailsMap.containsKey(this.productId)) {
                    SkuDetails skuDetails = skuDetailsMap.get(this.productId);
                    price = skuDetails.getPriceAmountMicros() / 1e6;
                    currencyCode = skuDetails.getPriceCurrencyCode();
                } else {
                    // With no stored details the price stays zero, so getJsonPurchaseResult leaves
                    // the price key out of the JSON.
                    price = 0;
                    currencyCode = "USD";
                }
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                state = PurchaseResultDataState.DEFERRED;
            } else {
                state = PurchaseResultDataState.FAILED;
            }
        }
    }

    public static class PurchaseResultDataState {
        public static final String UNKNOWN = "Unknown";
        public static final String COMPLETED = "Completed";
        public static final String CANCELED = "Canceled";
        public static final String DEFERRED = "Deferred";
        public static final String FAILED = "Failed";
    }

    /**
     * Built once in init and shared by every billing call here.
     */
    private static BillingClient billingClient;
    private static boolean nativeLogEnabled = false;
    /**
     * buy sets this to false so returning from the billing screen does not trigger an extra query.
     * onResume sets it back to true after checking it, and a background update sets it to true so
     * the buffered result is re-queried.
     */
    private static boolean queryPurchasesOnResume = true;

    /**
     * Both maps are keyed by the full product id, including the prefix. initProducts fills them
     * and nothing here removes entries.
     */
    private final static HashMap<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    private final static HashMap<String, ProductDetails> productDetailsMap = new HashMap<String, ProductDetails>();
    /**
     * Maps a full product id to its order id, or to "no-order-id". A later purchase of the same id
     * overwrites the earlier entry.
     */
    private final static HashMap<String, String> unhandledTransactions = new HashMap<String, String>();
    /**
     * Full ids from the most recent initProducts bridge call, used for every details query.
     */
    private final static List<String> productIds = new ArrayList<String>();
    /**
     * Set together by setCurrentPurchase and cleared together when the result is delivered or an
     * error is reported.
     */
    private static PurchaseCallback currentPurchaseCallback = null;
    private static String currentPurchaseProductId = null; //full productId

    /**
     * While true, onPurchasesUpdated only buffers the response code and list in the two fields
     * below.
     */
    private static boolean isApplicationInBackground = false;
    private static int pauseBillingStatusCode = BillingClient.BillingResponseCode.OK;
    private static List<Purchase> pausePurchasesResponse = null;
    /**
     * Used through reflection to call a static getContext method that supplies the Activity for
     * the billing flow.
     */
    private static Class<?> activityClass;
    /**
     * Prefix removed by getShortProductId; it stays null until initProducts is called from native.
     */
    private static String skuPrefix;
    /**
     * Counts delayed re-queries for the current purchase and is reset at the end of every full
     * pass of onPurchasesUpdated.
     */
    private static int updateBillingStateRetry = 0;

    public static void init(Activity activity) {
        activityClass = activity.getClass();
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .setListener(PurchasesService::onPurchasesUpdated)
                .build();

        // After this call, log sends messages to native as events instead of to Crashlytics.
        NativeBridge.registerFunction("PurchasesService.activateLog", (args) -> {
            nativeLogEnabled = true;
            return new JSONObject();
        });

        // Replaces the product id list and loads details. The native callback always gets an empty
        // object, whatever the load result. If parsing the arguments throws, the native callback
        // is never called.
        NativeBridge.registerAsyncFunction("PurchasesService.initProducts", (args, callback) -> {
            productIds.clear();

            try {
                skuPrefix = args.getString("skuPrefix");
                JSONArray productIdArray = args.getJSONArray("productIds");
                for (int i = 0; i < productIdArray.length(); i++) {
                    productIds.add(productIdArray.getString(i));
                }

                initProducts((loaded, message) -> {
                    callback.call(new JSONObject());
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The result always has "id" and "pending", where pending means an unhandled transaction
        // is recorded for this exact id. Price fields appear only when details are loaded: the
        // formatted price string, the currency, and the micros as a string.
        NativeBridge.registerFunction("PurchasesService.getProductData", (args) -> {
            JSONObject json = new JSONObject();
            try {
                String productId = args.getString("productId");

                json.put("id", productId);
                json.put("pending", unhandledTransactions.containsKey(productId));

                if (productDetailsMap.containsKey(productId)) {
                    ProductDetails productDetails = productDetailsMap.get(productId);
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                    json.put("price", offerDetails.getFormattedPrice());
                    json.put("currencyCode", offerDetails.getPriceCurrencyCode());
                    json.put("priceAmountMicros", Long.toString(offerDetails.getPriceAmountMicros()));
                } else if (skuDetailsMap.containsKey(productId)) {
                    SkuDetails skuDetails = skuDetailsMap.get(productId);
                    json.put("price", skuDetails.getPrice());
                    json.put("currencyCode", skuDetails.getPriceCurrencyCode());
                    json.put("priceAmountMicros", Long.toString(skuDetails.getPriceAmountMicros()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        });

        NativeBridge.registerFunction("PurchasesService.isProductsReady", (args) -> {
            JSONObject json = new JSONObject();
            // Ready as soon as either map has at least one entry, even if some requested ids
            // failed to load.
            boolean ready = ! skuDetailsMap.isEmpty() || ! productDetailsMap.isEmpty();
            try {
                json.put("isProductsReady", ready);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        });

        // If another purchase is already being handled, setCurrentPurchase answers this callback
        // with Failed and returns false, so no billing flow starts.
        NativeBridge.registerAsyncFunction("PurchasesService.buy", (args, callback) -> {
            try {
                String productId = args.getString("productId");
                log("Buy product: " + productId);
                if (setCurrentPurchase(productId, (data) -> {
                    callback.call(getJsonPurchaseResult(data));
                })) {
                    // Stops the resume that follows the billing screen from running a second query
                    // for the same purchase.
                    queryPurchasesOnResume = false;
                    buyCurrentPurchase();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reports the failure through whichever purchase callback is current, then clears
                // the current purchase.
                handlePurchaseCallbackError("PurchasesService.buy exception:" + e.getMessage());
            }
        });

        // Keys are shortened by removing the prefix. If two full ids give the same short id, the
        // last one read wins.
        NativeBridge.registerFunction("PurchasesService.getUnhandledTransactions", (args) -> {
            JSONObject json = new JSONObject();
            try {
                Map<String, String> transactions = new HashMap<>();
                for (String productId: unhandledTransactions.keySet()) {
                    transactions.put(getShortProductId(productId), unhandledTransactions.get(productId));
                }

                json.put("transactions", JsonHelper.toJSON(transactions));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        });

        NativeBridge.registerAsyncFunction("PurchasesService.consumePurchase", (args, callback) -> {
            try {
                String token = args.getString("purchaseToken");
                String productId = args.getString("productId");
                // The native callback receives an object with "success" and, on failure, "error".
                consumePurchase(productId, token, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Makes this product current, then queries owned purchases. onPurchasesUpdated matches the
        // owned purchase to the current id and answers the callback.
        NativeBridge.registerAsyncFunction("PurchasesService.processUnhandledTransaction", (args, callback) -> {
            try {
                String productId = args.getString("productId");
                if (setCurrentPurchase(productId, (data) -> {
                    callback.call(getJsonPurchaseResult(data));
                })) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    billingClient.queryPurchasesAsync(params, purchasesResponseListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        NativeBridge.registerFunction("PurchasesService.getShortProductId", (args) -> {
            JSONObject json = new JSONObject();
            try {
                String fullProductId = args.getString("fullProductId");
                json.put("productId", getShortProductId(fullProductId));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        });

        // At startup nothing is current, so every owned purchase found here is recorded as an
        // unhandled transaction in onPurchasesUpdated.
        connect((connected, message) -> {
            if (connected) {
                queryPurchasesAsync();
            }
        });
    }

    /**
     * Buffers purchase updates until onResume instead of resolving callbacks while in the
     * background.
     */
    public static void onPause() {
        isApplicationInBackground = true;
    }

    public static void onDestroy() {
    }

    /**
     * Re-queries only when the client is ready and the flag allows it. The flag is set back to
     * true in every case, so only one resume after a buy is skipped.
     */
    public static void onResume() {
        isApplicationInBackground = false;
        if (billingClient != null && billingClient.isReady() && queryPurchasesOnResume) {
            log("onResume: queryPurchasesAsync");
            queryPurchasesAsync();
        }
        queryPurchasesOnResume = true;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) { }

    // ===================================================================================
    //                                   Billing
    // ===================================================================================

    private final static PurchasesResponseListener purchasesResponseListener = ((billingResult, list) -> {
        // Query results go through the same handler as live purchase updates from the listener set
        // in init.
        PurchasesService.onPurchasesUpdated(billingResult, list);
    });

    /**
     * Queries in-app purchases the account owns. The result arrives asynchronously in
     * onPurchasesUpdated.
     */
    private static void queryPurchasesAsync() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, purchasesResponseListener);
    }

    /**
     * Handles both live updates and query results. It delivers the current purchase's result,
     * records other or pending purchases, or schedules up to two delayed re-queries.
     */
    private static void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // The buffered code and list are used in a later pass: the list when that pass gets none,
        // and the code to detect a cancel made while in the background.
        if (isApplicationInBackground) {
            log("Skip onPurchasesUpdated in background");
            pauseBillingStatusCode = billingResult.getResponseCode();
            queryPurchasesOnResume = true;
            pausePurchasesResponse = list;
            return;
        }

        int billingStatus = billingResult.getResponseCode();
        // ITEM_ALREADY_OWNED counts as success, so an owned product still produces a Completed
        // result.
        boolean completed = billingStatus == BillingClient.BillingResponseCode.OK || billingStatus == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        // A query after resume may return nothing. In that case the list buffered while in the
        // background is used instead.
        if ((list == null || list.isEmpty()) && (pausePurchasesResponse != null) && !pausePurchasesResponse.isEmpty()) {
            list = pausePurchasesResponse;
        }
        boolean hasAnyPurchase = list != null && !list.isEmpty();

        if (hasAnyPurchase) log("onPurchasesUpdated. Code: " + billingResult.getResponseCode());
        else log("onPurchasesUpdated. No new purchases");


        if (!completed) log("onPurchasesUpdated. Debug message: " + billingResult.getDebugMessage());

        if (completed && hasAnyPurchase) {
            // Copied first because handlePurchaseCallback clears currentPurchaseProductId during
            // the loop.
            String stringProductId = currentPurchaseProductId;

            for (Purchase purchase : list) {
                for (String productId : purchase.getProducts()) {
                    PurchaseResultData result = new PurchaseResultData();
                    result.initFromPurchase(purchase, productId);

                    // A pending purchase, or one for any product other than the current one, is
                    // recorded as unhandled and sent to native. A completed purchase of the
                    // current product is not recorded.
                    if (result.state.equals(PurchaseResultDataState.DEFERRED) || !productId.equals(stringProductId)) {
                        log("Add unhandled transaction: " + productId);
                        String transactionId = purchase.getOrderId() != null ? purchase.getOrderId() : "no-order-id";
                        unhandledTransactions.put(productId, transactionId);
                        logUnhandledTransaction(getShortProductId(productId), transactionId);
                    }

                    // The result for the current product answers its callback and clears the
                    // current purchase. When nothing is current, handlePurchaseCallback finds no
                    // match and does nothing.
                    if (stringProductId == null || productId.equals(stringProductId)) handlePurchaseCallback(result);
                }
            }
        } else if (completed) {
            // An OK response with no purchases while nothing is current clears every recorded
            // transaction, so getProductData stops reporting them as pending.
            if (!unhandledTransactions.isEmpty() && currentPurchaseProductId == null) {
                for (String stringProductId : unhandledTransactions.keySet()) {
                    PurchaseResultData result = new PurchaseResultData();
                    result.productId = stringProductId;
                    result.state = PurchaseResultDataState.FAILED;
                    result.errorMessage = "pending transactions was failed";
                    handlePurchaseCallback(result);
                }
                unhandledTransactions.clear();
            }
        }

        // The current product is still set here only when no matching purchase was delivered in
        // this pass.
        if (currentPurchaseProductId != null) {
            PurchaseResultData result = new PurchaseResultData();
            result.productId = currentPurchaseProductId;
            // Treats the purchase as canceled when either this response or a response buffered in
            // the background was USER_CANCELED.
            if (billingStatus == BillingClient.BillingResponseCode.USER_CANCELED || pauseBillingStatusCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                result.state = PurchaseResultDataState.CANCELED;
            } else {
                // For an OK response that lacks the current product: the first two passes schedule
                // a re-query 2 seconds later on the main thread and return early. The early return
                // skips the reset at the end, so the counter and buffered state carry over. The
                // third pass fails the purchase with "billing response code: 0".
                if (completed && updateBillingStateRetry < 2) {
                    updateBillingStateRetry += 1;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        queryPurchasesAsync();
                    }, 2000);
                    // cancel full handle
                    return;
                }

                result.state = PurchaseResultDataState.FAILED;
                result.errorMessage = "billing response code: " + billingStatus;

                // When other purchases arrived but not this one, the message lists the recorded
                // unhandled ids instead of the code.
                if (completed && hasAnyPurchase) {
                    result.errorMessage = "has another purchases, Unhandled: " + unhandledTransactions.keySet();
                }
            }

            // Removed before the callback so that the failed product is no longer reported as
            // pending.
            unhandledTransactions.remove(currentPurchaseProductId);
            handlePurchaseCallback(result);
        }

        // Clears the buffered background state and the retry count after each pass that reached
        // the end.
        pauseBillingStatusCode = BillingClient.BillingResponseCode.OK;
        updateBillingStateRetry = 0;
        pausePurchasesResponse = null;
    }

    /**
     * Connects if needed and loads details for every id in productIds into the map that matches
     * the supported API, then calls back with the outcome.
     */
    private static void initProducts(ConnectCallback callback) {
        connect((boolean connected, String message) -> {
            if (connected) {
                // product details API support check
                if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    // One builder is reused, and each build() takes a snapshot of the current id
                    // and type for the list.
                    QueryProductDetailsParams.Product.Builder baseProduct = QueryProductDetailsParams.Product.newBuilder();
                    for (String productId : productIds) {
                        products.add(baseProduct.setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
                    }

                    QueryProductDetailsParams detailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();

                    billingClient.queryProductDetailsAsync(
                            detailsParams,
                            (billingResult, productDetailsList) -> {
                                log("initProducts response: " + billingResult.getResponseCode());
                                boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                                // Entries are added or overwritten and none are removed, so
                                // details from earlier loads remain.
                                for (ProductDetails productDetails: productDetailsList) {
                                    productDetailsMap.put(productDetails.getProductId(), productDetails);
                                }
                                // success depends only on the response code, so it can be true
                                // even when some requested ids returned no details.
                                callback.call(success, "main. code: " + billingResult.getResponseCode() + ".  " + billingResult.getDebugMessage());
                            }
                    );
                } else {
                    // Older SKU path, used when product details are unsupported. It fills
                    // skuDetailsMap instead.
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(productIds)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();

                    billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
                        boolean callbackSuccess = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                        log("initProducts response: " + billingResult.getResponseCode());

                        if (list != null) {
                            for (SkuDetails skuDetails: list) {
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            }
                        }

                        callback.call(callbackSuccess, "legacy. code: " + billingResult.getResponseCode() + ".  " + billingResult.getDebugMessage());
                    });
                }
            } else {
                // Forwards the connection failure message unchanged.
                callback.call(false, message);
            }
        });
    }

    /**
     * If no details are stored for the current product, it loads them once and calls itself again
     * only if the product is then found. Any other outcome fails the purchase with a message.
     */
    private static void buyCurrentPurchase() {
        if (!hasProductInfo(currentPurchaseProductId)) {
            log("Init products on buy. Can't find sku details: " + currentPurchaseProductId);
            initProducts((loaded, message) -> {
                boolean hasProduct = hasProductInfo(currentPurchaseProductId);
                if (loaded && hasProduct) {
                    buyCurrentPurchase();
                } else if (loaded) {
                    handlePurchaseCallbackError("Can't find sku details after init products. " + message);
                } else {
                    handlePurchaseCallbackError("Can't init products: " + message);
                }
            });
            return;
        }

        connect((connected, message) -> {
            if (connected) {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

                // Product details are preferred. SKU details are used only when the product is
                // missing from the newer map.
                ProductDetails productDetails = productDetailsMap.get(currentPurchaseProductId);
                if (productDetails != null) {
                    builder.setProductDetailsParamsList(
                            Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
                            )
                    );
                } else {
                    SkuDetails skuDetails = skuDetailsMap.get(currentPurchaseProductId);
                    if (skuDetails != null) builder.setSkuDetails(skuDetails);
                }

                try {
                    // Calls a public static getContext on the stored activity class with a null
                    // receiver. Reflection failures below fail the purchase.
                    Activity activity = (Activity)activityClass.getMethod("getContext").invoke(null);
                    BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
                    // Only a launch error is handled here. After an OK launch, the result comes
                    // through onPurchasesUpdated.
                    if (  billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        handlePurchaseCallbackError("BillingClient.launchBillingFlow: ResponseCode: " + billingResult.getResponseCode());
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                    handlePurchaseCallbackError("BillingClient.launchBillingFlow. exception" + e.getMessage());
                }
            } else {
                handlePurchaseCallbackError("Can't connect to billing.");
            }
        });
    }

    /**
     * Calls back at once when the client is ready, or after setup otherwise. A later disconnect
     * calls the same callback again with false.
     */
    private static void connect(ConnectCallback callback) {
        if (billingClient.isReady()) {
            callback.call(true, "");
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    log("Billing client setup finished. Response code: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        log("Billing client connected");
                        callback.call(true, "");
                    } else {
                        callback.call(false, "Code: " + billingResult.getResponseCode() + ". message: " + billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    log("Billing client disconnected");
                    callback.call(false, "onBillingServiceDisconnected");
                }
            });
        }
    }

    /**
     * Consumes a purchase by token, so a one-time product can be bought again, and answers native
     * with the outcome.
     */
    private static void consumePurchase(String productId, String token, NativeBridge.NativeFunctionCallback callback) {
        connect((boolean connected, String message) -> {
            if (connected) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                    try {
                        JSONObject json = new JSONObject();
                        // ITEM_NOT_OWNED also counts as success, so an already consumed token
                        // still clears its pending entry.
                        boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
                        json.put("success", success);
                        if (success) {
                            if (unhandledTransactions.containsKey(productId)) {
                                log("Remove unhandled transaction: " + productId);
                                unhandledTransactions.remove(productId);
                            }
                        } else {
                            json.put("error", "consume failed: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                        }

                        callback.call(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                // Even when the connection fails, native gets the same result shape.
                try {
                    JSONObject json = new JSONObject();
                    json.put("success", false);
                    json.put("error", "connection to service failed on consume");
                    callback.call(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // ===================================================================================
    //                                  Common helpers
    // ===================================================================================

    private static boolean hasProductInfo(String productId) {
        // True when either details map holds the full id.
        return skuDetailsMap.containsKey(productId) || productDetailsMap.containsKey(productId);
    }

    /**
     * Rejects the new request with Failed when a different callback is pending for a product.
     * Otherwise it makes this callback and id current. Each bridge call passes a new lambda, so a
     * second buy during the first one is rejected. Returns true only when this callback is now
     * current.
     */
    private static boolean setCurrentPurchase(String productId, PurchaseCallback callback) {
        if (currentPurchaseCallback != callback && currentPurchaseCallback != null && currentPurchaseProductId != null) {
            PurchaseResultData data = new PurchaseResultData();
            data.productId = productId;
            data.state = PurchaseResultDataState.FAILED;
            data.errorMessage = "Another purchase already handling";
            callback.call(data);
        } else {
            currentPurchaseCallback = callback;
            currentPurchaseProductId = productId;
        }

        return currentPurchaseCallback == callback && currentPurchaseProductId != null;
    }

    /**
     * Only a result for the current product resolves the callback. Results for other products are
     * ignored here.
     */
    private static void handlePurchaseCallback(PurchaseResultData data) {
        if (currentPurchaseCallback != null && data.productId.equals(currentPurchaseProductId)) {
            handleCurrentCallback(data);
            currentPurchaseCallback = null;
            currentPurchaseProductId = null;
        }
    }

    /**
     * Clears only the callback. Callers clear the product id themselves.
     */
    private static void handleCurrentCallback(PurchaseResultData data) {
        if (currentPurchaseCallback != null) {
            currentPurchaseCallback.call(data);
            currentPurchaseCallback = null;
        }
    }

    /**
     * Always clears the current purchase, even when no callback is waiting, so the next buy can
     * start.
     */
    private static void handlePurchaseCallbackError(String message) {
        log(message);
        if (currentPurchaseCallback != null && currentPurchaseProductId != null) {
            PurchaseResultData data = new PurchaseResultData();
            data.productId = currentPurchaseProductId;
            data.state = PurchaseResultDataState.FAILED;
            data.errorMessage = message;
            handleCurrentCallback(data);
        }
        currentPurchaseCallback = null;
        currentPurchaseProductId = null;
    }

    /**
     * Returns the id without the prefix when it starts with it. For example, prefix "shop." and id
     * "shop.gems" give "gems". An unset prefix, or an id without it, is returned unchanged.
     */
    public static String getShortProductId(String fullProductId) {
        if (skuPrefix == null || skuPrefix.isEmpty()) {
            log("getShortProductId empty skuPrefix: " + fullProductId);
            return fullProductId;
        } else if (!fullProductId.startsWith(skuPrefix)) {
            log("getShortProductId productId doesn't contain skuPrefix: " + fullProductId);
            return fullProductId;
        } else return fullProductId.substring(skuPrefix.length());
    }


    /**
     * state and productId are always present. Other fields are added only when set, and a zero
     * price is omitted.
     */
    private static JSONObject getJsonPurchaseResult(PurchaseResultData data) {
        JSONObject json = new JSONObject();
        try {
           json.put("state", data.state);
           json.put("productId", data.productId);
           if (data.transactionId != null) json.put("transactionId", data.transactionId);
           if (data.token != null) json.put("token", data.token);
           if (data.originalJson != null) json.put("originalJson", data.originalJson);
           if (data.signature != null) json.put("signature", data.signature);
           if (data.price != 0) json.put("price", data.price);
           if (data.currencyCode != null) json.put("currencyCode", data.currencyCode);
           if (data.errorMessage != null) json.put("errorMessage", data.errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends the message to native when logging was activated from there, and otherwise writes it
     * to Crashlytics with a prefix.
     */
    public static void log(String message) {
        if (nativeLogEnabled) {
            JSONObject json = new JSONObject();
            try {
                json.put("logString", message);
            } catch (Exception e){
                e.printStackTrace();
            }
            NativeBridge.dispatchEvent("PurchasesService.log", json);
        } else {
            CrashlyticsLogger.log("[PurchasesService] " + message);
        }
    }

    /**
     * Always sent to native, with the short product id, whether or not logging is activated.
     */
    public static void logUnhandledTransaction(String productId, String transactionId) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("transactionId", transactionId);
        } catch (Exception e){
            e.printStackTrace();
        }
        NativeBridge.dispatchEvent("PurchasesService.logUnhandledTransaction", json);
    }
}
