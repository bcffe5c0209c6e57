// Stand-in for Play billing; these machines lack that service.
// The store answers unpaid: setup OK, one SkuDetails per requested id, and every billing flow is
// cancelled unless a test calls setNextPurchaseResult first. Results are posted on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static int nextPurchaseResult = BillingResponseCode.USER_CANCELED;
    private static int nextPurchaseState = Purchase.PurchaseState.PURCHASED;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Test hook: the next launchBillingFlow only delivers this code; OK brings one PURCHASED
     * purchase of the flow's sku, any other code a null list. Resets after that flow.
     */
    public static void setNextPurchaseResult(int billingResponseCode) {
        setNextPurchaseResult(billingResponseCode, Purchase.PurchaseState.PURCHASED);
    }

    /** Test hook: as above, with OK's purchase in the given state (PENDING, for example). */
    public static void setNextPurchaseResult(int billingResponseCode, int purchaseState) {
        nextPurchaseResult = billingResponseCode;
        nextPurchaseState = purchaseState;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku));
        }
        post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = nextPurchaseResult;
        int state = nextPurchaseState;
        setNextPurchaseResult(BillingResponseCode.USER_CANCELED);
        List<Purchase> purchases = code != BillingResponseCode.OK ? null : Collections.singletonList(
                new Purchase(state, "token-" + params.skuDetails.getSku()));
        post(() -> listener.onPurchasesUpdated(new BillingResult(code), purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        post(() -> responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), null));
    }
}
