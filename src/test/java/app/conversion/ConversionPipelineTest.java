package app.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConversionPipelineTest {

    private Application app;
    private ConversionService service;
    private AppPreferences preferences;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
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

        ConversionJob job = convert(pdf);

        assertEquals(4, job.getStatus());
        File output = new File(ConversionClient.getOutputDirectory(app), "invoice.xlsx");
        assertEquals(output.getPath(), job.getOutputPath());
        try (XSSFWorkbook workbook = new XSSFWorkbook(output)) {
            assertEquals("Invoice 2024", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("Total 42.50", workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }

        // The same name again does not overwrite the first result
        assertEquals(new File(ConversionClient.getOutputDirectory(app), "invoice(1).xlsx").getPath(),
                convert(pdf).getOutputPath());
        assertTrue(preferences.getFailedFiles().isEmpty());
    }

    @Test
    public void failedConversionIsNotifiedUnlessAScreenIsInFront() throws Exception {
        File notPdf = new File(Environment.getExternalStorageDirectory(), "broken.pdf");
        Files.write(notPdf.toPath(), "not a pdf".getBytes());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        main.pause().stop();
        assertEquals(5, convert(notPdf).getStatus());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("broken.pdf " + app.getString(R.string.failed_to_convert),
                shadowOf(notification).getContentText().toString());

        notifications.cancelAll();
        main.start().resume();
        assertEquals(5, convert(notPdf).getStatus());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void uploadToAServiceThatIsDownFails() throws Exception {
        File pdf = pdf("report.pdf", "Report");
        service.stop();

        pick(pdf);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(8, preferences.getAllFiles().get(0).getStatus());
    }

    @Test
    public void statusesOfMoreThanTenJobsAreAskedInBatchesAndAllApplied() throws Exception {
        ConversionClient client = new ConversionClient(app);
        ArrayList<ConversionJob> jobs = new ArrayList<>();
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
            assertTrue(client.uploadJob(job, null));
        }
        int asked = 0;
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
            assertEquals("http://" + service.getAddress() + "/Conversions/Output/" + job.getJobId() + "/file.xlsx",
                    job.getDownloadUrl());
        }
    }

    /**
     * Picks the file as the file chooser hands it to the main screen, lets the upload run, waits
     * until the service has finished converting, then lets the status polls and the download run.
     */
    private ConversionJob convert(File file) throws Exception {
        ConversionJob job = pick(file);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<ConversionJob> tracked = preferences.getFailedFiles();
        for (int i = 0; i < 100 && tracked.get(0).getConversionStatus() == null; i++) {
            Thread.sleep(50);
            new ConversionClient(app).checkMobileStatuses(tracked);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        return FileUtils.containsJobById(job.getId(), preferences.getAllFiles());
    }

    private ConversionJob pick(File file) {
        shadowOf(main.get()).clickMenuItem(R.id.action_convert_pdf);
        Intent chooser = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ConversionJob job = new ConversionJob();
        job.setFileName(file.getName());
        job.setId(FileUtils.generateCompositeId());
        job.setFilePath(file.getPath());
        job.setExtension("pdf");
        AppDataStore.getInstance(app).getJobs().clear();
        AppDataStore.getInstance(app).getJobs().add(job);
        shadowOf(main.get()).receiveResult(chooser, MainActivity.RESULT_OK, null);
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
