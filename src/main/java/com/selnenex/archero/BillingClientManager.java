/*
 * Connects a Unity game to Google Play Billing: one BillingClient loads product details, launches
 * purchases, consumes or acknowledges finished purchases, and reports each result as a JSON string
 * to the Unity object GooglePayIapManager through UnitySendMessage. The expected call order is
 * GetInstance, then CreateClient or ConnectServer, then QuerySkuDetails once connected, then
 * Purchase or QueryPurchases. The single instance implements every billing listener, so all
 * callbacks share the client, the product-details cache and the subscription id list. Both new
 * checkouts and purchase queries flow into processPurchases, which settles each purchase and
 * builds its receipt JSON.
 */
package com.selnenex.archero;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every billing callback it triggers, so results from connection, product
 * queries, purchase queries, consume and acknowledge calls all return to this one object and its
 * shared fields.
 */
public class BillingClientManager implements PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener, ProductDetailsResponseListener{

    private final static String TAG = "BillingClientManager";

    private BillingClient billingClient;
    /**
     * Holds every in-app and subscription id from the last QuerySkuDetails call, made
     * unmodifiable; it stays null until that call.
     */
    private List<String> LIST_OF_SKUS = null;
    private static BillingClientManager Instance = null;

    /**
     * Caches product details by product id, filled only by onProductDetailsResponse; Purchase
     * refuses ids that are missing here, and processPurchases uses it to build receipts without
     * another query.
     */
    private Map<String, ProductDetails> m_mapProductDetailses = new HashMap<>();

    private List<String> m_listInApps = null;
    /**
     * Holds the ids passed as subscriptions; processPurchases and Purchase use it to pick
     * acknowledge versus consume and to decide whether an offer token is needed; it is null until
     * QuerySkuDetails runs.
     */
    private List<String> m_listSubs = null;
    private Activity m_activity;

    private BillingClientManager()
    {
    }

    /**
     * Creates the shared instance on first use; every call takes the class lock, so two threads
     * racing on the first call still get the same object.
     */
    public static BillingClientManager GetInstance()
    {
        synchronized (BillingClientManager.class)
        {
            if (Instance == null)
            {
                Instance = new BillingClientManager();
            }
        }
        return Instance;
    }
    /**
     * Builds the billing client with pending one-time purchases enabled and this object as the
     * purchase listener, then returns this, or null when no activity or context is available, in
     * which case billingClient keeps its old value.
     */
    public BillingClientManager CreateClient(Activity activity)
    {

        if(activity == null)
        {
            Log.e(TAG, "activity is null");
            return null;
        }
        Context context = activity.getApplicationContext();
        if(context == null)
        {
            Log.d(TAG, "context is null");
            return null;
        }

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()  // 支持一次性商品的未完成交易
                .build();

        // Gives the client the application context rather than the activity, so the client's
        // lifetime is not tied to the calling screen.
        this.billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(this)
                .build();

        Log.d(TAG, "CreateClient End");
        return this;
    }

    /**
     * Creates the client lazily when needed, then starts an asynchronous connection whose outcome
     * arrives later in onBillingSetupFinished or onBillingServiceDisconnected.
     */
    public void ConnectServer(Context context)
    {
        if(billingClient == null)
        {
            // If the context resolves to no activity, CreateClient returns null and billingClient
            // stays null, which the check below turns into an early return.
            CreateClient(getActivityFromContext(context));
        }

        Log.d(TAG, "ConnectServer");

        // An already ready client is also rejected, so calling this again while connected never
        // starts a second connection.
        if(billingClient == null || billingClient.isReady())
        {
            Log.e(TAG, "ConnectServer Fail");
            return;
        }

        Log.d(TAG, "BillingCLient: Start connection...");
        billingClient.startConnection(this);
    }


    /**
     * Walks the ContextWrapper chain down to an Activity; for example, a themed wrapper around an
     * activity unwraps to that activity after one getBaseContext step.
     */
    private  Activity getActivityFromContext(Context context) {
        if (null == context) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        // Application and Service are ContextWrappers too, but their base context is never an
        // Activity, so they end the search at once.
        if (context instanceof Application
                || context instanceof Service) {
            return null;
        }
        while (null != context && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }

    /**
     * Ends the connection only if the client is ready; this expects CreateClient to have run,
     * since billingClient is read without a null check.
     */
    public void Destroy()
    {
        Log.d(TAG, "Destroy");

        if(billingClient.isReady())
            billingClient.endConnection();
    }

    /**
     * Starts two separate asynchronous queries, for subscriptions and for in-app products, and
     * each answer reaches onQueryPurchasesResponse on its own, so Unity may receive two
     * OnPurchaseResult messages.
     */
    public void QueryPurchases(){

        // A client that is not ready is only logged here; the queries below are still issued.
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: " + "SUBS");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), this);

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
    }

    /**
     * Expects in-app ids and subscription ids joined by commas, with the two groups separated by
     * one semicolon; for example "gem1,gem2;vip" gives in-app ids gem1 and gem2 and the
     * subscription id vip.
     */
    public void QuerySkuDetails(String skus)
    {
        Log.d(TAG, "QuerySkuDetails " + skus);
        // The part after the semicolon must be non-empty, because split drops trailing empty
        // strings and strs[1] would then not exist.
        String[] strs = skus.split(";");
        String inapps = strs[0];
        String subs = strs[1];
        String[] inappids = inapps.split(",");
        String[] subsids = subs.split(",");

        List<String> productIds = new ArrayList<>();

        for(String id : inappids)
        {
            productIds.add(id);
        }
        for(String id : subsids)
        {
            productIds.add(id);
            Log.d(TAG, "订阅id : " + id);
        }

        // Each call replaces the id lists, but the details cache keeps entries from earlier calls.
        LIST_OF_SKUS = Collections.unmodifiableList(productIds);
        // 充值id list ,在PurchasesUpdatedListener 中做区分商品用途
        m_listSubs = new ArrayList<>(subsids.length);
        Collections.addAll(m_listSubs, subsids);
        m_listInApps = new ArrayList<>(inappids.length);
        Collections.addAll(m_listInApps, inappids);

        Log.d(TAG, "QuerySkuDetails productIds.length : " + productIds.size());

        Log.i(TAG, "querySkuDetailsAsync inapps");
        // The in-app and subscription queries go out separately, so onProductDetailsResponse runs
        // twice and Unity gets one OnQuerySkuDetails message per product type.
        QueryProductDetails(inappids, false, this);
        Log.i(TAG, "querySkuDetailsAsync subs");
        QueryProductDetails(subsids, true, this);
    }

    /**
     * Wraps each id in a product entry of one type, "subs" or "inapp", because a single details
     * query here carries only one product type, and sends the answer to the given listener.
     */
    private void  QueryProductDetails(String[] productIds, boolean isSubs, ProductDetailsResponseListener listener)
    {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String productId : productIds)
        {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(isSubs? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.copyOf(productList)).build();
        billingClient.queryProductDetailsAsync(params,  listener);
    }

    /**
     * Launches the Play checkout for a cached product; failures before launch are reported to
     * Unity through LaunchFlowError, with -4 when the client is not ready and -5 when the id has
     * no cached details.
     */
    public void Purchase(String str, String productId)
    {
        Log.d(TAG, "Purchase " + productId + " " + billingClient.isReady());

        if (!billingClient.isReady()) {
            Log.e(TAG, "billingClient is not ready");
            LaunchFlowError(-4);
            return;
        }

        if(!m_mapProductDetailses.containsKey(productId))
        {
            LaunchFlowError(-5);
            return;
        }

        Log.d(TAG, "launchBillingFlow");

        try
        {
            ProductDetails details = m_mapProductDetailses.get(productId);
            String offerToken = null;
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = null;
            // Subscriptions need an offer token, and the first subscription offer in the cached
            // details is always the one used; one-time products are sent without a token.
            if(m_listSubs.contains(productId))
            {
                offerToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();

                productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(details)
                                .setOfferToken(offerToken)
                                .build()
                );
            }else{
                productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(details)
                                .build()
                );
            }

            // Launch the billing flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // The checkout UI is shown on the activity returned by
            // ActivityManager.GetInstance().GetCurrentActivity(); the purchase outcome arrives
            // later in onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(ActivityManager.GetInstance().GetCurrentActivity(), billingFlowParams) ;
            Log.d(TAG, "launchBillingFlow end");
            // Any response code other than OK (0) is forwarded as-is, so Unity sees Play's own
            // code in the same {"code": n} form as the -4 and -5 codes above.
            if(result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                LaunchFlowError(result.getResponseCode());
        }catch(Exception e)
        {
            // An exception here is only printed, so no OnPurchaseResult is sent for that attempt.
            e.printStackTrace();
        }
    }

    // 获取商品信息回调
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult dResult) {
        // Handles the answers to QuerySkuDetails: on OK it caches each new product and sends Unity
        // a JSON array such as [{"ProductId":"gem1","Price":"$0.99"}]; any other code is only
        // logged.
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        List<ProductDetails> list = dResult.getProductDetailsList();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // The expected count only appears in the log message and does not affect what gets
                // sent.
                int expectedSkuDetailsCount = LIST_OF_SKUS.size();
                if (list == null) {
                    Log.e(TAG, "onSkuDetailsResponse: " +
                            "Expected " + expectedSkuDetailsCount + ", " +
                            "Found null SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    JSONArray jsonarray = new JSONArray();
                    Log.d(TAG, "onProductDetailsResponse list.length : " + list.size());
                    for (ProductDetails details : list) {
                        String productId = details.getProductId();
                        String productType = details.getProductType();
                        Log.d(TAG, "onProductDetailsResponse productId : " + productId);
                        if(m_listSubs.contains(productId)) {
                            Log.d(TAG, "onProductDetailsResponse: 订阅 details " + productId);
                        }

                        // Only the first details seen for an id are kept and reported, so
                        // repeating QuerySkuDetails sends Unity only products it has not seen
                        // before, and an array of nothing new is still sent as "[]".
                        if(m_mapProductDetailses.containsKey(productId))
                        {
                            Log.d(TAG, "重复productId " + productId);
                            continue;
                        }

                        m_mapProductDetailses.put(details.getProductId(), details);

                        JSONObject json = new JSONObject();
                        try {
                            json.put("ProductId", productId);
                            Log.d(TAG, " productType : " + productType);

                            json.put("Price", getPrice(details));

                            jsonarray.put(json);
                        } catch (JSONException msg) {
                            Log.e(TAG, msg.toString());
                        }
                    }
                    String param = jsonarray.toString();
                    Log.d(TAG, param);
                    UnityPlayer.UnitySendMessage("GooglePayIapManager", "OnQuerySkuDetails", param);
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Receives the results of checkouts started by Purchase; OK results go to processPurchases,
     * and every other code is sent to Unity as {"code": n}.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onPurchasesUpdated: OK");
                processPurchases(purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }

        // Error messages use a lowercase "code" key, while success messages from
        // SendUnityPurchaseResult use "Code" together with "Orders".
        if(responseCode != BillingClient.BillingResponseCode.OK)
        {
            JSONObject json = new JSONObject();
            try {
                json.put("code", responseCode);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            UnityPlayer.UnitySendMessage("GooglePayIapManager", "OnPurchaseResult", json.toString());
        }
    }

    /**
     * Sends an error code to Unity in the same {"code": n} shape that onPurchasesUpdated uses for
     * Play failures.
     */
    void LaunchFlowError(int err)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("code", err);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage("GooglePayIapManager", "OnPurchaseResult", json.toString());
    }

    /**
     * Settles and reports a list of purchases, whether from a checkout or from QueryPurchases; a
     * null list does nothing, and an empty list sends nothing, because only a non-empty batch is
     * sent.
     */
    private void processPurchases(List<Purchase> purchasesResult) {
        if (purchasesResult != null) {
            Log.d(TAG, "processPurchases: " + purchasesResult.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }

        if(purchasesResult!= null)
        {
            try
            {
                JSONObject json = new JSONObject();

                json.put("Code", BillingClient.BillingResponseCode.OK);

                JSONArray array = new JSONArray();
                    for(Purchase p : purchasesResult)
                    {
                        // Only the first product of each purchase is used, so a purchase holding
                        // several products is settled and reported under its first id.
                        String productId = p.getProducts().get(0);
                        {
                            boolean match = false;
                            // Only completed purchases are settled; pending ones skip consume and
                            // acknowledge but can still be reported below with their state.
                            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            {
                                // Before QuerySkuDetails has filled m_listSubs, the id text
                                // decides: ids containing "month" are acknowledged as
                                // subscriptions, and all others are consumed so they can be bought
                                // again.
                                if(m_listSubs == null)
                                {
                                    if(!productId.contains("month"))
                                    {
                                        ConsumePurchase(productId, p);
                                    }else{
                                        AcknowledgedPurchase(productId, p);
                                    }

                                }else{
                                    if(!m_listSubs.contains(productId))
                                    {
                                        ConsumePurchase(productId, p);
                                    }else{
                                        AcknowledgedPurchase(productId, p);
                                    }
                                }

                            }
                            // With cached details, the receipt joins the batch sent after the
                            // loop; without them, a one-off details query is made and that
                            // purchase is reported in its own separate message.
                            if(m_mapProductDetailses.containsKey(productId))
                            {
                                Log.d(TAG, "m_mapSkusDetailses contains " + productId);
                                JSONObject item = assemblePurchaseItem(productId, p, m_mapProductDetailses.get(productId));
                                if(item != null)
                                {
                                    array.put(item);
                                }else{
                                    Log.e(TAG, "assemblePurchaseItem " + productId + " fail");
                                }
                                match = true;
                            }

                            if(!match)
                            {
                                String type = BillingClient.ProductType.INAPP;
                                // An id found in the known ids and the subscription list is
                                // queried as "subs"; any other id is queried as "inapp".
                                if(LIST_OF_SKUS.contains(productId))
                                {
                                    // 这是一个订阅商品
                                    if(m_listSubs.contains(productId))
                                    {
                                        type = BillingClient.ProductType.SUBS;
                                    }
                                }

                                // The listener captures this purchase and its id, so the late
                                // answer builds the receipt for the right purchase even after the
                                // loop has moved on.
                                QueryProductDetails(new String[]{productId}, type.equals(BillingClient.ProductType.SUBS), new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult _dResult) {
                                        List<ProductDetails> list = _dResult.getProductDetailsList();
                                        JSONArray _jsonarray = new JSONArray();

                                        Log.i(TAG, "QueryProductDetails in processPurchase response " + billingResult.getResponseCode() + " list.size : " + list.size());
                                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            // An OK answer with no details, or a non-OK code,
                                            // sends nothing to Unity for this purchase, and its
                                            // details are not added to the cache.
                                            if(list != null && list.size() > 0)
                                            {
                                                JSONObject item = assemblePurchaseItem(productId, p, list.get(0));

                                                if(item != null)
                                                {
                                                    _jsonarray.put(item);
                                                }else{
                                                    Log.e(TAG, "assemblePurchaseItem " + productId + " fail");
                                                }

                                                // A null item still sends a message, with an empty
                                                // Orders array.
                                                SendUnityPurchaseResult(_jsonarray, BillingClient.BillingResponseCode.OK);
                                            }
                                        }
                                    }
                                });
                            }

                        }
                    }
                // Skipping an empty batch avoids a message when every purchase in the list took
                // the separate query path.
                if(array.length() > 0)
                    SendUnityPurchaseResult(array, BillingClient.BillingResponseCode.OK);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the displayed price text: for subscriptions, the first pricing phase of the first
     * offer; for one-time products, the one-time offer price; it returns an empty string when any
     * subscription level is missing.
     */
    private String getPrice(ProductDetails details) {
        String price = "";
        String productId = details.getProductId();
        if (details.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> detailses = details.getSubscriptionOfferDetails();
            if (detailses != null) {

                if (detailses.size() > 0) {
                    if (detailses.get(0).getPricingPhases() != null) {

                        if (detailses.get(0).getPricingPhases().getPricingPhaseList().size() > 0) {
                            price = detailses.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                            Log.d(TAG, "订阅 " + productId + " price : " + price);
                        } else {
                            Log.e(TAG, "detailses.get(0).getPricingPhases().getPricingPhaseList().size() == 0");
                        }
                    } else {
                        Log.e(TAG, "detailses.get(0).getPricingPhases() == null");
                    }
                } else {
                    Log.e(TAG, "detailses.size == 0");
                }
            } else {
                Log.e(TAG, "获取 " + productId + " details == null");
            }

        }
        else{
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
            price = oneTimePurchaseOfferDetails.getFormattedPrice();
        }

        return  price;
    }

    /**
     * Same lookup as getPrice, but returns the price in micros, where 1,000,000 micros is one
     * currency unit, so 990000 means 0.99; a missing subscription level gives 0.
     */
    private long getPriceAmountMicros(ProductDetails details) {
        long priceAmountMicros = 0;
        String productId = details.getProductId();
        if (details.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> detailses = details.getSubscriptionOfferDetails();
            if (detailses != null) {

                if (detailses.size() > 0) {

                    if (detailses.get(0).getPricingPhases() != null) {

                        if (detailses.get(0).getPricingPhases().getPricingPhaseList().size() > 0) {
                            priceAmountMicros = detailses.get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                            Log.d(TAG, "订阅 " + productId + " priceAmountMicros : " + priceAmountMicros);
                        } else {
                            Log.e(TAG, "detailses.get(0).getPricingPhases().getPricingPhaseList().size() == 0");
                        }

                    } else {
                        Log.e(TAG, "detailses.get(0).getPricingPhases() == null");
                    }
                } else {
                    Log.e(TAG, "detailses.size == 0");
                }
            } else {
                Log.e(TAG, "获取 " + productId + " details == null");
            }
        }else{
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
            priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
        }
        return  priceAmountMicros;
    }

    /**
     * Same lookup as getPrice, but returns the ISO 4217 currency code, such as "USD", or an empty
     * string when a subscription level is missing.
     */
    private String getPriceCurrencyCode(ProductDetails details) {
        String priceCurrencyCode = "";
        String productId = details.getProductId();

        if (details.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> detailses = details.getSubscriptionOfferDetails();
            if (detailses != null) {

                if (detailses.size() > 0) {

                    if (detailses.get(0).getPricingPhases() != null) {

                        if (detailses.get(0).getPricingPhases().getPricingPhaseList().size() > 0) {
                            priceCurrencyCode = detailses.get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                            Log.d(TAG, "订阅 " + productId + " priceCurrencyCode : " + priceCurrencyCode);
                        } else {
                            Log.e(TAG, "detailses.get(0).getPricingPhases().getPricingPhaseList().size() == 0");
                        }

                    } else {
                        Log.e(TAG, "detailses.get(0).getPricingPhases() == null");
                    }
                } else {
                    Log.e(TAG, "detailses.size == 0");
                }
            } else {
                Log.e(TAG, "获取 " + productId + " details == null");
            }
        }
        else{
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
            priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
        }
        return priceCurrencyCode;
    }
    /**
     * Handles the two QueryPurchases answers: OK sends the owned purchases through
     * processPurchases, so restored purchases are settled and reported like new ones; other codes
     * are only logged and nothing reaches Unity.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if(billingResult == null)
        {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int  responseCode = billingResult.getResponseCode();
        String message = billingResult.getDebugMessage();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                processPurchases(list);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    /**
     * Wraps the receipt array as {"Code":0,"Orders":[...]}; the code written is always 0, whatever
     * responseCode is passed in.
     */
    private void SendUnityPurchaseResult(JSONArray orders, int responseCode)
    {
        try {
            JSONObject json = new JSONObject();
            json.put("Code", BillingClient.BillingResponseCode.OK);

            json.put("Orders", orders);

            String param = json.toString();
            Log.d(TAG, "param : " + param);
            UnityPlayer.UnitySendMessage("GooglePayIapManager", "OnPurchaseResult", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one order entry whose fields nest JSON as strings: detailJson is stored as a string
     * in payload, payload as a string in receipt, and receipt as a string under "Token", so the
     * reader must parse each level again; it returns null if any put fails.
     */
    private JSONObject assemblePurchaseItem(String productId, Purchase purchase, ProductDetails details)
    {
        try {

            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();

            JSONObject payload = new JSONObject();
            // The original purchase JSON and its signature are passed along unchanged, so the
            // receiving side can check the signature against that exact text.
            payload.put("json", purchase.getOriginalJson());
            payload.put("signature", purchase.getSignature());

            JSONObject detailJson = new JSONObject();
            detailJson.put("productId", details.getProductId());
            detailJson.put("type", details.getProductType());
            detailJson.put("title", details.getTitle());
            detailJson.put("name", details.getName());
            detailJson.put("description", details.getDescription());
            detailJson.put("price", getPrice(details));
            detailJson.put("price_amount_micros", getPriceAmountMicros(details));
            detailJson.put("price_currency_code", getPriceCurrencyCode(details));

            String strTemp = details.toString();
            Log.d(TAG, strTemp);

            // The details token is taken from the text of details.toString(), which must contain
            // productDetailsToken='…', followed by subscriptionOfferDetails.
            if(details.getProductType().equals(BillingClient.ProductType.INAPP))
            {
                String key = "productDetailsToken";
                String key2 = "subscriptionOfferDetails";
                int idx = strTemp.indexOf(key);
                int idx2 = strTemp.indexOf(key2);
                Log.d(TAG, "idx : " + idx + " idx2 : " + idx2);
                // Worked example: for text containing "productDetailsToken='abc',
                // subscriptionOfferDetails", the slice between the two keys is
                // "productDetailsToken='abc', "; dropping the 21-character prefix and the
                // 3-character "', " suffix leaves "abc".
                if (idx > 0 && idx2 > 0) {
                    String subStr = strTemp.substring(idx, idx2);
                    Log.d(TAG, "subStr : " + subStr);
                    int pos = "productDetailsToken='".length();
                    subStr = subStr.substring(pos, subStr.length() - "', ".length());
                    Log.d(TAG, "find token : " + subStr);

                    detailJson.put("skuDetailsToken", subStr);
                }else{
                    Log.e(TAG, "can not find productDetailsToken or subscriptionOfferDetails idx : " + idx + " idx2 : " + idx2);
                }
            }else{
                String key = "productDetailsToken";
                int idx = strTemp.indexOf(key);
                // For subscriptions the cut starts just after "productDetailsToken='" and ends 3
                // characters before the next "subscriptionOfferDetails", giving the same "abc" for
                // the text above; this branch does not check that the keys exist.
                int idx2 = idx + key.length() + "='".length();// 加上 =' 的长度
                String subStr = strTemp.substring(idx2, strTemp.length());
                Log.d(TAG, "subStr : " + subStr);

                int endIdx = subStr.indexOf("subscriptionOfferDetails");
                int start = endIdx - "', ".length();// 减去 ', 的长度
                subStr = subStr.substring(0, start);
                Log.d(TAG, "find token : " + subStr);

                detailJson.put("skuDetailsToken", subStr);
            }
            payload.put("skuDetails", detailJson.toString());

            Log.d(TAG, "payload : " + payload.toString());

            JSONObject receipt = new JSONObject();
            receipt.put("Payload", payload.toString());
            receipt.put("Store", "GooglePlay");
            // TransactionID carries the purchase token, while OrderId below carries Play's order
            // id, so the two fields hold different identifiers.
            receipt.put("TransactionID", purchase.getPurchaseToken());

            Log.d(TAG, "receipt : " + receipt.toString());

            JSONObject json = new JSONObject();
            json.put("OrderId", purchase.getOrderId());
            json.put("Token", receipt.toString());
            json.put("Time", purchase.getPurchaseTime());
            json.put("ProductId", productId);
            json.put("UserId", accountIdentifiers.getObfuscatedAccountId());
            json.put("State", purchase.getPurchaseState());
            // The currency comes from the product details rather than the purchase, so it reflects
            // the user's current store region.
            json.put("ISOCode", getPriceCurrencyCode(details));// 始终用产品的ISOCode

            return json;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Consumes a completed purchase by its token so the one-time product can be bought again; the
     * answer only reaches onConsumeResponse, which logs it.
     */
    private void ConsumePurchase(String productId, Purchase purchase)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {

            Log.d(TAG, "do ConsumePurchase " + productId +" Token : " + purchase.getPurchaseToken());
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billingClient.consumeAsync(consumeParams, this);
        }
    }

    /**
     * Acknowledges a completed, not yet acknowledged purchase, so a subscription found again by
     * QueryPurchases is not acknowledged twice; the answer only reaches
     * onAcknowledgePurchaseResponse, which logs it.
     */
    void AcknowledgedPurchase(String productId, Purchase purchase)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged())
            {
                Log.d(TAG, "do AcknowledgedPurchase " + productId +" Token : " + purchase.getPurchaseToken());

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(TAG, "onAcknowledgePurchaseResponse " + billingResult.getResponseCode());
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

        Log.d(TAG, "onConsumeResponse " + billingResult.getResponseCode());
    }

    /**
     * Reports the connection outcome to Unity as {"Connected":bool,"Code":n}, where Connected is
     * true only for OK, so a failed setup is visible through Code.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        JSONObject json = new JSONObject();
        try {
            json.put("Connected", responseCode == BillingClient.BillingResponseCode.OK);
            json.put("Code", responseCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String param = json.toString();
        Log.d(TAG, "onBillingSetupFinished param is " + param);

        UnityPlayer.UnitySendMessage("GooglePayIapManager", "OnServiceConnection", param);
    }

    /**
     * Sends the same message shape with Connected false and the SERVICE_DISCONNECTED code; nothing
     * here reconnects, so another ConnectServer call is needed before billing works again.
     */
    @Override
    public void onBillingServiceDisconnected() {

        Log.e(TAG, "连接失败");

        JSONObject json = new JSONObject();
        try {
            json.put("Connected", false);
            json.put("Code", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String param = json.toString();
        Log.d(TAG, "onBillingSetupFinished param is " + param);

        UnityPlayer.UnitySendMessage("GooglePayIapManager", "OnServiceConnection", param);
    }
}
