/*
 * Shows a stored PDF one page at a time as a bitmap in a zoomable image view, with page changes by
 * swipe or by previous/next buttons. onStart launches LoadDocumentTask, which reads the "position"
 * intent extra, copies that job's file into the cache directory and opens a PdfRenderer on the
 * copy, then renders page 0 on the main thread. renderPage is the one place that closes the open
 * page, opens and draws the new one and refreshes buttons and counters, and every navigation path
 * calls it before writing the 1-based page number. The descriptor, renderer and open page are
 * released in onPause only when the activity is finishing.
 */
package com.talmelia.pdf2excel.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.SwipeGestureListener;
import com.talmelia.pdf2excel.models.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfRenderActivity extends AppCompatActivity {

    private TouchImageView pageImage;
    private Button previousButton;
    private Button nextButton;
    private TextView fileNameView;
    private TextView pageNumberView;
    private TextView totalPagesView;
    private RelativeLayout rootLayout;
    private LinearLayout detectingLayout;
    private LinearLayout pageCounterLayout;

    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    /**
     * The one page held open; PdfRenderer allows only one open page at a time, so renderPage
     * closes this before opening the next.
     */
    private PdfRenderer.Page currentPage;

    /**
     * Index into the job list, set by the background task and read by renderPage to show the file
     * name.
     */
    private int currentPosition;

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {

        super.onConfigurationChanged(configuration);

        // Both orientations re-render the same page index, which also resets zoom and fits the
        // image to the new screen; any other orientation value does nothing.
        int currentOrientation = configuration.orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Device is in landscape mode
            if (currentPage != null) {
                renderPage(currentPage.getIndex());
            } else {
                Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_SHORT).show();
            }

        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {

            // Device is in portrait mode
            if (currentPage != null) {
                renderPage(currentPage.getIndex());
            } else {
                Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_render);

        rootLayout = findViewById(R.id.render_root_layout);
        pageImage = findViewById(R.id.pdf_image);
        previousButton = findViewById(R.id.button_pre_doc);
        nextButton = findViewById(R.id.button_next_doc);
        fileNameView = findViewById(R.id.file_name);
        pageNumberView = findViewById(R.id.page_number);
        totalPagesView = findViewById(R.id.total_page_number);
        detectingLayout = findViewById(R.id.detecting_document_layout);
        pageCounterLayout = findViewById(R.id.page_counter);

        pageImage.setOnTouchListener(new SwipeGestureListener(this) {

            @Override
            public void onSwipeRight() {

                // Swipes are ignored while zoomed, so drags on a zoomed page pan it rather than
                // change pages.
                if (!pageImage.isZoomed() && currentPage != null) {

                    if (currentPage.getIndex() > 0) {
                        renderPage(currentPage.getIndex() - 1);
                        // renderPage has already replaced currentPage, so this reads the new
                        // index; adding 1 makes it 1-based, e.g. index 2 shows "3".
                        pageNumberView.setText(String.valueOf(currentPage.getIndex() + 1));
                    }
                }
            }

            @Override
            public void onSwipeLeft() {

                if (!pageImage.isZoomed() && currentPage != null) {

                    // Stops at the last page: with 5 pages, index 4 gives 4 + 1 < 5, which is
                    // false, so nothing happens.
                    if (currentPage.getIndex() + 1 < pdfRenderer.getPageCount()) {
                        renderPage(currentPage.getIndex() + 1);
                        pageNumberView.setText(String.valueOf(currentPage.getIndex() + 1));
                    }
                }
            }
        });

        View.OnClickListener buttonClickListener;
        buttonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // There is no range check here; the index stays in range because renderPage
                // disables each button at its end of the document.
                if (pdfRenderer != null && currentPage != null) {

                    if (view == nextButton) {
                        renderPage(currentPage.getIndex() + 1);
                        pageNumberView.setText(String.valueOf(currentPage.getIndex() + 1));

                    } else if (view == previousButton) {
                        renderPage(currentPage.getIndex() - 1);
                        pageNumberView.setText(String.valueOf(currentPage.getIndex() + 1));
                    }
                }
            }
        };

        previousButton.setOnClickListener(buttonClickListener);
        nextButton.setOnClickListener(buttonClickListener);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Resources are kept across an ordinary pause and released only when the activity is
        // finishing, with the page closed before the renderer.
        if (isFinishing()) {

            if (currentPage != null) {
                currentPage.close();
            }

            try {
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }

            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The document is copied and opened off the main thread, because copying the file may take
        // a while. It stays open while the screen is stopped, so a restart keeps it.
        if (pdfRenderer == null) {
            new LoadDocumentTask().execute();
        }
    }

    /**
     * onPreExecute shows the detecting layout, doInBackground opens the document, and
     * onPostExecute runs on the main thread to draw the first page and hide the layout.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadDocumentTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Falls back to the first job when the extra is absent.
            int position = getIntent().getIntExtra("position", 0);
            currentPosition = position;
            openDocument(position);

            return null;
        }

        @Override
        protected void onPreExecute() {

            detectingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Renders page 0 only when no page is open yet. If opening failed, pdfRenderer is
            // still null and renderPage catches and records the resulting exception, leaving the
            // image empty.
            if (currentPage == null) {
                renderPage(0);
            }

            detectingLayout.setVisibility(View.GONE);
        }
    }

    private void openDocument(int position) {

        try {
            // Every load writes over the same cache file name.
            File tempFile = new File(this.getCacheDir(), "tempPdf.pdf");
            FileOutputStream outputStream = new FileOutputStream(tempFile);

            // The copy and renderer are made only when the job list is non-null and non-empty;
            // otherwise the indefinite snackbar stays up, the orientation is locked and
            // pdfRenderer stays null.
            if (AppDataStore.getInstance(this).getJobs() != null && AppDataStore.getInstance(this).getJobs().size() > 0) {

                File fileToCopy = new File(AppDataStore.getInstance(this).getJobs().get(position).getFilePath());
                InputStream inputStream = new FileInputStream(fileToCopy);
                int read;
                byte[] bytes = new byte[1024];

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }

                outputStream.close();
                inputStream.close();

                fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fileDescriptor);

            } else {
                outputStream.close();
                Snackbar.make(rootLayout, getString(R.string.cannot_get_file_info), Snackbar.LENGTH_INDEFINITE).show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Snackbar.make(rootLayout, getString(R.string.cannot_get_file_info), Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    private void renderPage(int position) {

        // Failures while closing the old page are recorded and ignored, so the new page still gets
        // opened.
        if (currentPage != null) {

            try {
                currentPage.close();

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        try {
            // An index outside 0 to page count minus 1 makes openPage throw, which is caught
            // below.
            currentPage = pdfRenderer.openPage(position);

            int scaleFactor;
            int maxLength = 3000;

            if (currentPage.getHeight() > currentPage.getWidth()) {
                // Integer division plus one gives a divisor that brings the longer side to at most
                // 3000, e.g. a 3000 by 4500 page gives 4500 / 3000 + 1 = 2 and a 1500 by 2250
                // bitmap; pages up to 3000 on both sides skip scaling.
                scaleFactor = (currentPage.getHeight() / maxLength) + 1;

            } else {
                scaleFactor = (currentPage.getWidth() / maxLength) + 1;
            }

            Bitmap bitmapToRender;

            if (currentPage.getHeight() > maxLength || currentPage.getWidth() > maxLength) {
                bitmapToRender = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                // The full-size bitmap is blank here, so scaling it only fixes the smaller size
                // that the page is then drawn into.
                bitmapToRender = Bitmap.createScaledBitmap(bitmapToRender, (currentPage.getWidth() / scaleFactor), (currentPage.getHeight() / scaleFactor), false);

            } else {
                bitmapToRender = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            }

            // With no clip and no matrix the page is drawn to fill the whole bitmap, so the
            // reduced bitmap still holds the full page.
            currentPage.render(bitmapToRender, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageImage.setImageBitmap(bitmapToRender);

            // Each new page starts unzoomed and fitted, which also lets swipes work again since
            // isZoomed is then false.
            pageImage.setZoom(1.0F, 1.0F, 1.0F, ImageView.ScaleType.FIT_CENTER);
            previousButton.setEnabled(currentPage.getIndex() > 0);
            // With a single page both buttons end up disabled.
            nextButton.setEnabled(currentPage.getIndex() + 1 < pdfRenderer.getPageCount());
            totalPagesView.setText(String.valueOf(pdfRenderer.getPageCount()));
            pageCounterLayout.setVisibility(View.VISIBLE);

            fileNameView.setText(AppDataStore.getInstance(this).getJobs().get(currentPosition).getFileName());

        } catch (Exception e) {
            // Any failure, including a null renderer or a bad index, is recorded and leaves the
            // previous image and counters in place.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
