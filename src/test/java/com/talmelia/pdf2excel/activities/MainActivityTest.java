/*
 * Checks the main screen's list and menu: stored jobs are shown with their status text, a PDF
 * picked through the file chooser is queued for upload, and the image-picking and purchases
 * entries open their screens. Each test builds its own MainActivity inside try-with-resources so
 * it is closed at the end, while a ConversionService from Host.start runs for the whole test.
 */
package com.talmelia.pdf2excel.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.host.ConversionService;
import com.talmelia.pdf2excel.host.Host;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.talmelia.pdf2excel.pdfmaker.PDFCreationJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ConversionService service;
    private AppPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Host.start(app);
        preferences = new AppPreferences(app);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void startListsStoredConversionsWithTheirStatus() {
        // Rows are expected in the order the jobs were stored, with status 4 shown as Ready and
        // status 5 as the conversion_failed_c string.
        preferences.storeFile(job("ready.pdf", 4));
        preferences.storeFile(job("broken.pdf", 5));

        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            RecyclerView list = main.get().findViewById(R.id.main_recycler_view);
            // text reads laid-out children, so this count also confirms both rows were drawn
            // before their text is read.
            assertEquals(2, list.getChildCount());
            assertEquals("ready.pdf", text(list, 0, R.id.filename_textview));
            assertEquals("Ready", text(list, 0, R.id.file_status_textview));
            assertEquals("broken.pdf", text(list, 1, R.id.filename_textview));
            assertEquals(app.getString(R.string.conversion_failed_c), text(list, 1, R.id.file_status_textview));
        }
    }

    @Test
    public void pickedPdfIsQueuedAndTheUploadWorkStarts() throws Exception {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(main.get()).clickMenuItem(R.id.action_convert_pdf);
            Intent chooser = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());

            // What the file chooser leaves for its caller
            ConversionJob picked = job("invoice.pdf", 0);
            picked.setExtension("pdf");
            AppDataStore.getInstance(app).getJobs().add(picked);
            // The result carries no intent data, so the screen has to take the job from
            // AppDataStore.
            shadowOf(main.get()).receiveResult(chooser, MainActivity.RESULT_OK, null);

            ConversionJob queued = preferences.getAllFiles().get(0);
            assertEquals("invoice.pdf", queued.getFileName());
            assertEquals(1, queued.getStatus());
            assertEquals("PDF2XLS", queued.getConversionType());
            // The upload work is found by its upload_worker tag; only that it was enqueued is
            // checked, not that it ran.
            List<WorkInfo> upload = WorkManager.getInstance(app).getWorkInfosByTag("upload_worker").get();
            assertEquals(WorkInfo.State.ENQUEUED, upload.get(0).getState());
            // The status text is read only after idling the main looper, once the list has redrawn
            // the queued row.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = main.get().findViewById(R.id.main_recycler_view);
            assertEquals(app.getString(R.string.file_is_uploading), text(list, 0, R.id.file_status_textview));
        }
    }

    @Test
    public void imagesAndPurchasesEntriesReachTheirScreens() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(main.get()).clickMenuItem(R.id.action_images_to_pdf);
            Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            assertEquals("image/*", picker.getType());

            Intent picked = new Intent();
            // Two images, a JPEG and a PNG, given as ClipData the way a multi-select picker
            // returns them; only the second is checked for name, extension and path.
            ClipData images = ClipData.newRawUri("", Uri.parse("file:///sdcard/DCIM/one.jpg"));
            images.addItem(new ClipData.Item(Uri.parse("file:///sdcard/DCIM/two.png")));
            picked.setClipData(images);
            shadowOf(main.get()).receiveResult(picker, MainActivity.RESULT_OK, picked);

            List<ConversionJob> selection = AppDataStore.getInstance(app).getSelectedFiles();
            assertEquals("two.png", selection.get(1).getName());
            assertEquals("png", selection.get(1).getExtension());
            assertEquals("file:///sdcard/DCIM/two.png", selection.get(1).getPath());
            // Picking images is expected to schedule a JobScheduler job for PDFCreationJob as the
            // first pending job.
            JobInfo creation = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
            assertEquals(PDFCreationJob.class.getName(), creation.getService().getClassName());

            shadowOf(main.get()).clickMenuItem(R.id.action_purchases);
            assertEquals(PurchasesActivity.class.getName(),
                    shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static ConversionJob job(String name, int status) {
        ConversionJob job = new ConversionJob();
        // The id is the file name, so two jobs made with the same name would share an id.
        job.setId(name);
        job.setFileName(name);
        job.setFilePath("/sdcard/" + name);
        job.setStatus(status);
        return job;
    }

    private static String text(RecyclerView list, int row, int id) {
        // getChildAt only sees laid-out rows, so the row asked for must be on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
