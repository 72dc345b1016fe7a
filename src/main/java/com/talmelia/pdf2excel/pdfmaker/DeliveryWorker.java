package com.talmelia.pdf2excel.pdfmaker;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.talmelia.pdf2excel.models.FileUtils;

import app.conversion.ConversionClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Delivers the PDFs made on the device: each pending PDF is copied into the output folder under a
 * unique ".pdf" name and marked ready (status 4). A PDF whose making failed (status 5) is dropped.
 */
public class DeliveryWorker {

  private Context context;

  public DeliveryWorker(Context context) {
    this.context = context;
  }

  /**
   * Schedules PDFDeliveryJob to run between half a second and one second from now, with no network
   * needed. Nothing is scheduled when the scheduler service is unavailable.
   */
  public static void scheduleDelivery(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Fixed job id 4, next to PDFCreationJob's 3: scheduling again replaces a pending delivery.
    JobInfo.Builder builder = new JobInfo.Builder(4, new ComponentName(context, PDFDeliveryJob.class));
    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
        .setMinimumLatency(500)
        .setOverrideDeadline(1000);

    if (scheduler != null) {
      scheduler.schedule(builder.build());
    }
  }

  /**
   * A job whose copy failed is recorded and skips clearFile, so it stays pending and the next
   * delivery tries it again. Every other job leaves the pending list.
   */
  public void deliver() {
    AppPreferences prefs = new AppPreferences(context);
    File outputDir = ConversionClient.getOutputDirectory(context);
    // Without an output folder nothing is delivered and no refresh is broadcast.
    if (outputDir == null) return;

    for (ConversionJob job : prefs.getPendingFiles()) {
      if (job.getStatus() != 5) {
        // Only the last extension is dropped: "report.v2.pdf" gives "report.v2". A name with no
        // dot is kept whole.
        String name = job.getName().contains(".") ? job.getName().substring(0, job.getName().lastIndexOf('.')) : job.getName();
        // getFileExtension gives ".pdf" for the "2PDF" conversion, so the unique name ends in .pdf
        job.setOutputConversion(job.getConversionType());
        File output = new File(outputDir, FileUtils.makeUniqueFileName(name + ".pdf", job, context));
        try {
          Files.copy(new File(job.getPath()).toPath(), output.toPath());
        } catch (IOException e) {
          FirebaseCrashlytics.getInstance().recordException(e);
          continue;
        }
        job.setOutputPath(output.getPath());
        job.setFileSize(FileUtils.formatFileSize(output.length()));
        job.setStatus(4);
        prefs.storeFile(job);
      }
      prefs.clearFile(job);
    }
    // Only holders of the PRIVATE permission receive this. It is sent even when no job was
    // pending.
    context.sendBroadcast(new Intent("com.talmelia.pdf2excel.ACTION_REFRESH_UI"),
        "com.talmelia.pdf2excel.PRIVATE");
  }
}
