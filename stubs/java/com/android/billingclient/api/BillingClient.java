// Stand-in for the Play billing service (com.android.billingclient): it answers unpaid; only a test's own call may set a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Connects at once and answers each purchase flow on the main thread: USER_CANCELED without a
 * purchase, unless a test has set the product as bought with setPurchasedForTest.
 */
public class BillingClient {

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    // the one product the service reports as bought; null: nothing is bought
    private static String purchasedSku;

    private final PurchasesUpdatedListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only, never called by the app: the product the service then reports as bought
     * (null: none).
     */
    public static void setPurchasedForTest(String sku) {
        purchasedSku = sku;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Here the connection always succeeds and onBillingServiceDisconnected is never called,
        // unlike the library, which binds to the Play Store service and can report a failure or a
        // lost connection.
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final String sku = params.getSku();
        if (sku == null || params.getSkuType() == null) {
            return BillingResponse.DEVELOPER_ERROR;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sku.equals(purchasedSku)) {
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(sku)));
                } else {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No check here that a listener was set, unlike the library's build, which throws
         * IllegalArgumentException without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
