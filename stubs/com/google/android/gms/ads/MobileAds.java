// Stand-in for Google's Mobile Ads SDK, which no registry serves. There is no ad server here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

  private static boolean initialized;
  private static float appVolume = 1f;

  public static void initialize(Context context) {
    initialized = true;
  }

  public static void setAppVolume(float volume) {
    appVolume = volume;
  }
}
