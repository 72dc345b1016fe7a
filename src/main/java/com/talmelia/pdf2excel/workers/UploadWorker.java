/*
 * Runs one pollConversions pass on the application context and reports success when it returns, so
 * this worker itself never asks WorkManager for a retry.
 */
package com.talmelia.pdf2excel.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.polling.ConversionPoller;

/**
 * Uploads the queued conversions (ConversionPoller.enqueueUpload schedules it).
 */
public class UploadWorker extends Worker {

  public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    new ConversionPoller(getApplicationContext()).pollConversions();
    return Result.success();
  }
}
