/*
 * Test-only control of the stand-in store: empties it between tests and, in tests alone, lets
 * the buyer pay at checkout.
 */
package com.android.billingclient.api;

public final class StoreForTests {

    public static void reset() {
        Store.products.clear();
        Store.owned.clear();
        Store.paid = false;
    }

    public static void pay() {
        Store.paid = true;
    }
}
