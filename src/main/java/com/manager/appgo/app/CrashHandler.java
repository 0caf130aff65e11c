/*
 * Uncaught-exception handler that forwards each crash to the default handler that existed when it
 * was constructed, and does nothing if there was none.
 */
package com.manager.appgo.app;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
  private Context                        context;
  private Thread.UncaughtExceptionHandler defaultHandler;

  CrashHandler(Context context) {
    this.context = context;
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override public void uncaughtException(Thread thread, Throwable ex) {
    if (defaultHandler != null) {
      defaultHandler.uncaughtException(thread, ex);
    }
  }
}
