/*
 * Moves conversion jobs to their end states and records each outcome. Every instance method takes
 * an index into `conversions`. That list starts as the stored failed files and can be swapped with
 * `setConversions`, so callers must pass indices valid for whichever list is current.
 * `markFailed`, `failStuckConversion` and the failure paths of `completeConversion` set status 5.
 * They persist through `insertFile` and `storeFile`, clear the file-in-process flag, send a
 * failure notification and log analytics. A successful `completeConversion` sets status 3,
 * archives the job, refreshes the UI and enqueues a download worker. `canStartConversion` and the
 * static `scheduleOnePoll` decide and schedule when a poll runs.
 */
package app.conversion.polling;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.activities.MainActivity;
import com.talmelia.pdf2excel.job.OnePollJob;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.talmelia.pdf2excel.models.FileUtils;
import com.talmelia.pdf2excel.workers.DownloadWorker;
import com.talmelia.pdf2excel.workers.NotificationReceiver;

import app.conversion.ConversionClient;

import java.util.ArrayList;

public class ConversionTracker {

    private AppPreferences database;
    private Context context;
    /**
     * Every index parameter points into this list; an index outside it throws
     * `IndexOutOfBoundsException` before any state is written.
     */
    private ArrayList<ConversionJob> conversions;
    /**
     * One builder per tracker; each successful completion builds and enqueues a new download
     * request from it, with a work id of its own.
     */
    private OneTimeWorkRequest.Builder downloadRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag("downloader");
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseCrashlytics crashlytics;

    public ConversionTracker(Context context) {
        this.context = context;
        database = new AppPreferences(context);
        conversions = database.getFailedFiles();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        crashlytics = FirebaseCrashlytics.getInstance();
    }


    /**
     * Builds its own red error notification that opens `MainActivity`. With request code 0 and
     * `FLAG_UPDATE_CURRENT`, every such notification shares one `PendingIntent` whose extras are
     * overwritten. The notification is handed to `sendFailureNotification` before the job is
     * persisted as status 5. Two events are logged, a "Conversion" output failure and a server
     * failure, and both are repeated for subscribed users.
     */
    public void markFailed(int index){
        Intent notificationIntent;
        PendingIntent contentIntent;
        notificationIntent = new Intent(context, MainActivity.class);
        contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NotificationReceiver.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_error_white_24dp)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.large_icon_n))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText(conversions.get(index).getFileName() + " " + context.getString(R.string.failed_to_convert))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        sendFailureNotification(index, notification.build());
        conversions.get(index).setStatus(5);
        database.insertFile(conversions.get(index));
        database.storeFile(conversions.get(index));
        database.setFileInProcess(false);

        mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Conversion"));
        mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Server_Output", "Fail", null, null));
        if(database.isUserSubscribed()){
            mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Conversion"));
            mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Server_Output", "Fail", null, null));

        }
    }

    /**
     * The server-success events are logged before any local check. So a later permission or
     * storage failure records a server success alongside an output failure for the same job.
     */
    public void completeConversion(int index){

        String uniqueName;
        mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Server_Output", "Success", null, null));
        if(database.isUserSubscribed()){
            mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Server_Output", "Success", null, null));

        }

        // On Android 6.0 (API 23) and later, `WRITE_EXTERNAL_STORAGE` is checked at run time.
        // Older versions take the else branch, which repeats the naming and persistence steps
        // without the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // A Toast needs a looper thread; posting it to the main looper lets this method
                // run from any thread.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });
                // A missing permission ends the job as status 5 with a "Storage permission"
                // reason, and no output name is made.
                sendFailureNotification(index, FileUtils.buildFailureNotification(context,conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));
                conversions.get(index).setStatus(5);
                database.insertFile(conversions.get(index));
                database.storeFile(conversions.get(index));
                database.setFileInProcess(false);
                mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage permission"));
                if(database.isUserSubscribed()){
                    mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage permission"));

                }
            } else {
                String fileName;
                String fileActualName;
                String filename = conversions.get(index).getFileName();
                // Only the last extension is removed. For example, "report.v2.pdf" becomes
                // "report.v2", and the extension from `ConversionClient.getFileExtension` for this
                // job is appended. A name with no dot is kept whole.
                if (conversions.get(index).getFileName().contains(".")) {
                    fileName = conversions.get(index).getFileName().substring(0, conversions.get(index).getFileName().lastIndexOf('.'));
                } else {
                    fileName = filename;
                }
                fileActualName = fileName + ConversionClient.getFileExtension(conversions.get(index));
                // A null result from `makeUniqueFileName` is the only way into the "Storage not
                // available" failure path below.
                uniqueName = FileUtils.makeUniqueFileName(fileActualName, conversions.get(index), context);

                if(uniqueName != null) {
                    conversions.get(index).setOutputFileName(uniqueName);

                    // The display name copies the unique output name, so the UI shows the name
                    // actually used rather than the uploaded one.
                    conversions.get(index).setDisplayName(conversions.get(index).getOutputFileName());

                    conversions.get(index).setStatus(3);

                    long current_time = System.currentTimeMillis();
                    // Elapsed time comes from the running entry with the same id and is floored to
                    // whole seconds. For example, a start 125,400 ms before now logs 125. Without
                    // such an entry, neither the time event nor the end time is set.
                    ConversionJob job = FileUtils.containsJobById(conversions.get(index).getId(), database.getRunningFiles());

                    if(job != null) {
                        Bundle params = new Bundle();
                        params.putLong("Conversion_time", (current_time - job.getStartTime()) / 1000);
                        mFirebaseAnalytics.logEvent("A_Time_Frames", params);
                        conversions.get(index).setEndTime(System.currentTimeMillis());
                    }

                    // The job is written with `storeFile`, then `insertFile`, then `archiveFile`,
                    // each after status 3 and the end time are set on it.
                    database.storeFile(conversions.get(index));

                    database.insertFile(conversions.get(index));

                    database.archiveFile(conversions.get(index));

                    crashlytics.log("PollService converted file:" + conversions.get(index).getFileName());

                    Intent refresh = new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI");
                    context.sendBroadcast(refresh, "com.talmelia.pdf2excel.PRIVATE");

                    // The download is enqueued last, after the job has been stored, archived and
                    // the UI refresh sent.
                    WorkManager.getInstance().enqueue(downloadRequest.build());
                } else {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                        }
                    });
                    sendFailureNotification(index, FileUtils.buildFailureNotification(context,conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));
                    conversions.get(index).setStatus(5);
                    database.insertFile(conversions.get(index));
                    database.storeFile(conversions.get(index));
                    database.setFileInProcess(false);
                    mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));
                    if(database.isUserSubscribed()){
                        mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));

                    }
                }
            }
        } else {
            // Pre-Android 6.0 path; its naming, timing, persistence and failure handling match the
            // permitted branch above.
            String fileName;
            String fileActualName;
            String filename = conversions.get(index).getFileName();
            if (conversions.get(index).getFileName().contains(".")) {
                fileName = conversions.get(index).getFileName().substring(0, conversions.get(index).getFileName().lastIndexOf('.'));
            } else {
                fileName = filename;
            }
            fileActualName = fileName + ConversionClient.getFileExtension(conversions.get(index));
            uniqueName =  FileUtils.makeUniqueFileName(fileActualName, conversions.get(index), context);

            if(uniqueName != null) {
                conversions.get(index).setOutputFileName(uniqueName);

                conversions.get(index).setDisplayName(conversions.get(index).getOutputFileName());

                conversions.get(index).setStatus(3);

                long current_time = System.currentTimeMillis();
                ConversionJob job = FileUtils.containsJobById(conversions.get(index).getId(), database.getRunningFiles());
                if(job != null) {
                    Bundle params = new Bundle();
                    params.putLong("Conversion_time", (current_time - job.getStartTime()) / 1000);
                    mFirebaseAnalytics.logEvent("A_Time_Frames", params);
                    conversions.get(index).setEndTime(System.currentTimeMillis());
                }

                database.storeFile(conversions.get(index));

                database.insertFile(conversions.get(index));

                database.archiveFile(conversions.get(index));

                crashlytics.log("PollService converted file:" + conversions.get(index).getFileName());

                Intent refresh = new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI");
                context.sendBroadcast(refresh, "com.talmelia.pdf2excel.PRIVATE");

                WorkManager.getInstance().enqueue(downloadRequest.build());
            } else {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                    }
                });
                sendFailureNotification(index, FileUtils.buildFailureNotification(context,conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));
                conversions.get(index).setStatus(5);
                database.insertFile(conversions.get(index));
                database.storeFile(conversions.get(index));
                database.setFileInProcess(false);
                mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));
                if(database.isUserSubscribed()){
                    mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));

                }
            }
        }
    }

    /**
     * Besides failing the job as status 5, this cancels all work tagged "polling". That includes
     * any `PollingWorker` request queued by `ConversionPoller`. Analytics add a paying-or-free
     * user event, and subscribed users also get the paid failure event.
     */
    public void failStuckConversion(int index){
        sendFailureNotification(index, FileUtils.buildFailureNotification(context,conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));
        conversions.get(index).setStatus(5);
        database.insertFile(conversions.get(index));
        database.storeFile(conversions.get(index));
        database.setFileInProcess(false);
        WorkManager.getInstance().cancelAllWorkByTag("polling");
        mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Conversion stuck"));
        if(database.isUserSubscribed()){
            mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Users", "Paying", null, null));
            mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Conversion stuck"));

        } else {
            mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.buildBundle("Users", "Free", null, null));
        }
    }


    // A conversion may start when its file is not running yet, or a running entry has status 7
    public boolean canStartConversion(int index){
        // Every running entry with a matching id is checked. If any of them has status 7 the
        // result is true, whatever the others hold.
        boolean startConversion = false;
        boolean runningEntryFound = false;
        ArrayList<ConversionJob> runningFiles = database.getRunningFiles();
        for(int u = 0; u < runningFiles.size(); u++){
            if(conversions.get(index).getId().equals(runningFiles.get(u).getId())){
                runningEntryFound = true;
                if(runningFiles.get(u).getStatus() == 7){
                    startConversion = true;
                } else {
                    runningEntryFound = true;
                }
            }
        }
        // A job with no running entry at all may start. For example, if id A is running with
        // status 2, the result is false and nothing is written.
        if(!runningEntryFound){
            startConversion = true;
        }
        // A true result also calls `insertFile` for the job, so this check changes stored state as
        // well as answering.
        if(startConversion){
            database.insertFile(conversions.get(index));
            return true;
        } else {
            return false;
        }
    }



    /**
     * The list index is sent as "REQUEST_CODE" together with the built notification. The broadcast
     * is ordered and limited to the private permission, with `RESULT_OK` as its starting result
     * and no final receiver.
     */
    private void sendFailureNotification(int requestCode, Notification notification){
        Intent notificationIntent = new Intent("com.talmelia.pdf2excel.ACTION_SHOW_NOTIFICATION");
        notificationIntent.putExtra("REQUEST_CODE", requestCode);
        notificationIntent.putExtra("NOTIFICATION", notification);
        notificationIntent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(notificationIntent, "com.talmelia.pdf2excel.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }


    /**
     * Job id 1 is fixed, so scheduling again replaces any pending one-poll job instead of adding a
     * second. The job runs between 500 and 1000 ms later, needs no network and is persisted across
     * reboots. If the scheduler service is null, nothing is scheduled.
     */
    public static void scheduleOnePoll(Context context){
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo
                .Builder(1, new ComponentName(context, OnePollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .setPersisted(true)
                .build();

        if (jobScheduler != null) {
            jobScheduler.schedule(job);
        }
    }

    /**
     * The given list itself is kept, so every later index refers to the caller's list.
     */
    public void setConversions(ArrayList<ConversionJob> conversions){
        this.conversions = conversions;
    }
}
