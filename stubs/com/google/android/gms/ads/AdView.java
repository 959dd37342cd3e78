// Stand-in for Google's Mobile Ads SDK, which no registry serves. There is no ad server here: a
// loaded banner is a plain placeholder that shows the word Ad, and a tap on it opens, clicks and
// closes it at once, calling the listener in that order. destroy() drops the placeholder and the
// listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

  private String adUnitId;
  private AdSize adSize;
  private AdListener adListener = new AdListener() {
  };

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest adRequest) {
    removeAllViews();
    TextView placeholder = new TextView(getContext());
    placeholder.setText(adRequest.isNonPersonalized() ? "Ad (non-personalised)" : "Ad");
    placeholder.setGravity(Gravity.CENTER);
    placeholder.setTextColor(Color.BLACK);
    placeholder.setBackgroundColor(0xFFFFE082);
    float density = getResources().getDisplayMetrics().density;
    // A missing size falls back to full width and wrapped height, whereas the SDK's loadAd throws
    // IllegalStateException when the size or ad unit ID is unset.
    addView(placeholder, adSize == null
        ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        : new LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density)));
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        adListener.onAdOpened();
        adListener.onAdClicked();
        adListener.onAdClosed();
      }
    });
  }

  public void destroy() {
    removeAllViews();
    setOnClickListener(null);
    adListener = new AdListener() {
    };
  }
}
