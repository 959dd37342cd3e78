/*
 * Album picker with two modes held in mode: 1 shows AlbumFragment's bucket list, 2 shows an
 * ImageGridFragment for one bucket, added over the list on the back stack. On a first creation it
 * adds the list and, when the grid flag saved by ImageDetailActivity.saveSettings is set, reopens
 * that bucket's grid at the stored image. On recreation the fragments come back by themselves and
 * mode and title are read from the saved state. The top button and the Back key both step back,
 * from grid to list and from list to ATop, and any exception during first setup replaces this
 * screen with ACrop after resetting the stored image URI.
 */
package jp.co.calleren.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class ImageGridActivity extends FragmentActivity implements AlbumFragment.OnAlbumSelectedListener,
	View.OnClickListener {

/**
 * Set only by restoreLastState; bucketId falls back to its current value, 0 on a fresh instance,
 * when nothing is stored.
 */
private int bucketId;
private String bucketName;

private AdView adView;
private boolean adAllowed = true;
/**
 * Counts ad openings for this screen only and is compared with R.integer.admob_limit_number_each.
 */
private int adOpenCount = 0;

//モード：バケット選択待ち＝１、画像選択待ち＝2
private int mode = 1;

//前回選択していたグリッド画像ID
private int imageId = 0;

/**
 * Set at the end of a successful onCreate; ImageDetailActivity.openEdit finishes it when it was
 * reached with fromActivity 1.
 */
public static Activity instance;

//保存された直前の状態を復元する。
private boolean restoreLastState() {
	boolean gridShown = false;

	try {
	  SharedPreferences pref =
			  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	  //初期値を返す
	  gridShown = pref.getBoolean(
			  getString(R.string.set_last_Grid_set), false);
	  bucketId = pref.getInt(
			  getString(R.string.set_last_BucketId), bucketId);
	  bucketName = pref.getString(
			  getString(R.string.set_last_BucketName), "");
	  imageId = pref.getInt(
			  getString(R.string.set_last_ImageId), 0);
	}
	catch(Exception e){
		e.getMessage();
	}

	return gridShown;
}
    	
	//Crop画面に戻す(URIをリセットする）
	private void resetToCrop() {
		try {
			SharedPreferences pref =
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor e = pref.edit();
			e.putString(getResources().getString(R.string.set_img_uri),
					getResources().getString(R.string.setvalue_no_uri));
			
			e.apply();
		} catch (Exception e) {
			e.getMessage();
		}
		
		Intent intent =
			new Intent(getApplicationContext(), ACrop.class);
		
		startActivity(intent);
		
		finish();
	}

	/**
	 * Same conversion as in ImageDetailActivity: the screen width in pixels divided by density,
	 * truncated to whole dp.
	 */
	private AdSize getAdSize() {
		float density = getResources().getDisplayMetrics().density;
		float adWidthPixels = AppUtils.getScreenWidth(this);

		int adWidth = (int) (adWidthPixels / density);

		 return
					AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
							this, adWidth);
	}

	private void setupToTopButton () {
		findViewById(R.id.album_top_totop).setOnClickListener(this);
	}

	/**
	 * Same limits as the detail screen: the time check, then GDPR status -10 stops with an empty
	 * AdView, 10 asks for a normal ad and any other status for a non-personalized one.
	 */
	private void loadAd(RelativeLayout adContainer, String id) {
		//制限時間以上経過しているかのチェック
		adAllowed =
		AppUtils.checkAdClickSafety(
				getApplicationContext(), System.currentTimeMillis());

		if(adAllowed == false) {
	         return;
		}

		//GDPR状態（-10：広告なし、10：通常の広告、それ以外：非パーソナライズ広告）
		int gdprStatus = GdprPrefs.getGdprAdStatus(this.getApplicationContext());

		if(gdprStatus == -10) return;

		adView.setAdUnitId(id);
        adView.setAdSize(getAdSize());

        // Request a banner ad.
        AdRequest adRequest;
        if(gdprStatus != 10) {
        	//discarding the use of personal information
        	Bundle bundle = new Bundle();
        	bundle.putString("npa", "1");

        	adRequest = new AdRequest.Builder()
        		.addNetworkExtrasBundle(AdMobAdapter.class, bundle)
        		.build();
        } else {
            adRequest = new AdRequest.Builder()
            	.build();
        }


        adView.setAdListener(new AdListener() {
	            @Override
	            public void onAdOpened() {
	            		// Once the count reaches the resource limit, ads stay disallowed no matter
	            		// what updateAdClickTimes returned.
	            		adOpenCount++;
	            		adAllowed = AppUtils.updateAdClickTimes(
	            			getApplicationContext(), System.currentTimeMillis());

	            		if(adOpenCount >= getResources().getInteger(R.integer.admob_limit_number_each)){
	            			adAllowed = false;
	            		}
	            }

				@Override
				public void onAdClicked() {}

				@Override
				public void onAdClosed() {

					// Only after ads are disallowed is the banner removed on close; nulling adView
					// makes onDestroy skip destroy.
					if(adAllowed == false){
	            			if(adView != null) {
	            				adView.removeAllViews();
	            				adView = null;
	            		}
	            			adContainer.removeAllViews();
	            	}
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					super.onAdFailedToLoad(loadAdError);
				}
	       });

	       adView.loadAd(adRequest);
	}

	/**
	 * Converts the banner area height from dp to pixels with the screen density; the AdView is
	 * added before loadAd, which uses it.
	 */
	private void setupAdBanner (RelativeLayout adsSpace, RelativeLayout adContainer, String id) {
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();

		int	height = (int) (AppUtils.getBannerAreaHeight(getApplicationContext()) * outMetrics.density);

		ViewGroup.LayoutParams layoutParams =
				adsSpace.getLayoutParams();

		layoutParams.height = height;
		adsSpace.setLayoutParams(layoutParams);

		//Add code to your ad container layout object to include an AdView
		adView = new AdView(this);
		adContainer.addView(adView);

		loadAd(adContainer, id);
}

/**
 * Pops the grid added by onAlbumSelected or by the restore in onCreate, and clears the grid flag
 * so the next onCreate opens on the list; with an empty back stack the pop does nothing.
 */
public void showBucketList() {
	mode = 1;

	TextView tv = (TextView) findViewById(R.id.album_top_title);
	tv.setText(getString(R.string.select_bucket));

	getSupportFragmentManager().popBackStack();

	//前回開いたモードを変更
	SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	SharedPreferences.Editor e = pref.edit();

	//グリッド表示の状態を解除
	e.putBoolean(getString(R.string.set_last_Grid_set), false);

	//保存
	e.apply();

}

//トップ画面に戻る
public void openTopActivity() {
	 Intent intent = new Intent(getApplicationContext(), ATop.class);
	 startActivity(intent);

	 finish();
}

/**
 * The grid goes on the back stack over AlbumFragment, so showBucketList can pop back to the list.
 */
@Override
public void onAlbumSelected(int selectedBucketId, String title) {
	//一覧表示
	mode = 2;

	//titleに変更
	TextView tv = (TextView) findViewById(R.id.album_top_title);

	tv.setText(title);

	//グリッドフレームを生成
	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	ft.replace(R.id.album_fragment,
			ImageGridFragment.newInstance(selectedBucketId, title, false, 0, 1));
	ft.addToBackStack(null);
	ft.commit();
}

@Override
public void onClick(View v) {
	int vid = v.getId();

	// In both modes only the top button acts, and its meaning depends on mode: leave for ATop from
	// the list, go back to the list from a grid.
	if(mode == 1) {
		if(vid == R.id.album_top_totop) {
			openTopActivity();
		}
	} else if(mode == 2) {
		//バケット一覧画面に戻る
		if(vid == R.id.album_top_totop) {
			showBucketList();
		}
	}
}

@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aalbum);

		//setup Ad
		RelativeLayout adsSpace = (RelativeLayout) findViewById(R.id.album_ads_space);
		RelativeLayout adContainer =
				(RelativeLayout) findViewById(R.id.ad_view_container);

		setupAdBanner(adsSpace, adContainer, getString(R.string.ad_gall_banner_id));

        try {
			// The tagged fragment is missing only on a first creation; after recreation the
			// fragment manager has already restored it together with any grid.
			if (getSupportFragmentManager().findFragmentByTag("ImageGridActivity") == null){
		    AlbumFragment f = new AlbumFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.album_fragment,
                    f, "ImageGridActivity");
			ft.commit();

			//保存された直前の状態を復元する。
			if(restoreLastState() == true){
				//一覧表示
				mode = 2;

				//titleに変更
				TextView tv = (TextView) findViewById(R.id.album_top_title);

				tv.setText(bucketName);

				//グリッドフレームを生成
				FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
				ft2.replace(R.id.album_fragment,
						ImageGridFragment.newInstance(bucketId, bucketName, false, imageId, 1));
				ft2.addToBackStack(null);
				ft2.commit();
			}
         } else if (savedInstanceState != null) {
			// Recreated: the fragments come back by themselves, the mode and title from the state.
			mode = savedInstanceState.getInt("mode", 1);
			((TextView) findViewById(R.id.album_top_title)).setText(savedInstanceState.getString("title"));
         }
		  } catch(Exception e){
			  	//resetToCrop
			  	resetToCrop();
			  	return;
		  }

		   setupToTopButton();
		   instance = this;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
        // The title is saved as shown, whether the bucket list label or a bucket name, and set
        // back as it is on recreation.
        outState.putString("title", ((TextView) findViewById(R.id.album_top_title)).getText().toString());
    }

    @Override
    protected void onDestroy() {
        // adView is null here if the ad listener already removed the banner.
        if (adView != null) {
            adView.destroy();
        }
        try {
	    	// Finishes whatever instance refers to and clears it, so the static field does not
	    	// keep a destroyed activity.
	    	if(instance != null){
	    		instance.finish();
	    	}
        } catch (Exception e) {
            //nothing
        }

        instance = null;
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always reports handled: mode 2 pops to the bucket list and mode 1 leaves for ATop,
		// and any other mode value does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 押したキーがBACKキーだった時のみ、次画面へ移行
			switch(mode){
				case 2:
					showBucketList();
			          break;
				case 1:
					openTopActivity();
					break;
				}

			return true;
		}

		// Keys other than Back are reported as not handled by this screen.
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
