/*
 * Reacts to package broadcasts. An install raises a new-install notification when push is enabled.
 * A removal is re-sent as the com.manager.appgo.uninstall_pkg broadcast with the removed package
 * name, and any other action is only logged.
 */
package com.manager.appgo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.manager.appgo.R;
import com.manager.appgo.util.Logger;
import com.manager.appgo.util.Notifier;

public class AppReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ||
          Intent.ACTION_PACKAGE_INSTALL.equals(intent.getAction())) {
        // Type 2 marks the notification as a new-install one.
        if (AppPrefs.getInstance().isPush()) {
          Notifier.showNotification(context,
              context.getResources().getString(R.string.notification_new_install_ticker),
              context.getResources().getString(R.string.notification_new_install_title),
              context.getResources().getString(R.string.notification_new_install_content),
              2);
        }
      } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) ||
          Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
        if (intent.getData() != null) {
          // The data URI has the form package:<name>, so the scheme-specific part is the bare
          // package name, for example com.example.app.
          String pkg = intent.getData().getSchemeSpecificPart();
          Intent action = new Intent("com.manager.appgo.uninstall_pkg");
          action.putExtra("pkg", pkg);
          Logger.logDebug(pkg);
          context.sendBroadcast(action);
        }
      } else {
        Logger.logDebug(intent.getAction());
      }
    }
  }
}
