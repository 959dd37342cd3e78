// Stand-in for Google's consent library, which no registry serves. There is no consent server here.
package com.google.ads.consent;

public enum ConsentStatus {
  UNKNOWN,
  NON_PERSONALIZED,
  PERSONALIZED
}
