// Stand-in for Google's consent library, which no registry serves. There is no consent server here.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

  void onConsentInfoUpdated(ConsentStatus consentStatus);

  void onFailedToUpdateConsentInfo(String errorDescription);
}
