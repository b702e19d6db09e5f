/*
 * Wraps the Play Billing client for the app's two subscription products, covering three jobs:
 * buying one, fetching details for both, and refreshing owned subscriptions. Each public entry
 * point builds a new BillingClient, stores it in the shared static field and starts a connection.
 * Only when setup reports OK does it go on to the private query or purchase step, which reads that
 * same field. A purchase runs setup, then a details query for both SKUs, then the billing flow for
 * the chosen one. The purchase outcome itself reaches the caller's PurchasesUpdatedListener, not
 * the completion handler, and no handler is called if setup fails or the service disconnects.
 */
package ru.dalvanix.improve_my_life.Helpers;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionHelper {

    /**
     * Shared by every method. Each public call replaces it with a new client, so the private query
     * methods act on whichever client was built last.
     */
    private static BillingClient mBillingClient;
    /**
     * Both product IDs are requested together by the detail queries; purchaseSubscription picks
     * the sub_year one when yearSubscription is true.
     */
    public static String kSubscriptionSku = "ru.dalvanix.improve_my_life.sub";
    public static String kSubscriptionYearSku = "ru.dalvanix.improve_my_life.sub_year";

    /**
     * The context must be an Activity because the billing flow is later launched on it.
     * completedHandler fires only after setup succeeds and the details query answers.
     */
    public static void purchaseSubscription(Activity context, boolean yearSubscription, PurchasesUpdatedListener purchasesUpdatedListener, CompletedHandler completedHandler){

        mBillingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // Runs inside the setup callback, so the details query sees a connected
                    // client.
                    SubscriptionHelper.querySkus(context, yearSubscription, completedHandler);
                    /*
                     * The app is now connected to the BillingClient, and items can be
                     * purchased. Launch the purchase flow for some in-app billing model.
                     */
                }
            }

            // Disconnects are not acted on; a later call to any public method builds and connects
            // a new client.
            @Override
            public void onBillingServiceDisconnected() {
                //Try to restart the connection on the next request to
                //Google Play by calling the startConnection() method.
            }
        });
    }

    /**
     * Gives the caller the details list for both subscription SKUs, or null with false when the
     * query returns no list.
     */
    public static void getSubscriptionsDetails(Activity context, PurchasesUpdatedListener purchasesUpdatedListener, QuerySubscriptionsHandler completedHandler){

        mBillingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    SubscriptionHelper.querySkuDetailsList(completedHandler);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                //Try to restart the connection on the next request to
                //Google Play by calling the startConnection() method.
            }
        });
    }

    public static void updatePurchases(Activity context, PurchasesUpdatedListener purchasesUpdatedListener){

        mBillingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                //Try to restart the connection on the next request to
                //Google Play by calling the startConnection() method.
            }
        });
    }


    /**
     * Called only from a successful setup callback, because it relies on mBillingClient being
     * connected.
     */
    private static void querySkus(Activity context, boolean yearSubscription, CompletedHandler completedHandler){

        List<String> skuList = new ArrayList<>();
        // Both SKUs are requested even though only one is bought, so the result is searched by ID
        // below.
        skuList.add(kSubscriptionYearSku);
        skuList.add(kSubscriptionSku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList) {
                // The response code is not read here. A null list counts as failure, and an empty
                // list ends in the not-found branch.
                if (skuDetailsList != null){
                    String sku = yearSubscription ? SubscriptionHelper.kSubscriptionYearSku : SubscriptionHelper.kSubscriptionSku;
                    SkuDetails skuDetails = null;
                    // Linear search for the chosen ID. For example, with yearSubscription true it
                    // stops at the entry whose getSku() equals kSubscriptionYearSku.
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        SkuDetails details0 = skuDetailsList.get(i);
                        if (details0.getSku().equals(sku)){
                            skuDetails = details0;
                            break;
                        }
                    }

                    if (skuDetails != null) {
                        boolean success = innerPurchase(context, skuDetails);
                        // success only says whether launchBillingFlow returned OK, not whether the
                        // user finished paying; true marks that a matching SKU was found.
                        completedHandler.completed(success, true);
                    }
                    else {
                        // A null success with false means the chosen SKU was absent from the
                        // response.
                        completedHandler.completed(null, false);
                    }
                }
                else {
                    completedHandler.completed(null, false);
                }
            }
        });
    }

    private static void querySkuDetailsList(QuerySubscriptionsHandler completedHandler){

        List<String> skuList = new ArrayList<>();
        skuList.add(kSubscriptionYearSku);
        skuList.add(kSubscriptionSku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList) {
                if (skuDetailsList != null){
                    completedHandler.completed(skuDetailsList, true);
                }
                else {
                    completedHandler.completed(null, false);
                }
            }
        });
    }

    /**
     * Opens the Play purchase screen on the given activity through the shared client; the returned
     * flag only reports whether the flow launched.
     */
    private static boolean innerPurchase(Activity context, SkuDetails skuDetails){
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        int responseCode = mBillingClient.launchBillingFlow(context, flowParams);
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * bResponse true means a matching SKU was found and success holds the launch result; bResponse
     * false always comes with a null success.
     */
    public interface CompletedHandler{
        void completed(Boolean success, boolean bResponse);
    }

    public interface QuerySubscriptionsHandler{
        void completed(List<SkuDetails> list, boolean success);
    }
}
