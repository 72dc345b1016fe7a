/*
 * Runs PDF creation as a scheduled background job. scheduleJob packs quality, page size and the
 * one-file flag into the job's extras; when the scheduler starts the job, a new thread reads them
 * back, builds a PdfConverter, converts the selected files and reports the job finished. The keys
 * written by buildExtras and read by readJobExtras must stay the same.
 */
package com.talmelia.pdf2excel.pdfmaker;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Job service responsible for creating PDF files.
 */

public class PDFCreationJob extends JobService {

  PdfConverter converter;

  private int quality;

  private int size;

  private boolean asOneFile;

  @Override
  public boolean onStartJob(final JobParameters params) {

    new Thread(new Runnable() {
      @Override
      public void run() {
        readJobExtras(params);
        // readJobExtras has to run first, since the constructor takes the fields it fills.
        converter = new PdfConverter(PDFCreationJob.this, quality, size, asOneFile);
        converter.convertFiles();
        jobFinished(params, false);
      }
    }).start();

    // Returning true tells the scheduler the work goes on in that thread; jobFinished is then
    // called from it.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning false asks the scheduler not to reschedule a job it stops early; the worker thread
    // is not interrupted here.
    return false;
  }

  public static PersistableBundle buildExtras(int quality, int size, int asOneFile) {
    PersistableBundle extras = new PersistableBundle();
    extras.putInt("pdfcreation_quality", quality);
    extras.putInt("pdfcreation_size", size);
    extras.putInt("pdfcreation_asonefile", asOneFile);
    return extras;
  }

  public void readJobExtras(JobParameters params) {
    quality = params.getExtras().getInt("pdfcreation_quality");
    size = params.getExtras().getInt("pdfcreation_size");
    // Any nonzero value means one combined file; a missing key reads as 0 and so means separate
    // files.
    asOneFile = params.getExtras().getInt("pdfcreation_asonefile") != 0;
  }

  public static void scheduleJob(Context context, int quality, int size, int asOneFile) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
    // With a fixed job id, scheduling again while a job is still pending replaces it rather than
    // adding a second.
    JobInfo.Builder builder = new JobInfo.Builder(3, new ComponentName(context, PDFCreationJob.class));
    // The job runs no sooner than 500 ms after scheduling and by 1000 ms at the latest, with no
    // network needed.
    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
        .setMinimumLatency(500)
        .setOverrideDeadline(1000)
        .setExtras(buildExtras(quality, size, asOneFile));

    JobInfo myJobInfo = builder.build();

    // When the scheduler service is unavailable, nothing is scheduled and no error is raised.
    if (scheduler != null) {
      scheduler.schedule(myJobInfo);
    }
  }
}
