/*
 * Runs the image-to-PDF path end to end. makePdf fills the shared selection and
 * PDFCreationJob.scheduleJob queues job 3; the test then runs that job, and delivery job 4 after
 * it, by calling onStartJob and waiting for jobFinished. The files delivered to ConversionClient's
 * output directory are read back with PDFBox for page count, media box and rendered pixels, and
 * the stored ConversionJob is found by its output path. Each test image is a JPEG whose left half
 * is red and right half blue, so placement and rotation show in single pixels.
 */
package com.talmelia.pdf2excel.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.talmelia.pdf2excel.host.ConversionService;
import com.talmelia.pdf2excel.host.Host;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;

import app.conversion.ConversionClient;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG compression produce real pixels, which the
 * EXIF and rendering checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesToPdfTest {

    private Application app;
    private ConversionService service;
    private JobScheduler scheduler;
    private File pictures;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Host.start(app);
        // Used to find and cancel the jobs that scheduleJob queues.
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void imagesAsOneFileBecomeOneDeliveredPdfWithAPageEach() throws Exception {
        // asOneFile 1 joins both images into a single PDF with one page per image.
        makePdf(1, 1, 1, jpeg("a.jpg", 200, 100), jpeg("b.jpg", 100, 200));

        File[] delivered = outputDir().listFiles();
        assertEquals(1, delivered.length);
        assertTrue(delivered[0].getName().endsWith(".pdf"));
        PDRectangle[] pages = pages(delivered[0]);
        assertEquals(2, pages.length);
        // With size 1 each page is A4, about 595 by 842 points.
        assertEquals(PDRectangle.A4.getWidth(), pages[0].getWidth(), 0.5f);
        assertEquals(PDRectangle.A4.getHeight(), pages[0].getHeight(), 0.5f);
        // the wide image fills the page's width, undistorted, in the middle
        BufferedImage first = render(delivered[0], 0);
        // PDFBox renders at one pixel per point, so the page is about 595×842 pixels. The 200×100
        // image is scaled by 595/200 ≈ 2.98 to about 595×298 and centred, spanning y ≈ 272 to 570.
        // At y 421, x 150 falls in its red half and x 450 in its blue half, while y 100 lies above
        // it on white paper.
        assertTrue(isRed(first.getRGB(150, 421)));
        assertFalse(isRed(first.getRGB(450, 421)));
        assertEquals(0xffffffff, first.getRGB(300, 100));
        ConversionJob job = storedJob(delivered[0]);
        // Delivery is expected to leave the job at status 4 with nothing pending.
        assertEquals(4, job.getStatus());
        assertTrue(new AppPreferences(app).getPendingFiles().isEmpty());
    }

    @Test
    public void imagesAsSeparateFilesBecomeOnePdfEachUnderUniqueNames() throws Exception {
        File a = jpeg("a.jpg", 200, 100);
        // asOneFile 0 gives each image its own PDF, named after the image.
        makePdf(1, 1, 0, a, jpeg("b.jpg", 100, 200));
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), deliveredNames());
        assertEquals(1, pages(new File(outputDir(), "a.pdf")).length);
        assertEquals(1, pages(new File(outputDir(), "b.pdf")).length);

        // the same image again: a second PDF next to the first, still a PDF
        makePdf(1, 1, 0, a);
        // The existing a.pdf is kept and the new file takes the suffix (1); sorted by character,
        // "a(1).pdf" comes first because '(' sorts before '.'.
        assertEquals(Arrays.asList("a(1).pdf", "a.pdf", "b.pdf"), deliveredNames());
        assertEquals(4, storedJob(new File(outputDir(), "a(1).pdf")).getStatus());
    }

    @Test
    public void exifRotatedJpegLandsUprightOnAPageOfItsSize() throws Exception {
        File photo = jpeg("photo.jpg", 200, 100); // left half red, right half blue
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 90 tells readers to turn the stored 200×100 image a quarter turn
        // clockwise.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        makePdf(1, 0, 1, photo);

        File pdf = new File(outputDir(), "photo.pdf");
        PDRectangle box = pages(pdf)[0];
        // With size 0 the page takes the upright image's own size, so 200×100 becomes 100 by 200
        // points.
        assertEquals(100f, box.getWidth(), 0.5f);
        assertEquals(200f, box.getHeight(), 0.5f);
        BufferedImage page = render(pdf, 0);
        assertTrue(isRed(page.getRGB(50, 40))); // turned clockwise: the left half on top
        // Lower on the page lies what was the blue right half.
        assertFalse(isRed(page.getRGB(50, 160)));
    }

    @Test
    public void fileThatIsNotAnImageFailsAndNothingIsDelivered() throws Exception {
        File text = new File(pictures, "x.jpg");
        // Text bytes under a .jpg name, so only the content shows that the file is not an image.
        Files.write(text.toPath(), "not an image".getBytes());

        // Creation fails, so no delivery job 4 is queued and makePdf returns false.
        assertFalse(makePdf(1, 1, 1, text));

        new DeliveryWorker(app).deliver(); // a later delivery drops it
        assertEquals(0, outputDir().listFiles().length);
        ConversionJob failed = null;
        for (ConversionJob job : new AppPreferences(app).getAllFiles()) {
            if ("x.jpg".equals(job.getName())) failed = job;
        }
        // The job is found by its name and is expected at status 5.
        assertEquals(5, failed.getStatus());
        assertTrue(new AppPreferences(app).getPendingFiles().isEmpty());
    }

    /** As MainActivity and the scheduler do it; returns whether a delivery was scheduled. */
    private boolean makePdf(int quality, int size, int asOneFile, File... images) throws InterruptedException {
        // The selection is the AppDataStore's shared list; clearing it keeps images from an
        // earlier call in the same test from being made again.
        ArrayList<ConversionJob> selection = AppDataStore.getInstance(app).getSelectedFiles();
        selection.clear();
        for (File image : images) {
            ConversionJob job = new ConversionJob();
            job.setName(image.getName());
            job.setPath(Uri.fromFile(image).toString());
            job.setExtension("jpg");
            selection.add(job);
        }
        // quality, size and asOneFile reach scheduleJob unchanged.
        PDFCreationJob.scheduleJob(app, quality, size, asOneFile);

        // Job 3 is cancelled once its JobInfo is taken, so it leaves the pending list and only the
        // direct run below executes it.
        JobInfo creation = pending(3);
        scheduler.cancel(3);
        run(Robolectric.setupService(PDFCreationJob.class), creation);
        // A successful creation queues delivery job 4; finding none means creation failed.
        JobInfo delivery = pending(4);
        if (delivery == null) return false;
        assertEquals(PDFDeliveryJob.class.getName(), delivery.getService().getClassName());
        scheduler.cancel(4);
        run(Robolectric.setupService(PDFDeliveryJob.class), delivery);
        return true;
    }

    /** Starts the job as the scheduler does, and waits until the service says it has finished. */
    private static void run(JobService service, JobInfo info) throws InterruptedException {
        // JobParameters has no public constructor, so it is built by reflection with the job's id
        // and extras; every other argument is null, 0 or false.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, info.getId()), ClassParameter.from(PersistableBundle.class, info.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        // The work goes on in the service's own thread, so the job must stay running until it calls jobFinished
        assertTrue(service.onStartJob(params));
        // Polls up to 200 times at 50 ms, about 10 s, then fails if the shadow still reports the
        // job unfinished.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    private JobInfo pending(int id) {
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            // Returns null when no job with that id is pending.
            if (info.getId() == id) return info;
        }
        return null;
    }

    private File jpeg(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red rectangle spans x from 0 to width/2, so a 200×100 image is red below x 100 and
        // blue from there on.
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, red);
        File file = new File(pictures, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 still blurs the edge between the halves a little, hence the thresholds in
            // isRed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private File outputDir() {
        return ConversionClient.getOutputDirectory(app);
    }

    private ArrayList<String> deliveredNames() {
        ArrayList<String> names = new ArrayList<>(Arrays.asList(outputDir().list()));
        // sort(null) uses natural String order, so the asserted lists don't depend on the order in
        // which the directory lists its files.
        names.sort(null);
        return names;
    }

    private ConversionJob storedJob(File output) {
        for (ConversionJob job : new AppPreferences(app).getAllFiles()) {
            // Matches the job whose output path equals this file's path; if none matches, the
            // assertion error names the file.
            if (output.getPath().equals(job.getOutputPath())) return job;
        }
        throw new AssertionError("no stored job for " + output);
    }

    private static PDRectangle[] pages(File pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDRectangle[] boxes = new PDRectangle[document.getNumberOfPages()];
            // The media box gives each page's size in points.
            for (int i = 0; i < boxes.length; i++) boxes[i] = document.getPage(i).getMediaBox();
            return boxes;
        }
    }

    private static BufferedImage render(File pdf, int page) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // Renders at PDFBox's default scale of one pixel per point.
            return new PDFRenderer(document).renderImage(page);
        }
    }

    private static boolean isRed(int rgb) {
        // Requires the red channel above 150 and the blue below 100, which tolerates JPEG noise:
        // 0xffff0000 counts as red, 0xff0000ff does not.
        return ((rgb >> 16) & 0xff) > 150 && (rgb & 0xff) < 100;
    }
}
