/*
 * Checks that AppPreferences keeps conversion jobs in its all, running, failed and completed lists
 * across a reopened database and a status update. It also checks that FileUtils.handleDuplicateJob
 * lets a queued job through only when no live copy of it is running. The store is shared by the
 * whole process, so each job's id carries this run's prefix and mine() narrows every read to those
 * jobs.
 */
package com.talmelia.pdf2excel.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * System.nanoTime gives each test instance its own prefix, so ids such as "<prefix>-a" don't
     * collide with jobs that other tests left in the store.
     */
    private final String run = Long.toString(System.nanoTime());

    @Test
    public void jobsMoveThroughTheListsAndSurviveARestartAndAnUpdate() {
        AppPreferences prefs = new AppPreferences(app);
        ConversionJob a = job("a");
        ConversionJob b = job("b");
        // Both jobs enter the full list; a then goes through insertFile and addFile, and b through
        // archiveFile. After the reopen, a is expected in the running and failed lists and b in
        // the completed list.
        prefs.storeFile(a);
        prefs.storeFile(b);
        prefs.insertFile(a);
        prefs.addFile(a);
        prefs.archiveFile(b);

        a.setStatus(3);
        a.setDownloadUrl("http://127.0.0.1/Conversions/Output/" + a.getId() + "/file.xlsx");
        // Status 3 and the download URL are written back for a stored job, and the reread below
        // must show both.
        prefs.updateFileStatus(a);

        FileDatabase.getInstance(app).close(); // the store is opened again from its file
        // A new AppPreferences over the reopened database shows the lists were written to the
        // file, not only held in memory.
        AppPreferences restarted = new AppPreferences(app);
        List<ConversionJob> all = mine(restarted.getAllFiles());
        assertEquals(Arrays.asList(a.getId(), b.getId()), ids(all));
        ConversionJob read = all.get(0);
        assertEquals("a.pdf", read.getName());
        assertEquals("/storage/emulated/0/Download/a.pdf", read.getPath());
        assertEquals(3, read.getStatus());
        assertEquals(a.getDownloadUrl(), read.getDownloadUrl());
        // Archiving leaves b's own status at 1 in the full list.
        assertEquals(1, mine(restarted.getAllFiles()).get(1).getStatus());
        assertEquals(Arrays.asList(a.getId()), ids(mine(restarted.getRunningFiles())));
        assertEquals(3, mine(restarted.getFailedFiles()).get(0).getStatus());
        assertEquals(Arrays.asList(b.getId()), ids(mine(restarted.getCompletedFiles())));

        // Expected afterwards: only b stays in the full list, the failed and completed lists hold
        // none of this run's jobs, and a is still in the running list, which these three calls
        // leave alone.
        restarted.discardFile(a);
        restarted.removeCompletedFile(b);
        restarted.deleteFile(a);
        AppPreferences later = new AppPreferences(app);
        assertEquals(Arrays.asList(b.getId()), ids(mine(later.getAllFiles())));
        assertTrue(mine(later.getFailedFiles()).isEmpty());
        assertTrue(mine(later.getCompletedFiles()).isEmpty());
        assertEquals(Arrays.asList(a.getId()), ids(mine(later.getRunningFiles())));
    }

    @Test
    public void aJobIsLetThroughOnceAndAgainAfterItWasCancelled() {
        AppPreferences prefs = new AppPreferences(app);
        ArrayList<ConversionJob> queue = new ArrayList<>(Arrays.asList(job("new")));

        // The first call admits the queued job and records one running entry; the second sees that
        // entry and refuses the job as a duplicate.
        assertTrue(FileUtils.handleDuplicateJob(app, 0, queue, prefs.getRunningFiles()));
        assertEquals(1, mine(prefs.getRunningFiles()).size());
        assertFalse(FileUtils.handleDuplicateJob(app, 0, queue, prefs.getRunningFiles()));

        ConversionJob cancelled = job("new");
        // A copy at status 7 must not count as a live duplicate: the job is admitted again and
        // this run's running entry is back at status 1.
        cancelled.setStatus(7);
        prefs.insertFile(cancelled);
        assertTrue(FileUtils.handleDuplicateJob(app, 0, queue, prefs.getRunningFiles()));
        assertEquals(1, mine(prefs.getRunningFiles()).get(0).getStatus());
        assertFalse(FileUtils.handleDuplicateJob(app, 0, queue, prefs.getRunningFiles()));
    }

    private ConversionJob job(String name) {
        // Builds a PDF2XLS job at status 1; for "a" the id is the run prefix plus "-a", and the
        // name and path end in a.pdf.
        ConversionJob job = new ConversionJob();
        job.setId(run + "-" + name);
        job.setName(name + ".pdf");
        job.setPath("/storage/emulated/0/Download/" + name + ".pdf");
        job.setExtension("pdf");
        job.setConversionType("PDF2XLS");
        job.setStatus(1);
        return job;
    }

    /** The jobs of this test only: the store is one per process. */
    private List<ConversionJob> mine(List<ConversionJob> jobs) {
        List<ConversionJob> result = new ArrayList<>();
        for (ConversionJob job : jobs) {
            if (job.getId().startsWith(run)) result.add(job);
        }
        return result;
    }

    private static List<String> ids(List<ConversionJob> jobs) {
        List<String> ids = new ArrayList<>();
        for (ConversionJob job : jobs) ids.add(job.getId());
        return ids;
    }
}
