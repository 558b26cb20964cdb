/*
 * Stand-in for Play billing's AccountIdentifiers (the library is not served here): the account id
 * the app gave the checkout, null when it gave none.
 */
package com.android.billingclient.api;

public final class AccountIdentifiers {

    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
