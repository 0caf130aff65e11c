/*
 * Static helpers for unit conversion, size, date and duration formatting, external storage figures
 * and opening an app's store page. Several helpers take their context from
 * AppApplication.getInstance, so they depend on that instance being set.
 */
package com.manager.appgo.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.manager.appgo.app.AppApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CommonUtils {
  private static final SimpleDateFormat dateFormat    =
      new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.US);
  /**
   * SSSS pads milliseconds to four digits, so 7 ms prints as 0007.
   */
  private static final SimpleDateFormat logDateFormat =
      new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss:SSSS]", Locale.US);

  public static int dpToPx(int dp) {
    float density =
        AppApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics()
            .density;
    // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
    // 0.5 = 5.
    return (int) (dp * density + 0.5);
  }

  public static String formatFileSize(long size) {
    // Returns -- when the application instance is not set.
    return formatFileSize(AppApplication.getInstance(), size);
  }

  public static String formatFileSize(Context context, long size) {
    if (context == null) {
      return "--";
    }

    return Formatter.formatFileSize(context, size);
  }

  public static void openMarket(final Context context, final String packageName) {
    if (!TextUtils.isEmpty(packageName)) {
      try {
        // Tries the store app first and falls back to the web store page when no activity handles
        // the market scheme; a null or empty name does nothing.
        context.startActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
      } catch (ActivityNotFoundException anfe) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
      }
    }
  }

  public static boolean isSdCardMounted() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  public static String getAvailableStorage() {
    if (!isSdCardMounted()) {
      return null;
    }

    File file = Environment.getExternalStorageDirectory();
    StatFs stat = new StatFs(file.getPath());
    long blockSize = stat.getBlockSize();
    long availableBlocks = stat.getAvailableBlocks();
    // Free bytes are the available blocks times the block size, formatted for display; the method
    // returns null when external storage is not mounted.
    return formatFileSize(availableBlocks * blockSize);
  }

  public static String formatDate(long time) {
    return dateFormat.format(new Date(time));
  }

  public static String getTotalStorage() {
    if (!isSdCardMounted()) {
      return null;
    }

    File file = Environment.getExternalStorageDirectory();
    StatFs stat = new StatFs(file.getPath());
    long blockSize = stat.getBlockSize();
    long totalBlocks = stat.getBlockCount();
    // Same calculation as getAvailableStorage, but over all blocks.
    return formatFileSize(totalBlocks * blockSize);
  }

  public static String formatLogTime(long time) {
    return logDateFormat.format(new Date(time));
  }

  public static String formatDuration(long duration) {
    long hours = TimeUnit.MILLISECONDS.toHours(duration);
    // Each unit is taken from what remains after the larger ones: 3723004 ms gives 1 h, 2 min, 3 s
    // and 4 ms, printed as 01:02:03.004.
    long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hours));
    long seconds = TimeUnit.MILLISECONDS.toSeconds(
        duration - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
    long milliSeconds =
        TimeUnit.MILLISECONDS.toMillis(duration - TimeUnit.HOURS.toMillis(hours)
            - TimeUnit.MINUTES.toMillis(minutes) - TimeUnit.SECONDS.toMillis(seconds));
    // Hours are not wrapped, so durations past 99 hours print more than two hour digits.
    return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, milliSeconds);
  }
}
