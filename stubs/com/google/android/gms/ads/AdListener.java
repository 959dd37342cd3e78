// Stand-in for Google's Mobile Ads SDK, which no registry serves. There is no ad server here.
package com.google.android.gms.ads;

public abstract class AdListener {

  public void onAdClicked() {
  }

  public void onAdClosed() {
  }

  public void onAdFailedToLoad(LoadAdError loadAdError) {
  }

  public void onAdOpened() {
  }
}
