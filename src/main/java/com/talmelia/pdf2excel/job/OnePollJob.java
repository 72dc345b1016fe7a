package com.talmelia.pdf2excel.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.talmelia.pdf2excel.workers.PollingWorker;

/**
 * Job service that runs one status pass over the uploaded jobs (ConversionTracker.scheduleOnePoll
 * schedules it).
 */
public class OnePollJob extends JobService {

  @Override
  public boolean onStartJob(final JobParameters params) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        PollingWorker.pollOnce(OnePollJob.this);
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
