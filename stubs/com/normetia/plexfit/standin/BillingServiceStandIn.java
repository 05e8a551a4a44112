// Stand-in for Google Play's in-app billing service, which the anjlab BillingProcessor binds to
// (action com.android.vending.billing.InAppBillingService.BIND). It answers unpaid: billing is
// supported, nothing is owned and every buy request is refused.
package com.normetia.plexfit.standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /**
     * No purchases: the three parallel lists of the billing API, all empty.
     */
    private static Bundle noPurchases() {
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Returns 0 for any version or type; Play's service answers 3 for an unsupported API
        // version.
        return RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // The list stays empty whatever SKUs skusBundle asks for, while Play's service returns an
        // entry per known SKU.
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return noPurchases();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return noPurchases();
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Refuses every token with 8, whereas Play's service consumes an owned purchase and
        // answers 0.
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }
}
