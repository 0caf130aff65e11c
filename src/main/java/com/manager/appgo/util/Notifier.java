/*
 * Posts a notification that opens MainActivity when tapped, passing the given type as the
 * notification_type extra, and that clears itself once tapped.
 */
package com.manager.appgo.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.manager.appgo.R;
import com.manager.appgo.main.MainActivity;

public class Notifier {

  public static void showNotification(Context context, String ticker, String title, String content, int type) {
    Intent notificationIntent = new Intent(context, MainActivity.class);
    notificationIntent.putExtra("notification_type", type);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each call overwrites
    // its type extra with the newest value.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    Notification noti = new NotificationCompat.Builder(context)
        .setTicker(ticker)
        .setContentTitle(title)
        .setContentText(content)
        .setSmallIcon(R.drawable.appgo_launcher)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build();
    noti.defaults = Notification.DEFAULT_SOUND;

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Fixed id 0 means each new notification replaces the one already shown.
    notificationManager.notify(0, noti);
  }
}
