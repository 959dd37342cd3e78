/*
 * Top screen that sends the user to image selection, the camera or the info screen, and shows a
 * banner ad above an embedded image-grid fragment. The camera path starts with a click, then a
 * runtime permission check on API 23 and above. launchCamera then creates a DCIM file and its URI.
 * onActivityResult with code 10002 resolves the image URI, stores it in shared preferences under
 * set_img_uri, opens ACrop and finishes this screen. photoFile and cameraImageUri are kept in the
 * saved instance state because the camera result can reach a recreated instance. On API 23 and
 * above, lacking write-storage permission sends the user to APrepare instead.
 */
package jp.co.calleren.android.app.quick;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;

public class ATop extends AppCompatActivity implements View.OnClickListener {
    //トップ画面で選択画面やカメラを呼び出す

    private AdView adView;
    /**
     * Holds the URI handed to the camera: a FileProvider URI on API 24 and above, or a file URI
     * below that. It is the fallback when photoFile cannot give a URI, and it is deleted when a
     * 10001 request is cancelled.
     */
    private Uri cameraImageUri;
    private boolean adsEnabled = true;
    private int adOpenCount = 0;
    /**
     * Gates launchCamera. It is set true just before launching and false on denial.
     */
    private boolean cameraPermitted = false;
    /**
     * Decides whether the select buttons open ImageGridActivity or APrepare. Below API 23 onCreate
     * sets it true unconditionally.
     */
    private boolean storagePermitted = false;
    /**
     * File the camera writes to. It is set in launchCamera and kept for a recreated instance.
     */
    private File photoFile = null;
    private boolean layoutPending = true;//ViewにレイアウトやHeightが未反映ならtrue
    /**
     * Static handle to the last created top screen. Its onDestroy finishes it and clears it.
     */
    public static Activity currentActivity = null;

    /**
     * Starts ACrop and finishes this screen, so the top screen does not stay in the back stack.
     */
    private void openCropScreen() {
        //トリミング画面を開いて、自分の画面を閉じる
        Intent intent = new Intent(this.getApplicationContext(), ACrop.class);
        startActivity(intent);
        finish();
    }

    /**
     * Only API 21 and above has Window.setStatusBarColor, so the call is guarded.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyStatusBarColor() {
        //ステータスバーの色変更
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            int statusColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            window.setStatusBarColor(statusColor);
        }
    }

    /**
     * Launches the camera directly when the permission is granted. Otherwise it asks, and
     * onRequestPermissionsResult launches the camera on grant.
     */
    private void checkCameraPermission() {
        //カメラの使用権限を確認
        int permission = PermissionChecker.checkSelfPermission(ATop.this, Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            cameraPermitted = true;
            launchCamera();
        }

    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, which onCreate and the select buttons use to choose
     * between the grid and APrepare.
     */
    private boolean hasStoragePermission() {
        int p = PermissionChecker.checkSelfPermission(ATop.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (p == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private AdSize buildAdSize() {
        int adWidthPx = AppUtils.getScreenWidth(this);
        int adWidthDp = (int) (adWidthPx / getResources().getDisplayMetrics().density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);
    }

    private void setClickListeners() {
        //クリックされて選択画面に遷移
        findViewById(R.id.topicon).setOnClickListener(this);
        findViewById(R.id.top_txt_to_select).setOnClickListener(this);
        findViewById(R.id.top_img_to_select).setOnClickListener(this);

        //クリックされてカメラ画面に遷移
        findViewById(R.id.top_txt_to_camera).setOnClickListener(this);
        findViewById(R.id.top_img_to_camera).setOnClickListener(this);

        //クリックされて情報画面に遷移
        findViewById(R.id.top_txt_to_info).setOnClickListener(this);
        findViewById(R.id.top_img_to_info).setOnClickListener(this);
    }

    /**
     * Names the file after the current millisecond count plus ".jpg" inside the public DCIM
     * directory. On API 24 and above the path is wrapped through the "<package>.provider"
     * FileProvider authority because file URIs cannot be passed to another app there.
     */
    private void launchCamera() {
        //カメラを起動
        if (cameraPermitted == false) {
            return;
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File dCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        photoFile = new File(dCIM, fileName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", photoFile);
        } else {
            cameraImageUri = Uri.fromFile(photoFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Request code 10002 is matched in onActivityResult, which turns photoFile into the image
        // URI.
        startActivityForResult(intent, 10002);
    }


    private void openImageGrid() {
        //画像選択画面に移動して自分の画面を閉じる
        Intent intent = new Intent(this.getApplicationContext(), ImageGridActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens this app's details page in system settings. Request code 2222 has no case in
     * onActivityResult, so nothing happens on return.
     */
    private void openAppSettings() {
        Intent settingIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(settingIntent, 2222);
    }

    /**
     * Same flow as the save screen: it returns early when the click-safety check fails or the GDPR
     * status is -10. Status 10 sends a plain request, and any other status sends a
     * non-personalized request with npa=1.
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
                // The count is per instance. adsEnabled takes the AppUtils result and is forced
                // false once the count reaches admob_limit_number_each.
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
     * Both branches send the same request with code 1004. The rationale value is only used again
     * after the user answers.
     */
    private void requestCameraPermission() {
        //カメラの使用権限を要求する
        boolean showing = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        String[] permissionArray = new String[]{Manifest.permission.CAMERA};
        if (showing == true) {
            ActivityCompat.requestPermissions(this, permissionArray, 1004);
        } else {
            ActivityCompat.requestPermissions(this, permissionArray, 1004);
        }

    }

    /**
     * Starts APrepare with the application context and finishes this screen.
     */
    private void openPrepareScreen() {
        //インテントで初期化画面に移動して自分を閉じる
        Intent intent = new Intent(getApplicationContext(), APrepare.class);
        startActivity(intent);
        finish();
    }

    /**
     * The banner height from AppUtils is in dp and multiplied by density, for example 50 × 3.0 =
     * 150 px. A new AdView is then added to the container and an ad requested.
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
     * Shown when the camera was denied with no rationale to show. "Settings" opens this app's
     * details page, and "back" just dismisses the dialog.
     */
    private void showPermissionDeniedDialog() {
        //パーミッションを永久拒否した時の説明ダイヤログ表示

        AlertDialog.Builder aler;
        if (Build.VERSION.SDK_INT >= 21) {
            aler = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog));
        } else {
            aler = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        }

        aler.setTitle(getString(R.string.per_camera_ever_deny_title));
        aler.setMessage(getString(R.string.per_camera_ever_deny_massage));

        //「設定する」が押された場合
        aler.setPositiveButton(getString(R.string.per_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        //「戻る」が押された場合
        aler.setNeutralButton(getString(R.string.back), null);

        aler.create();
        aler.show();

    }

    /**
     * Reads the measured size of the root layout. If either side is 0 because layout has not
     * happened yet, AppUtils.saveDisplaySize is used instead. Clearing layoutPending makes onPause
     * do this only once per instance.
     */
    private void saveLayoutSize() {
        //画面サイズを確認する
        int dispWidth, dispHeight;

        RelativeLayout activityTop = (RelativeLayout) findViewById(R.id.activity_atop);
        dispWidth = activityTop.getWidth();
        dispHeight = activityTop.getHeight();
        if (dispHeight > 0 && dispWidth > 0) {
            //画面サイズを保存する
            AppUtils.saveDisplayInfo(getApplicationContext(), dispWidth, dispHeight);
        } else {
            //レイアウトのサイズが取れない場合
            AppUtils.saveDisplaySize(this);
        }

        layoutPending = false;
    }

    /**
     * Uses commit(), so the value is written before openCropScreen starts the next screen. A null
     * URI or any other exception is swallowed and nothing is stored.
     */
    private void saveImageUri(Uri imageUri) {
        //表示する画像のUri(string型を設定に書き込み)
        try {
            Context context = getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            String key = getResources().getString(R.string.set_img_uri);
            editor.putString(key, imageUri.toString());
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Adds an ImageGridFragment in top-mode only when no fragment tagged "ATop" is found. It
     * passes bucket -1, an empty bucket name, image id 0 and source 0. Exceptions are swallowed,
     * and the screen stays without the grid.
     */
    private void showTopFragment() {
        //初期画面表示
        try {
            if (getSupportFragmentManager().findFragmentByTag("ATop") == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                int bucketId = -1;
                String bucketName = "";
                boolean onTop = true;
                int imageId = 0;
                int fromActivity = 0;
                Fragment selFg = ImageGridFragment.newInstance(bucketId, bucketName, onTop, imageId, fromActivity);
                transaction.replace(R.id.top_fragment, selFg);
                transaction.commit();
            }
        } catch (Exception e) {
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 10001 and 10002 share one path. On RESULT_OK, 10001 takes the returned data URI,
        // or cameraImageUri when no data came back. 10002 prefers a file URI built from photoFile
        // and falls back to cameraImageUri. A non-empty result is saved and ACrop opened; an empty
        // one gives an error toast.
        switch (requestCode) {
            case 10001:
            case 10002: //カメラ
                if (resultCode == RESULT_OK) {
                    //カメラで撮影したり選択画面で中心となる画像を選び終わった
                    //ACropの呼び出しは必ずresultCode == RESULT_OK で呼ぶように設定してある。
                    if (resultCode != Activity.RESULT_CANCELED) {
                        // Starts as an empty URI so that a case setting nothing is caught by the
                        // emptiness check below.
                        Uri imageUri = Uri.parse("");
                        if (requestCode == 10001) {
                            if (data == null) {
                                imageUri = cameraImageUri;
                            } else {
                                imageUri = data.getData();
                            }
                        } else if (requestCode == 10002) {
                            // With no photoFile, Uri.fromFile throws. Both that case and an empty
                            // result fall back to cameraImageUri.
                            try {
                                imageUri = Uri.fromFile(photoFile);
                            } catch (Exception e) {
                                imageUri = cameraImageUri;
                            }
                            if (imageUri == null || imageUri.toString().equals("") || imageUri.toString().isEmpty()) {
                                imageUri = cameraImageUri;
                            }
                        }
                        if (imageUri != null && !imageUri.toString().equals("") && !imageUri.toString().isEmpty()) {
                            //Uriを設定に保存しておく
                            saveImageUri(imageUri);
                            //処理を実行して自分の画面を閉じる
                            openCropScreen();
                        } else {
                            //エラーが発生した場合
                            AppUtils.showToast(getApplicationContext(), getString(R.string.error_get_camera_img));
                        }
                    }
                } else {
                    // On a non-OK result, 10001 deletes the pending cameraImageUri through the
                    // content resolver, and 10002 leaves the file alone. Both then clear
                    // cameraImageUri, except that 10001 returns early when it is already null.
                    if (requestCode == 10001) {
                        //選択ファイルキャンセル
                        if (cameraImageUri == null) {
                            return;
                        }
                        getContentResolver().delete(cameraImageUri, null, null);
                    } else if (requestCode == 10002) {
                    } else {
                        return;
                    }
                    cameraImageUri = null;
                }
                break;
            // Any result from the info screen other than RESULT_OK, including leaving it with
            // Back, also finishes this screen.
            case 10003: //情報表示
                if (resultCode == RESULT_OK) {
                    //処理しない
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        Intent intent;
        switch (vid) {
            case R.id.topicon:
            case R.id.top_txt_to_select:
            case R.id.top_img_to_select:
                if (storagePermitted) {
                    //画像選択画面を開く
                    openImageGrid();
                } else {
                    openPrepareScreen();
                }
                break;
            case R.id.top_txt_to_camera:
            case R.id.top_img_to_camera:
                //カメラを起動する
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission();
                } else {
                    cameraPermitted = true;
                    launchCamera();
                }
                break;
            case R.id.top_txt_to_info:
            case R.id.top_img_to_info:
                //情報画面を開く
                intent = new Intent(this.getApplicationContext(), AInfo.class);
                startActivityForResult(intent, 10003);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atop);
        applyStatusBarColor();
        // Restores the camera target so that a result delivered to a recreated instance still
        // finds the photo.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photo_file");
            cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
        }

        // Without storage permission on API 23 and above, APrepare is opened and this instance
        // finishes. The banner, listeners and fragment below are still set up on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storagePermitted = hasStoragePermission();
            if (storagePermitted == false) {
                openPrepareScreen();
            }
        } else {
            cameraPermitted = true;
            storagePermitted = true;
        }

        setupBanner((RelativeLayout) findViewById(R.id.top_ads_space), (RelativeLayout) findViewById(R.id.ad_view_container), getString(R.string.ad_top_banner_id));
        setClickListeners();
        showTopFragment();
        // Published after setup. onDestroy clears it only while it still points at this instance.
        currentActivity = ATop.this;

    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Finishes and clears the handle only while it still names this screen, not a newer one.
        if (currentActivity == ATop.this) {
            currentActivity.finish();
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be writing when this instance is recreated.
        outState.putSerializable("photo_file", photoFile);
        outState.putParcelable("camera_image_uri", cameraImageUri);
    }

    @Override
    protected void onPause() {
        // Saves the layout size at the first pause, by which time the root layout has normally
        // been measured.
        if (layoutPending == true) {
            saveLayoutSize();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults == null) {
            return;
        }
        if (grantResults.length <= 0) {
            return;
        }
        if (requestCode == 1004) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // カメラが使えるので、カメラを起動する
                // 許可された
                cameraPermitted = true;
                launchCamera();
            } else {
                //拒否された時
                cameraPermitted = false;
                boolean showing = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                if (showing == true) {
                    //拒否されたけど、永遠に拒否すると設定した訳ではない場合
                    AppUtils.showToast(getApplicationContext(), getString(R.string.per_camera_deny_massage));
                } else {
                    //拒否されて、以降このアプリでは表示しない設定にした
                    showPermissionDeniedDialog();
                }
            }

            // Re-checks the real permission after a reported grant. If the system does not report
            // CAMERA as granted, the flag is reset and the denial toast shown.
            if (cameraPermitted == true) {
                final int permission = PermissionChecker.checkSelfPermission(ATop.this, Manifest.permission.CAMERA);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    cameraPermitted = false;
                    AppUtils.showToast(getApplicationContext(), getString(R.string.per_camera_deny_massage));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
