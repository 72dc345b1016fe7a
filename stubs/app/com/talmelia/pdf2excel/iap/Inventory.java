// Part of the billing stand-in (see IabHelper): the queried SKUs with their details, and what is
// owned. Nothing is owned unless a test's own call adds it.
package com.talmelia.pdf2excel.iap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Inventory {

    private static final Set<String> testPurchases = new HashSet<>();

    private final Map<String, BillingManager> skuDetails = new HashMap<>();

    Inventory(List<String> skus) {
        for (String sku : skus) {
            // Fixed prices, unlike the store's: $9.99 for businessextension SKUs, else $4.99.
            skuDetails.put(sku, new BillingManager(sku, sku.contains("businessextension") ? "$9.99" : "$4.99"));
        }
    }

    /** For tests only: the store reports this SKU as owned from now on. */
    public static synchronized void addTestPurchase(String sku) {
        testPurchases.add(sku);
    }

    /** For tests only: nothing is owned any more. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    public BillingManager getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        synchronized (Inventory.class) {
            return testPurchases.contains(sku);
        }
    }
}
