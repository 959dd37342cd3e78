/*
 * Shows an information screen whose menu rates, shares, opens a web page or the privacy policy,
 * and, for users whose stored area is 0, reopens the ad-consent form; it also hosts an adaptive
 * banner ad and a switch that mutes ad audio. onCreate wires the views first, then sizes the ad
 * space and loads a banner whose request depends on the consent status stored in GdprPrefs. The
 * privacy policy opens in a WebView stacked on the frame layout, and panelState records whether
 * that panel is on top, so close and Back first remove the panel and then finish with RESULT_OK.
 * Ad opens are counted, and once ads are disallowed the banner is torn down when the open ad
 * closes.
 */
package jp.co.calleren.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;

public class AInfo extends Activity implements View.OnClickListener {
    private FrameLayout frameLayout;
    private com.google.ads.consent.ConsentForm consentForm;
    private AdView adView;
    /**
     * Cleared when the click-safety check or the per-screen open limit blocks ads; onAdClosed
     * reads it to decide whether to remove the banner.
     */
    private boolean adAllowed = true;
    /**
     * Counts ad opens during this activity's lifetime and is compared with the
     * admob_limit_number_each integer resource.
     */
    private int adOpenCount = 0;
    /**
     * 221 means no overlay panel is showing and 222 means the privacy-policy WebView is the top
     * child of frameLayout; openPrivacyPolicy sets 222 and closePrivacyPanel returns it to 221.
     */
    private int panelState = 221;

    /**
     * Shares plain text made of the app name and the store page URL built from the package name;
     * if no activity can take the intent, a toast reports the error instead of letting the
     * exception escape.
     */
    private void shareApp() {
        String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

        Uri taskUri = Uri.parse(appUrl);
        Intent send = new Intent();
        send.setAction(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "(Android App)" + "\n" + taskUri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(send);
        } catch (Exception e) {
            AppUtils.showToast(getApplicationContext(), getString(R.string.sendError));
        }
    }

    /**
     * Close and Back both land here: in state 222 it removes the last child of frameLayout, which
     * is the WebView openPrivacyPolicy added, and goes back to 221, so the next press finishes the
     * screen with RESULT_OK.
     */
    private void closePrivacyPanel() {
        switch (panelState) {
            case 221:
                finishOk();
                break;
            case 222:
                panelState = 221;
                frameLayout.removeViewAt(frameLayout.getChildCount() - 1);
                break;
            default:
                break;
        }
    }

    /**
     * A stored error from the last consent-info request shows the error dialog instead; otherwise
     * the form is built and loaded, and it shows itself from onConsentFormLoaded.
     */
    private void showConsentOptions() {
        if (GdprPrefs.hasGdprError(getApplicationContext())) {
            showConsentError();
            return;
        }
        // The field must be assigned before load, because the loaded callback calls show on this
        // field.
        consentForm = createConsentForm();
        consentForm.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainfo);
        initViews();
        // setupBanner creates adView here, so adView stays null until this call; onDestroy checks
        // for null.
        setupBanner((RelativeLayout) findViewById(R.id.info_ads_space), (RelativeLayout) findViewById(R.id.ad_view_container), getString(R.string.ad_info_banner_id));
    }


    @Override
    public void onClick(View v) {
        // Each menu item registered in initViews routes here; the consent-settings item gets
        // clicks only when initViews made it visible for user area 0.
        switch (v.getId()) {
            case R.id.info_menu_close:
                this.closePrivacyPanel();
                break;
            case R.id.info_menu_rating:
                rateApp();
                break;
            case R.id.info_menu_setting_ad_eu:
                showConsentOptions();
                break;
            case R.id.info_menu_webs:
                Uri taskUri = Uri.parse(getString(R.string.addquick_url));
                Intent intentWeb = new Intent(Intent.ACTION_VIEW, taskUri);
                startActivity(intentWeb);
                break;
            case R.id.info_menu_privacy_policy:
                this.openPrivacyPolicy();
                break;
            case R.id.info_menu_shares:
                shareApp();
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true and follows the same path as the close button; other
        // keys return false without calling super, so they get no default handling here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closePrivacyPanel();

                return true;
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        // adView can already be null when onAdClosed removed the banner after ads were disallowed.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Used when the consent form closes without a personalized or non-personalized choice; the
     * result is RESULT_CANCELED with an intent naming ATop as its component.
     */
    private void cancelAndFinish() {
        final Intent intent = new Intent(getApplicationContext(), ATop.class);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void finishOk() {
        final Intent intent = new Intent(getApplicationContext(), ATop.class);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Converts the screen width from pixels to dp by dividing by density, e.g. 1080 px at density
     * 2.75 gives 392 dp, and asks the ads library for an anchored adaptive banner of that width in
     * the current orientation.
     */
    private AdSize getBannerAdSize() {
        float widthPix = AppUtils.getScreenWidth(this);
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (widthPix / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);
    }

    private void initViews() {
        findViewById(R.id.info_menu_close).setOnClickListener(this);
        findViewById(R.id.info_menu_rating).setOnClickListener(this);
        findViewById(R.id.info_menu_shares).setOnClickListener(this);
        findViewById(R.id.info_menu_webs).setOnClickListener(this);
        findViewById(R.id.info_menu_privacy_policy).setOnClickListener(this);

        // User area 0 is stored by APrepare when the location is in the EEA or unknown; only then
        // does the ad-consent item appear and take clicks.
        int userArea = GdprPrefs.getUserArea(getApplicationContext());
        if (userArea == 0) {
            findViewById(R.id.info_menu_setting_ad_eu).setVisibility(View.VISIBLE);
            findViewById(R.id.info_menu_setting_ad_eu).setOnClickListener(this);
        }

        frameLayout = (FrameLayout) findViewById(R.id.info_FrameLayout);

        // アプリバージョン表示
        showVersion();

        // 設定の取得
        boolean isMute = false;
        // Any failure reading the preference leaves isMute false, so the switch starts unchecked.
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            isMute = pref.getBoolean(getString(R.string.set_ad_mute), false);
        } catch (Exception e) {
        }
        Switch switchAdMute = (Switch) findViewById(R.id.setting_switch_ad_mute);
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // call setAdMuted or rewrite the preference.
        switchAdMute.setChecked(isMute);
        switchAdMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAdMuted(isChecked);
            }
        });
    }

    /**
     * Opens the store listing through a market: URI and returns false when no activity handles it.
     */
    private boolean rateApp() {
        boolean success = false;
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intentRate = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentRate);
            success = true;
        } catch (Exception ignored) {
        }
        return success;
    }

    /**
     * A banner is requested only when the click-safety check passes and a consent decision is
     * stored; status 10 (personalized) sends a plain request, while any other decided status, such
     * as 11, adds the npa=1 extra for non-personalized ads.
     */
    private void loadBannerAd(final RelativeLayout container, String adId) {

        long now = System.currentTimeMillis();

        // The result is kept in adAllowed so that onAdClosed can later decide whether to tear the
        // banner down.
        adAllowed = AppUtils.checkAdClickSafety(getApplicationContext(), now);
        if (!adAllowed) {
            return;
        }

        int userConsent = GdprPrefs.getGdprAdStatus(getApplicationContext());

        if (userConsent == -10) { // 同意判定未
            return;
        }

        adView.setAdUnitId(adId); // 広告枠ID
        adView.setAdSize(getBannerAdSize());

        AdRequest adRequest;

        if (userConsent == 10) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1"); // non-personalized

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            // If ads became disallowed while this ad was open, the banner view is cleared and
            // released and the container emptied, so no further ads show on this screen.
            @Override
            public void onAdClosed() {
                if (!adAllowed) {
                    if (adView != null) {
                        adView.removeAllViews();
                        adView = null;
                    }
                    container.removeAllViews();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            // Each open records its time through AppUtils.updateAdClickTimes, whose result becomes
            // adAllowed; reaching the per-screen limit also disallows, e.g. with a limit of 3 the
            // third open sets adAllowed false and the banner goes away on the next close.
            @Override
            public void onAdOpened() {
                adOpenCount += 1;

                // 時刻記録
                adAllowed = AppUtils.updateAdClickTimes(getApplicationContext(), System.currentTimeMillis());
                if (adOpenCount >= getResources().getInteger(R.integer.admob_limit_number_each)) {
                    adAllowed = false;
                }
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Builds a form offering personalized, non-personalized and ad-free choices; a malformed
     * privacy URL leaves privacyUrl null and the form is still built with it.
     */
    private com.google.ads.consent.ConsentForm createConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getString(R.string.addquick_url_pp_gdpr));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return new com.google.ads.consent.ConsentForm.Builder(AInfo.this, privacyUrl)
                .withListener(new com.google.ads.consent.ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(com.google.ads.consent.ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Personalized stores 10 and non-personalized 11, then a toast confirms
                        // the change; any other status resets the stored consent settings and
                        // finishes the screen with RESULT_CANCELED, skipping the toast.
                        switch (consentStatus) {
                            case PERSONALIZED: {
                                GdprPrefs.setGdprAdStatus(getApplicationContext(), 10);
                            }
                            break;
                            case NON_PERSONALIZED: {
                                GdprPrefs.setGdprAdStatus(getApplicationContext(), 11);
                            }
                            break;
                            default: {
                                GdprPrefs.resetGdprSettings(getApplicationContext());
                                cancelAndFinish();
                                return;
                            }
                        }
                        showChangedToast();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        showConsentError();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
    }

    private void showConsentError() {
        // Lollipop and later get the Material dialog theme, older versions the device-default
        // dialog theme; the OK button only dismisses.
        AlertDialog.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(new ContextThemeWrapper(AInfo.this, android.R.style.Theme_Material_Dialog)) : new AlertDialog.Builder(new ContextThemeWrapper(AInfo.this, android.R.style.Theme_DeviceDefault_Dialog));
        b.setMessage(getString(R.string.gdpr_consent_error_message));
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        b.create();
        b.show();
    }

    /**
     * The stored banner-area height is in dp and is scaled by density, e.g. 65 dp at density 2.0
     * becomes 130 px; then adView is created, added to the container and loading starts.
     */
    private void setupBanner(RelativeLayout adSpace, RelativeLayout containerLayout, String adId) {
        float den = getResources().getDisplayMetrics().density;
        int height = (int) (AppUtils.getBannerAreaHeight(getApplicationContext()) * den);
        ViewGroup.LayoutParams lp = adSpace.getLayoutParams();
        lp.height = height;
        adSpace.setLayoutParams(lp);

        adView = new AdView(this);
        containerLayout.addView(adView);
        loadBannerAd(containerLayout, adId);
    }

    private void showChangedToast() {
        AppUtils.showToast(getApplicationContext(), "Changed");
    }

    /**
     * A failed package lookup leaves the version text empty.
     */
    private void showVersion() {
        // アプリバージョン表示
        PackageManager pm = getPackageManager();
        String version = "";
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView idVersion = (TextView) findViewById(R.id.info_menu_version);
        idVersion.setText(version);
    }

    /**
     * Stacks a full-size WebView over frameLayout, loads the GDPR policy for user area 0 and the
     * Japanese one otherwise, and marks panelState 222 so close removes it; a NullPointerException
     * instead opens the same page in an external viewer.
     */
    private void openPrivacyPolicy() {
        try {
            WebView v = new WebView(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            frameLayout.addView(v, lp);
            String url = (GdprPrefs.getUserArea(getApplicationContext()) == 0) ? Uri.parse(getString(R.string.addquick_url_pp_gdpr)).toString() : Uri.parse(getString(R.string.addquick_url_pp_ja)).toString();
            v.loadUrl(url);
            panelState = 222;
        } catch (NullPointerException ignore) {
            String url = (GdprPrefs.getUserArea(getApplicationContext()) == 0) ? getString(R.string.addquick_url_pp_gdpr) : getString(R.string.addquick_url_pp_ja);
            Uri uriPp = Uri.parse(url);
            Intent intentPp = new Intent(Intent.ACTION_VIEW, uriPp);
            startActivity(intentPp);
        }
    }

    /**
     * Muting sets the app-wide ad volume to 0 and unmuting restores 0.01, the volume APrepare sets
     * when it initializes ads; commit writes the choice synchronously so initViews can restore the
     * switch next time.
     */
    private void setAdMuted(boolean mute) {
        float appVol = (mute) ? 0.f : 0.01f;
        MobileAds.setAppVolume(appVol);
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(getString(R.string.set_ad_mute), mute);
            editor.commit(); // Applying preferences
        } catch (Exception ignore) {
        }
    }

}
