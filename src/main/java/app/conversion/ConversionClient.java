/*
 * Connects the app to a remote conversion service over plain HTTP. Jobs are uploaded as multipart
 * forms, their statuses are polled in SOAP batches, and finished outputs are downloaded into a
 * public documents folder. Configuration is fetched, and purchases reported, through bodiless
 * POSTs. The AppPreferences instance is read for flags and written with configuration results and
 * reachability, and the static serviceUrl can be rewritten from a stored address. A status reply
 * sets each finished job's download URL and output conversion, which getMimeType, getFileExtension
 * and downloadJob then read. Upload and download loops poll cancel flags held in AppDataStore and
 * report progress through broadcasts that require the app's private permission.
 */
package app.conversion;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.util.IOUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.device.DeviceName;
import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.talmelia.pdf2excel.models.FileUtils;
import com.talmelia.pdf2excel.workers.PollingWorker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every network method here blocks the calling thread, except reportPurchase, which runs its
 * request on a new thread.
 */
public class ConversionClient {
    /**
     * Shared by all instances; checkMobileStatuses may overwrite it, and the new endpoint then
     * stays in effect for later status polls in the process.
     */
    private static String serviceUrl = "http://203.0.113.10/MasterService/MasterService.svc?wsdl";
    /**
     * Preferences store that is read for subscription, push, ML and counting flags and written
     * with configuration values, reachability and conversion counts.
     */
    private AppPreferences settings;
    private Context context;
    private FirebaseAnalytics analytics;
    /**
     * Used only by downloadJob, to add breadcrumb log lines before an exception is recorded; other
     * methods fetch the singleton directly.
     */
    private FirebaseCrashlytics crashReporter;

    /**
     * The context is kept for broadcasts, the content resolver, string resources and toasts posted
     * to the main looper.
     */
    public ConversionClient(Context context) {
        this.context = context;
        settings = new AppPreferences(context);
        analytics = FirebaseAnalytics.getInstance(context);
        crashReporter = FirebaseCrashlytics.getInstance();
    }

    /**
     * Expects the service reply to contain a value element holding four space-separated tokens,
     * stored in order as address, offer type, lifetime version and extension version. Example:
     * "<value>hostA 2 11 12</value>" stores "hostA", "2", "11" and "12".
     */
    private void parseSettings(String xml) {
        // A null reply, an empty string, a single space or a reply without the opening tag skips
        // parsing and stores the built-in defaults.
        if ((xml != null) && (!xml.equals("")) && (!xml.equals(" ")) && (xml.contains("<value>"))) {
            try {
                final String str = "<value>";
                // Both indexes use lastIndexOf, so the last value element wins; a missing closing
                // tag gives -1 and substring throws, which lands in the catch below.
                xml = xml.substring(xml.lastIndexOf(str) + str.length(), xml.lastIndexOf("</value>"));
                final StringTokenizer st = new StringTokenizer(xml, " ");
                // With fewer than four tokens nextToken throws NoSuchElementException after some
                // setters have already run; the catch then overwrites all four with defaults.
                settings.setStoreIpAddressMl(st.nextToken());
                settings.setStoreOfferTypeMl(st.nextToken());
                settings.setStoreLifetimeVersionMl(st.nextToken());
                settings.setStoreExtensionVersionMl(st.nextToken());
            } catch (Exception e) {
                // Any parse failure is recorded and replaced by the same defaults as the else
                // branch, so all four settings are always written.
                FirebaseCrashlytics.getInstance().recordException(e);
                settings.setStoreIpAddressMl("203.0.113.10");
                settings.setStoreOfferTypeMl("1");
                settings.setStoreLifetimeVersionMl("10");
                settings.setStoreExtensionVersionMl("10");
            }
        } else {
            settings.setStoreIpAddressMl("203.0.113.10");
            settings.setStoreOfferTypeMl("1");
            settings.setStoreLifetimeVersionMl("10");
            settings.setStoreExtensionVersionMl("10");
        }
    }

    /**
     * Keys on the job's output conversion, not its input conversion, so it only gives the result
     * type once a status reply has set that field. A null or unrecognised value keeps text/plain.
     * Example: "PDF2XLS" gives the spreadsheetml type, and "PDF2JPG2ZIP" gives application/zip.
     * The XPS targets map to the older binary Office types, unlike the PDF targets.
     */
    public static String getMimeType(ConversionJob job) {
        String mimeType = "text/plain";

        if (job.getOutputConversion() != null) {
            switch (job.getOutputConversion()) {
                case "PDF2DOC":
                    mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    break;
                case "PDF2XLS":
                    mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    break;
                case "PDF2PPTX":
                    mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                    break;
                case "TIFF2PDF":
                case "IMAGE_TO_PDF":
                case "SCAN_TO_PDF":
                case "RTF2PDF":
                case "LOG2PDF":
                case "GIF2PDF":
                case "BMP2PDF":
                case "MHT2PDF":
                case "MHTML2PDF":
                case "ODP2PDF":
                case "ODS2PDF":
                case "ODT2PDF":
                case "TXT2PDF":
                case "JPG2PDF":
                case "PPTX2PDF":
                case "XLS2PDF":
                case "DOC2PDF":
                    mimeType = "application/pdf";
                    break;
                case "IMAGE_TO_TEXT":
                case "PDF2TXT":
                case "CC-IMG2TXT":
                    mimeType = "text/plain";
                    break;
                case "IMAGE_TO_WORD":
                case "CC-IMG2DOC":
                    mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    break;
                case "IMAGE_TO_EXCEL":
                case "CC-IMG2XLS":
                    mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    break;
                case "PDF2JPEG":
                    mimeType = "image/jpeg";
                    break;
                case "PDF2JPG2ZIP":
                    mimeType = "application/zip";
                    break;
                case "PDF2DWG":
                    mimeType = "image/vnd.dwg";
                    break;
                case "PDF2DWG2ZIP":
                    mimeType = "application/zip";
                    break;
                case "PUB2PDF":
                    mimeType = "application/pdf";
                    break;
                case "CC-PUB2DOC":
                    mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    break;
                case "2PDF":
                case "XPS2PDF":
                    mimeType = "application/pdf";
                    break;
                case "XPS2DOC":
                    mimeType = "application/msword";
                    break;
                case "XPS2XLS":
                    mimeType = "application/vnd.ms-excel";
                    break;
                case "XPS2PPT":
                    mimeType = "application/vnd.ms-powerpoint";
                    break;
                case "ZIP":
                    mimeType = "application/zip";
                    break;
                case "PDF":
                    mimeType = "application/pdf";
                    break;
                case "CC-PUB2JPEG":
                    mimeType = "image/jpeg";
                    break;
                case "CC-PUB2JPEG2ZIP":
                    mimeType = "application/zip";
                    break;
            }
        }

        return mimeType;
    }

    /**
     * Companion of getMimeType keyed on the same output conversion; a new conversion code needs an
     * entry in both tables. An unknown or null value yields ".unknown". applyStatusResponse
     * appends this suffix to "file" when building a download URL, so the suffix must match the
     * name the server stores.
     */
    public static String getFileExtension(ConversionJob job) {
        String extension = ".unknown";

        if (job.getOutputConversion() != null) {
            switch (job.getOutputConversion()) {
                case "PDF2DOC":
                    extension = ".docx";
                    break;
                case "PDF2XLS":
                    extension = ".xlsx";
                    break;
                case "PDF2PPTX":
                    extension = ".pptx";
                    break;
                case "TIFF2PDF":
                case "IMAGE_TO_PDF":
                case "SCAN_TO_PDF":
                case "RTF2PDF":
                case "LOG2PDF":
                case "GIF2PDF":
                case "BMP2PDF":
                case "MHT2PDF":
                case "MHTML2PDF":
                case "ODP2PDF":
                case "ODS2PDF":
                case "ODT2PDF":
                case "TXT2PDF":
                case "JPG2PDF":
                case "PPTX2PDF":
                case "XLS2PDF":
                case "DOC2PDF":
                    extension = ".pdf";
                    break;
                case "PDF2TXT":
                    extension = ".txt";
                    break;
                case "IMAGE_TO_WORD":
                case "CC-IMG2DOC":
                    extension = ".docx";
                    break;
                case "IMAGE_TO_EXCEL":
                case "CC-IMG2XLS":
                    extension = ".xlsx";
                    break;
                case "IMAGE_TO_TEXT":
                case "CC-IMG2TXT":
                    extension = ".txt";
                    break;
                case "PDF2JPEG":
                    extension = ".jpg";
                    break;
                case "PDF2JPG2ZIP":
                    extension = ".zip";
                    break;
                case "PDF2DWG":
                    extension = ".dwg";
                    break;
                case "PDF2DWG2ZIP":
                    extension = ".zip";
                    break;
                case "PUB2PDF":
                    extension = ".pdf";
                    break;
                case "CC-PUB2DOC":
                    extension = ".docx";
                    break;
                case "2PDF":
                case "XPS2PDF":
                    extension = ".pdf";
                    break;
                case "XPS2DOC":
                    extension = ".doc";
                    break;
                case "XPS2XLS":
                    extension = ".xls";
                    break;
                case "XPS2PPT":
                    extension = ".ppt";
                    break;
                case "ZIP":
                    extension = ".zip";
                    break;
                case "PDF":
                    extension = ".pdf";
                    break;
                case "CC-PUB2JPEG":
                    extension = ".jpg";
                    break;
                case "CC-PUB2JPEG2ZIP":
                    extension = ".zip";
                    break;
            }
        }

        return extension;
    }

    public int checkMobileStatuses(ArrayList<ConversionJob> jobsInList) {
        // count is the index of the last job, so an empty list gives -1.
        int count = jobsInList.size() - 1;
        int second = 0;  //This is the current place in the list
        // When ML is enabled and the stored address differs from the built-in default, the
        // endpoint is rebuilt from that address before any batch is sent.
        if (settings.isMlEnabled() && (!"203.0.113.10".equals(settings.getStoreIpAddressMl()))) {
            serviceUrl = "http://" + settings.getStoreIpAddressMl() + "/MasterService/MasterService.svc?wsdl";
        }

        // Full batches of ten jobs; the remainder is sent below
        while (count > 10) {
            final SoapRequest request = new SoapRequest();
            request.setNamespace("http://tempuri.org");
            request.setMethodName("CheckMobileStatuses");
            for (int x = 0; x < 10; x++) {
                // Property names restart at jobID0 for every request; position x + second selects
                // the job, so the reply tokens must come back in the same order.
                request.addProperty("jobID" + x, jobsInList.get(x + second).getJobId());
            }
            request.endMethod();
            request.endEnvelope();

            // The value returned here is discarded; the loop assumes all ten jobs were answered
            // and moves on regardless.
            final String soapResponse1 = postSoapRequest(serviceUrl, "http://tempuri.org/IMasterService/CheckMobileStatuses", request);
            applyStatusResponse(soapResponse1, jobsInList, second);

            // Example with 25 jobs: count starts at 24; the loop sends jobs 0–9 and 10–19, leaving
            // second 20 and count 4 for the final request.
            second = second + 10;
            count = count - 10;
        }

        final SoapRequest request = new SoapRequest();
        int x = 0;
        request.setNamespace("http://tempuri.org");
        request.setMethodName("CheckMobileStatuses");
        // x runs from 0 to count inclusive, so the final request carries count + 1 jobs. Eleven
        // jobs skip the loop and go in a single request, and an empty list sends a request with no
        // job properties.
        while (x <= count) {
            request.addProperty("jobID" + x, jobsInList.get(x + second).getJobId());
            x++;
        }
        request.endMethod();
        request.endEnvelope();

        final String soapResponse = postSoapRequest(serviceUrl, "http://tempuri.org/IMasterService/CheckMobileStatuses", request);
        // Returns the index just past the last job the final reply covered; for a fully answered
        // list this equals the list size.
        return applyStatusResponse(soapResponse, jobsInList, second);
    }

    /**
     * Gives the output conversion used when the service reports a zipped result. Example:
     * "PDF2JPEG" becomes "PDF2JPG2ZIP", which getMimeType later turns into application/zip.
     * Conversions not listed return ".txt", and "PDF" returns ".pdf".
     */
    private static String getZipConversion(ConversionJob job) {
        String zipConversion = ".txt";

        if (job.getConversion() != null) {
            switch (job.getConversion()) {
                case "PDF2JPEG":
                    zipConversion = "PDF2JPG2ZIP";
                    break;
                case "PDF2DWG":
                    zipConversion = "PDF2DWG2ZIP";
                    break;
                case "CC-PUB2JPEG":
                    zipConversion = "CC-PUB2JPEG2ZIP";
                    break;
                case "PDF":
                    zipConversion = ".pdf";
                    break;
            }
        }

        return zipConversion;
    }

    /**
     * Applies one batch reply to the jobs from index second onward and returns second advanced by
     * one for each job token consumed. The reply text inside a:retVal is a space-separated run:
     * FAILED or RUNNING stand alone, and every other status is followed by a host token. Example
     * with second 20 and text "RUNNING OK hostA ZIP hostB": job 20 is unchanged, job 21 becomes
     * FULL with a file<ext> URL on hostA, job 22 becomes FULL with a file.zip URL on hostB, and 23
     * is returned.
     */
    private int applyStatusResponse(String soapResponse, ArrayList<ConversionJob> jobsInList, int second) {

        // Kept so that a parser that cannot even start reports no progress for the batch.
        int startingJob = second;
        try {
            XmlPullParserFactory factory = null;
            XmlPullParser xpp = null;
            int eventType = 0;
            StringTokenizer st;
            try {
                factory = XmlPullParserFactory.newInstance();
                xpp = factory.newPullParser();
                // An empty reply from a failed post yields no a:retVal element, so in that case no
                // job changes.
                xpp.setInput(new StringReader(soapResponse));
                eventType = xpp.next();
            } catch (XmlPullParserException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return startingJob;
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return startingJob;
            }
            try {
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // The factory's default parser is not namespace aware, so getName returns the
                    // prefixed name and the match must include the "a:" prefix.
                    if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("a:retVal")) {
                        // Moves to the text inside the element; for an empty element getText
                        // returns null, the tokenizer throws, and the outer Throwable catch
                        // returns the count reached so far.
                        xpp.next();
                        st = new StringTokenizer(xpp.getText(), " ");

                        // One status token per job, starting at the first job of this batch
                        int jobIndex = startingJob;
                        while (st.hasMoreElements()) {
                            final String status = st.nextToken();
                            // Statuses are compared exactly; any token other than FAILED, RUNNING
                            // or ZIP is treated as a finished single-file result.
                            if (status.equals("FAILED") || status.equals("RUNNING")) {
                                if (status.equals("FAILED")) {
                                    jobsInList.get(jobIndex).setConversionStatus("FAILED");
                                }
                                // A RUNNING job keeps its status, so a later poll can report it
                                // again.
                                second++;
                                jobIndex++;
                                continue;
                            }
                            // The index is advanced before the host token is read, so a status
                            // without its host still counts the job even though the Throwable
                            // catch then ends the batch.
                            second++;

                            if (status.equals("ZIP")) {
                                jobsInList.get(jobIndex).setConversionStatus("FULL");
                                // The output conversion is set before the URL is built, but the
                                // zip URL uses a fixed file.zip name rather than getFileExtension.
                                jobsInList.get(jobIndex).setOutputConversion(getZipConversion(jobsInList.get(jobIndex)));
                                jobsInList.get(jobIndex).setDownloadUrl("http://" + st.nextToken() + "/Conversions/Output/" + jobsInList.get(jobIndex).getJobId() + "/file.zip");
                                jobIndex++;
                                continue;
                            }

                            jobsInList.get(jobIndex).setConversionStatus("FULL");
                            // This must come before the next line, because getFileExtension reads
                            // the output conversion that is copied from the input conversion here.
                            jobsInList.get(jobIndex).setOutputConversion(jobsInList.get(jobIndex).getConversion());
                            jobsInList.get(jobIndex).setDownloadUrl("http://" + st.nextToken() + "/Conversions/Output/" + jobsInList.get(jobIndex).getJobId() + "/file" + getFileExtension(jobsInList.get(jobIndex)));
                            jobIndex++;
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Throwable t) {
        }
        return second;
    }

    /**
     * Each call enqueues a separate one-shot PollingWorker tagged "polling"; no uniqueness is
     * applied, so repeated calls queue repeated workers. The linear 10-second backoff applies only
     * when the worker asks to be retried.
     */
    public static void schedulePolling() {

        final OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(PollingWorker.class)
                        .setBackoffCriteria(
                                BackoffPolicy.LINEAR,
                                10,
                                TimeUnit.SECONDS)
                        .addTag("polling")
                        .build();

        // The no-argument getInstance relies on WorkManager's default initialisation having run.
        WorkManager
                .getInstance()
                .enqueue(request);

    }

    /**
     * Sends the job's input file and form fields as one fixed-length multipart POST to the upload
     * URL from preferences. Returns true only when the body was written and the server answered
     * 200. Any exception or OutOfMemoryError returns false after analytics and crash logging. A
     * cancellation request read from AppDataStore stops the file copy early.
     */
    public boolean uploadJob(ConversionJob job, String pushToken) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream oStream = null;
        // The platform line separator is used for every multipart line; the same value is counted
        // in contentLength and written, so the declared length matches what is sent.
        final String lineEnd = System.getProperty("line.separator");
        final String twoHyphens = "--";
        final String boundary = "acebdf13572468";
        int bytesRead, bytesAvailable, contentLength = 0;
        int progress = -1;
        // The path may be a plain file path or a content URI string; the branch at the stream open
        // decides which.
        File file = new File(job.getFilePath());

        // Stays true unless a non-200 response or a caught failure clears it.
        boolean result = true;

        try {
            final String urlString = settings.getUploadUrl();

            try {
                // ------------------ CLIENT REQUEST
                final URL url = new URL(urlString);

                // Open a HTTP  connection to  the URL
                conn = (HttpURLConnection) url.openConnection();
                // Initial progress at 10%
                // and show it
                final Intent inIntent1 = new Intent("com.talmelia.pdf2excel.ACTION_UPLOAD_PROGRESS_INIT");
                // The init broadcast reports "0" while the job's stored progress is set to 10 and
                // persisted before the broadcast goes out.
                inIntent1.putExtra("progress_status", "0");
                inIntent1.putExtra("progress_job_id", job.getJobId());
                job.setProgress(10);
                settings.updateFileStatus(job);
                context.sendBroadcast(inIntent1, "com.talmelia.pdf2excel.PRIVATE");
                // if File
                if (!file.isFile()) {
                    oStream = context.getContentResolver().openInputStream(Uri.parse(job.getFilePath()));
                } else {
                    oStream = context.getContentResolver().openInputStream(Uri.fromFile(file));
                }
                // available() is only an estimate (0 for a pipe), so the input is read whole to know
                // its length for the fixed-length request and the progress.
                final byte[] fileData = IOUtils.toByteArray(oStream);
                oStream.close();
                oStream = new ByteArrayInputStream(fileData);

                // For a ByteArrayInputStream, available() is exactly the unread length, so here it
                // equals the file size.
                bytesAvailable = oStream.available();

                StringBuilder sb = new StringBuilder();
                sb.append(twoHyphens + boundary + lineEnd);
                sb.append(
                        "Content-Disposition: form-data; name=\"button\"" + lineEnd);
                sb.append(lineEnd);
                sb.append("Submit" + lineEnd);

                sb.append(twoHyphens + boundary + lineEnd);
                sb.append("Content-Disposition: form-data; name=\"conversion\"" + lineEnd);
                sb.append(lineEnd);
                sb.append(job.getConversion() + lineEnd);

                sb.append(twoHyphens + boundary + lineEnd);
                sb.append("Content-Disposition: form-data; name=\"jobID\"" + lineEnd);
                sb.append(lineEnd);
                sb.append(job.getJobId() + lineEnd);

                sb.append(twoHyphens + boundary + lineEnd);
                sb.append("Content-Disposition: form-data; name=\"theApp\"" + lineEnd);
                sb.append(lineEnd);
                sb.append("PDFtoExcel_PC" + lineEnd);

                sb.append(twoHyphens + boundary + lineEnd);
                sb.append("Content-Disposition: form-data; name=\"platform\"" + lineEnd);
                sb.append(lineEnd);
                sb.append("Android" + lineEnd);

                final String pushTokenFinal;
                // A null token or disabled push sends the literal NO_PUSH_TOKEN placeholder so the
                // field is always present.
                if ((pushToken == null) || (!settings.isPushEnabled())) {
                    pushTokenFinal = "NO_PUSH_TOKEN";
                } else {
                    pushTokenFinal = pushToken;
                }

                sb.append(twoHyphens + boundary + lineEnd);
                sb.append(
                        "Content-Disposition: form-data; name=\"devicePushToken\"" + lineEnd);
                sb.append(lineEnd);
                sb.append(pushTokenFinal + lineEnd);

                sb.append(twoHyphens + boundary + lineEnd);
                sb.append(
                        "Content-Disposition: form-data; name=\"originalFileName\"" + lineEnd);
                sb.append(lineEnd);
                sb.append(job.getOriginalFileName() + lineEnd);

                sb.append(twoHyphens + boundary + lineEnd);
                sb.append("Content-Disposition: form-data; name=\"device\"" + lineEnd);
                sb.append(lineEnd);
                sb.append(DeviceName.getDeviceName() + lineEnd);

                sb.append(twoHyphens + boundary + lineEnd);
                sb.append(
                        "Content-Disposition: form-data; name=\"subscribed\"" + lineEnd);
                sb.append(lineEnd);

                // Either an active subscription or the all-conversions purchase reports the user
                // as subscribed with "1"; otherwise "0" is sent.
                if (settings.isUserSubscribed()) {
                    sb.append("1" + lineEnd);
                } else if (settings.isAllConversionsPurchase()) {
                    sb.append("1" + lineEnd);
                } else {
                    sb.append("0" + lineEnd);
                }

                // The uploaded name is always "file." plus the input extension, while the real
                // name travels separately in originalFileName.
                final String fileToSendName = "file." + job.getInputExtension();

                sb.append(twoHyphens + boundary + lineEnd);

                sb.append("Content-Disposition: form-data; name=\"filedata\"; filename=\"" + fileToSendName + "\"" + lineEnd);
                // The file part's type comes from getMimeType, which keys on the job's output
                // conversion.
                sb.append("Content-Type: " + getMimeType(job) + lineEnd);
                sb.append(lineEnd);


                final byte[] message = sb.toString().getBytes();
                // Closing boundary written after the file data; writeBytes later emits the same
                // bytes because these characters are ASCII.
                final byte[] ending = (lineEnd + twoHyphens + boundary + twoHyphens).getBytes();
                // Example: a 1,000-byte prefix, 17-byte ending and 50,000-byte file declare 51,017
                // bytes; the body must contain exactly that many.
                contentLength = message.length + ending.length + bytesAvailable;

                // Allow Inputs and Outputs
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Fixed-length streaming sends the body without buffering it all in the
                // connection, but the written byte count must equal contentLength.
                conn.setFixedLengthStreamingMode(contentLength);

                // Enable POST method
                conn.setRequestMethod("POST");
                conn.setRequestProperty(
                        "Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setRequestProperty("Content-Length", String.valueOf(contentLength));

                dos = new DataOutputStream(conn.getOutputStream());

                // Same default-charset encoding as the message array above, so its length matches
                // the part already counted.
                dos.write(sb.toString().getBytes());


                // create a buffer of maximum size
                bytesAvailable = oStream.available();
                final int maxBufferSize = 32798;
                final byte[] buffer = new byte[maxBufferSize];

                // read file and write it into form...
                bytesRead = oStream.read(buffer, 0, maxBufferSize);

                long total = 0;
                total += bytesRead;
                while (bytesRead != -1) {
                    // The cancel flag is cleared as soon as it is seen so the next upload starts
                    // uncancelled; the closing boundary is still written after the break.
                    if (AppDataStore.getInstance(context).isUploadCancelled()) {
                        AppDataStore.getInstance(context).setUploadCancelled(false);
                        break;
                    } else {

                        dos.write(buffer, 0, bytesRead);

                        bytesRead = oStream.read(buffer, 0, maxBufferSize);

                        // total also absorbs the final -1 from end of stream.
                        total = total + bytesRead;
                        // Broadcasts only rising percentages below 100. Example for 50,000 bytes:
                        // reads of 32,798 and 17,202 reach 100%, which is not broadcast, and the
                        // trailing -1 gives 99, which is below the stored 100, so the last
                        // broadcast shows 65 from the first chunk.
                        if ((int) (total * 100 / bytesAvailable) < 100) {
                            if (((int) (total * 100 / bytesAvailable)) > progress) {
                                final Intent inIntent = new Intent("com.talmelia.pdf2excel.ACTION_UPLOAD_PROGRESS");
                                inIntent.putExtra("progress_status", String.valueOf(total * 100 / bytesAvailable));
                                inIntent.putExtra("progress_job_id", job.getJobId());
                                context.sendBroadcast(inIntent, "com.talmelia.pdf2excel.PRIVATE");
                            }
                        }
                        progress = (int) (total * 100 / bytesAvailable);
                    }
                }

                // send multipart form data necesssary after file data...
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens);

                // Responses from the server (code and message)
                final int serverResponseCode = conn.getResponseCode();
                conn.getResponseMessage();

                oStream.close();

                dos.flush();
                dos.close();

                // Only an exact 200 counts as success; any other code logs an upload failure and a
                // paid-user copy when subscribed.
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    result = false;
                    analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Script Upload"));
                    if (settings.isUserSubscribed()) {
                        analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Script Upload"));
                    }
                }

                conn.disconnect();
            } catch (OutOfMemoryError e) {
                try {
                    result = false;
                    // Toasts must be shown on the main looper, so the message is posted there from
                    // the worker thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();
                        }
                    });
                    analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Upload outOfMemory"));
                    if (settings.isUserSubscribed()) {
                        analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Upload outOfMemory"));
                    }
                } catch (Throwable ex) {
                    // If reporting the out-of-memory failure itself throws, the method gives up
                    // and returns false at once.
                    return false;
                }
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Throwable t) {
                }
            } catch (Exception ex) {
                try {
                    result = false;
                    analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Upload"));
                    if (settings.isUserSubscribed()) {
                        analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Upload"));
                    }
                } catch (Throwable er) {
                    return false;
                }
                try {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
            // Fail Throwable
            return false;
        }
        return result;
    }

    /**
     * POSTs the request's string form as UTF-8 XML with the given SOAPAction header and 60-second
     * connect and read timeouts. Returns the response body with line breaks removed, and "" on a
     * non-200 code or when the exception happens before reading. An exception during reading
     * returns the lines already read.
     */
    public String postSoapRequest(String serviceUrl, String serviceSoapAction, SoapRequest soapRequest) {
        String output = "";
        try {
            try {

                final URL serverUrl = new URL(serviceUrl);
                final HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();

                connection.setReadTimeout(60000);
                connection.setConnectTimeout(60000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", serviceSoapAction);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                final OutputStream os = connection.getOutputStream();
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(soapRequest.toString());
                writer.flush();
                writer.close();
                os.close();


                final int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The reply is decoded with the platform default charset, while the request
                    // was written as UTF-8.
                    final BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                    String line;

                    while ((line = br.readLine()) != null) {
                        output += line;
                    }
                    br.close();
                }
                connection.disconnect();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Throwable t) {
        }
        return output;
    }

    /**
     * Fetches configuration for the given app, OS version, product version and language, storing
     * the last three first. The request proceeds if any one argument is non-null, and a null
     * argument appears as the text "null" in the URL path. With ML enabled the reply goes through
     * parseSettings; otherwise the four ML settings get their defaults without reading the reply.
     */
    public void refreshConfiguration(String appName, String platformVersion, String productVersion, String languageId) {

        String url;

        if (appName != null || platformVersion != null || productVersion != null || languageId != null) {
            settings.setStoreOsVersion(platformVersion);
            settings.setProductVersion(productVersion);
            settings.setLanguageId(languageId);
            url = "http://" + settings.getPricingServiceAddress() + "/MLPricingAndroidService/MLPricingAndroidService.svc/GetAndroidConfiguration/" + appName + "/" + platformVersion + "/" + productVersion + "/" + languageId;
            // Runs on the caller's thread and may block for up to both 60-second timeouts; a
            // failure yields "", which parseSettings turns into defaults.
            final String xml = postToUrl(url);

            if (settings.isMlEnabled()) {
                parseSettings(xml);
            } else {
                settings.setStoreIpAddressMl("203.0.113.10");
                settings.setStoreOfferTypeMl("1");
                settings.setStoreLifetimeVersionMl("10");
                settings.setStoreExtensionVersionMl("10");
            }
        } else {
            return;
        }
    }

    /**
     * Reports a purchase offer by putting all twelve values into the URL path of a background POST
     * whose reply is ignored. If any value is null, only an analytics error is logged and nothing
     * is sent.
     */
    public void reportPurchase(final String userGuid, final String deviceID, final String os, final String platform, final String appType, final String fileName, final String fileType, final String fileSize, final String toolFunction, final String purchaseCode, final String itemID, final String toolType) {
        if ((userGuid == null) || (deviceID == null) || (os == null) || (platform == null) || (appType == null) || (fileName == null) || (fileType == null) || (fileSize == null) || (toolFunction == null) || (purchaseCode == null) || (itemID == null) || (toolType == null)) {
            analytics.logEvent("A_Errors", FileUtils.buildBundle("ML_Error", "Attribute null", null, null));
            return;
        }

        final String url = "http://" + settings.getPricingServiceAddress() + "/MLPricingAndroidService/MLPricingAndroidService.svc/AndroidPurchaseOfferedV2/" + userGuid + "/" + deviceID + "/" + os + "/" + platform + "/" + appType + "/" + fileName + "/" + fileType + "/" + fileSize + "/" + toolFunction + "/" + purchaseCode + "/" + itemID + "/" + toolType;
        // A plain thread is started per call and is not tracked, so the caller gets no result or
        // failure signal.
        final Thread purchaseOffered = new Thread(new Runnable() {
            public void run() {
                postToUrl(url);
            }
        });
        purchaseOffered.start();
    }


    /**
     * POSTs an empty body and returns the reply with line breaks removed, or "" on failure. Its
     * result also updates reachability: a 200 marks ML reachable, and any other code or exception
     * marks it unreachable, turns ML pricing off and logs the reason.
     */
    private String postToUrl(String url) {
        String output = "";
        try {
            try {
                final URL serverUrl = new URL(url);
                final HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();

                connection.setReadTimeout(60000);
                connection.setConnectTimeout(60000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                final OutputStream os = connection.getOutputStream();
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                // Writing an empty string still opens the output stream, so the request is sent as
                // a POST with a zero-length body.
                writer.write("");
                writer.flush();
                writer.close();
                os.close();


                final int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    settings.setMlReachable(true);
                    final BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                    String line;

                    while ((line = br.readLine()) != null) {
                        output += line;
                    }
                    br.close();
                } else {
                    settings.setMlReachable(false);
                    settings.setMlPricingActive(false);
                    // The status code is logged as text so failing codes can be told apart in
                    // analytics.
                    analytics.logEvent("A_Errors", FileUtils.buildBundle("Response_Code", "Response code: " + responseCode, null, null));
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                settings.setMlReachable(false);
                settings.setMlPricingActive(false);
                analytics.logEvent("A_Errors", FileUtils.buildBundle("ML_Error", "MalformedURLException", null, null));
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                settings.setMlReachable(false);
                settings.setMlPricingActive(false);
                analytics.logEvent("A_Errors", FileUtils.buildBundle("ML_Error", "IOException", null, null));
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                settings.setMlReachable(false);
                settings.setMlPricingActive(false);
                analytics.logEvent("A_Errors", FileUtils.buildBundle("ML_Error", "Exception", null, null));
            }
        } catch (Throwable t) {
        }
        return output;

    }

    /**
     * Streams the job's download URL into the app folder under the job's output file name. On
     * success it registers the file with the media scanner and records date, size and path on the
     * job, returning true. A missing folder, non-200 reply, cancellation or exception returns
     * false. Errors outside Exception, such as OutOfMemoryError, are rethrown to the caller.
     */
    public boolean downloadJob(ConversionJob job) {

        try {
            HttpURLConnection conn = null;

            try {
                URL location = new URL(job.getDownloadUrl());

                conn = (HttpURLConnection) location.openConnection();
                // Checked before the response code, so unavailable storage shows a toast without
                // reading the reply.
                final File dir = ConversionClient.getOutputDirectory(context);
                if (dir != null) {
                    final File outputFile = new File(dir, job.getOutputFileName());
                    // The response code is checked before the FileOutputStream is created, so a
                    // non-200 reply leaves no file behind.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }

                    final FileOutputStream fos = new FileOutputStream(outputFile);
                    final InputStream is = conn.getInputStream();

                    // When the server sends no length this is -1, the percentages come out
                    // negative, and no progress broadcast is sent.
                    final int compLength = conn.getContentLength();
                    int progress = -1;
                    // create a buffer of maximum size
                    final int maxBufferSize = 32798;
                    final byte[] buffer = new byte[maxBufferSize];
                    // An empty body returns -1 at once and skips the loop, leaving an empty output
                    // file and avoiding any division.
                    int bytesRead = is.read(buffer, 0, maxBufferSize);

                    int total = 0;
                    total += bytesRead;
                    while (bytesRead != -1) {

                        // On cancellation the partial file is deleted and the flag cleared, so the
                        // next download starts uncancelled.
                        if (AppDataStore.getInstance(context).isDownloadCancelled()) {
                            AppDataStore.getInstance(context).setDownloadCancelled(false);
                            fos.close();
                            outputFile.delete();
                            conn.disconnect();
                            return false;
                        } else {

                            fos.write(buffer, 0, bytesRead);

                            bytesRead = is.read(buffer, 0, maxBufferSize);

                            total = total + bytesRead;
                            // Unlike the upload loop, 100% is broadcast here; a broadcast goes out
                            // whenever the integer percentage rises.
                            if ((total * 100 / compLength) > progress) {
                                final Intent inIntent = new Intent("com.talmelia.pdf2excel.ACTION_DOWNLOAD_PROGRESS");
                                inIntent.putExtra("progress_status_download", String.valueOf(total * 100 / compLength));
                                inIntent.putExtra("progress_job_id", job.getJobId());
                                context.sendBroadcast(inIntent, "com.talmelia.pdf2excel.PRIVATE");
                            }
                            progress = total * 100 / compLength;
                        }
                    }

                    fos.close();

                    conn.disconnect();

                    final String[] paths = {outputFile.getPath()};
                    final String[] types = {getMimeType(job)};

                    // The scan uses the output-conversion MIME type so the file is indexed under
                    // its real type.
                    MediaScannerConnection.scanFile(context.getApplicationContext(), paths, types, null);

                    // Save file details
                    job.setDateModified(FileUtils.formatDate(new Date(outputFile.lastModified())));
                    job.setFileSize(FileUtils.formatFileSize(outputFile.length()));
                    job.setOutputPath(outputFile.getPath());

                    // The count rises only for users who are limited or have the limit enforced,
                    // and only when counting is enabled or the all-conversions purchase is held.
                    if ((!settings.isUnlimited()) || (settings.isLimitEnforced())) {
                        if (settings.isCountingEnabled() || settings.isAllConversionsPurchase()) {
                            settings.setConversionCount(settings.getConversionCount() + 1);
                        }

                    }
                    return true;
                } else {
                    new Handler(context.getApplicationContext().getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.app_name) + "| " + context.getString(R.string.download_failed) + ":" + context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                        }
                    });

                    return false;

                }


            } catch (final MalformedURLException e) {
                analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                if (settings.isUserSubscribed()) {
                    analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                }
                if (job != null) {
                    // Breadcrumb lines are logged before the exception is recorded, so they appear
                    // with that report.
                    crashReporter.log("MalformedURLException url:" + job.getDownloadUrl());
                    crashReporter.log("MalformedURLException jobId:" + job.getJobId());
                    crashReporter.log("MalformedURLException conversionStatus:" + job.getConversionStatus());
                }
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            } catch (final UnknownHostException e) {
                analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                if (settings.isUserSubscribed()) {
                    analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                }
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            } catch (final IOException e) {
                analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                if (settings.isUserSubscribed()) {
                    analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                }
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            } catch (final Exception e) {
                analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                if (settings.isUserSubscribed()) {
                    analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                }
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        } catch (Throwable t) {
            // Only unchecked errors can reach here, since every exception is caught inside, so
            // rethrowing needs no throws clause.
            throw t;
        }

    }
    /**
     * Returns the app-named folder inside the shared Documents directory, or null when external
     * storage is not mounted. The mkdirs result is ignored, so the folder is returned even if it
     * could not be created.
     */
    public static File getOutputDirectory(Context context) {
        final String appNamePath = context.getApplicationContext().getString(R.string.folder_app_name);
        if (isStorageMounted()) {
            final File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), appNamePath);
            outputDir.mkdirs();
            return outputDir;
        }
        return null;
    }

    private static boolean isStorageMounted() {
        final String outputDir = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only media returns false, so no download is
        // attempted there.
        if (Environment.MEDIA_MOUNTED.equals(outputDir)) {
            return true;
        }
        return false;
    }

}
