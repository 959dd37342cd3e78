// Stand-in for Google's Mobile Ads SDK, which no registry serves. There is no ad server here.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

  private final Bundle networkExtras;

  private AdRequest(Bundle networkExtras) {
    this.networkExtras = networkExtras;
  }

  /**
   * True when the request's extras carry npa=1, which asks for non-personalised ads.
   */
  boolean isNonPersonalized() {
    return "1".equals(networkExtras.getString("npa"));
  }

  public static class Builder {
    private final Bundle networkExtras = new Bundle();

    /**
     * adapterClass is ignored; the SDK keeps extras per adapter class.
     */
    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
      networkExtras.putAll(extras);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(networkExtras);
    }
  }
}
