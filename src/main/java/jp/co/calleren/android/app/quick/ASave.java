/*
 * Shows the screen that follows saving an image, then lets the user share that image or leave.
 * onCreate reads the image URI and a rating flag from the launching intent, adds one to a
 * saved-image counter in default shared preferences, can show a store-rating dialog, and places a
 * banner ad. The two "top" buttons finish with RESULT_OK, and the two back buttons and the Back
 * key finish without a result. The share buttons either start an installed app whose activity
 * class name contains a given fragment, or open the system chooser. loadAd and its listener share
 * adsEnabled and adOpenCount, so opening ads can lead to the banner being removed.
 */
package jp.co.calleren.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.List;

public class ASave extends Activity implements View.OnClickListener {
    //画像保存後画面

    private AdView adView;
    /**
     * Starts true and is reset by each loadAd call from AppUtils.checkAdClickSafety. onAdOpened
     * can set it false, and onAdClosed tears down the banner only while it is false.
     */
    private boolean adsEnabled = true;
    /**
     * Counts ad openings for this instance only and is never reset. onAdOpened compares it with
     * the admob_limit_number_each resource.
     */
    private int adOpenCount = 0;
    /**
     * Set from the SEND_IMAGE_URI extra in onCreate and parsed again each time a share intent is
     * built.
     */
    private String imageUri;
    private boolean askRatingOnStart = false;

    /**
     * Converts the screen width to dp by dividing the pixel width by display density, for example
     * 1080 px at density 3.0 gives 360 dp. It then asks the ads SDK for an anchored adaptive
     * banner of that width in the current orientation.
     */
    private AdSize buildAdSize() {
        int adWidthPx = AppUtils.getScreenWidth(this);
        int adWidthDp = (int) (adWidthPx / getResources().getDisplayMetrics().density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);
    }

    private void setClickListeners() {
        findViewById(R.id.saved_top_t).setOnClickListener(this);
        findViewById(R.id.saved_back_t).setOnClickListener(this);

        findViewById(R.id.save_twitter).setOnClickListener(this);
        findViewById(R.id.save_face).setOnClickListener(this);
        findViewById(R.id.save_line).setOnClickListener(this);
        findViewById(R.id.save_insta).setOnClickListener(this);
        findViewById(R.id.save_more).setOnClickListener(this);
        findViewById(R.id.save_back).setOnClickListener(this);
        findViewById(R.id.save_to_top).setOnClickListener(this);
    }

    /**
     * Returns true only when startActivity did not throw. Any failure, such as no app handling the
     * market scheme, is swallowed and yields false.
     */
    private boolean openMarketPage() {
        //マーケットを開く
        boolean launchd = false;
        try {
            Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
            launchd = true;
        } catch (Exception e) {
        }
        return launchd;
    }

    /**
     * Needs setupBanner to have created adView first. It returns without any request when the
     * click-safety check fails or the GDPR status is -10. Status 10 sends a plain request, and any
     * other status adds the npa=1 extra so the ad is non-personalized.
     */
    private void loadAd(final RelativeLayout bannerParent, String unitId) {
        adsEnabled = AppUtils.checkAdClickSafety(getApplicationContext(), System.currentTimeMillis());
        if (!adsEnabled) {
            //広告を抑制する
            return;
        }

        int gdprStatus = GdprPrefs.getGdprAdStatus(getApplicationContext());
        if (gdprStatus == -10) {
            //GDPR 非広告
            return;
        }

        adView.setAdUnitId(unitId);
        adView.setAdSize(buildAdSize());

        final AdRequest.Builder builder;
        if (gdprStatus == 10) {
            //GDPR 広告許可
            builder = new AdRequest.Builder();
        } else {
            //GDPR 許可なし : Non-personalized(非パーソナライズ)
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        final AdRequest adRequest = builder.build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            // If adsEnabled was turned off while the ad was open, the banner is torn down here.
            // adView is nulled, so onDestroy later skips destroy().
            @Override
            public void onAdClosed() {
                //ユーザーが広告の結果を閉じて、ユーザーが広告を使う前にアプリに戻る直前に呼び出されます。
                //広告を閉じた時の処理
                if (!adsEnabled) {
                    if (adView != null) {
                        adView.removeAllViews();
                        adView = null;
                    }
                    bannerParent.removeAllViews();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdOpened() {
                // adsEnabled first takes the result of AppUtils.updateAdClickTimes and is then
                // forced false once the count reaches the resource limit. For example, with a
                // limit of 3, the third opening disables it, and closing that ad removes the
                // banner.
                adOpenCount++;
                adsEnabled = AppUtils.updateAdClickTimes(getApplicationContext(), System.currentTimeMillis());
                if (adOpenCount >= getResources().getInteger(R.integer.admob_limit_number_each)) {
                    adsEnabled = false;
                }
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Uses the Material dialog theme on API 21 and above and DeviceDefault below. "Rate now" and
     * "never" both store false under set_ask_ratings, and "rate now" also opens the store page.
     * "Later" has no listener and leaves the stored setting unchanged.
     */
    private void showRateDialog() {
        //評価ダイヤログを開く
        AlertDialog.Builder aler;
        if (Build.VERSION.SDK_INT >= 21) {
            aler = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog));
        } else {
            aler = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        }
        aler.setTitle(getString(R.string.dialog_ask_rate_title));
        aler.setMessage(getString(R.string.dialog_ask_rate_text1));

        //「ストアで評価する」が押された場合
        aler.setPositiveButton(getString(R.string.dialog_ask_rate_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAskRatingsPreference(false);
                openMarketPage();
            }
        });
        //「また後で」が押された場合
        aler.setNeutralButton(getString(R.string.dialog_ask_rate_later), null);
        //「今後表示しない」が押された場合
        aler.setNegativeButton(getString(R.string.dialog_ask_rate_never), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAskRatingsPreference(false);
            }
        });
        aler.create();
        aler.show();
    }

    /**
     * Lists every activity that accepts the share intent and starts the first one whose class name
     * contains appName, for example ".twitter.". If starting that activity throws, the loop keeps
     * trying later matches. The toast appears when nothing matches or every attempt failed.
     */
    private void shareToApp(String appName) {
        Intent appSend = new Intent(Intent.ACTION_SEND);
        appSend = addShareExtras(appSend);

        int flag = 0;
        // On API 23 and above, MATCH_ALL keeps the query from being limited to activities in the
        // default category. Older versions use MATCH_DEFAULT_ONLY.
        if (Build.VERSION.SDK_INT >= 23) {
            flag = PackageManager.MATCH_ALL;//Android6.0以上で指定する
        } else {
            flag = PackageManager.MATCH_DEFAULT_ONLY;
        }
        //インストールされているアプリのリストを取得
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(appSend, flag);
        int lp = resInfo.size();
        String pName = null;
        boolean finded = false;
        for (int i = 0; i < lp; i++) {
            ResolveInfo info = resInfo.get(i);
            pName = info.activityInfo.name;
            // Matches on the activity class name, not the package name. This is why the fragments
            // passed in carry dots on both sides.
            if (pName.contains(appName)) {
                finded = true;
                ActivityInfo activityInfo = info.activityInfo;
                appSend.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                try {
                    startActivity(appSend);
                    break;
                } catch (Exception e) {
                    finded = false;
                }
            }
        }

        if (!finded) {
            //該当アプリが見つからなかった時の処理
            AppUtils.showToast(getApplicationContext(), getString(R.string.instorllapp));
        }
    }

    /**
     * Sets the placeholder's height to the banner height from AppUtils scaled by density, for
     * example 50 × 2.0 = 100 px. It then adds a new AdView to the container and requests an ad.
     */
    private void setupBanner(RelativeLayout bannerSpace, RelativeLayout bannerParent, String unitId) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = (int) (AppUtils.getBannerAreaHeight(getApplicationContext()) * metrics.density);
        ViewGroup.LayoutParams psp = bannerSpace.getLayoutParams();
        psp.height = height;
        bannerSpace.setLayoutParams(psp);
        adView = new AdView(this);
        bannerParent.addView(adView);
        loadAd(bannerParent, unitId);
    }

    /**
     * Uses apply(), so the write completes in the background. Any exception is ignored.
     */
    private void saveAskRatingsPreference(Boolean value) {
        //評価ダイヤログの表示設定を保存する
        try {
            Context context = getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(getString(R.string.set_ask_ratings), value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    private Intent addShareExtras(Intent targetIntent) {
        //共用投稿するインテントを拡張する
        targetIntent.setType("text/plain");
        targetIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name_to_send));

        targetIntent.setType("image/*");
        targetIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//このインテントは読み取り権限を有効にする必要があります。
        targetIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//このインテントは、書き込み権限を有効にする必要があります。
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return targetIntent;
    }

    /**
     * Reads the stored count, defaulting to 0, and writes it back plus one, so 4 becomes 5. Errors
     * are ignored and the count is left as it was.
     */
    private void incrementSavedCount() {
        //画像を保存したカウントを設定に書き込み
        try {
            Context context = getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            int prevValue = sp.getInt(getString(R.string.set_saved_count), 0);
            editor.putInt(getString(R.string.set_saved_count), prevValue + 1);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike shareToApp, this goes through the system chooser titled with the "more" string. The
     * text extra reads "by <app name> (Android App)". A toast reports a failure to start the
     * chooser.
     */
    private void shareImage() {
        //画像を他アプリのシェア
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "by " + getString(R.string.app_name_to_send) + " (Android App)");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//このインテントは読み取り権限を有効にする必要があります。
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//このインテントは、書き込み権限を有効にする必要があります。
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.more)));
        } catch (Exception e) {
            AppUtils.showToast(getApplicationContext(), getString(R.string.sendError));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // The top buttons set RESULT_OK with an empty intent so the caller can tell them from
            // the back buttons. Those finish with the default RESULT_CANCELED.
            case R.id.save_to_top:
            case R.id.saved_top_t :
                intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.save_back:
            case R.id.saved_back_t :
                finish();
                break;
            case R.id.save_twitter:
                shareToApp(".twitter.");
                break;
            case R.id.save_face:
                shareToApp(".facebook.");
                break;
            case R.id.save_line:
                shareToApp(".line.");
                break;
            case R.id.save_insta:
                shareToApp(".instagram.");
                break;
            case R.id.save_more:
                shareImage();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);

        Bundle extra = getIntent().getExtras();
        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        // SEND_IMAGE_URI supplies the URI used by every share path.
        imageUri = extra.getString("SEND_IMAGE_URI");
        // The extra key is read exactly as spelled, and the value defaults to false when the extra
        // is absent.
        askRatingOnStart = getIntent().getBooleanExtra("SEND_AKE_RATING", false);

        //画像を保存したカウントを設定に書き込み
        incrementSavedCount();

        if (askRatingOnStart) {
            showRateDialog();
        }

        // The banner is set up before the listeners, using the ad_save_banner_id unit.
        setupBanner((RelativeLayout) findViewById(R.id.save_ads_space), (RelativeLayout) findViewById(R.id.ad_view_container), getString(R.string.ad_save_banner_id));
        setClickListeners();
    }

    @Override
    protected void onDestroy() {
        // adView can already be null if onAdClosed removed the banner.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes like the back buttons, without setting a result. Other keys return false
        // and are left unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
