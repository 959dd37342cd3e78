// Stand-in for Google's consent library, which no registry serves. There is no consent server
// here: the form is a plain dialog with a button for each option the builder enabled. A choice
// is kept and reported with onConsentFormClosed; backing out reports UNKNOWN; a null privacy URL
// reports onConsentFormError. Answers arrive on the main thread.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

  private final Builder builder;
  private AlertDialog dialog;

  private ConsentForm(Builder builder) {
    this.builder = builder;
  }

  public void load() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (builder.privacyUrl == null) {
          builder.listener.onConsentFormError("No privacy policy URL");
        } else {
          builder.listener.onConsentFormLoaded();
        }
      }
    });
  }

  /**
   * show builds the dialog whether or not load has answered. The library's form reports an error
   * through the listener instead when it has not finished loading.
   */
  public void show() {
    AlertDialog.Builder b = new AlertDialog.Builder(builder.context)
        .setTitle("Ads and your data")
        .setMessage("Privacy policy: " + builder.privacyUrl);
    if (builder.personalized) {
      b.setPositiveButton("Personalised ads", choice(ConsentStatus.PERSONALIZED, false));
    }
    if (builder.nonPersonalized) {
      b.setNegativeButton("Non-personalised ads", choice(ConsentStatus.NON_PERSONALIZED, false));
    }
    if (builder.adFree) {
      b.setNeutralButton("Ad-free", choice(ConsentStatus.UNKNOWN, true));
    }
    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface d) {
        builder.listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false);
      }
    });
    dialog = b.show();
    builder.listener.onConsentFormOpened();
  }

  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  private DialogInterface.OnClickListener choice(final ConsentStatus status,
      final boolean adFree) {
    return new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface d, int which) {
        ConsentInformation.getInstance(builder.context).setStatus(status);
        builder.listener.onConsentFormClosed(status, adFree);
      }
    };
  }

  public static class Builder {
    private final Context context;
    private final URL privacyUrl;
    private ConsentFormListener listener = new ConsentFormListener() {
    };
    private boolean personalized;
    private boolean nonPersonalized;
    private boolean adFree;

    public Builder(Context context, URL privacyUrl) {
      this.context = context;
      this.privacyUrl = privacyUrl;
    }

    public Builder withListener(ConsentFormListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder withPersonalizedAdsOption() {
      personalized = true;
      return this;
    }

    public Builder withNonPersonalizedAdsOption() {
      nonPersonalized = true;
      return this;
    }

    public Builder withAdFreeOption() {
      adFree = true;
      return this;
    }

    public ConsentForm build() {
      return new ConsentForm(this);
    }
  }
}
