package com.talmelia.pdf2excel.models;

import android.media.ExifInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Image helpers.
 */
public class BitmapHolder {

  /**
   * The clockwise rotation, in degrees (0, 90, 180 or 270), that the JPEG's EXIF orientation asks
   * for; 0 when it has none or cannot be read.
   */
  public static int getExifRotation(byte[] jpegBytes) {
    try {
      ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpegBytes));
      switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      return 0;
    }
  }
}
