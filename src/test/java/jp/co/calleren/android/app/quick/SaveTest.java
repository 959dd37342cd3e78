/*
 * Drives ASave, the screen reached after a picture is saved, under Robolectric through TestHost,
 * along with the path from crop to it that may ask for a rating. Each test gets a fresh temporary
 * folder and a host with storage granted. The saved count and the rating flag are read back from
 * the default shared preferences the app writes. Shares are checked by the intents ASave starts,
 * which Robolectric records instead of delivering.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

  /**
   * The content URI handed to ASave as the saved picture. The direct share must carry exactly this
   * URI in EXTRA_STREAM.
   */
  private static final String SAVED =
      "content://jp.co.calleren.android.app.quick.provider/pictures/Quick/a.jpg";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;
  private SharedPreferences pref;

  @Before
  public void setUp() {
    host = new TestHost(folder.getRoot()).grantStorage();
    pref = PreferenceManager.getDefaultSharedPreferences(host.app);
  }

  @Test
  public void countsTheSaveAndSharesToInstalledAppsOnly() throws Exception {
    Activity save = open();
    // Opening ASave already raises set_saved_count from its default 0 to 1, before any button is
    // pressed.
    assertEquals(1, pref.getInt("set_saved_count", 0));

    // No app for this button is installed in Robolectric's package manager, so ASave shows the
    // install-app toast and starts nothing.
    save.findViewById(R.id.save_twitter).performClick();
    assertEquals(save.getString(R.string.instorllapp), ShadowToast.getTextOfLatestToast());

    ComponentName line = new ComponentName("jp.naver.line.android",
        "jp.naver.line.android.activity.selectchat.SelectChatActivity");
    shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(line);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addDataType("image/*");
    shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(line, filter);
    save.findViewById(R.id.save_line).performClick();
    Intent shared = shadowOf(save).getNextStartedActivity();
    assertEquals(line, shared.getComponent());
    assertEquals(Uri.parse(SAVED), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue((shared.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

    // The more button wraps its target in a chooser. The grant flag is checked on the inner intent
    // in EXTRA_INTENT, which is the one the chosen app receives.
    save.findViewById(R.id.save_more).performClick();
    Intent chooser = shadowOf(save).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue((target.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
  }

  @Test
  public void topAnswersOkAndBackCancels() throws Exception {
    // A second ASave is opened for the back button because the first is already finishing after
    // the top button.
    Activity save = open();
    save.findViewById(R.id.saved_top_t).performClick();
    assertTrue(save.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());

    save = open();
    save.findViewById(R.id.save_back).performClick();
    assertTrue(save.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
  }

  @Test
  @Config(qualifiers = "ja-rJP")
  public void japaneseFourthSaveFromTheThirdAsksForARating() throws Exception {
    host.launch();
    // The count is set after launch and before the picture is shared. The save reached through
    // crop and the image screen is therefore the fourth, which under the Japanese locale sets
    // SEND_AKE_RATING.
    pref.edit().putInt("set_saved_count", 3).commit();
    host.start(APrepare.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(TestHost.jpeg(folder.getRoot(), "a.jpg"))));
    host.follow().findViewById(R.id.crop_image_enter).performClick();
    host.follow().findViewById(R.id.m_img_save).performClick();

    Activity save = host.follow();
    assertTrue(save.getIntent().getBooleanExtra("SEND_AKE_RATING", false));
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(save.getString(R.string.dialog_ask_rate_title), shadowOf(ask).getTitle());
    // The negative button and a settle must turn set_ask_ratings from its default true to false.
    ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    TestHost.settle();
    assertFalse(pref.getBoolean("set_ask_ratings", true));
  }

  @Test
  public void outsideJapanTheRatingIsNeverAsked() throws Exception {
    host.launch();
    host.start(AEdit.class, new Intent(host.app, AEdit.class));
    // Under the default locale, launching and opening AEdit already leaves set_ask_ratings false.
    // The assert's default of true shows whether anything wrote it.
    assertFalse(pref.getBoolean("set_ask_ratings", true));
  }

  /**
   * Opens ASave directly with the saved URI and the rating flag off, so no rating dialog covers
   * the buttons.
   */
  private Activity open() throws Exception {
    return host.start(ASave.class, new Intent(host.app, ASave.class)
        .putExtra("SEND_IMAGE_URI", SAVED).putExtra("SEND_AKE_RATING", false));
  }
}
