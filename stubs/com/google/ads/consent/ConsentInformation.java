// Stand-in for Google's consent library, which no registry serves. There is no consent server
// here: the location counts as in the EEA or unknown when the device locale's country is an EEA
// country or empty, and the status is the last one chosen on the stand-in's form (UNKNOWN at
// first), kept in its own preferences. Answers arrive on the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {

  private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
      "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL",
      "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

  private final Context context;

  private ConsentInformation(Context context) {
    this.context = context.getApplicationContext();
  }

  public static ConsentInformation getInstance(Context context) {
    return new ConsentInformation(context);
  }

  /**
   * publisherIds is ignored and nothing is requested, and onFailedToUpdateConsentInfo is never
   * called, unlike the library, which asks Google's server for these publishers' status and can
   * fail.
   */
  public void requestConsentInfoUpdate(String[] publisherIds,
      final ConsentInfoUpdateListener listener) {
    final ConsentStatus status = getStatus();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        listener.onConsentInfoUpdated(status);
      }
    });
  }

  public boolean isRequestLocationInEeaOrUnknown() {
    String country = Locale.getDefault().getCountry();
    return country.isEmpty() || EEA.contains(country.toUpperCase(Locale.ROOT));
  }

  ConsentStatus getStatus() {
    return ConsentStatus.valueOf(prefs().getString("status", ConsentStatus.UNKNOWN.name()));
  }

  void setStatus(ConsentStatus status) {
    prefs().edit().putString("status", status.name()).apply();
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
  }
}
