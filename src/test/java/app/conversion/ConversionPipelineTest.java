/*
 * Drives whole conversions through the real main screen against a ConversionService that
 * Host.start brings up for each test. The pick helper hands jobs to MainActivity the way the file
 * chooser does. The convert helper then advances the main looper, polls the service until every
 * tracked job has a status, and advances the clock far enough for the status polls and the
 * download to run. It returns the stored copies of the picked jobs, whose status, output path and
 * workbook contents the tests check.
 */
package app.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.activities.MainActivity;
import com.talmelia.pdf2excel.host.ConversionService;
import com.talmelia.pdf2excel.host.Host;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.talmelia.pdf2excel.models.FileUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversionPipelineTest {

    private Application app;
    private ConversionService service;
    private AppPreferences preferences;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own service; tearDown stops it after closing the activity, and
        // uploadToAServiceThatIsDownFails stops it early so uploads cannot reach it.
        service = Host.start(app);
        preferences = new AppPreferences(app);
        new ConversionClient(app).refreshConfiguration("PDFtoExcel_PC", "15", "1.0", "en");
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.close();
        service.stop();
    }

    @Test
    public void pickedPdfIsConvertedAndDownloadedAsExcel() throws Exception {
        File pdf = pdf("invoice.pdf", "Invoice 2024", "Total 42.50");

        ConversionJob job = convert(job(pdf)).get(0);

        // Status 4 means the download finished; the output takes the PDF's base name with .xlsx,
        // inside the client's output folder.
        assertEquals(4, job.getStatus());
        File output = new File(ConversionClient.getOutputDirectory(app), "invoice.xlsx");
        assertEquals(output.getPath(), job.getOutputPath());
        // Each text line drawn by pdf is expected in its own row of the first sheet, in drawing
        // order.
        try (XSSFWorkbook workbook = new XSSFWorkbook(output)) {
            assertEquals("Invoice 2024", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("Total 42.50", workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }

        // The same name again does not overwrite the first result
        assertEquals(new File(ConversionClient.getOutputDirectory(app), "invoice(1).xlsx").getPath(),
                convert(job(pdf)).get(0).getOutputPath());
        // getFailedFiles is the list the status polls track, so empty here means both conversions
        // left it after reaching a final state.
        assertTrue(preferences.getFailedFiles().isEmpty());
    }

    @Test
    public void pdfReadFromAContentStreamIsUploadedWhole() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/scan.pdf");
        // a stream that cannot tell how much is left, as a pipe's
        byte[] pdf = Files.readAllBytes(pdf("scan.pdf", "Scanned 7").toPath());
        shadowOf(app.getContentResolver()).registerInputStream(uri, Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(pdf))));

        // The job's path is the content URI string, so the PDF can only be read through the
        // registered stream, and the whole file must still reach the service.
        ConversionJob job = convert(job("scan.pdf", uri.toString())).get(0);

        assertEquals(4, job.getStatus());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(job.getOutputPath()))) {
            assertEquals("Scanned 7", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndTheNextOneDownloads() throws Exception {
        File pdf = pdf("invoice.pdf", "Invoice 2024");
        File output = new File(ConversionClient.getOutputDirectory(app), "invoice.xlsx");

        // The download-cancelled flag in the shared AppDataStore makes the first download end at
        // status 9, with no output path and no file left behind.
        AppDataStore.getInstance(app).setDownloadCancelled(true);
        ConversionJob cancelled = convert(job(pdf)).get(0);
        assertEquals(9, cancelled.getStatus());
        assertEquals(null, cancelled.getOutputPath());
        assertFalse(output.exists());

        // The second conversion, without setting the flag again, gets the plain invoice.xlsx name,
        // which shows the cancelled attempt left nothing in the output folder.
        assertEquals(output.getPath(), convert(job(pdf)).get(0).getOutputPath());
    }

    @Test
    public void failedConversionIsNotifiedUnlessAScreenIsInFront() throws Exception {
        File notPdf = new File(Environment.getExternalStorageDirectory(), "broken.pdf");
        Files.write(notPdf.toPath(), "not a pdf".getBytes());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // With the main screen stopped no screen is in front, so the ordered broadcast reaches
        // NotificationReceiver with RESULT_OK and the failure is posted.
        main.pause().stop();
        assertEquals(5, convert(job(notPdf)).get(0).getStatus());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("broken.pdf " + app.getString(R.string.failed_to_convert),
                shadowOf(notification).getContentText().toString());

        // Notifications are cleared so that the emptiness check after resuming sees only what the
        // second failure posted.
        notifications.cancelAll();
        // With the main screen resumed, the failure still gives status 5 but nothing is posted, as
        // when a screen in front cancels the broadcast.
        main.start().resume();
        assertEquals(5, convert(job(notPdf)).get(0).getStatus());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void uploadToAServiceThatIsDownFails() throws Exception {
        File pdf = pdf("report.pdf", "Report");
        // The service is stopped before picking; after one second of main-looper time the stored
        // job is expected at status 8.
        service.stop();

        pick(job(pdf));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(8, preferences.getAllFiles().get(0).getStatus());
    }

    @Test
    public void jobWithoutAFileFailsAndTheJobsAfterItAreStillUploaded() throws Exception {
        // A null file path makes this job fail with status 8, while the report picked after it
        // must still reach status 2, so one bad job does not stop the rest.
        ConversionJob missing = job("missing.pdf", null);
        ConversionJob report = job(pdf("report.pdf", "Report"));

        pick(missing, report);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(8, FileUtils.containsJobById(missing.getId(), preferences.getAllFiles()).getStatus());
        assertEquals(2, FileUtils.containsJobById(report.getId(), preferences.getAllFiles()).getStatus());
    }

    @Test
    public void statusesOfMoreThanTenJobsAreAskedInBatchesAndAllApplied() throws Exception {
        ConversionClient client = new ConversionClient(app);
        ArrayList<ConversionJob> jobs = new ArrayList<>();
        // Twelve jobs, more than ten, so checkMobileStatuses must cover them over several
        // requests; the ten never uploaded are expected back as FAILED.
        for (int i = 0; i < 12; i++) {
            ConversionJob job = new ConversionJob();
            job.setId(FileUtils.generateCompositeId());
            job.setConversionType("PDF2XLS");
            job.setExtension("pdf");
            jobs.add(job);
        }
        // Only the last two are known to the service
        for (ConversionJob job : jobs.subList(10, 12)) {
            job.setFilePath(pdf(job.getId() + ".pdf", "Page").getPath());
            job.setFileName(job.getId() + ".pdf");
            // uploadJob is called directly with a null second argument and must report success for
            // each of the two jobs.
            assertTrue(client.uploadJob(job, null));
        }
        int asked = 0;
        // Polls every 100 ms, at most 50 times (about 5 seconds), until the last job reports FULL;
        // asked keeps the return of the final call, expected to be 12, one per job.
        for (int i = 0; i < 50 && !"FULL".equals(jobs.get(11).getConversionStatus()); i++) {
            Thread.sleep(100);
            asked = client.checkMobileStatuses(jobs);
        }

        assertEquals(12, asked);
        for (ConversionJob job : jobs.subList(0, 10)) {
            assertEquals("FAILED", job.getConversionStatus());
        }
        for (ConversionJob job : jobs.subList(10, 12)) {
            assertEquals("FULL", job.getConversionStatus());
            // A finished job's download URL points at the service's Conversions/Output path for
            // its job id, ending in file.xlsx.
            assertEquals("http://" + service.getAddress() + "/Conversions/Output/" + job.getJobId() + "/file.xlsx",
                    job.getDownloadUrl());
        }

        // A response laid out with whitespace between its elements is read the same way
        ConversionJob job = jobs.get(0);
        // The private applyStatusResponse is called by reflection with a hand-written SOAP
        // response whose elements are separated by spaces, a one-job list and 0 as its int
        // argument; the job must still become FULL.
        ReflectionHelpers.callInstanceMethod(client, "applyStatusResponse",
                ClassParameter.from(String.class, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">  <s:Body>"
                        + "    <CheckMobileStatusesResponse xmlns=\"http://tempuri.org/\">      <CheckMobileStatusesResult>"
                        + "        <a:retVal xmlns:a=\"x\">FULL " + service.getAddress() + "</a:retVal>"
                        + "      </CheckMobileStatusesResult>    </CheckMobileStatusesResponse>  </s:Body></s:Envelope>"),
                ClassParameter.from(ArrayList.class, new ArrayList<>(List.of(job))), ClassParameter.from(int.class, 0));
        assertEquals("FULL", job.getConversionStatus());
    }

    /**
     * Picks the jobs as the file chooser hands them to the main screen, lets the upload run, waits
     * until the service has finished converting, then lets the status polls and the download run.
     */
    private ArrayList<ConversionJob> convert(ConversionJob... picked) throws Exception {
        pick(picked);
        // One second of main-looper time lets the upload queued by the pick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<ConversionJob> tracked = preferences.getFailedFiles();
        // The tracked list is read once and polled directly: up to 100 checks 50 ms apart (about 5
        // seconds), in real time rather than looper time, until every job has a conversion status.
        for (int i = 0; i < 100 && tracked.stream().anyMatch(job -> job.getConversionStatus() == null); i++) {
            Thread.sleep(50);
            new ConversionClient(app).checkMobileStatuses(tracked);
        }
        // Advancing the main looper by 61 minutes makes delayed or backed-off work due, so the
        // status polls and the download finish before results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        ArrayList<ConversionJob> done = new ArrayList<>();
        // Results are looked up by id in the stored list because the stored copies, not the
        // objects passed in, carry the final status and output path; the order follows the picked
        // jobs.
        for (ConversionJob job : picked) {
            done.add(FileUtils.containsJobById(job.getId(), preferences.getAllFiles()));
        }
        return done;
    }

    private void pick(ConversionJob... picked) {
        shadowOf(main.get()).clickMenuItem(R.id.action_convert_pdf);
        Intent chooser = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The picked jobs reach MainActivity through the shared AppDataStore job list, replaced
        // here, while the result itself carries no intent data.
        AppDataStore.getInstance(app).getJobs().clear();
        AppDataStore.getInstance(app).getJobs().addAll(List.of(picked));
        shadowOf(main.get()).receiveResult(chooser, MainActivity.RESULT_OK, null);
    }

    private static ConversionJob job(File file) {
        return job(file.getName(), file.getPath());
    }

    /**
     * Only name, a fresh composite id, path and the pdf extension are set; the conversion type is
     * left to the main screen.
     */
    private static ConversionJob job(String name, String path) {
        ConversionJob job = new ConversionJob();
        job.setFileName(name);
        job.setId(FileUtils.generateCompositeId());
        job.setFilePath(path);
        job.setExtension("pdf");
        return job;
    }

    private static File pdf(String name, String... lines) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // Text starts at (72, 700) in 12-point Helvetica, and each line begins 20 points
                // below the previous one, so the lines stay apart on the page.
                content.newLineAtOffset(72, 700);
                for (String line : lines) {
                    content.showText(line);
                    content.newLineAtOffset(0, -20);
                }
                content.endText();
            }
            document.save(file);
        }
        return file;
    }
}
