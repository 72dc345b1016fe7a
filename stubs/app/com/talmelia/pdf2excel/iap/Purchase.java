// Part of the billing stand-in (see IabHelper): a completed purchase, which the stand-in never
// reports, since its purchase flows always fail.
package com.talmelia.pdf2excel.iap;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
