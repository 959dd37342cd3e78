/*
 * Crop screen: it shows an image in a CropView inside a resizable layout, lets the user pick an
 * aspect ratio, then saves the crop settings and opens AEdit. onCreate reads the last image Uri
 * from the default SharedPreferences; if one is stored, restoreImage shows it, and if not,
 * pickImage starts a system picker whose result comes back through onActivityResult into
 * loadImage, which also stores the Uri. Icon and text buttons both route through onClick to
 * CropView.setCropAspect and selectAspectButton. A bottom banner ad loads only when the
 * click-safety check and the GDPR status allow it. Leaving for the top screen or the editor first
 * finishes earlier activities chosen by the "from_activity" extra.
 */
package jp.co.calleren.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class ACrop extends Activity implements View.OnClickListener {

	/**
	 * Null until loadImage or restoreImage creates it. Handlers check it before use, and the enter
	 * button does nothing while it is null.
	 */
	private CropView cropView;
	/**
	 * Holds the CropView and is resized to the CropView's width and height so the crop area
	 * matches the image.
	 */
	private RelativeLayout cropLayout;
	/**
	 * Icon id currently tinted as selected. It is 0 until the first selectAspectButton call.
	 */
	private int selectedAspectId;
	/**
	 * Read from preferences once in onCreate. onRestart tests it with BitmapLoader.isSelected.
	 */
	private Uri imageUri;

	private AdView adView;
	/**
	 * Recomputed by loadAd and on every ad open. Once it is false, closing an opened ad removes
	 * the banner.
	 */
	private boolean adAllowed = true;
	/**
	 * Ad opens counted for this activity instance only, compared with the admob_limit_number_each
	 * integer resource.
	 */
	private int adOpenCount = 0;
	
	/**
	 * Value 0 or 1 chooses which earlier activities closeSourceActivities finishes. Any other
	 * value closes none.
	 */
	private int fromActivity = 0;

	/**
	 * Set after a picker result is loaded so the next onRestart skips its top-screen check once.
	 * onRestart then clears it.
	 */
	private boolean returnedFromPicker = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ビュー初期化
		setContentView(R.layout.activity_acrop);

		// フルスクリーンに対応
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On API 30 and above the status bar is hidden through the insets controller. Older
			// versions use the fullscreen window flag.
			WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.statusBars());
			}
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// 初期化
		imageUri = null;
		// ビューに入るパーツのセッティング
		setupViews();
		// 下部に広告表示
		RelativeLayout aDBannerSpace = (RelativeLayout) findViewById(R.id.crop_ads_space);
		RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.ad_view_container);
		// The banner is set up before any image work, so a picker launch or load failure below
		// does not stop the ad.
		setupBanner(aDBannerSpace, adContainer, getString(R.string.ad_crop_banner_id));
		// 呼び出し元インテントからデータを取る
		Intent intent;
		
		try {
			intent = getIntent();
			// When the extra is absent this gives -1, which matches neither branch of
			// closeSourceActivities.
			fromActivity = intent.getIntExtra("from_activity", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 基本設定
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// 前選択画像があるか
		try {
			// The default is the "no uri" sentinel string, so the check below can tell that
			// nothing was stored. If parsing throws, imageUri stays null and the picker opens.
			imageUri = Uri.parse(settings.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
		} catch (Exception e) {
		}

		if (imageUri != null && !imageUri.toString().equals(getString(R.string.setvalue_no_uri))) {
			// 前選択画像がまだはいっているなら読み込む
			restoreImage();
		} else {
			// 前選択画像がないならピックアップ
			pickImage();
		}
	}

	/**
	 * アクティビティのライフサイクルが終了する直前に呼ばれる。<br>
	 * 各種resourceのrecycling。<br>
	 */
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		if (cropView != null) {
			cropView.release();
			cropView = null;
		}

		// Remove from crop layout
		cropLayout.removeAllViews();
		cropLayout = null;

		try {
			releaseView(findViewById(R.id.activity_crop));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// ガベージコレクションの依頼
		System.gc();

		super.onDestroy();
	}

	/**
	 * Walks the view tree depth-first from the given root. It clears image drawables, backgrounds
	 * and click, long-click and key listeners on every node so the views stop referring to
	 * drawables and to this activity.
	 */
	private void releaseView(View mView) {
		if (mView instanceof ImageView) {
			ImageView imageView = (ImageView) mView;
			imageView.setImageDrawable(null);
			imageView.setContentDescription(null);
		}
		mView.setBackground(null);
		if (mView instanceof android.view.ViewGroup) {
			android.view.ViewGroup viewGroup = (android.view.ViewGroup) mView;
			int lp = viewGroup.getChildCount();
			for (int i = 0; i < lp; i++) {
				releaseView(viewGroup.getChildAt(i));
			}
		}
		mView.setOnClickListener(null);
		mView.setOnLongClickListener(null);
		mView.setOnKeyListener(null);
	}

	/**
	 * アクティビティが一時停止する時に呼ばれる。<br>
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * アクティビティのライフサイクルが再開される時に呼ばれる。<br>
	 * 選択画像が変わっていないかの確認。<br>
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// 選択でない場合、トップ画面へ
		if (!returnedFromPicker && !BitmapLoader.isSelected(imageUri))
			openTopScreen();
		returnedFromPicker = false;
	}

	/**
	 * アクティビティのライフサイクルが再開した時に呼ばれる。<br>
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 画像をロードする。<br>
	 * 
	 * @param data
	 */
	private void loadImage(Uri data) {

		// A null Uri is ignored with no message and no picker.
		if (data != null) {
			try {

				// If creating the CropView throws, the catch shows a toast and reopens the picker.
				// The user can retry until a load succeeds or they cancel.
				cropView = new CropView(this, data);
				cropLayout.addView(cropView);

				// 画像のサイズにクロップエリアを合わせる
				if (cropView != null) {
					// Before layout these sizes can be 0. onWindowFocusChanged applies the size
					// again later.
					updateCropLayoutSize(cropView.getWidth(), cropView.getHeight());
				}
				// 選択画像を本Activityで有効にする
				saveImageUri(data);

			} catch (Exception e) {
				e.printStackTrace();
				AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
				pickImage();
			}

		}

	}

	/**
	 * Aspect変更ボタン（アイコンとテキスト）両対応。<br>
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Both stay 0 for cancel, enter and unknown ids, so the highlight step at the end is
		// skipped for them.
		int selectedId = 0;
		int selectedTextId = 0;

		switch (v.getId()) {
		case R.id.crop_aspect_free_txt:
		case R.id.crop_aspect_free:
			if (cropView != null) {
				// Each case passes an aspect code: 0 for free, 1 for original, otherwise the
				// ratio's digits joined, e.g. 3:4 as 34 and 9:16 as 916.
				cropView.setCropAspect(0);
				selectedId = R.id.crop_aspect_free;
				selectedTextId = R.id.crop_aspect_free_txt;
			}
			break;
		case R.id.crop_aspect_original_txt:
		case R.id.crop_aspect_original:
			if (cropView != null) {
				cropView.setCropAspect(1);
				selectedId = R.id.crop_aspect_original;
				selectedTextId = R.id.crop_aspect_original_txt;
			}
			break;
		case R.id.crop_aspect_1_1_txt:
		case R.id.crop_aspect_1_1:
			if (cropView != null) {
				cropView.setCropAspect(11);
				selectedId = R.id.crop_aspect_1_1;
				selectedTextId = R.id.crop_aspect_1_1_txt;
			}
			break;
		case R.id.crop_aspect_3_4_txt:
		case R.id.crop_aspect_3_4:
			if (cropView != null) {
				cropView.setCropAspect(34);
				selectedId = R.id.crop_aspect_3_4;
				selectedTextId = R.id.crop_aspect_3_4_txt;
			}
			break;
		case R.id.crop_aspect_4_3_txt:
		case R.id.crop_aspect_4_3:
			if (cropView != null) {
				cropView.setCropAspect(43);
				selectedId = R.id.crop_aspect_4_3;
				selectedTextId = R.id.crop_aspect_4_3_txt;
			}
			break;
		case R.id.crop_aspect_4_5_txt:
		case R.id.crop_aspect_4_5:
			if (cropView != null) {
				cropView.setCropAspect(45);
				selectedId = R.id.crop_aspect_4_5;
				selectedTextId = R.id.crop_aspect_4_5_txt;
			}
			break;
		case R.id.crop_aspect_5_4_txt:
		case R.id.crop_aspect_5_4:
			if (cropView != null) {
				cropView.setCropAspect(54);
				selectedId = R.id.crop_aspect_5_4;
				selectedTextId = R.id.crop_aspect_5_4_txt;
			}
			break;
		case R.id.crop_aspect_2_3_txt:
		case R.id.crop_aspect_2_3:
			if (cropView != null) {
				cropView.setCropAspect(23);
				selectedId = R.id.crop_aspect_2_3;
				selectedTextId = R.id.crop_aspect_2_3_txt;
			}
			break;
		case R.id.crop_aspect_3_2_txt:
		case R.id.crop_aspect_3_2:
			if (cropView != null) {
				cropView.setCropAspect(32);
				selectedId = R.id.crop_aspect_3_2;
				selectedTextId = R.id.crop_aspect_3_2_txt;
			}
			break;
		case R.id.crop_aspect_9_16_txt:
		case R.id.crop_aspect_9_16:
			if (cropView != null) {
				cropView.setCropAspect(916);
				selectedId = R.id.crop_aspect_9_16;
				selectedTextId = R.id.crop_aspect_9_16_txt;
			}
			break;
		case R.id.crop_aspect_16_9_txt:
		case R.id.crop_aspect_16_9:
			if (cropView != null) {
				cropView.setCropAspect(169);
				selectedId = R.id.crop_aspect_16_9;
				selectedTextId = R.id.crop_aspect_16_9_txt;
			}
			break;
		case R.id.crop_aspect_1_2_txt:
		case R.id.crop_aspect_1_2:
			if (cropView != null) {
				cropView.setCropAspect(12);
				selectedId = R.id.crop_aspect_1_2;
				selectedTextId = R.id.crop_aspect_1_2_txt;
			}
			break;
		case R.id.crop_aspect_2_1_txt:
		case R.id.crop_aspect_2_1:
			if (cropView != null) {
				cropView.setCropAspect(21);
				selectedId = R.id.crop_aspect_2_1;
				selectedTextId = R.id.crop_aspect_2_1_txt;
			}
			break;
		case R.id.crop_image_cancel:
			// Cancel
			finish();
			break;
		case R.id.crop_image_enter:			
			// Enter does nothing until an image has been loaded.
			if (cropView == null)
				return;

			openEditor();
			
			break;
		default:
			break;
		}
		if (selectedId != 0 && selectedTextId != 0)
			selectAspectButton(selectedId, selectedTextId);
	}

	/**
	 * 画像が読み込めていなければトップ画面へ戻る。
	 */
	public void checkImageLoaded() {
		if (!imageLoaded) {
			AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_top));
			openTopScreen();
		}
	}

	boolean imageLoaded = false;

	/**
	 * 画像選択画面からの戻り。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// 111 comes from the ACTION_PICK branch of pickImage and 112 from the ACTION_OPEN_DOCUMENT
		// branch. Both are handled the same way.
		case 111:
		case 112:

			if (resultCode == RESULT_OK && data != null) {

				Uri uri;
				if (data.getData() != null) {
					uri = data.getData();
					// The document picker's grant is kept, so the stored Uri stays readable when
					// the app starts again.
					try {
						// A SecurityException, thrown when this grant cannot be persisted, is
						// ignored and the image still loads.
						getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} catch (SecurityException e) {
					}
				} else {
					// データが入っていない場合は保存済みのUriを使う
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// With no stored selection the Uri is null, which shows the error dialog.
					uri = Uri.parse(settings.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
					if (!BitmapLoader.isSelected(uri)) uri = null;
				}

				if (uri != null) {
					loadImage(uri);
					// 選択画面から戻ってきたことを記録
					returnedFromPicker = true;
				} else {
					// 予期せぬエラーの処理に入ってしまった場合
					showPickErrorDialog();
				}

			} else if (resultCode == RESULT_CANCELED && cropView == null) {
				openTopScreen();
			}
			break;

		default:
			break;
		}
	}

	private void openTopScreen() {
		// Earlier activities are finished first so the new top screen does not stack on top of
		// them. The "CALL_TOP" extra is passed, and this activity finishes after the start.
		closeSourceActivities();
		
		Intent intent = new Intent(getApplicationContext(), ATop.class);
		intent.putExtra("CALL_TOP", true);
		startActivity(intent);
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (cropView != null) {
			// Repeats the size match from loadImage now that the window has focus and the CropView
			// may have its laid-out size. It also covers restoreImage, which never sizes the
			// layout itself.
			updateCropLayoutSize(cropView.getWidth(), cropView.getHeight());
		}
	}

	public void updateCropLayoutSize(int width, int height) {
		// Reuses the existing layout params so only width and height change. setLayoutParams is
		// what makes the new size take effect.
		ViewGroup.LayoutParams layoutParam = cropLayout.getLayoutParams();
		// 画像のサイズにクロップエリアを合わせる
		layoutParam.width = width;
		layoutParam.height = height;
		cropLayout.setLayoutParams(layoutParam);
		// 画像を中央にする
		cropLayout.setGravity(Gravity.CENTER);
	}

	private void setupViews() {
		cropLayout = (RelativeLayout) findViewById(R.id.crop_image_layout);
		findViewById(R.id.crop_image_enter).setOnClickListener(this);
		findViewById(R.id.crop_image_cancel).setOnClickListener(this);
		findViewById(R.id.crop_aspect_free).setOnClickListener(this);
		findViewById(R.id.crop_aspect_original).setOnClickListener(this);
		findViewById(R.id.crop_aspect_1_1).setOnClickListener(this);
		findViewById(R.id.crop_aspect_3_4).setOnClickListener(this);
		findViewById(R.id.crop_aspect_4_3).setOnClickListener(this);
		findViewById(R.id.crop_aspect_4_5).setOnClickListener(this);
		findViewById(R.id.crop_aspect_5_4).setOnClickListener(this);
		findViewById(R.id.crop_aspect_2_3).setOnClickListener(this);
		findViewById(R.id.crop_aspect_3_2).setOnClickListener(this);
		findViewById(R.id.crop_aspect_9_16).setOnClickListener(this);
		findViewById(R.id.crop_aspect_16_9).setOnClickListener(this);
		findViewById(R.id.crop_aspect_1_2).setOnClickListener(this);
		findViewById(R.id.crop_aspect_2_1).setOnClickListener(this);

		findViewById(R.id.crop_aspect_free_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_original_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_1_1_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_3_4_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_4_3_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_4_5_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_5_4_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_2_3_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_3_2_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_9_16_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_16_9_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_1_2_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_2_1_txt).setOnClickListener(this);
		// Free is highlighted at startup. Because selectedAspectId is still 0, clearing the old
		// highlight finds no view.
		selectAspectButton(R.id.crop_aspect_free, R.id.crop_aspect_free_txt);

	}

	private void setupBanner(final RelativeLayout adSpace, final RelativeLayout adContainer, String adUnitId) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// The banner height is multiplied by the display density to get pixels, e.g. 50 × 2.0
		// gives 100 px, reserving that space even when no ad loads.
		int adSpaceSize = (int) (AppUtils.getBannerAreaHeight(getApplicationContext()) * displayMetrics.density);
		ViewGroup.LayoutParams layoutParam = adSpace.getLayoutParams();
		layoutParam.height = adSpaceSize;
		adSpace.setLayoutParams(layoutParam);

		adView = new AdView(this);
		adContainer.addView(adView);

		loadAd(adContainer, adUnitId);
	}

	// 広告の読み込み
	private void loadAd(final RelativeLayout adContainer, String adUnitId) {

		// Asks AppUtils with the current time whether an ad may be shown. If not, the container
		// stays empty but the space stays reserved.
		adAllowed = AppUtils.checkAdClickSafety(
				getApplicationContext(), 
				System.currentTimeMillis()
				);
		if(!adAllowed) return;
		
		int gdprStatus = GdprPrefs.getGdprAdStatus(getApplicationContext());
		
		// A GDPR status of -10 shows no ad. Status 10 gets a personalized request, and any other
		// status sends npa=1 through the AdMob adapter extras.
		if(gdprStatus == -10) return;
		
		adView.setAdUnitId(adUnitId);
		adView.setAdSize(getAdSize());

		AdRequest adRequest;
		if(gdprStatus == 10){
			// 同意済みの場合はパーソナライズ広告
			adRequest = new AdRequest.Builder().build();
		}else{
			// NPAの設定
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
		}

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// After the limit is reached, closing the ad removes the banner. adView is set to
				// null so onDestroy skips destroying it.
				if(!adAllowed){
					if(adView!=null){
						adView.removeAllViews();
						adView = null;
					}
					adContainer.removeAllViews();
				}
			}
			
			@Override
			public void onAdOpened() {
				// 開いた回数のカウント
				adOpenCount++;
				
				// The click-time record is updated with the current time and its answer replaces
				// adAllowed.
				adAllowed = AppUtils.updateAdClickTimes(
						getApplicationContext(), 
						System.currentTimeMillis()
						);
				
		    	// With a limit of 3, for example, the third open sets adAllowed to false even if
		    	// the time check allowed it.
		    	if(adOpenCount >= getResources().getInteger(R.integer.admob_limit_number_each)) adAllowed = false;
				
			}
			
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
			}
			
			@Override
			public void onAdClicked() {
			}
		});
		adView.loadAd(adRequest);
	}

	// 広告のサイズ
	private AdSize getAdSize() {
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		float density = outMetrics.density;

		// Screen width in pixels divided by density gives the width in dp, truncated, e.g. 1080 /
		// 2.625 gives 411, for an adaptive anchored banner.
		int adWidth = (int) (AppUtils.getScreenWidth(this) / (density));
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	/**
	 * fromActivity 0 finishes ATop and ImageDetailActivity, and 1 finishes ImageDetailActivity and
	 * ImageGridActivity. Any exception, such as a NullPointerException from a null static
	 * reference, is caught and ignored so the remaining steps still run.
	 */
	private void closeSourceActivities(){
		// 呼び出し元に応じて残っているアクティビティを閉じる
		if(fromActivity==0){
			try{		
				ATop.currentActivity.finish();
			}catch(Exception e){
				e.getMessage();
			}
			try{
				ImageDetailActivity.instance.finish();
			}catch(Exception e){
				e.getMessage();
			}	
		}
		if(fromActivity==1){
			try{
				ImageDetailActivity.instance.finish();
			}catch(Exception e){
				e.getMessage();
			}
			try{
				ImageGridActivity.instance.finish();
			}catch(Exception e){
				e.getMessage();
			}
		}
	}
	
	// クロップ設定の保存と次アクティビティへの遷移
	private void openEditor() {
		// A negative result from saveCropSettings keeps the user on this screen with nothing else
		// done.
		int result = cropView.saveCropSettings();
		if (result >= 0) {

			closeSourceActivities();
			
			Intent intent = new Intent(getApplicationContext(), AEdit.class);
			intent.putExtra("From_ACropActivity_Cropped", true);
			startActivity(intent);
			finish();
		}
	}

	private void selectAspectButton(int id, int textId) {

		// The previous icon loses its tint. A NullPointerException when no view has that id, as on
		// the first call, is ignored.
		try {
			((ImageView) findViewById(selectedAspectId)).clearColorFilter();
		} catch (NullPointerException e) {
		}

		selectedAspectId = id;
		((ImageView) findViewById(id)).setColorFilter(ContextCompat.getColor(this, R.color.crop_selected_color));
	}

	private void saveImageUri(Uri uri) {
		// 選択画像Uriプリファレンス保存

		try {
			Resources res = getResources();
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.edit();
			editor.putString(
					res.getString(R.string.set_img_uri), uri.toString());
			// commit writes synchronously, so the Uri is stored before loadImage returns. Any
			// failure is ignored.
			editor.commit();
		} catch (Exception e2) {
		}
	}

	private void restoreImage() {
		// 保存された画像の復旧
		cropView = new CropView(this, imageUri);
		cropLayout.addView(cropView);

	}

	private void pickImage() {
		// Below API 19 this uses ACTION_PICK with code 111. Otherwise it uses ACTION_OPEN_DOCUMENT
		// with code 112, whose grant onActivityResult tries to persist.
		System.gc();

		Intent intent;
		int pickCode;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// KitKat未満はピッカーを呼び出す
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			pickCode = 111;
		} else {
			intent = new Intent();
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("image/*");
			pickCode = 112;
		}

		startActivityForResult(intent, pickCode);
	}

	/**
	 * 画像読み込み失敗時の再選択ダイアログ<br>
	 */
	private void showPickErrorDialog() {

		AlertDialog.Builder errorDialog;

		// Material dialog theme from API 21, device-default dialog theme before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			errorDialog = new AlertDialog.Builder(new ContextThemeWrapper(
    	            ACrop.this, android.R.style.Theme_Material_Dialog));
		} else {
			errorDialog = new AlertDialog.Builder(new ContextThemeWrapper(
    	            ACrop.this, android.R.style.Theme_DeviceDefault_Dialog));
		}

		errorDialog.setMessage(getString(R.string.error_load_img_for_select));
		// Yes and dismissing with back both reopen the picker, while cancel returns to the top
		// screen. The dialog never leaves the user on an empty crop screen.
		errorDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pickImage();
			}
		});
		errorDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openTopScreen();
			}
		});
		errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pickImage();
			}
		});
		errorDialog.create();
		errorDialog.show();
	}

}
