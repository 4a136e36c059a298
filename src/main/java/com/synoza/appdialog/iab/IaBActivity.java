/*
 * Carries out one in-app purchase. onCreate checks the intent, connects the billing client and,
 * once setup reports OK, launches the purchase flow for the sku. Every outcome finishes the
 * activity: a failed setup, a failed launch, a disconnect, or the purchase result in
 * onPurchasesUpdated. onDestroy then ends the billing connection.
 */
package com.synoza.appdialog.iab;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Runs an in-app purchase: started with the extra "method" = "launchPurchase" and the product id
 * in "sku", it starts the billing flow and finishes when the billing service has answered.
 */
public class IaBActivity extends Activity implements PurchasesUpdatedListener {
    private final String logTag = IaBActivity.class.getName();

    /**
     * Created only after the intent checks pass, so it is still null in onDestroy when they fail.
     */
    private BillingClient billingClient;

    private String sku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String method = getIntent().getStringExtra("method");
        sku = getIntent().getStringExtra("sku");
        // Both the method and the sku must be present; otherwise the activity finishes without
        // touching billing.
        if (!"launchPurchase".equals(method) || sku == null) {
            Log.w(logTag, "Nothing to do for method " + method + " and sku " + sku);
            finish();
            return;
        }

        // The activity itself is the purchase listener, so onPurchasesUpdated receives the result
        // of the flow started below.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode != BillingClient.BillingResponse.OK) {
                    Log.w(logTag, "Billing not available: " + responseCode);
                    finish();
                    return;
                }
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                // On OK the result arrives later through onPurchasesUpdated, so the activity stays
                // open until then.
                int result = billingClient.launchBillingFlow(IaBActivity.this, params);
                if (result != BillingClient.BillingResponse.OK) {
                    Log.w(logTag, "Could not start the purchase of " + sku + ": " + result);
                    finish();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                finish();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Purchases are only logged here; this class does nothing else with them.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.i(logTag, "Purchased " + purchase.getSku());
            }
        } else {
            Log.i(logTag, "Not purchased: " + sku + ", response " + responseCode);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            // Closes the connection to the billing service that onCreate opened.
            billingClient.endConnection();
        }
        super.onDestroy();
    }
}
