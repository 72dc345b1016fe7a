package com.talmelia.pdf2excel.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;

import app.conversion.ConversionClient;
import app.conversion.polling.ConversionTracker;

import java.util.ArrayList;

/**
 * Asks the conversion service for the status of every uploaded job and moves each one that has
 * reached a final state on; retried (with backoff) while any is still converting.
 */
public class PollingWorker extends Worker {

  /** Status passes a job may stay running before it is failed as stuck. */
  static final int MAX_RETRIES = 30;

  public PollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    // A retry lets WorkManager run the pass again after its backoff, as long as a job is still
    // converting.
    return pollOnce(getApplicationContext()) ? Result.retry() : Result.success();
  }

  /**
   * One status pass over the tracked jobs: "FULL" completes a job, "FAILED" fails it, and a job
   * still running past MAX_RETRIES passes is failed as stuck. A job that reached a final state
   * leaves the tracked list. Returns whether any job is still running.
   */
  public static boolean pollOnce(Context context) {
    AppPreferences preferences = new AppPreferences(context);
    // The tracked uploaded jobs are the ones getFailedFiles returns.
    ArrayList<ConversionJob> jobs = preferences.getFailedFiles();
    if (jobs.isEmpty()) {
      return false;
    }
    // Fills each job's conversion status from the service before the loop reads it.
    new ConversionClient(context).checkMobileStatuses(jobs);
    ConversionTracker tracker = new ConversionTracker(context);
    tracker.setConversions(jobs);
    AppDataStore dataStore = AppDataStore.getInstance(context);
    // The retry count is shared by all tracked jobs. Once 30 passes have found a job running,
    // every job still running is failed as stuck in this pass.
    boolean stuck = dataStore.getRetryCount() >= MAX_RETRIES;
    boolean running = false;
    for (int index = 0; index < jobs.size(); index++) {
      ConversionJob job = jobs.get(index);
      if ("FULL".equals(job.getConversionStatus())) {
        tracker.completeConversion(index);
      } else if ("FAILED".equals(job.getConversionStatus())) {
        tracker.markFailed(index);
      } else if (stuck) {
        tracker.failStuckConversion(index);
      } else {
        running = true;
        // Skips discardFile, so the job stays tracked for the next pass.
        continue;
      }
      preferences.discardFile(job);
    }
    if (running) {
      // Raised once per pass with a running job, not once per job: three running jobs in one pass
      // add 1.
      dataStore.setRetryCount(dataStore.getRetryCount() + 1);
    }
    return running;
  }
}
