// Stand-in for Google's Mobile Ads SDK, which no registry serves. There is no ad server here.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

  private final int width;
  private final int height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * A banner as wide as widthDp; 50 dp high, or 90 dp from a tablet's 728 dp width.
   */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context,
      int widthDp) {
    // context is ignored; the SDK works the height out from the device.
    return new AdSize(widthDp, widthDp >= 728 ? 90 : 50);
  }

  /**
   * The height in dp.
   */
  public int getHeight() {
    return height;
  }

  /**
   * The width in dp.
   */
  int getWidth() {
    return width;
  }
}
