/*
 * Holds the views of one file row in a RecyclerView list, looked up once when the holder is
 * created so that the adapter can set name, status, date, icons, drop-down and progress on each
 * bind without searching the layout again.
 */
package com.talmelia.pdf2excel.models;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmelia.pdf2excel.R;

/**
 * View holder for file item of recycler view.
 */

public class FileItemViewHolder extends RecyclerView.ViewHolder {

  public TextView fileName;

  public TextView fileStatus;

  public TextView fileDate;

  public ProgressBar downloadProgressBar;

  public ProgressBar uploadProgressBar;

  public ImageView fileIcon;

  public ImageView tryAgainIcon;

  public RelativeLayout rootLayout;

  public ImageView dropDownIcon;

  public LinearLayout dropDownLayout;

  public TextView progressText;

  /**
   * findViewById returns null for an id missing from the inflated row, so every field here assumes
   * the row layout defines all eleven ids.
   */
  public FileItemViewHolder(View itemView) {
    super(itemView);
    fileName = itemView.findViewById(R.id.filename_textview);
    fileStatus = itemView.findViewById(R.id.file_status_textview);
    fileDate = itemView.findViewById(R.id.file_date_textview);
    // The download bar is progress_bar3 and the upload bar progress_bar2.
    downloadProgressBar = itemView.findViewById(R.id.progress_bar3);
    uploadProgressBar = itemView.findViewById(R.id.progress_bar2);
    fileIcon = itemView.findViewById(R.id.file_icon);
    tryAgainIcon = itemView.findViewById(R.id.try_again);
    rootLayout = itemView.findViewById(R.id.root_recycler_view);
    dropDownIcon = itemView.findViewById(R.id.drop_down_icon);
    dropDownLayout = itemView.findViewById(R.id.drop_down_layout);
    progressText = itemView.findViewById(R.id.progress_bar_text);
  }
}
