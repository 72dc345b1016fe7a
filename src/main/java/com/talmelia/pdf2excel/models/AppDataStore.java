package com.talmelia.pdf2excel.models;

import android.content.Context;

import java.util.ArrayList;

/**
 * Process-wide state shared by the screens and the background work: the jobs picked in the file
 * chooser, the images selected for a PDF, the documents found on storage, the conversions the main
 * screen lists (entries), the store's prices, the status retry count and the cancel flags.
 */
public class AppDataStore {

  private static AppDataStore instance;

  private final ArrayList<ConversionJob> jobs = new ArrayList<ConversionJob>();
  private final ArrayList<ConversionJob> selectedFiles = new ArrayList<ConversionJob>();
  private final ArrayList<ConversionJob> entries = new ArrayList<ConversionJob>();
  private ArrayList<FileItem> files;
  private String lifetimePrice;
  private String extensionPrice;
  private int retryCount;
  private volatile boolean uploadCancelled;
  private volatile boolean downloadCancelled;

  public static synchronized AppDataStore getInstance(Context context) {
    if (instance == null) {
      instance = new AppDataStore();
    }
    return instance;
  }

  public ArrayList<ConversionJob> getJobs() {
    return jobs;
  }

  public ArrayList<ConversionJob> getSelectedFiles() {
    return selectedFiles;
  }

  public ArrayList<ConversionJob> getEntries() {
    return entries;
  }

  public ArrayList<FileItem> getFiles() {
    return files;
  }

  public void setFiles(ArrayList<FileItem> files) {
    this.files = files;
  }

  public String getLifetimePrice() {
    return lifetimePrice;
  }

  public void setLifetimePrice(String lifetimePrice) {
    this.lifetimePrice = lifetimePrice;
  }

  public String getExtensionPrice() {
    return extensionPrice;
  }

  public void setExtensionPrice(String extensionPrice) {
    this.extensionPrice = extensionPrice;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public boolean isUploadCancelled() {
    return uploadCancelled;
  }

  public void setUploadCancelled(boolean uploadCancelled) {
    this.uploadCancelled = uploadCancelled;
  }

  public boolean isDownloadCancelled() {
    return downloadCancelled;
  }

  public void setDownloadCancelled(boolean downloadCancelled) {
    this.downloadCancelled = downloadCancelled;
  }
}
