// Stand-in for Firebase Remote Config, which no registry serves. There is no config server here.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

  private FirebaseRemoteConfigSettings() {
  }

  public static class Builder {
    public FirebaseRemoteConfigSettings build() {
      return new FirebaseRemoteConfigSettings();
    }
  }
}
