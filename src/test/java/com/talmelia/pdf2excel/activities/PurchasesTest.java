/*
 * Drives PurchasesActivity under Robolectric against the service that Host.start launches and the
 * billing classes of the iap package. Ownership comes only from Inventory.addTestPurchase and
 * prices only from the Inventory constructor, and every purchase flow fails with response 3. The
 * tests therefore check which offers and owned rows show, which document types FileChooserActivity
 * lists, and what a failed purchase reports. The last test checks what
 * ConversionClient.refreshConfiguration stores from the service's configuration answer. setUp
 * gives each test a fresh service, and tearDown stops it and empties the owned set.
 */
package com.talmelia.pdf2excel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.conversion.ConversionClient;

import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.host.ConversionService;
import com.talmelia.pdf2excel.host.Host;
import com.talmelia.pdf2excel.iap.Inventory;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.FileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private Application app;
    private ConversionService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Host.start(app);
    }

    @After
    public void tearDown() {
        // The owned SKUs sit in a static set, so without clearing them a purchase added in one
        // test would still show as owned in the next.
        Inventory.clearTestPurchases();
        service.stop();
    }

    private Activity openPurchases() {
        Activity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        // IabHelper posts its setup and inventory answers to the main looper; idling it runs them,
        // so the views reflect the queried inventory before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> listedFiles() throws InterruptedException {
        Activity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        View progress = chooser.findViewById(R.id.filechooser_progress_bar);
        // Polls up to 500 times at 10 ms, about 5 s, until the progress bar is GONE, idling the
        // main looper each time so posted results are applied; on timeout it falls through and the
        // assertions on the names decide.
        for (int i = 0; i < 500 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> names = new ArrayList<>();
        // Reads the files from the shared AppDataStore, which the chooser is expected to have
        // filled while loading.
        for (FileItem item : AppDataStore.getInstance(app).getFiles()) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void newUserSeesLifetimeOfferAndFailedPurchaseIsReported() throws Exception {
        Activity activity = openPurchases();
        assertTrue(shown(activity, R.id.no_purchases_found));
        assertTrue(shown(activity, R.id.pdf_to_word_offer));
        assertTrue(shown(activity, R.id.pdf_to_word_offer_price));
        // Inventory prices every SKU without "businessextension" in its name at $4.99.
        assertEquals("$4.99", text(activity, R.id.pdf_to_word_offer_price));
        assertFalse(shown(activity, R.id.all_conversinos_pack_offer));

        // The click starts a purchase flow, which IabHelper answers with response 3, billing
        // unavailable.
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<List<String>> reports = service.getPurchaseReports();
        // The report can reach the service after the looper has been idled, so it is polled for up
        // to about 5 s.
        for (int i = 0; i < 500 && reports.isEmpty(); i++) {
            Thread.sleep(10);
            reports = service.getPurchaseReports();
        }
        assertEquals(1, reports.size());
        assertEquals("lifetime", reports.get(0).get(4));
        assertEquals("0", reports.get(0).get(8));
        // A failed purchase must leave the user unsubscribed.
        assertFalse(new AppPreferences(app).isUserSubscribed());
    }

    @Test
    public void ownedPurchasesShowAndThePackListsEveryDocumentType() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // Each file holds a single byte; only the names and extensions matter to the assertions
        // below.
        for (String name : new String[] {"report.pdf", "letter.docx"}) {
            try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
                out.write(1);
            }
        }

        // From here hasPurchase reports the lifetime SKU as owned, so the owned row replaces its
        // offer and the pack offer appears, priced $9.99 because its SKU contains
        // "businessextension".
        Inventory.addTestPurchase("com.talmelia.pdf2excel.lifetime_10");
        Activity activity = openPurchases();
        assertTrue(shown(activity, R.id.pdf_to_word_purchase));
        assertFalse(shown(activity, R.id.no_purchases_found));
        assertFalse(shown(activity, R.id.pdf_to_word_offer));
        assertTrue(shown(activity, R.id.all_conversinos_pack_offer));
        assertEquals("$9.99", text(activity, R.id.all_conversinos_pack_offer_price));
        // With only the lifetime SKU owned, the chooser is expected to list the PDF but not the
        // Word document.
        List<String> files = listedFiles();
        assertTrue(files.contains("report.pdf"));
        assertFalse(files.contains("letter.docx"));

        Inventory.addTestPurchase("com.talmelia.pdf2excel.businessextension_10");
        // The activity is built again so it queries the inventory with both SKUs owned.
        activity = openPurchases();
        assertTrue(shown(activity, R.id.all_conversinos_purchase));
        assertFalse(shown(activity, R.id.all_conversinos_pack_offer));
        files = listedFiles();
        assertTrue(files.contains("report.pdf"));
        assertTrue(files.contains("letter.docx"));
    }

    @Test
    public void refreshConfigurationStoresTheAnswerAndFallsBackOnAMalformedOne() {
        AppPreferences prefs = new AppPreferences(app);
        // The next configuration answer carries offer type 2 and versions 7 and 3, and
        // refreshConfiguration is expected to store each of them along with the service's own
        // address.
        service.setConfiguration("2", "7", "3");
        new ConversionClient(app).refreshConfiguration("PDFtoExcel_PC", "15", "1.0", "en");
        assertEquals(service.getAddress(), prefs.getStoreIpAddressMl());
        assertEquals("2", prefs.getStoreOfferTypeMl());
        assertEquals("7", prefs.getStoreLifetimeVersionMl());
        assertEquals("3", prefs.getStoreExtensionVersionMl());

        // The answer then holds the address alone: "<value>127.0.0.1:port   </value>".
        service.setConfiguration("", "", "");
        new ConversionClient(app).refreshConfiguration("PDFtoExcel_PC", "15", "1.0", "en");
        // An answer holding only the address counts as malformed, and every stored value falls
        // back to a fixed default rather than to the service's address.
        assertEquals("203.0.113.10", prefs.getStoreIpAddressMl());
        assertEquals("1", prefs.getStoreOfferTypeMl());
        assertEquals("10", prefs.getStoreLifetimeVersionMl());
        assertEquals("10", prefs.getStoreExtensionVersionMl());
    }
}
