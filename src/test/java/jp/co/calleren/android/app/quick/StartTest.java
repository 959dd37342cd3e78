/*
 * Checks APrepare, the start screen: where it leads with storage granted, what it stores on the
 * way, how it handles a denied storage permission, and the consent form shown under EEA locales.
 * setUp builds the host without granting storage, so each test either grants it or leaves it
 * denied. One picture in a Camera folder is scanned so the media provider has something to list.
 * Permission answers are fed in by calling onRequestPermissionsResult directly, and Robolectric's
 * rationale flag decides which denial layout appears.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;
  private SharedPreferences pref;

  @Before
  public void setUp() throws Exception {
    TestHost.jpeg(new File(folder.getRoot(), "Camera"), "a.jpg");
    host = new TestHost(folder.getRoot());
    pref = PreferenceManager.getDefaultSharedPreferences(host.app);
  }

  @Test
  public void grantedStartStoresSettingsAndOpensTop() throws Exception {
    // launch idles APrepare's 3-second timer and follows every explicitly started activity, ending
    // here at ATop.
    Activity screen = host.grantStorage().launch();

    assertEquals(ATop.class, screen.getClass());
    // A 50 dp banner gets a 65 dp area; the remote-config default applies as no fetch succeeds.
    assertEquals(65f, pref.getFloat("set_admob_banner_area_height_size", 0), 0f);
    assertEquals(100, pref.getInt("sdk28_req_per_banner", -1));
    // Outside the EEA: area 1 with personalised ads.
    assertEquals(1, GdprPrefs.getUserArea(host.app));
    assertEquals(10, GdprPrefs.getGdprAdStatus(host.app));
  }

  @Test
  public void sharedPictureOpensCrop() throws Exception {
    Uri picture = Uri.fromFile(new File(folder.getRoot(), "Camera/a.jpg"));
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, picture);
    // Unlike launch, no 3-second wait is idled here: a shared picture reaches ACrop through settle
    // and followAll alone, and its URI is stored as set_img_uri.
    host.grantStorage().start(APrepare.class, send);
    TestHost.settle();
    Activity screen = host.followAll();

    assertEquals(ACrop.class, screen.getClass());
    assertEquals(picture.toString(), pref.getString("set_img_uri", null));
  }

  @Test
  public void deniedAsksAgainOrFinishes() throws Exception {
    // Without grantStorage, APrepare requests WRITE_EXTERNAL_STORAGE as soon as it is set up.
    Activity prepare = host.start(APrepare.class, new Intent(host.app, APrepare.class));
    ShadowActivity shadow = shadowOf(prepare);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadow.getLastRequestedPermission().requestedPermissions[0]);

    // With the rationale flag true, a denial shows permission_deny_layout. When the flag is left
    // false, as in the next test, a denial shows permission_ever_deny_layout instead.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    deny(prepare);
    assertEquals(View.VISIBLE, prepare.findViewById(R.id.permission_deny_layout).getVisibility());

    // The back button must hide the layout and make a fresh request. assertNotSame compares
    // request objects, so a repeated request with the same permission still counts.
    ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
    prepare.findViewById(R.id.permission_back_btn).performClick();
    assertEquals(View.GONE, prepare.findViewById(R.id.permission_deny_layout).getVisibility());
    assertNotSame(first, shadow.getLastRequestedPermission());

    deny(prepare);
    prepare.findViewById(R.id.permission_finish_btn).performClick();
    assertTrue(prepare.isFinishing());
    // Drains every recorded start. Any intent started before finishing must be implicit, so no
    // screen of the app is opened.
    for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
      assertNull(started.getComponent());
    }
  }

  @Test
  public void deniedForGoodOpensSettingsAndChecksAgainOnReturn() throws Exception {
    Activity prepare = host.start(APrepare.class, new Intent(host.app, APrepare.class));
    deny(prepare);
    assertEquals(View.VISIBLE,
        prepare.findViewById(R.id.permission_ever_deny_layout).getVisibility());

    prepare.findViewById(R.id.permission_setting_btn).performClick();
    ShadowActivity.IntentForResult settings = shadowOf(prepare).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
    // Settings is opened for a result with request code 2222, so it is read from Robolectric
    // instead of being followed.
    assertEquals(2222, settings.requestCode);

    // Granting before delivering the result plays the user allowing storage in settings. Even a
    // RESULT_CANCELED answer makes APrepare check again, hide the layout and start ATop.
    host.grantStorage();
    shadowOf(prepare).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertEquals(View.GONE, prepare.findViewById(R.id.permission_ever_deny_layout).getVisibility());
    assertEquals(ATop.class.getName(),
        shadowOf(prepare).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backBeforeTheConsentAnswerOrTheTimerLeavesForGood() throws Exception {
    // Only create() is run, so the consent answer and the 3-second timer are still pending when
    // back is pressed. Idling 3 seconds afterwards shows that neither a start nor a permission
    // request follows.
    ActivityController<APrepare> controller =
        Robolectric.buildActivity(APrepare.class, new Intent(host.app, APrepare.class)).create();
    APrepare prepare = controller.get();
    prepare.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
        KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

    assertTrue(prepare.isFinishing());
    assertNull(shadowOf(prepare).getNextStartedActivity());
    assertNull(shadowOf(prepare).getLastRequestedPermission());
  }

  @Test
  @Config(qualifiers = "de-rDE")
  public void consentFormInTheEeaStoresTheChoiceAndGoesOn() throws Exception {
    // Under a German locale APrepare shows the consent form, and the user area already reads 0
    // while the form is open.
    host.grantStorage().start(APrepare.class, new Intent(host.app, APrepare.class));
    AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(form.isShowing());
    assertEquals(0, GdprPrefs.getUserArea(host.app));

    // The positive button is the personalised option. settle delivers its callback, after which ad
    // status 10 is stored, as outside the EEA, and the chain goes on to ATop.
    form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestHost.settle();

    assertEquals(10, GdprPrefs.getGdprAdStatus(host.app));
    assertEquals(ATop.class, host.followAll().getClass());
  }

  @Test
  @Config(qualifiers = "fr-rFR")
  public void consentFormBackedOutClosesTheApp() throws Exception {
    Activity prepare = host.grantStorage().start(APrepare.class,
        new Intent(host.app, APrepare.class));
    // Cancelling reports UNKNOWN with no ad-free choice, which must make APrepare finish without
    // starting anything.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    TestHost.settle();

    assertTrue(prepare.isFinishing());
    assertNull(shadowOf(prepare).getNextStartedActivity());
  }

  /**
   * Feeds a denial for request code 1003 straight into the callback, bypassing Robolectric's
   * permission flow. 1003 is the code these tests expect APrepare to use for storage.
   */
  private static void deny(Activity prepare) {
    prepare.onRequestPermissionsResult(1003,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
  }
}
