/*
 * Posts a notification that arrives already built inside the broadcast intent, first making sure
 * its channel exists on Android 8 and later.
 */
package com.talmelia.pdf2excel.workers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talmelia.pdf2excel.R;

/**
 * Last receiver of the ordered ACTION_SHOW_NOTIFICATION broadcast: posts the notification it
 * carries unless a screen in front cancelled the broadcast.
 */
public class NotificationReceiver extends BroadcastReceiver {

  public static final String CHANNEL_ID = "Conversions";

  @Override
  public void onReceive(Context context, Intent intent) {
    Notification notification = intent.getParcelableExtra("NOTIFICATION");
    // A receiver earlier in the ordered broadcast can change the result code, so anything but
    // RESULT_OK, or an intent without a notification, posts nothing.
    if (getResultCode() == Activity.RESULT_OK && notification != null) {
      createChannel(context);
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // REQUEST_CODE doubles as the notification id, so a later notification with the same code
      // replaces the earlier one; a missing code falls back to 0.
      manager.notify(intent.getIntExtra("REQUEST_CODE", 0), notification);
    }
  }

  public static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
    }
  }
}
