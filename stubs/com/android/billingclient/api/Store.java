/*
 * Stand-in for the Play store behind the billing library: one store, shared by every client, that
 * holds the products listed on it (the store console's part) and the purchases owned, each as the
 * JSON the store signs with a key of its own. It answers unpaid: every checkout is cancelled. Only
 * code among the tests sets paid; then a checkout makes an owned, PURCHASED purchase.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    static final List<JSONObject> owned = new ArrayList<>();
    static boolean paid = false;
    private static KeyPair signingKey;

    private Store() {
    }

    /** Lists a product of type "inapp" or "subs" at one price; a subscription gets one offer. */
    public static void listProduct(String productId, String productType, String formattedPrice,
            long priceAmountMicros, String priceCurrencyCode) {
        try {
            JSONObject price = new JSONObject().put("formattedPrice", formattedPrice)
                    .put("priceAmountMicros", priceAmountMicros).put("priceCurrencyCode", priceCurrencyCode);
            JSONObject json = new JSONObject().put("productId", productId).put("type", productType)
                    .put("title", productId).put("name", productId).put("description", productId)
                    .put("productDetailsToken", UUID.randomUUID().toString());
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                JSONObject offer = new JSONObject().put("offerToken", UUID.randomUUID().toString())
                        .put("pricingPhases", new JSONArray().put(price));
                json.put("subscriptionOfferDetails", new JSONArray().put(offer));
            } else {
                json.put("oneTimePurchaseOfferDetails", price);
            }
            products.put(productId, new ProductDetails(json.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static List<ProductDetails> find(List<QueryProductDetailsParams.Product> asked) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : asked) {
            ProductDetails details = products.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    /** The checkout's outcome: null when the buyer does not pay, else the new owned purchase. */
    static Purchase checkout(String packageName, ProductDetails details) {
        if (!paid) {
            return null;
        }
        try {
            JSONObject json = new JSONObject().put("orderId", UUID.randomUUID().toString())
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray().put(details.getProductId()))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            owned.add(json);
            return signed(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject json : owned) {
            ProductDetails details = products.get(json.optJSONArray("productIds").optString(0));
            if (details != null && details.getProductType().equals(productType)) {
                list.add(signed(json));
            }
        }
        return list;
    }

    static boolean consume(String purchaseToken) {
        return owned.removeIf(json -> json.optString("purchaseToken").equals(purchaseToken));
    }

    static boolean acknowledge(String purchaseToken) {
        for (JSONObject json : owned) {
            if (json.optString("purchaseToken").equals(purchaseToken)) {
                try {
                    json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    private static Purchase signed(JSONObject json) {
        String text = json.toString();
        try {
            if (signingKey == null) {
                // The key pair is made fresh in each process. These signatures therefore check
                // only against its own public key, not the app's key from the Play Console that
                // Play itself signs with.
                signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return new Purchase(text, Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
