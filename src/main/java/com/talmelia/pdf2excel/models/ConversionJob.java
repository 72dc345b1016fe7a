package com.talmelia.pdf2excel.models;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One conversion, stored by FileDatabase. Several accessor names reach the same value: id and
 * jobId; fileName, name and originalFileName (the input's name); filePath, path, inputPath and uri
 * (where the input is: a path or a content URI string); extension and inputExtension; conversion
 * and conversionType; the status code; timestamp and createdTime; outputFileName and outputName.
 */
public class ConversionJob implements Comparable<ConversionJob>, Serializable {

  private static final long serialVersionUID = 1L;

  public static final Comparator<ConversionJob> nameComparator = FileUtils.nameComparator;

  public static final Comparator<ConversionJob> dateComparator = new Comparator<ConversionJob>() {
    public int compare(ConversionJob job1, ConversionJob job2) {
      return Long.compare(job1.createdTime, job2.createdTime);
    }
  };

  private String id;
  private String serverJobId;
  private String name;
  private String path;
  private String extension;
  private String conversionType;
  private int status;
  private long createdTime;
  private String outputName;
  private String statusText;
  private String conversionStatus;
  private String outputConversion;
  private String outputPath;
  private String displayName;
  private String downloadUrl;
  private String uploadUrl;
  private String fileSize;
  private String dateModified;
  private String selectedValue;
  private int progress;
  private int pageCount;
  private int type;
  private long startTime;
  private long endTime;
  private boolean notified;

  @Override
  public int compareTo(ConversionJob other) {
    return String.valueOf(id).compareTo(String.valueOf(other.id));
  }

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getJobId() { return id; }
  public void setJobId(String jobId) { this.id = jobId; }
  public String getServerJobId() { return serverJobId; }
  public void setServerJobId(String serverJobId) { this.serverJobId = serverJobId; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getFileName() { return name; }
  public void setFileName(String fileName) { this.name = fileName; }
  public String getOriginalFileName() { return name; }

  public String getPath() { return path; }
  public void setPath(String path) { this.path = path; }
  public String getFilePath() { return path; }
  public void setFilePath(String filePath) { this.path = filePath; }
  public String getInputPath() { return path; }
  public void setInputPath(String inputPath) { this.path = inputPath; }
  public String getUri() { return path; }

  public String getExtension() { return extension; }
  public void setExtension(String extension) { this.extension = extension; }
  public String getInputExtension() { return extension; }

  public String getConversionType() { return conversionType; }
  public void setConversionType(String conversionType) { this.conversionType = conversionType; }
  public String getConversion() { return conversionType; }

  public int getStatus() { return status; }
  public void setStatus(int status) { this.status = status; }
  public void setStatusCode(int statusCode) { this.status = statusCode; }
  public void setStatus(String statusText) { this.statusText = statusText; }

  public long getCreatedTime() { return createdTime; }
  public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
  public void setTimestamp(long timestamp) { this.createdTime = timestamp; }

  public String getOutputName() { return outputName; }
  public void setOutputName(String outputName) { this.outputName = outputName; }
  public String getOutputFileName() { return outputName; }
  public void setOutputFileName(String outputFileName) { this.outputName = outputFileName; }

  public String getConversionStatus() { return conversionStatus; }
  public void setConversionStatus(String conversionStatus) { this.conversionStatus = conversionStatus; }
  public String getOutputConversion() { return outputConversion; }
  public void setOutputConversion(String outputConversion) { this.outputConversion = outputConversion; }
  public String getOutputPath() { return outputPath; }
  public void setOutputPath(String outputPath) { this.outputPath = outputPath; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDownloadUrl() { return downloadUrl; }
  public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
  public String getUploadUrl() { return uploadUrl; }
  public void setUploadUrl(String uploadUrl) { this.uploadUrl = uploadUrl; }
  public String getFileSize() { return fileSize; }
  public void setFileSize(String fileSize) { this.fileSize = fileSize; }
  public void setDateModified(String dateModified) { this.dateModified = dateModified; }
  public String getSelectedValue() { return selectedValue; }
  public void setSelectedValue(String selectedValue) { this.selectedValue = selectedValue; }
  public int getProgress() { return progress; }
  public void setProgress(int progress) { this.progress = progress; }
  public int getPageCount() { return pageCount; }
  public void setPageCount(int pageCount) { this.pageCount = pageCount; }
  public void setType(int type) { this.type = type; }
  public long getStartTime() { return startTime; }
  public void setStartTime(long startTime) { this.startTime = startTime; }
  public void setEndTime(long endTime) { this.endTime = endTime; }
  public boolean isNotified() { return notified; }
  public void setNotified(boolean notified) { this.notified = notified; }
}
