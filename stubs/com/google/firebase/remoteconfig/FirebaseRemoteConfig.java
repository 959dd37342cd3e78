// Stand-in for Firebase Remote Config, which no registry serves. There is no config server here:
// fetching fails, and values come from the defaults that setDefaultsAsync read from an XML
// resource of <entry><key/><value/></entry> elements.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

  private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

  private final Map<String, String> defaults = new HashMap<>();

  public static FirebaseRemoteConfig getInstance() {
    return INSTANCE;
  }

  /**
   * settings are ignored, whereas the library applies the fetch interval and timeout they hold.
   */
  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    return Tasks.forResult(null);
  }

  public Task<Void> setDefaultsAsync(int resourceId) {
    defaults.clear();
    try (XmlResourceParser parser =
        ActivityThread.currentApplication().getResources().getXml(resourceId)) {
      String tag = null;
      String key = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
          event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          tag = parser.getName();
        } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
          key = parser.getText().trim();
        } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
          defaults.put(key, parser.getText().trim());
        } else if (event == XmlPullParser.END_TAG) {
          tag = null;
        }
      }
    } catch (Exception e) {
      return Tasks.forException(e);
    }
    return Tasks.forResult(null);
  }

  public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
    return Tasks.forException(new IOException("No config server"));
  }

  public Task<Boolean> fetchAndActivate() {
    return Tasks.forException(new IOException("No config server"));
  }

  /**
   * The default for key, or 0 when there is none or it is not a number.
   */
  public long getLong(String key) {
    try {
      return Long.parseLong(defaults.get(key));
    } catch (NumberFormatException e) {
      return 0L;
    }
  }
}
