/*
 * Runs as WorkManager work. From the jobs the preferences list as completed, only those at status
 * 3 are downloaded through ConversionClient, and each outcome is stored before the job is
 * archived. After the pass, one refresh broadcast limited to holders of the app's private
 * permission tells open screens to reload. The work reports success whenever the pass returns, so
 * WorkManager never retries it.
 */
package com.talmelia.pdf2excel.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;

import app.conversion.ConversionClient;

/**
 * Downloads every converted job (status 3) into the output folder: status 4 when it is there, 9
 * when the download failed.
 */
public class DownloadWorker extends Worker {

  public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    AppPreferences preferences = new AppPreferences(context);
    ConversionClient client = new ConversionClient(context);
    for (ConversionJob job : preferences.getCompletedFiles()) {
      if (job.getStatus() == 3) {
        job.setStatus(client.downloadJob(job) ? 4 : 9);
        preferences.storeFile(job);
        preferences.archiveFile(job);
      }
    }
    context.sendBroadcast(new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI"),
        "com.talmelia.pdf2excel.PRIVATE");
    return Result.success();
  }
}
