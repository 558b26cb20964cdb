/*
 * Drives BillingClientManager against the Store classes under Robolectric, reading what it sends
 * the game from log tag Unity, the checkout from tag BillingClient and its own log from tag
 * BillingClientManager. Each test resets both singletons and the store, then lists two one-time
 * products and one subscription. The tests check that the current activity is kept, that it
 * connects once and reports a disconnection, and that each product list is sent once. They also
 * check the codes sent for refused purchases, and that after payment a one-time product is
 * consumed and a subscription is acknowledged once and restored by QueryPurchases.
 */
package com.selnenex.archero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.android.billingclient.api.StoreForTests;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientManagerTest {

    /**
     * The message sent once the billing connection succeeds, with Code 0.
     */
    private static final String CONNECTED = "GooglePayIapManager.OnServiceConnection {\"Connected\":true,\"Code\":0}";
    /**
     * Prefix of every purchase result; the JSON follows it.
     */
    private static final String RESULT = "GooglePayIapManager.OnPurchaseResult ";

    private Activity activity;
    private BillingClientManager billing;

    @Before
    public void setUp() throws Exception {
        // The engine loads the plug-in once per process: each test starts it afresh.
        for (Field field : Arrays.asList(BillingClientManager.class.getDeclaredField("Instance"),
                ActivityManager.class.getDeclaredField("sInstance"))) {
            // setAccessible lets the reflection write the field whatever its access.
            field.setAccessible(true);
            // Both fields are static, so the receiver is null; clearing them makes GetInstance
            // below start from no earlier instance.
            field.set(null, null);
        }
        // Clears the products, ownership and paid flag left by an earlier test.
        StoreForTests.reset();
        // Micros are the price times a million: $0.99 gives 990000.
        Store.listProduct("gem1", "inapp", "$0.99", 990000, "USD");
        Store.listProduct("gem2", "inapp", "$4.99", 4990000, "USD");
        Store.listProduct("vip_month", "subs", "$9.99", 9990000, "USD");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = BillingClientManager.GetInstance();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps the test's android.util.Log calls, so each tag's messages come back in
        // the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String lastSent() {
        List<String> sent = logs("Unity");
        // Throws IndexOutOfBoundsException when nothing has been sent under tag Unity yet.
        return sent.get(sent.size() - 1);
    }

    private void connectAndQuery() {
        // The current activity is set before connecting;
        // purchaseRefusalsAndStoreErrorsAreSentAsCodes gets code 5 on a purchase made without one.
        ActivityManager.GetInstance().SetCurrentActivity(activity);
        billing.ConnectServer(activity);
        // Commas separate product ids and the semicolon separates two lists. Each list is answered
        // by its own OnQuerySkuDetails message: first gem1 and gem2, then vip_month.
        billing.QuerySkuDetails("gem1,gem2;vip_month");
    }

    /** Checks one order's nested receipt and returns the purchase JSON it carries. */
    private static JSONObject assertReceipt(String message, String productId, String price, long micros) throws Exception {
        assertTrue(message, message.startsWith(RESULT));
        JSONObject result = new JSONObject(message.substring(RESULT.length()));
        assertEquals(0, result.getInt("Code"));
        assertEquals(1, result.getJSONArray("Orders").length());
        JSONObject order = result.getJSONArray("Orders").getJSONObject(0);
        assertEquals(productId, order.getString("ProductId"));
        assertEquals(Purchase.PurchaseState.PURCHASED, order.getInt("State"));
        assertEquals("USD", order.getString("ISOCode"));

        // The receipt is three levels of JSON stored as strings. Token holds Store and Payload,
        // Payload holds json, signature and skuDetails, and json holds the purchase.
        JSONObject receipt = new JSONObject(order.getString("Token"));
        assertEquals("GooglePlay", receipt.getString("Store"));
        JSONObject payload = new JSONObject(receipt.getString("Payload"));
        JSONObject purchase = new JSONObject(payload.getString("json"));
        // The receipt's TransactionID and the order's OrderId must equal the purchase's own token
        // and order id.
        assertEquals(purchase.getString("purchaseToken"), receipt.getString("TransactionID"));
        assertEquals(purchase.getString("orderId"), order.getString("OrderId"));
        assertFalse(payload.getString("signature").isEmpty());
        JSONObject skuDetails = new JSONObject(payload.getString("skuDetails"));
        assertEquals(price, skuDetails.getString("price"));
        assertEquals(micros, skuDetails.getLong("price_amount_micros"));
        // 36 characters of hex digits and dashes, the length of a UUID in text form.
        assertTrue(skuDetails.getString("skuDetailsToken"), skuDetails.getString("skuDetailsToken").matches("[0-9a-f-]{36}"));
        return purchase;
    }

    @Test
    public void currentActivityIsKeptAndTheCheckoutOpensOnIt() {
        assertNull(ActivityManager.GetInstance().GetCurrentActivity());
        connectAndQuery();
        assertSame(activity, ActivityManager.GetInstance().GetCurrentActivity());

        // The product id is the second argument; every test passes the first one empty.
        billing.Purchase("", "gem1");
        // Exactly one checkout is logged, naming gem1 and the activity kept above.
        assertEquals(Arrays.asList("Checkout of gem1 on " + activity), logs("BillingClient"));
    }

    @Test
    public void connectServerUnwrapsTheContextConnectsOnceAndDestroyEndsIt() {
        billing.ConnectServer(activity.getApplication());
        // The application context connects nothing, so no message is sent.
        assertTrue(logs("Unity").isEmpty());

        billing.ConnectServer(new ContextWrapper(activity));
        billing.ConnectServer(activity);
        billing.onBillingServiceDisconnected();
        // The wrapper around the activity connects, and the direct call after it adds no second
        // CONNECTED. A dropped service is then sent as Connected false with Code -1.
        assertEquals(Arrays.asList(CONNECTED,
                "GooglePayIapManager.OnServiceConnection {\"Connected\":false,\"Code\":-1}"), logs("Unity"));

        billing.Destroy();
        ActivityManager.GetInstance().SetCurrentActivity(activity);
        billing.Purchase("", "gem1");
        // After Destroy, a purchase is answered with code -4 even though an activity is set.
        assertEquals(RESULT + "{\"code\":-4}", lastSent());
    }

    @Test
    public void querySkuDetailsSendsEachTypeOnceThenOnlyNewProducts() {
        connectAndQuery();
        Store.listProduct("gem3", "inapp", "$1.99", 1990000, "USD");
        // gem3 is listed after the first query, and the second query repeats gem1 and vip_month.
        billing.QuerySkuDetails("gem1,gem3;vip_month");

        // The first query sends both lists. The second sends only gem3, plus an empty list for the
        // subscription group, whose only id was already sent.
        assertEquals(Arrays.asList(CONNECTED,
                "GooglePayIapManager.OnQuerySkuDetails [{\"ProductId\":\"gem1\",\"Price\":\"$0.99\"},{\"ProductId\":\"gem2\",\"Price\":\"$4.99\"}]",
                "GooglePayIapManager.OnQuerySkuDetails [{\"ProductId\":\"vip_month\",\"Price\":\"$9.99\"}]",
                "GooglePayIapManager.OnQuerySkuDetails [{\"ProductId\":\"gem3\",\"Price\":\"$1.99\"}]",
                "GooglePayIapManager.OnQuerySkuDetails []"), logs("Unity"));
    }

    @Test
    public void purchaseRefusalsAndStoreErrorsAreSentAsCodes() {
        billing.ConnectServer(activity);
        billing.QuerySkuDetails("gem1,gem2;vip_month");
        billing.Purchase("", "gem1");
        // No current activity has been set, so the purchase is refused with code 5.
        assertEquals(RESULT + "{\"code\":5}", lastSent());

        ActivityManager.GetInstance().SetCurrentActivity(activity);
        billing.Purchase("", "gem1");
        // The store's paid flag is still false after reset, so this checkout ends with code 1.
        assertEquals(RESULT + "{\"code\":1}", lastSent());
        billing.Purchase("", "gem_never_queried");
        // A product that QuerySkuDetails never returned gets code -5.
        assertEquals(RESULT + "{\"code\":-5}", lastSent());
    }

    @Test
    public void paidOneTimeProductIsConsumedAndItsReceiptSent() throws Exception {
        connectAndQuery();
        // The checkout below completes only because pay was called first.
        StoreForTests.pay();
        billing.Purchase("", "gem1");
        assertReceipt(lastSent(), "gem1", "$0.99", 990000);

        int sent = logs("Unity").size();
        billing.QueryPurchases();
        // QueryPurchases sends nothing more; this is how the test checks that gem1 was consumed.
        assertEquals(sent, logs("Unity").size());
    }

    @Test
    public void paidSubscriptionIsAcknowledgedOnceAndRestoredByQueryPurchases() throws Exception {
        connectAndQuery();
        StoreForTests.pay();
        billing.Purchase("", "vip_month");
        // The receipt sent at checkout carries acknowledged false.
        assertFalse(assertReceipt(lastSent(), "vip_month", "$9.99", 9990000).getBoolean("acknowledged"));

        billing.QueryPurchases();
        // The receipt restored by QueryPurchases carries acknowledged true.
        assertTrue(assertReceipt(lastSent(), "vip_month", "$9.99", 9990000).getBoolean("acknowledged"));
        long acknowledged = logs("BillingClientManager").stream().filter(m -> m.startsWith("do AcknowledgedPurchase")).count();
        // The acknowledgement is logged only once, so QueryPurchases does not acknowledge the
        // purchase again.
        assertEquals(1, acknowledged);
    }
}
