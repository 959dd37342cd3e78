/*
 * Compares the running SDK_INT with the Honeycomb and Jelly Bean version codes and returns true at
 * or above each.
 */
package jp.co.calleren.android.app.quick;

import android.os.Build;

/**
 * Checks of the running platform's API level.
 */
public class ApiLevel {

  public static boolean hasHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  public static boolean hasJellyBean() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }
}
