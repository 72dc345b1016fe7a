package com.talmelia.pdf2excel.pdfmaker;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job service that runs the file delivery worker.
 */

public class PDFDeliveryJob extends JobService {

  DeliveryWorker worker;

  @Override
  public boolean onStartJob(final JobParameters params) {

    // Delivery runs off the main thread; returning true keeps the job running until that thread
    // calls jobFinished.
    new Thread(new Runnable() {
      @Override
      public void run() {
        worker = new DeliveryWorker(PDFDeliveryJob.this);
        worker.deliver();
        jobFinished(params, false);
      }
    }).start();

    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }
}
