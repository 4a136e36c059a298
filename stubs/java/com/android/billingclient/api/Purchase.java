// Stand-in for the Play billing service (com.android.billingclient): it answers unpaid; only a test's own call may set a purchase.
package com.android.billingclient.api;

/**
 * A bought product; only the billing stand-in makes one.
 */
public class Purchase {
    private final String sku;

    /**
     * Only the sku here; the library's Purchase is built from JSON and a signature.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
