/*
 * Stand-in for Play billing's BillingClient (the library is not served here). startConnection
 * makes the client ready and answers OK; endConnection makes it not ready. Every other call goes
 * to the shared stand-in Store and answers on the caller's thread, SERVICE_DISCONNECTED while the
 * client is not ready.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Collections;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, where the library's client keeps it to bind to the Play
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(answer(true));
    }

    public void endConnection() {
        ready = false;
    }

    /** OK when the client is ready and the store did what was asked, else why not. */
    private BillingResult answer(boolean done) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
        }
        return done ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(answer(true), new QueryProductDetailsResult(
                ready ? Store.find(params.productList) : Collections.emptyList()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(answer(true),
                ready ? Store.owned(params.productType) : Collections.emptyList());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return answer(false);
        }
        if (activity == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No activity to show the checkout on");
        }
        // Only the first product is read, and its offer token is never used.
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        Log.i("BillingClient", "Checkout of " + details.getProductId() + " on " + activity);
        // The outcome reaches the purchases listener before this call returns, where the library
        // shows the checkout and reports to the listener later.
        Purchase purchase = Store.checkout(activity.getPackageName(), details);
        if (purchase == null) {
            purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "Checkout cancelled"), null);
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(answer(true), Collections.singletonList(purchase));
        }
        return answer(true);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(answer(ready && Store.consume(params.purchaseToken)), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(answer(ready && Store.acknowledge(params.purchaseToken)));
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases, where the library's build throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
