/*
 * Shows which in-app purchases the user owns and offers the two product families it sells,
 * lifetime and extension, through an IabHelper billing session. onCreate binds the views, loads
 * AppPreferences and calls setupBilling, which builds the SKU list, starts billing setup and
 * creates the listeners. When setup succeeds, an inventory query caches SKU details and prices,
 * writes ownership flags into AppPreferences and calls refreshOffers. refreshOffers reads those
 * flags and the prices cached in AppDataStore to choose which layouts and offer cards show, and
 * wires the cards to purchase flows whose listeners update the flags and refresh again. Each
 * purchase outcome is reported through ConversionClient with a status of "1" or "0", and the
 * helper needs activity results forwarded and is disposed in onDestroy.
 */
package com.talmelia.pdf2excel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.conversion.ConversionClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.iap.BillingManager;
import com.talmelia.pdf2excel.iap.IabHelper;
import com.talmelia.pdf2excel.iap.IabResult;
import com.talmelia.pdf2excel.iap.Inventory;
import com.talmelia.pdf2excel.iap.Purchase;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.FileUtils;

import java.util.ArrayList;

public class PurchasesActivity extends AppCompatActivity {

    /**
     * SKU details picked out of the inventory query result; their getSku() names the product that
     * an offer card buys, and their getPrice() is cached in AppDataStore.
     */
    private BillingManager lifetimeSkuDetails, extensionSkuDetails;
    private IabHelper billingHelper;
    /**
     * Replaced in setupBilling with 27 product ids: 2 base ids, lifetime_1 to lifetime_15 and
     * businessextension_1 to businessextension_10.
     */
    ArrayList<String> skuList = new ArrayList<>();
    /**
     * Callbacks for the two purchase flows; each one reports the outcome, may set ownership flags
     * and redraws the offers.
     */
    private IabHelper.OnPurchaseFinishedListener lifetimePurchaseListener, extensionPurchaseListener;
    /**
     * Reused by the offer cards to restart billing setup when the helper is not ready when tapped.
     */
    private IabHelper.OnSetupFinishedListener setupListener;
    private AppPreferences userPrefs;

    /**
     * Assigned near the end of setupBilling; the setup callbacks read this field when they run,
     * not when they are created.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryListener;

    private ImageView pdfToWordOfferIcon, allConversionsOfferIcon;
    private CardView pdfToWordOfferCard, allConversionsOfferCard;
    private LinearLayout noPurchasesLayout, pdfToWordLayout, allConversionsLayout;
    private TextView pdfToWordOfferPrice, allConversionsOfferPrice, estoreTextView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The billing helper gets the result first; only results it does not consume go on to the
        // default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get layout from its xml resource.
        setContentView(R.layout.activity_purchases_sales);
        // Views must be bound before billing starts, because the inventory and purchase callbacks
        // end in refreshOffers, which touches them.
        bindViews();
        // Created before setupBilling because every billing listener reads and writes these
        // preferences.
        userPrefs = new AppPreferences(this);
        setupBilling();
        // Prepare the toolbar and the  widget inside it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable back button, to get out of this activity.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception thrown while disposing is recorded to Crashlytics so that destroying
            // the activity still completes.
            if (billingHelper != null) billingHelper.dispose();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // With the field null, the null checks in the offer card click handlers skip billing after
        // the activity is destroyed.
        billingHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home (the toolbar back arrow) acts like the system back key; the default
                // handling still runs after it.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Override this method to have the toolbar but no menu.
        return true;
    }

    /**
     * Sets the broadcast result to RESULT_CANCELED; for an ordered broadcast, later receivers and
     * the sender's final receiver see that result while this activity is started.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            this.setResultCode(Activity.RESULT_CANCELED);
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.talmelia.pdf2excel.ACTION_SHOW_NOTIFICATION");
        // Only senders holding the given permission can deliver this action here; the null handler
        // runs onReceive on the main thread.
        this.registerReceiver(notificationReceiver, filter, "com.talmelia.pdf2excel.PRIVATE", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so the receiver is only active between onStart
        // and onStop.
        unregisterReceiver(notificationReceiver);
    }

    private void setupBilling() {

        // Built from scratch on every call: the base lifetime and extension ids, then numbered
        // variants, for example lifetime_1 up to lifetime_15.
        skuList = new ArrayList<String>();
        skuList.add("com.talmelia.pdf2excel.lifetime");
        skuList.add("com.talmelia.pdf2excel.businessextension");
        for (int counter = 1; counter <= 15; counter++) {
            skuList.add("com.talmelia.pdf2excel.lifetime_" + counter);
        }
        for (int counter = 1; counter <= 10; counter++) {
            skuList.add("com.talmelia.pdf2excel.businessextension_" + counter);
        }

        // Base64-encoded license public key of the app
        billingHelper = new IabHelper(getApplicationContext(),
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        try {
            // When setup succeeds, asks for inventory including SKU details (the true argument)
            // for every id in skuList; setup and query exceptions are logged, not thrown.
            billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        try {
                            billingHelper.queryInventoryAsync(true, skuList, queryInventoryListener);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Handles the end of a lifetime purchase. An "already owned" failure grants the lifetime
        // flag locally, any other failure only reports status "0", and a success with a lifetime
        // id reports "1" and grants the flag.
        lifetimePurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                ConversionClient cc = new ConversionClient(PurchasesActivity.this);
                // The count of AppDataStore entries, as text, is sent with the report; for
                // example, 3 entries give "3".
                String uuid = String.valueOf(AppDataStore.getInstance(PurchasesActivity.this).getEntries().size());
                // Every failure except "already owned" sends the same report with status "0" and
                // changes no flags.
                if (result.isFailure()) {
                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        // The toast title always comes from the base lifetime id, whatever
                        // numbered variant was bought.
                        Toast.makeText(PurchasesActivity.this, FileUtils.getPurchaseTitle("com.talmelia.pdf2excel.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        userPrefs.setUserSubscribed(true);
                        refreshOffers();
                    } else if (result.getResponse() == -1005)
                        cc.reportPurchase("PDFtoExcel_PC", userPrefs.getUserId(), userPrefs.getInstanceId(), userPrefs.getCountryCode(), "lifetime", userPrefs.getStoreCurrency(), "optionsMenuOffer", uuid, "0", userPrefs.getStoreLifetimeVersionMl(), userPrefs.getStoreExtensionVersionMl(), userPrefs.getReferrer());
                    else
                        cc.reportPurchase("PDFtoExcel_PC", userPrefs.getUserId(), userPrefs.getInstanceId(), userPrefs.getCountryCode(), "lifetime", userPrefs.getStoreCurrency(), "optionsMenuOffer", uuid, "0", userPrefs.getStoreLifetimeVersionMl(), userPrefs.getStoreExtensionVersionMl(), userPrefs.getReferrer());

                    // Handle failure
                } else {
                    // Success only counts for the base lifetime id or lifetime_1 to lifetime_15,
                    // the same ids queried in skuList; any other SKU is reported with status "0"
                    // and grants nothing.
                    if (purchase.getSku().equals("com.talmelia.pdf2excel.lifetime")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_1")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_2")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_3")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_4")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_5")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_6")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_7")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_8")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_9")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_10")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_11")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_12")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_13")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_14")||purchase.getSku().equals("com.talmelia.pdf2excel.lifetime_15")) {
                        cc.reportPurchase("PDFtoExcel_PC", userPrefs.getUserId(), userPrefs.getInstanceId(), userPrefs.getCountryCode(), "lifetime", userPrefs.getStoreCurrency(), "optionsMenuOffer", uuid, "1", userPrefs.getStoreLifetimeVersionMl(), userPrefs.getStoreExtensionVersionMl(), userPrefs.getReferrer());
                        // Handle success
                        Toast.makeText(PurchasesActivity.this, FileUtils.getPurchaseTitle("com.talmelia.pdf2excel.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        userPrefs.setUserSubscribed(true);
                        refreshOffers();
                    } else
                        cc.reportPurchase("PDFtoExcel_PC", userPrefs.getUserId(), userPrefs.getInstanceId(), userPrefs.getCountryCode(), "lifetime", userPrefs.getStoreCurrency(), "optionsMenuOffer", uuid, "0", userPrefs.getStoreLifetimeVersionMl(), userPrefs.getStoreExtensionVersionMl(), userPrefs.getReferrer());
                }
            }
        };

        // Mirrors the lifetime listener for extension ids, except that granting sets both the
        // all-conversions and the extension-unlocked flags.
        extensionPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                ConversionClient cc = new ConversionClient(PurchasesActivity.this);
                String uuid = String.valueOf(AppDataStore.getInstance(PurchasesActivity.this).getEntries().size());
                if (result.isFailure()) {
                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        Toast.makeText(PurchasesActivity.this, FileUtils.getPurchaseTitle("com.talmelia.pdf2excel.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        // Ownership already confirmed by the store, so both flags are set locally
                        // without a report.
                        userPrefs.setAllConversionsPurchase(true);
                        userPrefs.setExtensionUnlocked(true);
                        refreshOffers();
                        // Handle failure
                    } else if (result.getResponse() == -1005)
                        cc.reportPurchase("PDFtoExcel_PC", userPrefs.getUserId(), userPrefs.getInstanceId(), userPrefs.getCountryCode(), "extension", userPrefs.getStoreCurrency(), "optionsMenuOffer", uuid, "0", userPrefs.getStoreLifetimeVersionMl(), userPrefs.getStoreExtensionVersionMl(), userPrefs.getReferrer());
                    else
                        cc.reportPurchase("PDFtoExcel_PC", userPrefs.getUserId(), userPrefs.getInstanceId(), userPrefs.getCountryCode(), "extension", userPrefs.getStoreCurrency(), "optionsMenuOffer", uuid, "0", userPrefs.getStoreLifetimeVersionMl(), userPrefs.getStoreExtensionVersionMl(), userPrefs.getReferrer());

                } else {
                    // Accepted ids are the base businessextension id and businessextension_1 to
                    // businessextension_10, matching skuList.
                    if (purchase.getSku().equals("com.talmelia.pdf2excel.businessextension")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_1")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_2")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_3")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_4")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_5")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_6")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_7")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_8")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_9")||purchase.getSku().equals("com.talmelia.pdf2excel.businessextension_10")) {
                        cc.reportPurchase("PDFtoExcel_PC", userPrefs.getUserId(), userPrefs.getInstanceId(), userPrefs.getCountryCode(), "extension", userPrefs.getStoreCurrency(), "optionsMenuOffer", uuid, "1", userPrefs.getStoreLifetimeVersionMl(), userPrefs.getStoreExtensionVersionMl(), userPrefs.getReferrer());
                        // Handle success
                        Toast.makeText(PurchasesActivity.this, FileUtils.getPurchaseTitle("com.talmelia.pdf2excel.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        userPrefs.setAllConversionsPurchase(true);
                        userPrefs.setExtensionUnlocked(true);
                        refreshOffers();
                    } else
                        cc.reportPurchase("PDFtoExcel_PC", userPrefs.getUserId(), userPrefs.getInstanceId(), userPrefs.getCountryCode(), "extension", userPrefs.getStoreCurrency(), "optionsMenuOffer", uuid, "0", userPrefs.getStoreLifetimeVersionMl(), userPrefs.getStoreExtensionVersionMl(), userPrefs.getReferrer());
                }
            }
        };

        // Same behaviour as the callback passed to startSetup above, kept in a field so that the
        // offer card click handlers can retry setup.
        setupListener = new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        billingHelper.queryInventoryAsync(true, skuList, queryInventoryListener);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        };

        // Applies the inventory result: it caches the prices of the SKUs chosen from the stored
        // version numbers, then on success rewrites both ownership flags and redraws.
        queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result,
                                     Inventory inventory) {
                if (inventory != null) {

                    try {
                        // The stored version text is parsed as an int to pick the SKU; a bad
                        // number or a missing SKU detail throws here, and any price not yet cached
                        // keeps its old value.
                        String generatedSku = FileUtils.getLifetimeProductId(Integer.parseInt(userPrefs.getStoreLifetimeVersionMl()));
                        lifetimeSkuDetails = inventory.getSkuDetails(generatedSku);
                        AppDataStore.getInstance(PurchasesActivity.this).setLifetimePrice(lifetimeSkuDetails.getPrice());
                        String generatedExtenionSku = FileUtils.getBusinessProductId(Integer.parseInt(userPrefs.getStoreExtensionVersionMl()));
                        extensionSkuDetails = inventory.getSkuDetails(generatedExtenionSku);
                        AppDataStore.getInstance(PurchasesActivity.this).setExtensionPrice(extensionSkuDetails.getPrice());
                    }catch(Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // On failure no flags change and no redraw happens; the toast is posted to the
                // main looper so it runs on the UI thread whichever thread delivers the callback.
                if (result.isFailure()) {
                    Handler handler = new Handler(getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PurchasesActivity.this, "" + getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    // Unlike the purchase listeners, the inventory can also clear a flag: if no
                    // lifetime id is owned, the subscribed flag is set to false.
                    if (inventory.hasPurchase("com.talmelia.pdf2excel.lifetime")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_1")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_2")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_3")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_4")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_5")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_6")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_7")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_8")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_9")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_10")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_11")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_12")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_13")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_14")||inventory.hasPurchase("com.talmelia.pdf2excel.lifetime_15")) {
                        userPrefs.setUserSubscribed(true);
                    } else
                        userPrefs.setUserSubscribed(false);

                    // Only the all-conversions flag follows the inventory; the extension-unlocked
                    // flag is left as it is.
                    if (inventory.hasPurchase("com.talmelia.pdf2excel.businessextension")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_1")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_2")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_3")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_4")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_5")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_6")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_7")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_8")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_9")||inventory.hasPurchase("com.talmelia.pdf2excel.businessextension_10")) {
                        userPrefs.setAllConversionsPurchase(true);
                    } else
                        userPrefs.setAllConversionsPurchase(false);
                    // Redraws once, after both flags reflect the inventory.
                    refreshOffers();
                }
            }
        };

    }

    /**
     * Rebuilds visibility from the two flags and the cached prices. With neither owned, the "no
     * purchases" layout and the lifetime card show. With only lifetime owned, the extension card
     * shows. With only the extension owned, the lifetime card shows. With both owned, every card
     * and the store text are hidden.
     */
    public void refreshOffers() {
        if (userPrefs.isAllConversionsPurchase() || userPrefs.isUserSubscribed()) {
            // At least one product is owned, so each purchase layout follows its own flag.
            noPurchasesLayout.setVisibility(View.GONE);
            if (userPrefs.isUserSubscribed()) {
                pdfToWordLayout.setVisibility(View.VISIBLE);
            } else
                pdfToWordLayout.setVisibility(View.GONE);

            if (userPrefs.isAllConversionsPurchase()) {
                allConversionsLayout.setVisibility(View.VISIBLE);
            } else
                allConversionsLayout.setVisibility(View.GONE);
        } else
            noPurchasesLayout.setVisibility(View.VISIBLE);

        // The lifetime offer is set up whenever the lifetime flag is false, whatever the extension
        // flag says.
        if (!userPrefs.isUserSubscribed()) {
            pdfToWordOfferCard.setVisibility(View.VISIBLE);
            // The price is null until an inventory query has cached it, so a shopping icon shows
            // in its place.
            if (AppDataStore.getInstance(PurchasesActivity.this).getLifetimePrice() != null) {
                pdfToWordOfferPrice.setVisibility(View.VISIBLE);
                pdfToWordOfferPrice.setText(AppDataStore.getInstance(PurchasesActivity.this).getLifetimePrice());
            } else
                pdfToWordOfferIcon.setVisibility(View.VISIBLE);
            pdfToWordOfferCard.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Launches the flow only once setup is done. Otherwise it restarts setup
                        // and asks the user to retry, and a later successful setup triggers an
                        // inventory query and a redraw.
                        if (billingHelper != null && billingHelper.setupDone)
                            billingHelper.launchPurchaseFlow(PurchasesActivity.this, lifetimeSkuDetails.getSku(), 202,
                                    lifetimePurchaseListener, null);
                        else {
                            if (billingHelper != null) billingHelper.startSetup(setupListener);
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // This also covers a tap before the inventory query has filled
                        // lifetimeSkuDetails, when getSku() throws.
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {

            pdfToWordOfferCard.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);

        }

        // The extension is only offered to users who own the lifetime product but not the
        // extension.
        if (!userPrefs.isAllConversionsPurchase() && userPrefs.isUserSubscribed()) {

            pdfToWordOfferCard.setVisibility(View.GONE);
            // The listener is removed as well as the card hidden, so the lifetime card cannot
            // start a flow in this state.
            pdfToWordOfferCard.setOnClickListener(null);
            allConversionsOfferCard.setVisibility(View.VISIBLE);
            estoreTextView.setVisibility(View.VISIBLE);
            if (AppDataStore.getInstance(PurchasesActivity.this).getExtensionPrice() != null) {
                allConversionsOfferPrice.setVisibility(View.VISIBLE);
                allConversionsOfferPrice.setText(AppDataStore.getInstance(PurchasesActivity.this).getExtensionPrice());
            } else
                allConversionsOfferIcon.setVisibility(View.VISIBLE);
            // Same launch-or-retry logic as the lifetime card, using the extension SKU and
            // listener.
            allConversionsOfferCard.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (billingHelper != null && billingHelper.setupDone)
                            billingHelper.launchPurchaseFlow(PurchasesActivity.this, extensionSkuDetails.getSku(), 202,
                                    extensionPurchaseListener, null);
                        else {
                            if (billingHelper != null) billingHelper.startSetup(setupListener);
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // All conversions pack already owned, so hide its offer card.
        if (userPrefs.isAllConversionsPurchase()) {
            allConversionsOfferCard.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }

        // Runs last and overrides earlier steps: owning both hides all offers and the store text,
        // and any other state leaves the store text visible.
        if (userPrefs.isAllConversionsPurchase() && userPrefs.isUserSubscribed()) {
            estoreTextView.setVisibility(View.GONE);
            allConversionsOfferCard.setVisibility(View.GONE);
            pdfToWordOfferCard.setVisibility(View.GONE);
        } else
            estoreTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the layouts, offer cards, icons, prices and store text, so it must run after
     * setContentView.
     */
    private void bindViews() {
        noPurchasesLayout = findViewById(R.id.no_purchases_found);
        pdfToWordLayout = findViewById(R.id.pdf_to_word_purchase);
        allConversionsLayout = findViewById(R.id.all_conversinos_purchase);
        allConversionsOfferCard = findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOfferCard = findViewById(R.id.pdf_to_word_offer);
        pdfToWordOfferIcon = findViewById(R.id.pdf_to_word_offer_shopping_icon);
        allConversionsOfferIcon = findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        pdfToWordOfferPrice = findViewById(R.id.pdf_to_word_offer_price);
        allConversionsOfferPrice = findViewById(R.id.all_conversinos_pack_offer_price);
        estoreTextView = findViewById(R.id.estore_textview);
    }


}
