/*
 * Stand-in for Play billing's ProductDetails (the library is not served here): one listed
 * product, read from the JSON the stand-in store keeps for it.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {

    private final JSONObject json;

    ProductDetails(String jsonString) throws JSONException {
        this.json = new JSONObject(jsonString);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            return null;
        }
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return list;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + getProductId() + "', productType='" + getProductType()
                + "', productDetailsToken='" + json.optString("productDetailsToken")
                + "', subscriptionOfferDetails=" + json.optJSONArray("subscriptionOfferDetails") + "}";
    }

    /** A price as the store shows it: its text, its amount in micros and its currency. */
    static class Price {

        final JSONObject json;

        Price(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {

        OneTimePurchaseOfferDetails(JSONObject json) {
            super(json);
        }
    }

    /**
     * Has only the price getters, where the library's pricing phase also gives the billing period,
     * billing cycle count and recurrence mode.
     */
    public static final class PricingPhase extends Price {

        PricingPhase(JSONObject json) {
            super(json);
        }
    }

    /**
     * Gives only the offer token and phases, where the library's offer also has the base plan id,
     * offer id and offer tags.
     */
    public static final class SubscriptionOfferDetails {

        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }

        public PricingPhases getPricingPhases() {
            JSONArray phases = json.optJSONArray("pricingPhases");
            return phases == null ? null : new PricingPhases(phases);
        }
    }

    public static final class PricingPhases {

        private final JSONArray phases;

        PricingPhases(JSONArray phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                list.add(new PricingPhase(phases.optJSONObject(i)));
            }
            return list;
        }
    }
}
