/*
 * Robolectric tests of the ad banner on ASave and of the click and consent bookkeeping in AppUtils
 * and GdprPrefs. Each test starts from a TestHost rooted in a temporary folder, with storage
 * granted. Screens open with a fixed picture Uri extra. Assertions read the banner's first child
 * TextView or the default preferences directly.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

  private static final long MINUTE = 60_000L;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;
  private Context context;
  private SharedPreferences pref;

  @Before
  public void setUp() {
    host = new TestHost(folder.getRoot()).grantStorage();
    context = host.app;
    pref = PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Test
  public void bannerFollowsTheConsentStatus() throws Exception {
    GdprPrefs.setGdprAdStatus(context, 11);
    assertEquals("Ad (non-personalised)", bannerText(open()));

    GdprPrefs.resetGdprSettings(context);
    // After the reset the container still holds a banner view, but that view has no children.
    ViewGroup emptyBanner = (ViewGroup) container(open()).getChildAt(0);
    assertEquals(0, emptyBanner.getChildCount());
  }

  @Test
  public void tapsAreCountedAndTheLimitRemovesTheBanner() throws Exception {
    GdprPrefs.setGdprAdStatus(context, 10);
    Activity screen = open();
    assertEquals("Ad", bannerText(screen));

    ViewGroup container = container(screen);
    container.getChildAt(0).performClick();
    // The first tap stores a positive click time.
    assertTrue(pref.getLong("admob_click_time03", 0) > 0);
    container.getChildAt(0).performClick();
    container.getChildAt(0).performClick();
    // The third tap leaves the container with no banner.
    assertEquals(0, container.getChildCount());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void bannerAreaBeforeAnySavedSizeIsTheDefaultInDp() {
    // At xhdpi one dp is 2 px, so the expected height is 1280 - 241 * 2 = 798.
    AppUtils.saveDisplayInfo(context, 720, 1280);
    // 65 dp of banner area and menus of 64 and 112 dp, at two pixels a dp.
    assertEquals(1280 - (65 + 64 + 112) * 2, pref.getInt("set_max_height", 0));
  }

  @Test
  public void clicksCloseTogetherStopAdsUntilTheOutlierIntervalPasses() {
    long t = 100 * MINUTE;
    // The first two clicks, at 0 and 2 minutes, are allowed.
    assertTrue(AppUtils.updateAdClickTimes(context, t));
    assertTrue(AppUtils.updateAdClickTimes(context, t + 2 * MINUTE));
    // The third click within the 10-minute window of the first.
    assertFalse(AppUtils.updateAdClickTimes(context, t + 5 * MINUTE));
    // Ads stay off through 35 minutes after the first click and return one second later, when
    // admob_safety also reads true.
    assertFalse(AppUtils.checkAdClickSafety(context, t + 35 * MINUTE));
    assertTrue(AppUtils.checkAdClickSafety(context, t + 35 * MINUTE + 1000));
    assertTrue(pref.getBoolean("admob_safety", false));
  }

  @Test
  public void consentStatusReadsAsNoAdsWhenUnsetOrUnknown() {
    // An unset status reads as -10, and 11 reads back as it was stored.
    assertEquals(-10, GdprPrefs.getGdprAdStatus(context));
    GdprPrefs.setGdprAdStatus(context, 11);
    assertEquals(11, GdprPrefs.getGdprAdStatus(context));
    // A lookup error counts only for area 2, the reset default.
    GdprPrefs.setGdprErrorGetInfo(context, true);
    GdprPrefs.setGdprUserArea(context, 0);
    assertEquals(11, GdprPrefs.getGdprAdStatus(context));
    GdprPrefs.setGdprUserArea(context, 2);
    assertEquals(-10, GdprPrefs.getGdprAdStatus(context));
  }

  /**
   * Each call starts a fresh ASave with the same content Uri extra.
   */
  private Activity open() throws Exception {
    return host.start(ASave.class, new Intent(context, ASave.class)
        .putExtra("SEND_IMAGE_URI", "content://media/external/images/media/1"));
  }

  private static ViewGroup container(Activity screen) {
    return screen.findViewById(R.id.ad_view_container);
  }

  private static String bannerText(Activity screen) {
    ViewGroup banner = (ViewGroup) container(screen).getChildAt(0);
    // The banner's first child holds its label text.
    return ((TextView) banner.getChildAt(0)).getText().toString();
  }
}
