/*
 * Tests the file chooser and the PDF preview screen on real files written to the emulated external
 * storage. The chooser tests cover folder grouping, search filtering, single and multi-select
 * picking, and the empty state. Each pick lands in AppDataStore's shared job list, which this
 * class holds as jobs. The preview test renders with native graphics so it can read real pixels,
 * and checks paging and that the open renderer survives a stop and restart.
 */
package com.talmelia.pdf2excel.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PickAndPreviewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * This is the same list the chooser fills and the preview reads, so tests add to it and assert
     * on it directly.
     */
    private final ArrayList<ConversionJob> jobs = AppDataStore.getInstance(app).getJobs();

    @Before
    public void setUp() {
        // Storage is reported mounted so the screens list files, and AsyncTask work runs inline,
        // so the lists are filled once the main looper idles.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cleared because the list lives in a shared singleton, and earlier picks would otherwise
        // be counted.
        jobs.clear();
    }

    @After
    public void tearDown() {
        // Restores AsyncTask's executor so the inline one does not carry over into other tests.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void chooserListsPdfsByFolderSearchesAndPicksTappedFile() throws Exception {
        pdf(new File(root, "Download/invoice.pdf"), 1);
        pdf(new File(root, "Documents/reports/report.v2.pdf"), 1);
        pdf(new File(root, "Documents/reports/summary.pdf"), 1);
        // A text file next to a PDF, so the listing shows that non-PDF files are left out.
        assertTrue(new File(root, "Download/notes.txt").createNewFile());
        FileChooserActivity chooser = openChooser();
        ListView list = chooser.findViewById(R.id.filechooser_activity_list_view);
        // Folders come sorted, each listing its PDFs with only the final .pdf removed, so
        // report.v2 keeps its inner dot.
        assertEquals("{" + root + "/Documents/reports=[report.v2, summary], " + root + "/Download=[invoice]}",
                groups(list).toString());

        chooser.findViewById(R.id.search_icon).performClick();
        // Robolectric's Activity.getCurrentFocus() does not follow the window's focus, as a device's does.
        shadowOf(chooser).setCurrentFocus(chooser.getWindow().getCurrentFocus());
        TextView search = chooser.findViewById(R.id.search_bar_edittext);
        // A query that matches nothing hides the list and shows the empty message; idling lets the
        // filter's posted update run.
        search.setText("zzz");
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.no_pdf_files_found).getVisibility());
        // INVO matches invoice, so search ignores case, and only the Download group is left.
        search.setText("INVO");
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("{" + root + "/Download=[invoice]}", groups(list).toString());

        // Position 1 is the invoice row, because position 0 is the Download header.
        list.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(1, jobs.size());
        assertEquals(root + "/Download/invoice.pdf", jobs.get(0).getFilePath());
        assertEquals("invoice.pdf", jobs.get(0).getFileName());
        // The picked job keeps the full name with its extension, although the list showed the name
        // without it.
        assertEquals("pdf", jobs.get(0).getExtension());
    }

    @Test
    public void chooserWithoutPdfsShowsEmptyMessage() throws Exception {
        assertTrue(new File(root, "notes.txt").createNewFile());
        FileChooserActivity chooser = openChooser();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.no_pdf_files_found).getVisibility());
        // With only a text file present, the list is hidden and the empty message is shown.
        assertEquals(View.GONE, chooser.findViewById(R.id.filechooser_activity_list_view).getVisibility());
    }

    @Test
    public void multiSelectIsOfferedOnlyAfterAPurchaseAndConvertsTheCheckedRows() throws Exception {
        pdf(new File(root, "A/apple.pdf"), 1);
        pdf(new File(root, "B/berry.pdf"), 1);
        ListView list = openChooser().findViewById(R.id.filechooser_activity_list_view);
        // Before the subscription is set, the list does not offer multiple modal choice.
        assertNotEquals(AbsListView.CHOICE_MODE_MULTIPLE_MODAL, list.getChoiceMode());

        // A new chooser opened after subscribing is expected to offer multiple modal choice.
        new AppPreferences(app).setUserSubscribed(true);
        FileChooserActivity chooser = openChooser();
        list = chooser.findViewById(R.id.filechooser_activity_list_view);
        assertEquals(AbsListView.CHOICE_MODE_MULTIPLE_MODAL, list.getChoiceMode());

        // After the query changes, checking the one file row shown and converting picks that file.
        chooser.findViewById(R.id.search_icon).performClick();
        shadowOf(chooser).setCurrentFocus(chooser.getWindow().getCurrentFocus());
        TextView search = chooser.findViewById(R.id.search_bar_edittext);
        // Two queries in a row, so the checked row index must refer to the list as filtered after
        // a change, not to an earlier listing.
        search.setText("apple");
        shadowOf(getMainLooper()).idle();
        search.setText("berry");
        shadowOf(getMainLooper()).idle();
        assertEquals("{" + root + "/B=[berry]}", groups(list).toString());
        // Row 1 is berry, under the /B header at row 0.
        list.setItemChecked(1, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode"); // the action bar the check opened
        // Running the convert item of that action mode must finish with RESULT_OK and put one job,
        // berry, in the shared list.
        mode.getMenu().performIdentifierAction(R.id.action_mode_convert, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(1, jobs.size());
        assertEquals(root + "/B/berry.pdf", jobs.get(0).getFilePath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewShowsPagesAndTurnsThem() throws Exception {
        // Opened without a position extra and with an empty job list, the preview shows the
        // cannot_get_file_info snackbar.
        PdfRenderActivity empty = Robolectric.buildActivity(PdfRenderActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        TextView message = empty.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.cannot_get_file_info), message.getText().toString());

        File file = pdf(new File(root, "two pages.pdf"), 2);
        ConversionJob job = new ConversionJob();
        job.setFileName(file.getName());
        job.setFilePath(file.getPath());
        jobs.add(job);
        // Position 0 selects the job just added at index 0 of the shared list.
        Intent intent = new Intent(app, PdfRenderActivity.class).putExtra("position", 0);
        ActivityController<PdfRenderActivity> controller = Robolectric.buildActivity(PdfRenderActivity.class, intent).setup();
        PdfRenderActivity preview = controller.get();
        shadowOf(getMainLooper()).idle();
        assertEquals("two pages.pdf", text(preview, R.id.file_name));
        assertEquals("1", text(preview, R.id.page_number));
        assertEquals("2", text(preview, R.id.total_page_number));
        Bitmap page = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.pdf_image)).getDrawable()).getBitmap();
        // Pixel (100, 100) of the rendered first page lies inside the filled square, so it must be
        // black; NATIVE graphics mode makes the bitmap hold real pixels.
        assertEquals(Color.BLACK, page.getPixel(100, 100));
        // On page 1 the previous button is disabled; after one next click on a two-page document,
        // next is disabled and previous is enabled.
        assertFalse(preview.findViewById(R.id.button_pre_doc).isEnabled());

        preview.findViewById(R.id.button_next_doc).performClick();
        assertEquals("2", text(preview, R.id.page_number));
        assertFalse(preview.findViewById(R.id.button_next_doc).isEnabled());
        assertTrue(preview.findViewById(R.id.button_pre_doc).isEnabled());

        // Leaving the app and coming back keeps the open document
        Object renderer = ReflectionHelpers.getField(preview, "pdfRenderer");
        // Getting the same renderer object back after pause, stop, restart, start and resume shows
        // the document was not reopened, and paging back still works.
        controller.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idle();
        assertSame(renderer, ReflectionHelpers.getField(preview, "pdfRenderer"));
        preview.findViewById(R.id.button_pre_doc).performClick();
        assertEquals("1", text(preview, R.id.page_number));
    }

    private FileChooserActivity openChooser() {
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return chooser;
    }

    /** Folder header path to the names its file rows show, as the list's rows draw them. */
    private static Map<String, Set<String>> groups(ListView list) {
        Map<String, Set<String>> groups = new TreeMap<>();
        String header = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter rather than read from the screen, so rows that
            // are off screen count too.
            View row = list.getAdapter().getView(i, null, list);
            TextView directory = row.findViewById(R.id.directory_path);
            // A row with a directory_path view is a header; assertEquals(null, put) fails if the
            // same folder header appears twice.
            if (directory != null) {
                header = directory.getText().toString();
                assertEquals(null, groups.put(header, new TreeSet<>()));
            } else {
                // File rows go under the latest header; a file row before any header would throw,
                // since TreeMap.get(null) throws.
                groups.get(header).add(((TextView) row.findViewById(R.id.filename_textview)).getText().toString());
            }
        }
        return groups;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A PDF whose first page has a black square at its top left (points 50 to 250). */
    private File pdf(File file, int pages) throws Exception {
        // The Android PDFBox port needs its resources loaded before a document is built.
        PDFBoxResourceLoader.init(app);
        // Creates the target folder, such as Documents/reports, because the tests place PDFs in
        // subfolders.
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            PDPage first = document.getPage(0);
            try (PDPageContentStream content = new PDPageContentStream(document, first)) {
                // PDF y coordinates run up from the page bottom, so a 200-point square at y =
                // height - 250 spans 50 to 250 points below the top, and x runs from 50 to 250.
                content.addRect(50, first.getMediaBox().getHeight() - 250, 200, 200);
                content.fill();
            }
            document.save(file);
        }
        return file;
    }
}
