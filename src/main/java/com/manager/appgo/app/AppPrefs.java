/*
 * Lazily created singleton that wraps the default SharedPreferences, with typed getters and
 * setters for history, scan sets and on/off settings. Every accessor first calls
 * ensurePreferences. Until init supplies a context, reads return their defaults and writes are
 * dropped.
 */
package com.manager.appgo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class AppPrefs {
  private static AppPrefs                 instance;
  private        SharedPreferences        sharedPreferences;
  private        Context                  context               = null;

  private AppPrefs() {
  }

  public static AppPrefs getInstance() {
    if (instance == null) {
      instance = new AppPrefs();
    }
    return instance;
  }

  public Set<String> getStringSet(String key) {
    ensurePreferences();
    if (sharedPreferences != null) {
      // Returns null when the key was never written; the set belongs to SharedPreferences, so
      // callers copy it before changing it.
      return sharedPreferences.getStringSet(key, null);
    }
    return null;
  }

  /**
   * AppApplication calls this only in the main process; until it is called in a process, that
   * process's instance serves defaults only.
   */
  public void init(Context context) {
    this.context = context;
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public void putStringSet(String key, Set<String> value) {
    ensurePreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putStringSet(key, value);
      // apply writes to disk asynchronously, but getters see the new in-memory value at once.
      editor.apply();
    }
  }

  public void putBoolean(String key, boolean value) {
    ensurePreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean(key, value);
      editor.apply();
    }
  }

  public void setHistory(Set<String> history) {
    putStringSet("sp_set_history", history);
  }

  public void setTipMain(boolean need) {
    putBoolean("sp_tip_main", need);
  }

  public boolean isTipMain() {
    return getBoolean("sp_tip_main", false);
  }

  public void setScanFull(Set<String> set) {
    putStringSet("sp_set_scan_full", set);
  }

  public void setTipAnalyzeReport(boolean need) {
    putBoolean("sp_tip_analyze_report", need);
  }

  public boolean isTipAnalyzeReport() {
    // Defaults differ per key: the analyze-report tip, skipping system apps and push default to
    // true, while the main tip defaults to false.
    return getBoolean("sp_tip_analyze_report", true);
  }

  public boolean getBoolean(String key, boolean defValue) {
    ensurePreferences();
    if (sharedPreferences != null) {
      return sharedPreferences.getBoolean(key, defValue);
    }
    return defValue;
  }

  protected void ensurePreferences() {
    // Reopens the preferences from the stored context if they are missing; with no context it does
    // nothing.
    if (sharedPreferences == null && context != null) {
      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }
  }

  public void setScanFilter(Set<String> filter) {
    putStringSet("sp_set_scan_filter", filter);
  }

  public void setSkipSys(boolean skip) {
    putBoolean("sp_cfg_skip_sys", skip);
  }

  public boolean isSkipSys() {
    return getBoolean("sp_cfg_skip_sys", true);
  }

  public void setPush(boolean push) {
    putBoolean("sp_cfg_push", push);
  }

  public boolean isPush() {
    return getBoolean("sp_cfg_push", true);
  }

  public Set<String> getHistory() {
    return getStringSet("sp_set_history");
  }

  public Set<String> getScanFull() {
    return getStringSet("sp_set_scan_full");
  }

  public Set<String> getScanFilter() {
    return getStringSet("sp_set_scan_filter");
  }
}
