// Part of the billing stand-in (see IabHelper): the details of one SKU offered by the store.
package com.talmelia.pdf2excel.iap;

public class BillingManager {

    private final String sku;
    private final String price;

    public BillingManager(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
