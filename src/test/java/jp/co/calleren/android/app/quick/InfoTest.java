/*
 * Drives the info screen opened from the top screen: version text, the privacy panel, closing, the
 * ad mute switch, and the ad-consent entry that only shows for users in the EEA. Settings are
 * checked through default preferences and GdprPrefs after each action, and a fresh AInfo start
 * shows what persists. Consent flows are reached by starting APrepare under a German locale and
 * accepting its dialog, or by writing GdprPrefs state before AInfo starts, since the screen reads
 * it when created.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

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
public class InfoTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;

  @Before
  public void setUp() {
    host = new TestHost(folder.getRoot()).grantStorage();
  }

  @Test
  public void showsVersionAndThePrivacyPanelThatBackRemoves() throws Exception {
    // openFrom taps the top screen's info link and returns the activity that link started.
    Activity info = openFrom(host.launch());
    assertEquals("1.0", ((TextView) info.findViewById(R.id.info_menu_version)).getText());
    // Under the default locale the EEA consent entry is hidden.
    assertEquals(View.GONE, info.findViewById(R.id.info_menu_setting_ad_eu).getVisibility());

    ViewGroup frame = info.findViewById(R.id.info_FrameLayout);
    info.findViewById(R.id.info_menu_privacy_policy).performClick();
    // The privacy policy is added as a second child, a WebView loading the policy page, over the
    // menu.
    assertEquals(2, frame.getChildCount());
    assertEquals("https://example.com/privacy.html",
        shadowOf((WebView) frame.getChildAt(1)).getLastLoadedUrl());

    // Back takes the panel away and leaves the screen open, as the count of one child shows.
    back(info);
    assertEquals(1, frame.getChildCount());
    info.findViewById(R.id.info_menu_close).performClick();
    assertTrue(info.isFinishing());
    // Close finishes with RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
  }

  @Test
  public void muteSwitchIsKept() throws Exception {
    Activity info = openFrom(host.launch());
    ((Switch) info.findViewById(R.id.setting_switch_ad_mute)).setChecked(true);
    assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app)
        .getBoolean("set_ad_mute", false));

    info = host.start(AInfo.class, new Intent(host.app, AInfo.class));
    assertTrue(((Switch) info.findViewById(R.id.setting_switch_ad_mute)).isChecked());
  }

  @Test
  @Config(qualifiers = "de-rDE")
  public void consentEntryInTheEeaChangesOrClearsTheChoice() throws Exception {
    // Under the German locale, starting APrepare shows a consent dialog; accepting it moves on
    // through to ATop.
    host.start(APrepare.class, new Intent(host.app, APrepare.class));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    Activity info = openFrom(host.followAll());
    View entry = info.findViewById(R.id.info_menu_setting_ad_eu);
    assertEquals(View.VISIBLE, entry.getVisibility());

    entry.performClick();
    TestHost.settle();
    // Re-opening consent and choosing the negative button stores status 11 and toasts "Changed".
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
        .performClick();
    TestHost.settle();
    assertEquals(11, GdprPrefs.getGdprAdStatus(host.app));
    assertEquals("Changed", ShadowToast.getTextOfLatestToast());

    entry.performClick();
    TestHost.settle();
    // Cancelling the dialog clears the choice to -10, sets user area 2, and finishes info with
    // RESULT_CANCELED.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    TestHost.settle();
    assertEquals(-10, GdprPrefs.getGdprAdStatus(host.app));
    assertEquals(2, GdprPrefs.getUserArea(host.app));
    assertTrue(info.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
  }

  @Test
  public void consentLookupErrorShowsADialog() throws Exception {
    host.launch();
    // The area and the error flag are written before AInfo starts so that it reads them on
    // creation and shows the entry.
    GdprPrefs.setGdprUserArea(host.app, 0);
    GdprPrefs.setGdprErrorGetInfo(host.app, true);
    Activity info = host.start(AInfo.class, new Intent(host.app, AInfo.class));
    info.findViewById(R.id.info_menu_setting_ad_eu).performClick();
    // With the lookup error set, tapping the entry shows the error message instead of the consent
    // form.
    assertEquals(info.getString(R.string.gdpr_consent_error_message),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  private Activity openFrom(Activity top) throws Exception {
    top.findViewById(R.id.top_txt_to_info).performClick();
    return host.follow();
  }

  private static void back(Activity activity) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }
}
