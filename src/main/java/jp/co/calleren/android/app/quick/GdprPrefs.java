/*
 * Reads and writes consent-related settings kept in the default SharedPreferences: a user area, an
 * ad status, and a flag recording a failed information lookup. The defaults are area 2 and status
 * 12, which resetGdprSettings writes back. getGdprAdStatus reports a status of 12 as -10.
 */
package jp.co.calleren.android.app.quick;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class GdprPrefs {

  public static boolean hasGdprError(Context cont) {

    return PreferenceManager.getDefaultSharedPreferences(cont).getBoolean(
        cont.getString(R.string.set_gdpr_error_get_info), false);

  }

  /**
   * Defaults to 2 when nothing is stored, the same value resetGdprSettings writes.
   */
  public static int getUserArea(Context cont) {
    return PreferenceManager.getDefaultSharedPreferences(cont).getInt(
        cont.getString(R.string.set_gdpr_user_area), 2);
  }

  // Returns -10 while no status has been stored, or when the lookup failed for user area 2.
  public static int getGdprAdStatus(Context cont) {

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cont);

    boolean error = pref.getBoolean(
        cont.getString(R.string.set_gdpr_error_get_info), false);

    int adStatus = pref.getInt(
        cont.getString(R.string.set_gdpr_ad_status),
        12);

    int userArea = pref.getInt(
        cont.getString(R.string.set_gdpr_user_area), 2);

    // Any stored status other than 12 is returned unchanged unless the error flag is set and the
    // area is 2; for example, status 1 with an error in area 1 still returns 1.
    if (adStatus == 12) {
      adStatus = -10;
    }
    else if (error && userArea == 2) {
      adStatus = -10;
    }

    return adStatus;

  }

  public static void resetGdprSettings(Context cont) {

    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(cont).edit();

    editor.putInt(cont.getString(R.string.set_gdpr_user_area), 2);
    editor.putInt(cont.getString(R.string.set_gdpr_ad_status), 12);

    // commit writes both values together and synchronously, whereas the setters below use apply.
    editor.commit();
  }

  public static void setGdprAdStatus(Context cont, int status) {

    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(cont).edit();

    editor.putInt(cont.getString(R.string.set_gdpr_ad_status), status);

    editor.apply();

  }

  public static void setGdprErrorGetInfo(Context cont, boolean flag) {

    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(cont).edit();
    editor.putBoolean(
        cont.getString(R.string.set_gdpr_error_get_info),
        flag);

    editor.apply();

  }

  public static void setGdprUserArea(Context cont, int userArea) {

    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(cont).edit();

    editor.putInt(cont.getString(R.string.set_gdpr_user_area),
        userArea);

    editor.apply();

  }
}
