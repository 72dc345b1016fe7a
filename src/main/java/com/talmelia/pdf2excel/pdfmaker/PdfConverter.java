/*
 * Turns the images selected in AppDataStore into PDF files with PDFBox, either all pages in one
 * document or one document per image. For each output it creates a ConversionJob record, passes it
 * to the database and broadcasts a UI refresh, then draws each image as a JPEG-compressed page
 * fitted to the chosen page size, saves the file in app storage and stores the record's new path,
 * status and size. Once every document is written, delivery is scheduled; an exception or
 * out-of-memory instead gives the current record status code 5.
 */
package com.talmelia.pdf2excel.pdfmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.common.util.IOUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.BitmapHolder;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.talmelia.pdf2excel.models.FileUtils;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * PDF conversion core class.
 */

public class PdfConverter {

  private ArrayList<ConversionJob> files;

  /**
   * 0, 1 or any other value selects JPEG quality 0.95, 0.75 or 0.5 in compressBitmap.
   */
  private int quality;

  /**
   * 0 makes each page the image's own size, 1 uses A4 and any other value US Letter.
   */
  private int size;

  private boolean asOneFile;

  private Context context;

  public PdfConverter(Context context, int quality, int size, boolean asOneFile) {
    this.context = context;
    // The selection is fetched here, once, so conversion works on what was selected when the
    // converter was built.
    this.files = AppDataStore.getInstance(context).getSelectedFiles();
    this.quality = quality;
    this.size = size;
    this.asOneFile = asOneFile;
  }

  public void convertFiles() {
    // The Android PDFBox port needs its resources loaded before any document is built.
    PDFBoxResourceLoader.init(context.getApplicationContext());

    AppPreferences prefs = new AppPreferences(context);

    // When the selection is null or empty, nothing is created and no delivery is scheduled.
    if (files == null || files.size() == 0) return;

    // Holds the record being worked on so the catch blocks can mark it; in the per-file loop it is
    // the most recently created one.
    ConversionJob cdJob = null;

    try {
      if (asOneFile) {
        // A single record collects every page, named after the first image or given a timestamped
        // name when several are joined.
        String name = buildOutputName(files.get(0), files.size(), asOneFile);
        cdJob = createFileRecord(name, files.get(0).getPath(), files.get(0).getSelectedValue());
        prefs.markFileProcessed(cdJob);
        prefs.restoreFile(cdJob);
        context.sendBroadcast(new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI"),
            "com.talmelia.pdf2excel.PRIVATE");
        PDDocument document = new PDDocument();
        // Pages are added in selection order.
        for (int i = 0; i < files.size(); i++) {
          addImageToDocument(files.get(i), document, quality, size);
        }
        saveDocument(name, document, cdJob);
      } else {
        for (int i = 0; i < files.size(); i++) {
          // Each image gets its own record and document, named after that image.
          String name = buildOutputName(files.get(i), files.size(), asOneFile);
          cdJob = createFileRecord(name, files.get(i).getPath(), files.get(0).getSelectedValue());
          prefs.markFileProcessed(cdJob);
          prefs.restoreFile(cdJob);
          context.sendBroadcast(new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI"),
              "com.talmelia.pdf2excel.PRIVATE");
          PDDocument document = new PDDocument();
          addImageToDocument(files.get(i), document, quality, size);
          saveDocument(name, document, cdJob);
        }
      }

      // Reached only when every document was saved; an exception ends the loop, so in per-file
      // mode earlier outputs stay saved and later ones are not attempted.
      DeliveryWorker.scheduleDelivery(context);
      deleteStaleFiles(files);
    } catch (OutOfMemoryError e) {
      markFailed(cdJob, prefs);
      // The job runs on a thread without a message loop, so the toast is shown on the main one.
      new Handler(context.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, context.getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();
        }
      });
      // Only a hint to the VM to reclaim memory after the failure.
      System.gc();
      FirebaseCrashlytics.getInstance().recordException(e);
    } catch (Exception e) {
      markFailed(cdJob, prefs);
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Returns half the gap when the two sizes differ by more than 1, else 0; the ±1 band absorbs
   * rounding from the float division before the call. As called, the first pair is page height and
   * scaled image height: for A4 and a 1000 by 2000 image both are about 841, so this returns 0.
   */
  private int computeOffsetX(int pageWidth, int pageHeight, int imageWidth, int imageHeight) {
    // Get the offset if the image is smaller than the page
    return ((pageWidth != imageWidth &&
        pageWidth != imageWidth + 1 &&
        pageWidth != imageWidth - 1) ?
        (pageWidth - imageWidth) / 2 : 0);
  }

  /**
   * A4 gives 595 and Letter 612 once the int cast drops the fraction.
   */
  private int resolvePageWidth(int size, int bitmapWidth) {
    if (size == 0) {
      return bitmapWidth;
    }
    return (int) (size == 1 ? PDRectangle.A4.getWidth() : PDRectangle.LETTER.getWidth());
  }

  /**
   * A4 gives 841 and Letter 792 after the int cast.
   */
  private int resolvePageHeight(int size, int bitmapHeight) {
    if (size == 0) {
      return bitmapHeight;
    }
    return (int) (size == 1 ? PDRectangle.A4.getHeight() : PDRectangle.LETTER.getHeight());
  }

  private void addImageToDocument(ConversionJob cdJob, PDDocument document, int quality, int size) throws IOException {
    // The stored path is parsed as a URI and opened through the ContentResolver.
    Uri uri = Uri.parse(cdJob.getPath());

    InputStream is = context.getContentResolver().openInputStream(uri);
    // The whole file is read into memory because both decoding and the EXIF lookup need the bytes.
    byte[] inArray = IOUtils.toByteArray(is);
    is.close();

    Bitmap bmp = BitmapFactory.decodeByteArray(inArray, 0, inArray.length);

    // Only files whose extension is jpg or jpeg, in any case, get the EXIF rotation; other formats
    // are drawn as decoded.
    if (cdJob.getExtension().toLowerCase().equals("jpg") || cdJob.getExtension().toLowerCase().equals("jpeg")) {
      final int rotation = BitmapHolder.getExifRotation(inArray);
      if (rotation != 0) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The rotated bitmap has width and height swapped for 90 or 270 degrees, so the page
        // layout below uses the rotated size.
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
      }
    }

    // Compress the bitmap that maybe is rotated
    PDImageXObject pdImageXObject = compressBitmap(quality, bmp, document);

    // Recycled only after compressBitmap has encoded it into the document's JPEG image.
    bmp.recycle();

    // Heights go before widths here to match createPageSize's parameter order.
    PDPage page = createPageSize(size, pdImageXObject.getHeight(), pdImageXObject.getWidth());
    // The variable named pageWidth holds the page height and pageHeight the page width; the scale
    // and offset code below uses them that way consistently.
    int pageWidth = resolvePageHeight(size, pdImageXObject.getHeight());
    int pageHeight = resolvePageWidth(size, pdImageXObject.getWidth());

    document.addPage(page);

    // Scale 1 draws the image at its pixel size, which with size 0 exactly fills a page of the
    // same size.
    float scale = 1;
    // Picks the larger image-to-page ratio so the whole image fits: for A4 (595 by 841) and a 1000
    // by 2000 image, 2000/841 is about 2.38 and 1000/595 about 1.68, so scale is 2.38 and the
    // image is drawn about 420 by 841. An image smaller than the page gets a scale below 1 and is
    // enlarged.
    if (size != 0) {
      float widthScale = pdImageXObject.getHeight() / (float) pageWidth;
      float heightScale = pdImageXObject.getWidth() / (float) pageHeight;
      if (widthScale > heightScale) {
        scale = widthScale;
      } else {
        scale = heightScale;
      }
    }

    PDPageContentStream contentStream = new PDPageContentStream(document, page);
    // Both offsets take the scaled height first, matching the swapped page variables, so offsetX
    // comes out as the vertical gap and offsetY as the horizontal one; in the example above
    // offsetX is 0 and offsetY is (595 - 420) / 2 = 87.
    int offsetX = computeOffsetX(pageWidth, pageHeight, (int) (pdImageXObject.getHeight() / scale), (int) (pdImageXObject.getWidth() / scale));
    int offsetY = computeOffsetY(pageWidth, pageHeight, (int) (pdImageXObject.getHeight() / scale), (int) (pdImageXObject.getWidth() / scale));

    // drawImage takes x then y, so offsetY is passed as x and offsetX as y, centring the image on
    // whichever axis has room.
    contentStream.drawImage(pdImageXObject, offsetY, offsetX, pdImageXObject.getWidth() / scale, pdImageXObject.getHeight() / scale);
    // The content stream must be closed to finish the page before the document is saved.
    contentStream.close();
  }

  private PDImageXObject compressBitmap(int quality, Bitmap bitmap, PDDocument docu) throws IOException {
    // Pick the JPEG compression quality.
    PDImageXObject pdImageXObject;
    // Any quality other than 0 or 1, such as 2 or -1, falls through to 0.5.
    if (quality == 0) {
      // HIGH quality.
      pdImageXObject = JPEGFactory.createFromImage(docu, bitmap, 0.95f);
    } else if (quality == 1) {
      // MEDIUM quality.
      pdImageXObject = JPEGFactory.createFromImage(docu, bitmap, 0.75f);
    } else {
      // LOW quality.
      pdImageXObject = JPEGFactory.createFromImage(docu, bitmap, 0.5f);
    }
    return pdImageXObject;
  }

  private void saveDocument(String name, PDDocument docu, ConversionJob cdJob) throws IOException {
    AppPreferences prefs = new AppPreferences(context);
    // Output goes to the app's private files directory under the record's name, so an output with
    // the same name as an earlier one overwrites it.
    String path = context.getFilesDir() + "/" + name;
    docu.save(path);
    // The document is closed right after saving, releasing its resources before the record is
    // updated.
    docu.close();
    // The record's path switches from the source image to the saved PDF, and its size is then read
    // from the written file.
    cdJob.setPath(path);
    cdJob.setStatus("PROCESSED");
    cdJob.setFileSize(FileUtils.formatFileSize(new File(cdJob.getPath()).length()));
    // storeFile and updateFileOutput are called in the same order as in markFailed.
    prefs.storeFile(cdJob);
    prefs.updateFileOutput(cdJob, cdJob.getJobId());
  }

  private void deleteStaleFiles(ArrayList<ConversionJob> selectedFiles) {
    for (int i = 0; i < selectedFiles.size(); i++) {
      if (selectedFiles.get(i).getPath().contains(context.getCacheDir().toString())) {
        File toDelete = new File(Uri.parse(selectedFiles.get(i).getPath()).getPath());
      }
      if (selectedFiles.get(i).getPath().contains(context.getFilesDir().toString())) {
        File toDelete = new File(Uri.parse(selectedFiles.get(i).getPath()).getPath());
      }
    }
  }

  /**
   * When joining, a single image keeps its own name and several images get DOC_ plus a
   * yyyyMMdd_HHmmss timestamp and .tmp; in per-file mode every output keeps its source name.
   */
  private String buildOutputName(ConversionJob f, int size, boolean asOneFile) {
    @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    return (asOneFile ?
        (size == 1 ? f.getName() : "DOC_" + timeStamp + ".tmp") :
        f.getName());
  }

  /**
   * New records start with status code 2 and status RUNNING, carry a fresh composite job id and
   * the current time, and keep the source path until saveDocument replaces it.
   */
  private ConversionJob createFileRecord(String name, String path, String selectedValue) {
    ConversionJob file = new ConversionJob();
    file.setName(name);
    file.setStatusCode(2);
    file.setPath(path);
    file.setStatus("RUNNING");
    file.setConversionType("2PDF");
    file.setSelectedValue(selectedValue);
    file.setTimestamp(System.currentTimeMillis());
    file.setJobId(FileUtils.generateCompositeId());
    file.setExtension("pdf");
    return file;
  }

  /**
   * Sets status code 5, stores the record and sends the same refresh broadcast as a new record
   * does.
   */
  private void markFailed(ConversionJob cdJob, AppPreferences prefs) {
    cdJob.setStatusCode(5);
    prefs.storeFile(cdJob);
    prefs.updateFileOutput(cdJob, cdJob.getJobId());
    context.sendBroadcast(new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI"),
        "com.talmelia.pdf2excel.PRIVATE");
  }

  /**
   * The parameters receive the image's height then width, and the rectangle is built as (width,
   * height).
   */
  private PDPage createPageSize(int size, int height, int width) {
    // 0 builds a page exactly the image's size; 1 is A4 and any other value US Letter, the same
    // mapping as resolvePageWidth and resolvePageHeight.
    PDPage page;
    if (size == 0) {
      PDRectangle rect = new PDRectangle(width, height);
      page = new PDPage(rect);
    } else if (size == 1) {
      PDRectangle rect = PDRectangle.A4;
      page = new PDPage(rect);
    } else {
      PDRectangle rect = PDRectangle.LETTER;
      page = new PDPage(rect);
    }
    return page;
  }

  /**
   * As called, the first pair is page height and scaled image height, so this returns half the
   * horizontal gap only when the image was fitted by height; otherwise it returns 0. With size 0
   * both sizes match, giving 0.
   */
  private int computeOffsetY(int pageWidth, int pageHeight, int imageWidth, int imageHeight) {
    // Center along the other side only when the image spans the page width
    return ((pageWidth != imageWidth &&
        pageWidth != imageWidth + 1 &&
        pageWidth != imageWidth - 1) ?
        0 : (pageHeight - imageHeight) / 2);
  }
}
