/*
 * Starts queued conversions by uploading them and records each result in the stored job lists.
 * `pollConversions` reloads the stored state, then walks the full file list.
 * `FileUtils.handleDuplicateJob` decides which entries go ahead. Each upload that succeeds is
 * marked status 2 and stamped with a start time; each failure is marked status 8. Either way a
 * UI-refresh broadcast goes out under the app's private permission. When Play Services are
 * reported unavailable, it then schedules the next `PollingWorker` run itself. `enqueueUpload` is
 * a separate static entry point that queues an `UploadWorker`.
 */
package app.conversion.polling;

import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.talmelia.pdf2excel.models.FileUtils;
import com.talmelia.pdf2excel.workers.PollingWorker;
import com.talmelia.pdf2excel.workers.UploadWorker;

import app.conversion.ConversionClient;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ConversionPoller {

    private Context context;
    private AppPreferences database;
    private ConversionClient client;
    /**
     * Running files, read once in the constructor and passed to `handleDuplicateJob` on every loop
     * step; `pollConversions` does not reload it.
     */
    private ArrayList<ConversionJob> activeItems;
    private ArrayList<ConversionJob> queue;
    /**
     * Failed files, read at the start of each poll; a successfully started job is passed to
     * `removeCompletedFile` only when it is absent from this list.
     */
    private  ArrayList<ConversionJob> knownItems;
    private FirebaseAnalytics mFirebaseAnalytics;

    public ConversionPoller(Context context) {
        this.context = context;
        database = new AppPreferences(context);
        activeItems = database.getRunningFiles();
        client = new ConversionClient(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }


    /**
     * Queues one `UploadWorker` that waits 500 ms before running; the "upload_worker" tag lets
     * other code find or cancel it by tag.
     */
    public static void enqueueUpload(){
        OneTimeWorkRequest uploadRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInitialDelay(500, TimeUnit.MILLISECONDS)
                .addTag("upload_worker")
                .build();

        WorkManager.getInstance().enqueue(uploadRequest);
    }

    public void pollConversions(){
        // Preferences and client are rebuilt on every call, so the poll works on the state stored
        // now rather than the state seen by the constructor.
        database = new AppPreferences(context);

        client = new ConversionClient(context);

        knownItems = database.getFailedFiles();

        queue  = database.getAllFiles();
        // An empty list returns at once, which also skips the follow-up poll scheduling at the
        // end.
        if(queue.size() == 0) {
            return;
        }
        for (int index = 0; index < queue.size(); index++){


            // The whole queue and the index go to `handleDuplicateJob`; when it returns false the
            // entry is left untouched for this poll.
            if(FileUtils.handleDuplicateJob(context, index, queue, activeItems)){
                    AppDataStore.getInstance(context).setRetryCount(0);

                    // The stored Firebase token is passed with every upload attempt.
                    String userToken = database.getFirebaseToken();

                    // A job with no URI is not uploaded; it fails below like a failed upload.
                    boolean uploadSuccessful = queue.get(index).getUri() != null && client.uploadJob(queue.get(index), userToken);

                    if(uploadSuccessful) {
                        // The start time set here is what `ConversionTracker.completeConversion`
                        // later finds by id in the running files to log the conversion time.
                        queue.get(index).setStatus(2);
                        queue.get(index).setStartTime(System.currentTimeMillis());
                        database.storeFile(queue.get(index));
                        if(!FileUtils.containsJob(knownItems, queue.get(index))){
                            database.removeCompletedFile(queue.get(index));
                        }

                        // `storeFile` and then `addFile` run in both branches, so a job is written
                        // back whether its upload worked or not.
                        database.addFile(queue.get(index));
                        Intent intent = new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI");
                        intent.putExtra("intent_status", "conversion_start");
                        context.sendBroadcast(intent, "com.talmelia.pdf2excel.PRIVATE");

                        // Users with neither a subscription nor the all-conversions purchase get a
                        // second broadcast, "slow_conversion_start", after the general
                        // "conversion_start".
                        if(!database.hasSubscription() && !database.isAllConversionsPurchase()) {
                            Intent uiRefresh = new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI");
                            uiRefresh.putExtra("intent_status", "slow_conversion_start");
                            context.sendBroadcast(uiRefresh, "com.talmelia.pdf2excel.PRIVATE");
                        }
                    } else {
                        queue.get(index).setStatus(8);
                        database.storeFile(queue.get(index));
                        database.addFile(queue.get(index));
                        Intent intent = new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI");
                        intent.putExtra("intent_status", "failed");
                        context.sendBroadcast(intent, "com.talmelia.pdf2excel.PRIVATE");
                        // The file-in-process flag is cleared only on failure; a started upload
                        // leaves it as it was.
                        database.setFileInProcess(false);
                        // Only a missing URI logs a failure event here; an upload that fails while
                        // a URI is present logs nothing.
                        if(queue.get(index).getUri() == null) {
                            mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
                            if(database.isUserSubscribed()){
                                mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
                            }
                        }
                    }
            }

        }

        // Follow-up polling is scheduled from here only when Play Services are unavailable. Paying
        // users wait 7000 ms (7 s), with 10000 ms linear backoff. Free users wait 3600000 ms (one
        // hour), with 15000 ms backoff. The backoff applies only if the worker asks to retry.
        if(!database.isPlayServicesAvailable()) {

            // Paying users are polled much sooner than free users
            if (database.hasSubscription() || database.isAllConversionsPurchase()) {

                OneTimeWorkRequest pollRequest = new OneTimeWorkRequest.Builder(PollingWorker.class)
                        .setInitialDelay(7000, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.LINEAR,
                                10000,
                                TimeUnit.MILLISECONDS)
                        .addTag("polling")
                        .build();

                WorkManager.getInstance().enqueue(pollRequest);

            } else {

                OneTimeWorkRequest pollRequest = new OneTimeWorkRequest.Builder(PollingWorker.class)
                        .setInitialDelay(3600000, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.LINEAR,
                                15000,
                                TimeUnit.MILLISECONDS)
                        .addTag("polling")
                        .build();

                WorkManager.getInstance().enqueue(pollRequest);
            }
        }

    }

}
