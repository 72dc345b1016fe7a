// Part of the billing stand-in (see IabHelper): a completed purchase. The stand-in never completes
// one, so nothing creates it but the store's own answer.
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
