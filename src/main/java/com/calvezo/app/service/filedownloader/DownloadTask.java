/*
 * Wraps a DownloadInfo for one download, deriving its folder, id and notification id from it and
 * carrying a volatile validity flag that other threads can read.
 */
package com.calvezo.app.service.filedownloader;

import java.io.File;

public class DownloadTask {
  private DownloadInfo mDownloadInfo;
  private volatile boolean mValid;

  public DownloadTask(DownloadInfo downloadInfo) {
    mValid = true;
    setDownloadInfo(downloadInfo);
  }

  public DownloadInfo getDownloadInfo() {
    return mDownloadInfo;
  }
  
  public String getUrl() {
    return mDownloadInfo != null ? mDownloadInfo.getUrl() : null;
  }
  
  /**
   * Returns the parent folder of the file path, so /sdcard/x/a.mp4 gives /sdcard/x; null when
   * there is no info, no path, or the path has no parent.
   */
  public String getPath() {
    String path = null;
    
    if (mDownloadInfo != null && mDownloadInfo.getFilePath() != null) {
      final String filePath = mDownloadInfo.getFilePath();
      path = new File(filePath).getParent();
    }

    return path;
  }
  
  public long getId() {
    return mDownloadInfo != null ? mDownloadInfo.getId() : -1;
  }

  public String getFileName() {
    return mDownloadInfo != null ? mDownloadInfo.getFileName() : null;
  }
  
  public void setDownloadInfo(DownloadInfo downloadInfo) {
    mDownloadInfo = downloadInfo;
  }

  public boolean isValid() {
    return mValid;
  }

  /**
   * Whatever value is passed, it first sets the info's status to -1 and deletes the stored record
   * by id when a scheduler exists, and only then sets the flag. A null DownloadInfo throws here.
   */
  public void setValid(boolean validationState) {
    mDownloadInfo.setStatus(-1);
    
    DownloadScheduler downloadScheduler = DownloadScheduler.getInstance();
    if (downloadScheduler != null) {
      downloadScheduler.deleteDownload(getId());
    }
    
    mValid = validationState;
  }
  
  /**
   * Hashes the decimal id string, so id 42 gives "42".hashCode() = 1662 and a missing info (id -1)
   * gives 1444; distinct ids can share a hash.
   */
  public int getNotificationId() {
    return getIntFromString(String.valueOf(getId()));
  }   
  
  private int getIntFromString(String input) {
    return input != null ? input.hashCode() : -1;
  } 
  
  @Override
  public String toString() {
    StringBuilder textBuilder = new StringBuilder();
    textBuilder
      .append("ID: ").append(getId())
      .append(" URL: ").append(getUrl())
      .append(" File path: ").append(getPath())
      .append(" Valid: ").append(isValid());
    return textBuilder.toString();
  }
}
