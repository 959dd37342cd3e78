/*
 * Start-up screen that routes the app to ACrop when it was launched with an image URI from the
 * stream extra or intent data, and otherwise to ATop, after write-storage permission has been
 * checked. onCreate saves banner sizes, starts a remote-config fetch and asks the consent library
 * for the user's status; EEA or unknown-area users with no stored decision see a consent form.
 * Consent completion and a 3-second timer both call proceed, and the proceedPending flag lets only
 * the first call initialize mobile ads and then route or request permission. Permission results,
 * the system settings screen and the deny layouts' buttons loop back into the same routing.
 */
package jp.co.calleren.android.app.quick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class APrepare extends Activity implements View.OnClickListener {
    /**
     * Set by readIntentUri from the launch intent and saved to preferences just before ACrop
     * starts.
     */
    private Uri imageUri;
    /**
     * Below API 23 this starts true; otherwise it follows the runtime check and is updated by each
     * permission result.
     */
    private boolean permissionGranted = false;
    /**
     * Defaults to true, so if the library's location query throws, the user is treated as being in
     * the EEA or an unknown area.
     */
    boolean consentInEea = true;
    private ConsentForm consentForm;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set once consent is settled by a stored status, a form choice, a non-EEA location or a
     * failed info request; the timer proceeds only while it is still false.
     */
    private boolean consentDone = false;
    private boolean hasImage;
    /**
     * Starts true and proceed clears it; onRequestPermissionsResult sets it back to true when a
     * grant arrives while the consent form is showing.
     */
    private boolean proceedPending = true;
    /**
     * Guards MobileAds.initialize so it runs at most once per activity.
     */
    private boolean adsInitPending = true;
    /**
     * Set when the timer proceeds before consent is settled, so a late consent-info callback no
     * longer opens the form.
     */
    private boolean consentFormSkipped = false;

    /**
     * Clears the cache only when AppUtils reports the update-thumbnail flag and a display size has
     * already been saved.
     */
    private void applyStoredAdSettings() {
        if (AppUtils.consumeUpdateThumbnailFlag(getApplicationContext())) {
            if (AppUtils.isDisplaySizeSet(getApplicationContext())) {
                AppUtils.clearCache(getApplicationContext());
            }
        }
    }

    /**
     * Copies the remote SDK 28 ad-request count into app storage; the long is narrowed to int, so
     * values above Integer.MAX_VALUE wrap.
     */
    private void applyRemoteAdConfig() {
        long sdk28RequestCount = remoteConfig.getLong(getString(R.string.conf_key_ads_request_sdk28_p));
        AppUtils.saveSdk28RequestCount(getApplicationContext(), (int) sdk28RequestCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2222:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean isGranted = hasStoragePermission();
                    if (isGranted) {
                        permissionGranted = true;
                        proceedAfterPermission();
                    } else {
                        permissionGranted = false;
                        requestStoragePermission();
                    }
                }
                findViewById(R.id.permission_ever_deny_layout).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The back button hides the retry layout and, on API 23+, routes if permission is now held
        // or requests it again.
        switch (v.getId()) {
            case R.id.permission_back_btn:
                findViewById(R.id.permission_deny_layout).setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean isGranted = hasStoragePermission();
                    if (isGranted) {
                        permissionGranted = true;
                        proceedAfterPermission();
                    } else {
                        permissionGranted = false;
                        requestStoragePermission();
                    }
                }
                break;
            case R.id.permission_finish_btn:
                closeActivity();
                break;
            case R.id.permission_setting_btn:
                openAppSettings();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare);
        applyStoredAdSettings();

        // Runtime permission checks exist from API 23 (M); below that the install-time grant is
        // taken as given.
        boolean shouldCheckRuntimePermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        permissionGranted = !shouldCheckRuntimePermission || hasStoragePermission();
        hasImage = readIntentUri();


        setBannerHeight();
        setupButtons();
        initRemoteConfig();
        requestConsent();
        // Remote config and the consent request finish asynchronously; this 3000 ms timer lets
        // startup continue if consent has not settled by then.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayTimeout();
            }
        }, 3000);
    }

    /**
     * While the consent form is on screen the timer does nothing and consent completion must
     * proceed; otherwise, if consent is still unsettled, the form is marked skipped and startup
     * proceeds without it.
     */
    private void onDelayTimeout() {
        boolean busy = (consentForm != null && consentForm.isShowing());
        if (busy) return;
        if (!consentDone) {
            consentFormSkipped = true;
            proceed();
        }
    }

    @Override
    protected void onDestroy() {
        if (consentForm != null) {
            consentForm = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeActivity();
                return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty result arrays, as when the request is interrupted, are ignored.
        if (grantResults == null) return;
        if (grantResults.length <= 0) return;
        boolean anyDenied = false;

        switch (requestCode) {
            // 1003 is the request code used by requestStoragePermission.
            case 1003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    View noPermissionView = findViewById(R.id.permission_deny_layout);
                    noPermissionView.setVisibility(View.GONE);
                    permissionGranted = true;

                    // With the consent form on top, routing is deferred by re-arming
                    // proceedPending, so markConsentDone after the form closes routes through
                    // proceed.
                    boolean consentBusy = (consentForm != null && consentForm.isShowing());
                    if (consentBusy) {
                        proceedPending = true;
                        return;
                    }

                    if (hasImage) {
                        openCropScreen();
                    } else {
                        launchTop();
                    }
                } else {
                    anyDenied = true;
                    // When a rationale would be shown, the user denied but can be asked again, so
                    // the retry layout appears; otherwise the permanent-deny layout with the
                    // settings button appears.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        findViewById(R.id.permission_deny_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.permission_ever_deny_layout).setVisibility(View.VISIBLE);
                    }
                }

                // Re-reads the permission whenever the flag is set: if it is held and this result
                // was a denial, it routes anyway; if it is not held, the flag is cleared and the
                // retry layout shown.
                if (permissionGranted) {
                    boolean isGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    if (isGranted) {
                        permissionGranted = true;
                        if (anyDenied) {
                            if (hasImage) {
                                openCropScreen();
                            } else {
                                launchTop();
                            }
                        }
                    } else {
                        permissionGranted = false;
                        findViewById(R.id.permission_deny_layout).setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * In the EEA or an unknown area it stores area 0, turns analytics collection off and stores 10
     * or 11 for a decided status; outside, it stores area 1 and status 10 and turns analytics on.
     * A failed update records the error flag AInfo reads for its error dialog and still settles
     * consent so startup continues.
     */
    private void requestConsent() {
        String[] publisherIds = {getString(R.string.admob_pub_id)};
        com.google.ads.consent.ConsentInformation consentInformation = com.google.ads.consent.ConsentInformation
                .getInstance(this);
        consentInformation.requestConsentInfoUpdate(publisherIds, new com.google.ads.consent.ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(com.google.ads.consent.ConsentStatus consentStatus) {
                try {
                    consentInEea = com.google.ads.consent.ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown();
                } catch (Exception ignore) {
                }

                if (consentInEea) {
                    GdprPrefs.setGdprUserArea(getApplicationContext(), 0);
                    FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(false);

                    switch (consentStatus) {
                        case PERSONALIZED: {
                            GdprPrefs.setGdprAdStatus(getApplicationContext(), 10);
                            markConsentDone();
                        }
                        break;
                        case NON_PERSONALIZED: {
                            GdprPrefs.setGdprAdStatus(getApplicationContext(), 11);
                            markConsentDone();
                        }
                        break;
                        default: {
                            // The form is shown only if the timeout has not already moved on and
                            // the user has not left.
                            if (!consentFormSkipped && !isFinishing()) {
                                consentForm = createConsentForm();
                                consentForm.load();
                            }
                            break;
                        }
                    }

                } else {
                    GdprPrefs.setGdprUserArea(getApplicationContext(), 1);
                    GdprPrefs.setGdprAdStatus(getApplicationContext(), 10);
                    FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);

                    markConsentDone();
                }

                // A successful update clears any error flag left from an earlier launch.
                GdprPrefs.setGdprErrorGetInfo(getApplicationContext(), false);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                GdprPrefs.setGdprErrorGetInfo(getApplicationContext(), true);
                markConsentDone();
            }
        });
    }

    /**
     * A launch URI means an image was shared in, so it goes to cropping; otherwise to the top
     * screen.
     */
    private void proceedAfterPermission() {
        if (hasImage) {
            openCropScreen();
        } else {
            launchTop();
        }
    }

    private void markConsentDone() {
        consentDone = true;
        proceed();
    }

    private void proceed() {
        // Consent completion and the timeout both call this. Only the first call routes, and none
        // does once the user has left this screen.
        if (!proceedPending || isFinishing()) return;
        proceedPending = false;
        // Ads are initialized before routing, so the next screen starts after MobileAds.initialize
        // has been called.
        initMobileAds();
        if (permissionGranted) {
            proceedAfterPermission();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * The stream extra takes precedence; when it is absent or reading it throws, the intent's data
     * URI is used, and the result is true only when either gave a URI.
     */
    private boolean readIntentUri() {
        imageUri = null;
        try {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // This key is the value of Intent.EXTRA_STREAM; toString lets the extra be either
                // a Uri or a String.
                Object obj = extras.get("android.intent.extra.STREAM");
                if (obj != null) {
                    imageUri = Uri.parse(obj.toString());
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageUri == null) {
            try {
                imageUri = getIntent().getData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (imageUri != null);
    }

    private boolean hasStoragePermission() {
        final int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED;
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Converts pixels to dp by dividing by density, e.g. 1440 px at density 3.5 gives 411 dp, for
     * an anchored adaptive banner in the current orientation.
     */
    private AdSize getBannerAdSize() {
        float widthPix = AppUtils.getScreenWidth(this);
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (widthPix / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);
    }

    private void setupButtons() {
        findViewById(R.id.permission_back_btn).setOnClickListener(this);
        findViewById(R.id.permission_setting_btn).setOnClickListener(this);
        findViewById(R.id.permission_finish_btn).setOnClickListener(this);
    }

    /**
     * Uses default settings and the bundled XML defaults, fetches with a 12-hour cache expiration,
     * then fetchRemoteConfig fetches and activates values.
     */
    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        long cacheExpiration = getCacheExpiration();
        remoteConfig.fetch(cacheExpiration);
        fetchRemoteConfig();
    }

    /**
     * The display size is saved only when none is set yet; the URI is stored under set_img_uri
     * before ACrop starts.
     */
    private void openCropScreen() {
        if (!AppUtils.isDisplaySizeSet(getApplicationContext())) {
            AppUtils.saveDisplaySize(APrepare.this);
        }
        saveImageUri(imageUri);
        launchCrop();
    }

    /**
     * finish removes this screen so Back from the crop screen does not return here.
     */
    private void launchCrop() {
        final Intent cropIntent = new Intent(getApplicationContext(), ACrop.class);
        startActivity(cropIntent);
        finish();
    }

    /**
     * finish removes this screen so Back from the top screen does not return here.
     */
    private void launchTop() {
        final Intent intent = new Intent(getApplicationContext(), ATop.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens this app's system details page; the result arrives in onActivityResult with code 2222.
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 2222);
    }

    /**
     * Unlike the form in AInfo, closing with any status other than personalized or
     * non-personalized, or a form error, finishes the activity, so startup never continues without
     * a choice.
     */
    private com.google.ads.consent.ConsentForm createConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getString(R.string.addquick_url_pp_gdpr));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return new com.google.ads.consent.ConsentForm.Builder(APrepare.this, privacyUrl)
                .withListener(new com.google.ads.consent.ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // requestConsent assigns consentForm before calling load, so the field is
                        // set when this fires.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(com.google.ads.consent.ConsentStatus consentStatus, Boolean userPrefersAdFree) {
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
                                closeActivity();
                                return;
                            }
                        }
                        markConsentDone();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        closeActivity();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
    }

    /**
     * applyRemoteAdConfig runs on completion whether or not the task succeeded, so the active or
     * default value is saved even when the fetch fails.
     */
    private void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                        }
                        applyRemoteAdConfig();
                    }
                });
    }


    /**
     * Requests WRITE_EXTERNAL_STORAGE with code 1003; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        final String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final boolean shouldInformUser = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shouldInformUser) {
            ActivityCompat.requestPermissions(APrepare.this, permissionList,
                    1003);
        } else {
            ActivityCompat.requestPermissions(APrepare.this, permissionList,
                    1003);
        }
    }

    /**
     * Saves the banner height and an area 15 dp taller, e.g. a 50 dp banner gives 65 dp, which
     * AInfo scales by density to size its ad space.
     */
    private void setBannerHeight() {
        float bannerHeight = getBannerAdSize().getHeight();
        float adAreaHeight = bannerHeight + 15.0f;
        AppUtils.saveBannerSizes(getApplicationContext(), adAreaHeight, bannerHeight);
    }

    /**
     * 0.01 is the low default ad volume, the same value AInfo's mute switch restores; failures are
     * ignored so startup continues.
     */
    private void initMobileAds() {
        if (adsInitPending) {
            try {
                MobileAds.initialize(this);
                MobileAds.setAppVolume(0.01f);
            } catch (Exception ignore) {
            }
        }
        adsInitPending = false;
    }

    /**
     * commit writes synchronously, so the URI is stored before ACrop starts; failures are
     * swallowed.
     */
    private void saveImageUri(Uri uri) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getResources().getString(R.string.set_img_uri), uri.toString());
            editor.commit();
        } catch (Exception ignore) {
        }
    }

    /**
     * 12 hours is 43200 seconds, the minimum age of cached values before fetch contacts the server
     * again.
     */
    private long getCacheExpiration() {
        return TimeUnit.HOURS.toSeconds(12);
    }
}
