/*
 * Routes messages to the Android log under the tag AppGo at error, debug or info level; logError,
 * logDebug and logInfo each fix the level code.
 */
package com.manager.appgo.util;

import android.util.Log;

public class Logger {

  // type: 0 = error, 1 = debug, 2 = info
  public static void log(int type, String msg) {
    // A null message is logged as the text null; unknown type codes log nothing.
    String message = msg != null ? msg : "null";
    switch (type) {
      case 0:
        Log.e("AppGo", message);
        break;
      case 1:
        Log.d("AppGo", message);
        break;
      case 2:
        Log.i("AppGo", message);
        break;
      default:
        break;
    }
  }

  public static void logError(String msg) {
    Logger.log(0, msg);
  }

  public static void logDebug(String msg) {
    Logger.log(1, msg);
  }

  public static void logInfo(String msg) {
    Logger.log(2, msg);
  }
}
