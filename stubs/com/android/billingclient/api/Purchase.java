// Stand-in for Play billing; these machines lack that service.
package com.android.billingclient.api;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final int purchaseState;
    private final String purchaseToken;

    /**
     * Takes the state and token directly. The library's Purchase parses them from purchase JSON
     * instead.
     */
    Purchase(int purchaseState, String purchaseToken) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
