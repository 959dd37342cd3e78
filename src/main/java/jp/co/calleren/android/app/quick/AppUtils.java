/*
 * Static helpers, most of which read or write the default SharedPreferences under keys taken from
 * string resources. updateAdClickTimes records each ad click and sets a safety flag, and
 * checkAdClickSafety reads that flag and sets it back to true once enough time has passed.
 * saveDisplaySize measures the screen, and saveDisplayInfo stores the usable sizes, subtracting
 * the banner height that saveBannerSizes saved. The remaining helpers delete caches, measure the
 * screen, convert dp to pixels and read the app variant from the package name.
 */
package jp.co.calleren.android.app.quick;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Insets;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;

public class AppUtils {

  // Ads stay disabled after a suspicious click until the outlier interval (minutes) has passed.
  public static boolean checkAdClickSafety(Context cont, long clickTime) {

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cont);

    // The flag defaults to true, so ads count as safe until updateAdClickTimes stores false.
    boolean flag = pref.getBoolean(cont.getString(R.string.admob_safety), true);
    // The stored or resource value is in minutes, and multiplying by 60 gives seconds to compare
    // with the click-time difference divided by 1000; for example, 30 minutes gives 1800.
    long interval = pref.getLong(cont.getString(R.string.admob_outlier_interval_time_m),
        cont.getResources().getInteger(R.integer.admob_interval_time_m_outlier)) * 60L;

    if (!flag) {

      // Measured from the latest recorded click. With an 1800 s interval, a click 1801 s later
      // restores and saves the flag, while a click 1800 s later or sooner keeps ads disabled.
      if ((clickTime - pref.getLong(cont.getString(R.string.admob_click_time03), 0)) / 1000 >
          interval) {
        flag = true;

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(cont.getString(R.string.admob_safety), true);
        editor.apply();

      }
      else {
        flag = false;

      }
    }

    return flag;
  }







  /**
   * Multiplies by the display density; for example, 50 dp at density 2.0 gives 100 px.
   */
  public static float dpToPx(Context c, float dp) {

    DisplayMetrics metrics = c.getResources().getDisplayMetrics();
    return dp * metrics.density;

  }

  /**
   * The external cache, if there is one, and then the internal cache are deleted; each has its own
   * try so a failure in the first does not skip the second, and errors are only printed.
   */
  public static void clearCache(Context context) {

    try {

      File dir = context.getExternalCacheDir();

      if (dir != null) {
        deleteRecursive(context.getExternalCacheDir());
      }

    }
    catch (final Exception e) {

      e.printStackTrace();
    }

    try {
      deleteRecursive(context.getCacheDir());
    }
    catch (final Exception e) {

      e.printStackTrace();
    }
  }

  /**
   * Deletes depth first and returns false at the first child that fails, which can leave a partly
   * emptied directory. Null, or a path that is neither a file nor a directory, returns false.
   */
  public static boolean deleteRecursive(File fileOrDirectory) {
    boolean flag = false;
    if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
      for (String child : fileOrDirectory.list()) {
        flag = deleteRecursive(new File(fileOrDirectory, child));
        if (!flag) {
          return false;
        }
      }
      flag = fileOrDirectory.delete();
    }
    else if (fileOrDirectory != null
        && fileOrDirectory.isFile()) {
      flag = fileOrDirectory.delete();
    }
    else {
      return false;
    }
    return flag;
  }



  public static float getBannerAreaHeight(Context cont) {

    // Falls back to the ads_space_height dimension, in dp like the stored value, until
    // saveBannerSizes has stored a value.
    return
        PreferenceManager.getDefaultSharedPreferences(cont).
            getFloat(cont.getString(R.string.set_admob_banner_area_height_size),
                cont.getResources().getDimension(R.dimen.ads_space_height)
                    / cont.getResources().getDisplayMetrics().density);

  }

  public static int getScreenHeight(Activity activity) {
    int height = 0;
    // On API 30 and above, the height is the current window bounds minus the system-bar insets,
    // which count even while the bars are hidden; older levels use the default display's metrics.
    // getScreenWidth works the same way across the width.
    if (android.os.Build.VERSION.SDK_INT >= 30) {
      final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();

      final Insets windowInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
          WindowInsets.Type.systemBars());
      height = metrics.getBounds().height() - windowInsets.top - windowInsets.bottom;

    }
    else {
      final DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      height = metrics.heightPixels;
    }

    return height;

  }

  public static int getScreenWidth(Activity activity) {
    int width = 0;

    if (android.os.Build.VERSION.SDK_INT >= 30) {
      final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();

      final Insets windowInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
          WindowInsets.Type.systemBars());
      width = metrics.getBounds().width() - windowInsets.left - windowInsets.right;

    }
    else {
      final DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      width = metrics.widthPixels;
    }
    return width;

  }

  public static boolean isColorVersion(Context context) {

    String suffix = getPackageSuffix(context);

    if (suffix.equals("color")) {
      return true;
    }

    return false;
  }

  /**
   * Returns the stored flag (true if it was never set) and always stores false, so only the first
   * call after a true value is stored reports true.
   */
  public static boolean consumeUpdateThumbnailFlag(Context context) {

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    boolean flag = sharedPreferences.getBoolean(context.getString(R.string.set_is_update_Thumbnail), true);
    final SharedPreferences.Editor editor = sharedPreferences
        .edit();
    editor.putBoolean(context.getString(R.string.set_is_update_Thumbnail),
        false);
    editor.apply();

    return flag;
  }



  // Characters 16 to 21 of the package name identify the app variant.
  public static String getPackageSuffix(Context context) {
    String pack = context.getPackageName();
    // substring throws StringIndexOutOfBoundsException for package names shorter than 21
    // characters.
    return pack.substring(16, 21);

  }

  /**
   * The stored count acts as a percentage: random runs from 0 to 99, so a count of 30 passes for
   * values 0 to 30, which is 31 cases in 100. The default 0 still passes 1 in 100, and 99 or more
   * always passes.
   */
  public static boolean shouldShowBanner(Context cont) {

    boolean flag = false;

    int resultCount = PreferenceManager.getDefaultSharedPreferences(cont).
        getInt(cont.getString(R.string.sdk28_req_per_banner), 0);
    int random = (int) (Math.random() * 100);

    if (random <= resultCount) {
      flag = true;
    }

    return flag;
  }

  public static boolean isDisplaySizeSet(Context cont) {
    boolean flag = false;
    Resources res = cont.getResources();

    SharedPreferences setPref;

    setPref = PreferenceManager
        .getDefaultSharedPreferences(cont
            .getApplicationContext());

    // True once saveDisplayInfo has written the sizes.
    flag = setPref.getBoolean(res.getString(R.string.is_set_display_size),
        false);


    return flag;
  }

  /**
   * EraserView fits the picture to the view size that saveDisplayInfo stores, so fit mode holds
   * once that size has been stored.
   */
  public static boolean isFitMode(Context cont) {
    return isDisplaySizeSet(cont);
  }

  static void showToast(Context cont, String text) {
    Toast toast = Toast.makeText(cont, text, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  public static void saveBannerSizes(Context cont, Float areaHeight,
      Float requestHeight) {
    SharedPreferences setPref;

    setPref = PreferenceManager
        .getDefaultSharedPreferences(cont);

    final SharedPreferences.Editor editor = setPref
        .edit();

    editor.putFloat(
        cont.getString(R.string.set_admob_banner_area_height_size),
        areaHeight);

    editor.putFloat(cont
            .getString(R.string.set_admob_banner_request_height_size),
        requestHeight);

    // commit writes synchronously, unlike apply, so both sizes are stored by the time this
    // returns.
    editor.commit();

  }





  /**
   * Reads the default display's pixel size and hands it to saveDisplayInfo, which stores it
   * together with the derived heights.
   */
  public static void saveDisplaySize(Context cont) {
    int width = 0;
    int height = 0;

    Display display = ((WindowManager) cont.getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();

    android.graphics.Point outSize = new android.graphics.Point();
    display.getSize(outSize);
    height = outSize.y;
    width = outSize.x;

    saveDisplayInfo(cont.getApplicationContext(), width, height);

  }

  public static void
  saveDisplayInfo(Context cont, int width, int height) {

    Resources res = cont.getResources();

    float bannerHeight;

    float maxHeight;
    SharedPreferences setPref;
    SharedPreferences.Editor editor;


    try {

      // The cast drops the fractional dp before conversion. Example: a 1920 px height, a 50 dp
      // banner at density 3 (150 px) and menus of 120 and 96 px leave 1920 - 366 = 1554 px for
      // maxHeight.
      bannerHeight = (int) getBannerAreaHeight(cont
          .getApplicationContext());

      // Space left after the banner area and both menus.
      maxHeight = (height)
          - (dpToPx(cont.getApplicationContext(),
              (int) bannerHeight)
              + res.getDimension(R.dimen.main_menu_height) + res
              .getDimension(R.dimen.sub_menu_height));

    }
    catch (Resources.NotFoundException e) {
      e.getMessage();

      // If a dimension resource is missing, a flat 300 px is kept free instead.
      maxHeight = height - 300;

    }

    try {

      setPref = PreferenceManager
          .getDefaultSharedPreferences(cont
              .getApplicationContext());

      editor = setPref.edit();
      // The view gets the full width but only maxHeight of the height; isDisplaySizeSet and
      // isFitMode read the flag that is written alongside these values.
      editor.putInt(res.getString(R.string.set_disp_width), width);
      editor.putInt(res.getString(R.string.set_disp_height), height);
      editor.putInt(res.getString(R.string.set_max_height), (int) maxHeight);
      editor.putInt(res.getString(R.string.set_view_width), width);
      editor.putInt(res.getString(R.string.set_view_height), (int) maxHeight);

      editor.putBoolean(res.getString(R.string.is_set_display_size),
          true);

      String suffix = AppUtils.getPackageSuffix(cont
          .getApplicationContext());
      editor.putString(res.getString(R.string.get_img_uri), suffix);

      // If anything throws before this commit, none of these values are saved.
      editor.commit();

    }
    catch (Exception e) {
      e.getMessage();

    }
  }

  // Shifts the stored click history and judges whether the new click came late enough.
  public static boolean updateAdClickTimes(Context cont, long clickTime) {

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cont);

    boolean flag = false;

    // time02 is the click before the latest one, so false means three clicks (time02, time03 and
    // clickTime) fell within the judgment time. For example, with a 600 s judgment time, clicks at
    // 0, 200 and 500 s give 500 ≤ 600, so the result is false.
    long clickTime02 = pref.getLong(cont.getString(R.string.admob_click_time02), 0);
    long clickTime03 = pref.getLong(cont.getString(R.string.admob_click_time03), 0);

    // Minutes, taken from preferences or the resource, multiplied by 60 to give seconds.
    long judgmentTime = pref.getLong(cont.getString(R.string.admob_judgment_time_m),
        cont.getResources().getInteger(R.integer.admob_judgment_time_m)) * 60L;

    if ((clickTime - clickTime02) / 1000 > judgmentTime) {
      flag = true;

    }
    else {
      flag = false;
    }

    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean(cont.getString(R.string.admob_safety), flag);
    // Every click shifts the history: time01 takes time02, time02 takes time03, and time03 takes
    // the new click.
    editor.putLong(cont.getString(R.string.admob_click_time01), clickTime02);
    editor.putLong(cont.getString(R.string.admob_click_time02), clickTime03);
    editor.putLong(cont.getString(R.string.admob_click_time03), clickTime);

    editor.apply();


    return flag;

  }

  public static void saveSdk28RequestCount(Context cont, int requestCount) {

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cont);
    SharedPreferences.Editor editor = pref.edit();
    // shouldShowBanner uses this count as its percentage.
    editor.putInt(cont.getString(R.string.sdk28_req_per_banner), requestCount);

    editor.apply();
  }
}
