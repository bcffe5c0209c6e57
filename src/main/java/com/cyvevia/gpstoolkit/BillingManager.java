/*
 * Wraps the Play Billing client for one in-app product. The constructor opens the connection, and
 * only a successful setup triggers checkItems(), which passes the product details to the listener.
 * The caller hands one of those details back to purchaseItem() to start checkout. The client
 * reports the outcome to onPurchasesUpdated(), which acknowledges a completed purchase and tells
 * the listener. An already-owned item is reported as a restore, and any other result shows a
 * toast.
 */
package com.cyvevia.gpstoolkit;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * The only product id; checkItems() queries it as an in-app item.
     */
    private static final String SKU = "com.dragon.gpslocation.noads";

    private final BillingClient mBillingClient;
    private final Activity mActivity;
    /**
     * May be null; onPurchasesUpdated() and checkItems() skip their callbacks when it is.
     */
    private BillingManagerListener billingManagerListener;


    /**
     * Constructor of Billing Manager
     *
     * @param activity               Current activity, that interact to BillingManager
     * @param billingManagerListener Listener to notify activity about purchases and items
     */
    public BillingManager(final Activity activity, BillingManagerListener billingManagerListener) {
        mActivity = activity;
        this.billingManagerListener = billingManagerListener;
        // setListener(this) routes every purchase result to onPurchasesUpdated(). With pending
        // purchases enabled, a purchase can arrive in a not-yet-purchased state.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "onBillingSetupFinished() response: " + billingResult.getResponseCode());
                    // InApp Billing catalog is ready, so, query for product details
                    checkItems();
                } else {
                    Log.w(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * The consume outcome is only logged; nothing is reported to the listener.
     */
    private void consumePurchase(ConsumeParams params) {
        mBillingClient.consumeAsync(params, (billingResult, s) -> Log.w(TAG, "onConsumeResponse() response code: " + billingResult));
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.d(TAG, "onPurchasesUpdated() response: " + billingResult.getResponseCode());
        // Both OK and a non-null list are needed. OK with a null list falls through to the toast,
        // as do cancellations and other errors.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            // Item purchased
            if (!list.isEmpty() && billingManagerListener != null) {
                // Only the first purchase in the list is handled, which fits a catalogue of one
                // product.
                Purchase purchase = list.get(0);
                // A pending purchase returns here, before it is acknowledged or passed to the
                // listener.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG, "onPurchasesUpdated() purchase state: " + purchase.getPurchaseState());
                    return;
                }
                // The purchase token is acknowledged, and the listener is notified without waiting
                // for that call's result.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {

                });
                billingManagerListener.onPurchaseSucceed(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Item is already owned, so treat it as a restored purchase
            billingManagerListener.onPurchaseRestored();
        } else {
            Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Other response codes, or a null list, produce no callback, so the listener never receives
     * product details after a failed query.
     */
    private void checkItems() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Check if list of items is not null
                if (list != null) {
                    // Notify activity about that and provide list with product details
                    if (billingManagerListener != null)
                        billingManagerListener.onItemsAvailable(list);
                }
            }
        });
    }

    /**
     * Call this method, to start purchase process
     *
     * @param skuDetails Product details of purchasing product
     */
    public void purchaseItem(SkuDetails skuDetails) {
        // skuDetails is expected to come from onItemsAvailable(). The result arrives later in
        // onPurchasesUpdated(), not from this call.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }

    /**
     * Implemented by the caller. onItemsAvailable delivers the details that purchaseItem() needs,
     * and onPurchaseRestored signals an item that is already owned.
     */
    public interface BillingManagerListener {
        void onItemsAvailable(List<SkuDetails> skuDetails);

        /**
         * Calling if Google Play successfully buy the product
         *
         * @param purchase Information about purchase
         */
        void onPurchaseSucceed(Purchase purchase);

        void onPurchaseRestored();
    }

}
