// Stand-in for Google's consent library, which no registry serves. There is no consent server here.
package com.google.ads.consent;

public abstract class ConsentFormListener {

  public void onConsentFormLoaded() {
  }

  public void onConsentFormOpened() {
  }

  public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
  }

  public void onConsentFormError(String errorDescription) {
  }
}
