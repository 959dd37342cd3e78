// Stand-in for Firebase Analytics, which no registry serves. Nothing is sent anywhere: it keeps
// the collection flag.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

  private boolean collectionEnabled = true;

  public static FirebaseAnalytics getInstance(Context context) {
    return INSTANCE;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
  }
}
