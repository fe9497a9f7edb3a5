/*
 * Checks the billing functions registered under "PurchasesService." against `BillingStore`, a
 * store the tests fill with products and purchases. Products are added to the store first, and
 * then `initProducts` loads their details; `getProductData` and `buy` read what it loaded. `sync`
 * unwraps a synchronous reply's `"result"`, and `async` returns the JSON that `Engine.callAsync`
 * hands back. A buy ends `Canceled` unless the store is told to pay, and `Failed` for unknown
 * products or while another buy is running. A purchase that arrives outside its own buy stays an
 * unhandled transaction until it is processed and consumed.
 */
package gms.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingStore;

import gms.nativeBridge.NativeBridge;

import org.cocos2dx.lib.Engine;
import org.cocos2dx.lib.ShadowNativeBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasesServiceTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static JSONObject sync(String name, String json) throws Exception {
        // Function names get the `PurchasesService.` prefix they are registered under.
        return Engine.call("PurchasesService." + name, json).getJSONObject("result");
    }

    private static JSONObject async(String name, String json) {
        return Engine.callAsync("PurchasesService." + name, json);
    }

    private static JSONObject buy(String id) {
        // The arguments are built by string concatenation, so the product id must not contain
        // quotes.
        return async("buy", "{\"productId\":\"" + id + "\"}");
    }

    // The catalogue loads from the store; data, short ids and native log lines.
    @Test
    public void initProductsLoadsCatalogue() throws Exception {
        Engine.start(true);
        // Prices are in micros: 1990000 is 1.99 EUR.
        BillingStore.addProduct(app(), "com.t.gems25", 1990000, "EUR");
        // Turning the native log on makes the module send the `PurchasesService.log` events
        // checked at the end of this test.
        sync("activateLog", "{}");
        // `initProducts` answers with an empty object. "com.t.no25" is requested but not in the
        // store, so its data holds only the id and `pending` false.
        assertEquals(0, async("initProducts", "{\"skuPrefix\":\"com.t.\",\"productIds\":[\"com.t.gems25\",\"com.t.no25\"]}").length());
        assertTrue(sync("isProductsReady", "{}").getBoolean("isProductsReady"));
        JSONObject gems = sync("getProductData", "{\"productId\":\"com.t.gems25\"}");
        assertEquals("EUR", gems.getString("currencyCode"));
        assertEquals("1990000", gems.getString("priceAmountMicros"));
        assertTrue(gems.getString("price"), gems.getString("price").contains("1.99"));
        assertFalse(gems.getBoolean("pending"));
        assertEquals("{\"id\":\"com.t.no25\",\"pending\":false}", sync("getProductData", "{\"productId\":\"com.t.no25\"}").toString());
        // The short id drops the `skuPrefix` given to `initProducts`, so "com.t.gems25" becomes
        // "gems25". An id without that prefix is returned whole.
        assertEquals("gems25", sync("getShortProductId", "{\"fullProductId\":\"com.t.gems25\"}").getString("productId"));
        assertEquals("x.gems", sync("getShortProductId", "{\"fullProductId\":\"x.gems\"}").getString("productId"));
        assertTrue(Engine.events("PurchasesService.log").toString().contains("initProducts response: 0"));
    }

    // Unpaid ends Canceled, paid Completed; unknown products and a second buy fail.
    @Test
    public void buyEndsByPayment() throws Exception {
        Engine.start(true);
        BillingStore.addProduct(app(), "com.t.coins26", 990000, "USD");
        BillingStore.addProduct(app(), "com.t.gold26", 990000, "USD");
        async("initProducts", "{\"skuPrefix\":\"com.t.\",\"productIds\":[\"com.t.coins26\",\"com.t.gold26\",\"com.t.none26\"]}");
        // Without `payNextPurchase` the store leaves the purchase unpaid, so it ends `Canceled`.
        assertEquals("Canceled", buy("com.t.coins26").getString("state"));
        // This lets the next buy be paid, and that buy must end `Completed`.
        BillingStore.payNextPurchase(app());
        JSONObject paid = buy("com.t.coins26");
        assertEquals("Completed", paid.getString("state"));
        // 990000 micros must be reported as the price 0.99.
        assertEquals(0.99, paid.getDouble("price"), 1e-9);
        assertEquals("USD", paid.getString("currencyCode"));
        assertTrue(paid.getString("transactionId").startsWith("GPA."));
        // The purchase token must appear inside `originalJson`.
        assertTrue(paid.getString("originalJson").contains(paid.getString("token")));
        assertFalse(paid.getString("signature").isEmpty());

        // "com.t.none26" was passed to `initProducts` but the store never had it, so no details
        // exist and the buy fails.
        JSONObject unknown = buy("com.t.none26");
        assertEquals("Failed", unknown.getString("state"));
        assertTrue(unknown.getString("errorMessage").startsWith("Can't find sku details"));

        // Both buys are queued before the looper runs, so the second finds the first still
        // running. The second (902) must fail with "Another purchase already handling", and the
        // first (901) then ends `Canceled` because nothing was paid. Each callback's id is
        // concatenated with its JSON for the checks.
        ShadowNativeBridge.callbacks.clear();
        NativeBridge.callAsync("PurchasesService.buy", "{\"productId\":\"com.t.gold26\"}", 901);
        NativeBridge.callAsync("PurchasesService.buy", "{\"productId\":\"com.t.gold26\"}", 902);
        Engine.idle();
        String all = "";
        for (String[] callback : ShadowNativeBridge.callbacks) {
            all += callback[0] + callback[1];
        }
        assertTrue(all, all.contains("902{\"state\":\"Failed\",\"productId\":\"com.t.gold26\",\"errorMessage\":\"Another purchase already handling\"}"));
        assertTrue(all, all.contains("901{\"state\":\"Canceled\""));
    }

    // Another product paid during a buy is unhandled until processed and consumed.
    @Test
    public void purchaseOfOtherProductIsUnhandledUntilConsumed() throws Exception {
        Engine.start(true);
        BillingStore.addProduct(app(), "com.t.a27", 1000000, "USD");
        BillingStore.addProduct(app(), "com.t.b27", 2000000, "USD");
        async("initProducts", "{\"skuPrefix\":\"com.t.\",\"productIds\":[\"com.t.a27\",\"com.t.b27\"]}");
        // The store delivers a paid "b27" purchase, and the "a27" buy must still end `Canceled`.
        BillingStore.deliverPurchase(app(), "com.t.b27");
        assertEquals("Canceled", buy("com.t.a27").getString("state"));
        // The stray purchase is reported once by short id. `getUnhandledTransactions` maps that
        // short id to its transaction id, and the product shows as pending.
        JSONObject event = Engine.events("PurchasesService.logUnhandledTransaction").get(0);
        assertEquals("b27", event.getString("productId"));
        JSONObject transactions = sync("getUnhandledTransactions", "{}").getJSONObject("transactions");
        assertEquals(event.getString("transactionId"), transactions.getString("b27"));
        assertTrue(sync("getProductData", "{\"productId\":\"com.t.b27\"}").getBoolean("pending"));

        // Processing completes the stored purchase with the same transaction id, and consuming it
        // with its token clears the unhandled list.
        JSONObject done = async("processUnhandledTransaction", "{\"productId\":\"com.t.b27\"}");
        assertEquals("Completed", done.getString("state"));
        assertEquals(event.getString("transactionId"), done.getString("transactionId"));
        String consume = "{\"productId\":\"com.t.b27\",\"purchaseToken\":\"" + done.getString("token") + "\"}";
        assertTrue(async("consumePurchase", consume).getBoolean("success"));
        assertEquals(0, sync("getUnhandledTransactions", "{}").getJSONObject("transactions").length());
        // Consuming again answers ITEM_NOT_OWNED, which still counts as success.
        assertTrue(async("consumePurchase", consume).getBoolean("success"));
    }
}
