// Stand-in for the Play billing service (com.android.billingclient): it answers unpaid; only a test's own call may set a purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
