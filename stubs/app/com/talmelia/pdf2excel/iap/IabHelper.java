// Stand-in for the store's in-app billing helper, which cannot be had here. Setup succeeds, every
// queried SKU is listed with a price, nothing is owned unless a test calls Inventory.addTestPurchase,
// and every purchase flow answers a failure, so the user stays unpaid. Answers arrive on the main
// looper, as the store's would.
package com.talmelia.pdf2excel.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    /** Response code the store gives when billing is not available. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public boolean setupDone;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        setupDone = true;
        handler.post(() -> listener.onSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed."),
                new Inventory(skus)));
    }

    /**
     * There is no setup check here; the real helper throws IllegalStateException when called
     * before setup.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        handler.post(() -> listener.onPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available."), null));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }
}
