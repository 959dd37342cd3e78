// Stand-in for Google's Mobile Ads SDK, which no registry serves. There is no ad server here: a
// loaded interstitial shows a plain full-screen placeholder, and closing it calls onAdClosed.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class InterstitialAd {

  private final Context context;
  private String adUnitId;
  private AdListener adListener = new AdListener() {
  };
  private boolean loaded = false;

  public InterstitialAd(Context context) {
    this.context = context;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  /**
   * Marks the ad ready at once and calls no listener, whereas the SDK loads over the network and
   * reports the result later.
   */
  public void loadAd(AdRequest adRequest) {
    loaded = true;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    TextView placeholder = new TextView(context);
    placeholder.setText("Ad\n(tap to close)");
    placeholder.setGravity(Gravity.CENTER);
    placeholder.setTextColor(Color.BLACK);
    placeholder.setBackgroundColor(0xFFFFE082);
    placeholder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.setContentView(placeholder);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface d) {
        adListener.onAdClosed();
      }
    });
    dialog.show();
    adListener.onAdOpened();
  }
}
