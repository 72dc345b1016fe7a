package com.talmelia.pdf2excel.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The lists of jobs, in one SQLite file. A job is one row per list, keyed by its id, in the order
 * it was first put there:
 * all (the main screen's list and the upload queue), running (jobs the app has started),
 * tracked (uploaded, waiting for a final state), completed (converted, to download) and
 * pending (PDFs made on the device, to deliver).
 */
public class FileDatabase extends SQLiteOpenHelper {

  private static final String ALL = "all";
  private static final String RUNNING = "running";
  private static final String TRACKED = "tracked";
  private static final String COMPLETED = "completed";
  private static final String PENDING = "pending";

  private static FileDatabase instance;

  public static synchronized FileDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new FileDatabase(context.getApplicationContext());
    }
    return instance;
  }

  private FileDatabase(Context context) {
    super(context, "files.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE jobs (list TEXT NOT NULL, id TEXT NOT NULL, data BLOB NOT NULL, "
        + "PRIMARY KEY (list, id))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public void storeFile(ConversionJob job) { put(ALL, job); }
  public void saveFile(ConversionJob job) { put(ALL, job); }
  public void deleteFile(ConversionJob job) { remove(ALL, job); }
  public ArrayList<ConversionJob> getAllFiles() { return load(ALL); }

  public synchronized void saveFileList(ArrayList<ConversionJob> jobs) {
    getWritableDatabase().delete("jobs", "list = ?", new String[] {ALL});
    for (ConversionJob job : jobs) {
      put(ALL, job);
    }
  }

  public void updateFileName(ConversionJob job, String newName) {
    job.setName(newName);
    update(job.getId(), job);
  }

  public void updateFileStatus(ConversionJob job) { update(job.getId(), job); }

  public void setFileOutputPath(ConversionJob job, String output) {
    job.setOutputPath(output);
    update(job.getId(), job);
  }

  /** Writes the job over every stored copy of the job with the given id. */
  public void updateFileOutput(ConversionJob job, String id) { update(id, job); }

  public void insertFile(ConversionJob job) { put(RUNNING, job); }
  public void markFileProcessed(ConversionJob job) { put(RUNNING, job); }
  public ArrayList<ConversionJob> getRunningFiles() { return load(RUNNING); }

  public void addFile(ConversionJob job) { put(TRACKED, job); }
  public ArrayList<ConversionJob> getFailedFiles() { return load(TRACKED); }
  public void discardFile(ConversionJob job) { remove(TRACKED, job); }

  public void archiveFile(ConversionJob job) { put(COMPLETED, job); }
  public ArrayList<ConversionJob> getCompletedFiles() { return load(COMPLETED); }
  public void removeCompletedFile(ConversionJob job) { remove(COMPLETED, job); }

  public void restoreFile(ConversionJob job) { put(PENDING, job); }
  public ArrayList<ConversionJob> getPendingFiles() { return load(PENDING); }
  public void clearFile(ConversionJob job) { remove(PENDING, job); }

  public void saveFileContent(File file, String content) {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /** Replaces the job's row in the list where it stands, or adds it at the end. */
  private synchronized void put(String list, ConversionJob job) {
    ContentValues values = new ContentValues();
    values.put("data", serialize(job));
    String[] key = {list, job.getId()};
    if (getWritableDatabase().update("jobs", values, "list = ? AND id = ?", key) == 0) {
      values.put("list", list);
      values.put("id", job.getId());
      getWritableDatabase().insert("jobs", null, values);
    }
  }

  private synchronized void update(String id, ConversionJob job) {
    ContentValues values = new ContentValues();
    values.put("data", serialize(job));
    getWritableDatabase().update("jobs", values, "id = ?", new String[] {id});
  }

  private synchronized void remove(String list, ConversionJob job) {
    getWritableDatabase().delete("jobs", "list = ? AND id = ?", new String[] {list, job.getId()});
  }

  private synchronized ArrayList<ConversionJob> load(String list) {
    ArrayList<ConversionJob> jobs = new ArrayList<ConversionJob>();
    try (Cursor cursor = getReadableDatabase().query("jobs", new String[] {"data"}, "list = ?",
        new String[] {list}, null, null, "rowid")) {
      while (cursor.moveToNext()) {
        jobs.add(deserialize(cursor.getBlob(0)));
      }
    }
    return jobs;
  }

  private static byte[] serialize(ConversionJob job) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(job);
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static ConversionJob deserialize(byte[] data) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return (ConversionJob) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
