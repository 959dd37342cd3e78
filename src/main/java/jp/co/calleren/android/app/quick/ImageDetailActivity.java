/*
 * Shows the images of AlbumRepository.images full screen in a ViewPager, with a banner ad above
 * and enter, cancel and crop buttons below. onCreate builds the banner, sizes the ImageFetcher
 * from the screen, sets up the pager, reads the intent extras and stores in preferences where the
 * screen was reached from, which ImageGridActivity.restoreLastState reads back. Enter and crop
 * first write the content URI of the page on screen to preferences and then start AEdit or ACrop.
 * Enter finishes the caller and this screen, while crop keeps this screen open and stores it in
 * the static instance field, which onDestroy finishes and clears.
 */
package jp.co.calleren.android.app.quick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * 画像詳細表示画面。下部のボタンで「編集」（AEdit）、「切り抜き」（ACrop）、
 * 「キャンセル」を選ぶ。
 */
public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
        /**
         * Created in onCreate with a target size taken from the screen and handed out through
         * getImageLoader; onPause and onResume pause and resume its work, and onDestroy closes and
         * clears its cache.
         */
        private ImageFetcher imageLoader;
        private ViewPager viewPager;
        private ImagePagerAdapter pagerAdapter;

        /**
         * Filled from the intent extras in onCreate, defaulting to -1 when an extra is missing,
         * and written to preferences by saveSettings only when fromActivity is not 0.
         */
        private int bucketId;
        private String bucketName;
        private int imageId;
        /**
         * 0 and 1 pick which caller openEdit finishes; a missing extra gives -1, which
         * saveSettings treats like 1 because it only tests for 0.
         */
        private int fromActivity;

        /**
         * Set to null by the ad listener once the banner is removed, so onDestroy only destroys a
         * banner that still exists.
         */
        private AdView adView;
        private boolean adAllowed = true;
        /**
         * Counts ad openings during this screen's lifetime only and is compared with
         * R.integer.admob_limit_number_each.
         */
        private int adOpenCount = 0;

      //切り抜き画面を開いたときの自身の参照（終了時にfinishする）
        public static Activity instance;

        /**
         * Turns the screen width from pixels into dp for the adaptive banner, truncating, e.g.
         * 1080 px at density 2.75 gives 392 dp.
         */
        private AdSize getAdSize() {
            float density = getResources().getDisplayMetrics().density;
            float adWidthPixels = AppUtils.getScreenWidth(this);

            int adWidth = (int) (adWidthPixels / density);

             return
                        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                                this, adWidth);
        }

        private void setupButtons() {
            findViewById(R.id.detail_image_enter).setOnClickListener(this);
            findViewById(R.id.detail_image_cancel).setOnClickListener(this);
            findViewById(R.id.detail_image_crop).setOnClickListener(this);
        }

        /**
         * Passes fromActivity on to ACrop and does not finish, so this screen stays under ACrop.
         */
        private void openCrop() {
                Intent intent = new Intent(getApplicationContext(), ACrop.class);
                intent.putExtra("from_activity", fromActivity);
                instance = this;
                startActivity(intent);
        }

        /**
         * Each finish sits in its own try, so a null static reference or a failing finish is
         * swallowed and AEdit still starts.
         */
        private void openEdit() {
                Intent intent = new Intent(getApplicationContext(), AEdit.class);

                //呼元の画面を閉じる
                if(fromActivity == 0) {
                        try {
                                ATop.currentActivity.finish();
                        } catch(Exception e) {
                                e.getMessage();
                        }
                }
                if(fromActivity == 1) {
                        try {
                                ImageGridActivity.instance.finish();
                        } catch(Exception e) {
                                //nothing
                        }
                }

                //Start activity here
                startActivity(intent);
                // Finishing after the start keeps this screen off the back stack, so Back in AEdit
                // does not return here.
                finish();
        }

        /**
         * Runs the limits in order: the time check, then the GDPR status, and only then sets up
         * the request, so either early return leaves the empty AdView from setupAdBanner in place
         * with no request.
         */
        private void loadAd(RelativeLayout adContainer, String id) {
                //制限時間以上経過しているかのチェック
                adAllowed = AppUtils.checkAdClickSafety(
                        getApplicationContext(), System.currentTimeMillis());

                if(adAllowed == false)  return;

                //GDPR状態（-10：広告なし、10：通常の広告、それ以外：非パーソナライズ広告）
                int gdprStatus = GdprPrefs.getGdprAdStatus(this.getApplicationContext());

                if(gdprStatus == -10) return;

                adView.setAdUnitId(id);
                adView.setAdSize(getAdSize());

                // Request a banner ad.
                AdRequest adRequest;
                // Any status other than 10 reaching this point, e.g. 0, sends the npa extra
                // through the AdMob adapter so the ad is non-personalized.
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
                                // Each opening updates the stored click times and takes their
                                // result as the new permission; once the count reaches the
                                // resource limit, e.g. the second opening when the limit is 2, ads
                                // stay disallowed whatever that result was.
                                adOpenCount++;
                                adAllowed = AppUtils.updateAdClickTimes(getApplicationContext(), System.currentTimeMillis());
                                if(adOpenCount >= getResources().getInteger(R.integer.admob_limit_number_each)){
                                        adAllowed = false;
                                }
                        }

                        @Override
                        public void onAdClicked() {}

                        @Override
                        public void onAdClosed() {

                                // The banner is torn down only on close after ads were disallowed,
                                // which keeps the ad that was open on screen until the user leaves
                                // it.
                                if(adAllowed == false) {
                                        if(adView != null) {
                                                // After adView is nulled, the final clear of the
                                                // container still removes the banner view from the
                                                // layout.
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
     * The AdView must be created and added before loadAd, which uses it without a null check; the
     * space is reserved even when no ad is later requested.
     */
    private void setupAdBanner(RelativeLayout adsSpace, RelativeLayout adContainer, String id) {
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        // Converts the banner area height from dp to pixels, e.g. 60 × density 3.0 gives 180 px.
        int height = (int) (AppUtils.getBannerAreaHeight(getApplicationContext()) * outMetrics.density);

        ViewGroup.LayoutParams layoutParams = adsSpace.getLayoutParams();
        layoutParams.height = height;

        adsSpace.setLayoutParams(layoutParams);

        adView = new AdView(this);

        adContainer.addView(adView);

        loadAd(adContainer, id);
    }

    /**
     * Uses the same preference keys that ImageGridActivity.restoreLastState reads, so the album
     * screen can reopen the grid of this bucket at this image.
     */
    private void saveSettings() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = pref.edit();

        if(fromActivity == 0) {
                //写真選択画面から来たことを記録
                e.putBoolean(getString(R.string.set_last_Grid_set), false);
        } else {
                //ピッカー側から来たことを記録
                //アルバム名とIDをローカルパーシスタントに保存
                e.putBoolean(getString(R.string.set_last_Grid_set), true);
                e.putInt(getString(R.string.set_last_BucketId), bucketId);
                e.putString(getString(R.string.set_last_BucketName), bucketName);
                e.putInt(getString(R.string.set_last_ImageId), imageId);
        }

        // apply writes in the background, so the values may not be on disk yet when the next
        // screen starts.
        e.apply();

    }

        /**
         * Builds the MediaStore content URI from the image ID at the pager's current index, e.g.
         * ID 42 gives the external images URI ending in /42, and stores it under the image-URI key
         * that ImageGridActivity.resetToCrop overwrites with its no-URI value.
         */
        private void saveImageUri() {
                String imageUri = "";
                final int index = viewPager.getCurrentItem();
                Uri uri = ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                AlbumRepository
                                .images.get(index).getId());
                imageUri = uri.toString();

                //Save the URI to Local Persistent
                try {
                        Resources res = getResources();
                        SharedPreferences pref =
                                PreferenceManager.getDefaultSharedPreferences(
                                                getApplicationContext());
                        SharedPreferences.Editor e = pref.edit();
                        e.putString(res.getString(
                                        R.string.set_img_uri),
                                        imageUri);
                        e.apply();
                } catch(Exception e) {
                }
        }

        public ImageFetcher getImageLoader() {
            return imageLoader;
        }

        /**
         * The order matters: the banner before the pager, the adapter before setCurrentItem, and
         * the extras before setupButtons and saveSettings, which use fromActivity.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                final int longestSide;
                final ImageCache.CacheParams cacheParams;

                setContentView(R.layout.image_detail_pager);

                //setup Ad
                RelativeLayout adsSpace = (RelativeLayout) findViewById(R.id.detail_ads_space);
                RelativeLayout adContainer =
                        (RelativeLayout) findViewById(R.id.ad_view_container);

                setupAdBanner(adsSpace, adContainer, getString(R.string.ad_detail_banner_id));

                        //Get screen size and then decide image size
                        //短辺が480超720以下：長辺の2/3
                        //それ以外：長辺の1/2
                final int height = AppUtils.getScreenHeight(this);
                final int width = AppUtils.getScreenWidth(this);
                    Log.e("test", "height is" + height);
                    Log.e("test", "width is" + width);
                        // Sizes images by the screen: 720×1280 has a short side in (480, 720], so
                        // 1280 / 3 × 2 = 852; 1080×1920 gives 1920 / 2 = 960; 480×800 fails the
                        // strict > 480 test and gives 400.
                        if(Math.min(height, width) > 480 && Math.min(height, width) <= 720) {
                                longestSide = (Math.max(height, width) / 3) * 2;
                        } else {
                                longestSide = (Math.max(height, width) / 2);
                        }

                cacheParams = new ImageCache.CacheParams(
                                this,      // The context to use
                                "images"); // A unique name to use for disk cache

                // Optimize memory allocated to memory cache.
                cacheParams.setMemCacheSizePercent(0.25f);

                // The ImageFetcher takes care of loading images into our ImageView children
                // asynchronously
                imageLoader = new ImageFetcher(this, longestSide);
                // The cache is attached through the fragment manager before the pager exists, so
                // it is in place before any page fragment is created.
                imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
                imageLoader.setExitTasksEarly(false);

                // Set up ViewPager and backing adapter
                pagerAdapter = new ImagePagerAdapter(
                                getSupportFragmentManager(), AlbumRepository.images.size());
                viewPager = (ViewPager) findViewById(R.id.pager);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setPageMargin(0);
                // Keeps two pages on each side of the current one alive, so up to five fragments
                // exist at once.
                viewPager.setOffscreenPageLimit(2);

                // From API 30 the status bar is hidden through the insets controller; older
                // versions use the deprecated FLAG_FULLSCREEN window flag.
                if(Build.VERSION.SDK_INT >= 30){
                        WindowInsetsController controller = getWindow().getInsetsController();
                    if(controller != null) {
                        controller.hide(WindowInsets.Type.statusBars());
                    }
                }else {
                        // Set up activity to go full screen
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                // Set the current item based on the extra passed in to this activity
                final int extraCurrentItem =
                        getIntent().getIntExtra("extra_image", -1);
                bucketId = getIntent().getIntExtra("bucket_id", -1);
                bucketName = getIntent().getStringExtra("bucket_name");
                imageId = getIntent().getIntExtra("position_image", -1);
                fromActivity = getIntent().getIntExtra("from_activity", -1);

                // Without the extra the pager stays on page 0; this runs after setAdapter, since
                // setCurrentItem needs the adapter.
                if (extraCurrentItem != -1) {
                        viewPager.setCurrentItem(extraCurrentItem);
                }

                setupButtons();

                saveSettings();

        }

    	//クリックイベント
        @Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClick(View v) {
                // Every click, whichever button was pressed, flips the pager between low profile
                // and visible before the button's own action runs.
                int newVis = 0;
                if ((viewPager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                        // We're already low profile, switch back to default.
                        newVis = View.SYSTEM_UI_FLAG_VISIBLE;
                } else {
                        // Switch to low profile
                        newVis = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }

                viewPager.setSystemUiVisibility(newVis);
                switch(v.getId()){
                    case R.id.detail_image_enter:
                                // The URI is saved before the next screen starts, so the
                                // preference holds the image shown now; cancel skips this and
                                // leaves the stored URI unchanged.
                                saveImageUri();
                                openEdit();
                                break;
                    case R.id.detail_image_cancel:
                                finish();
                                break;
                    case R.id.detail_image_crop:
                                saveImageUri();
                                openCrop();
                                break;
                    default:
                                break;
                }

		}

	/**
	 * Whatever instance refers to is finished and the field cleared, so the static reference does
	 * not hold a destroyed activity.
	 */
	@Override
	protected void onDestroy(){
		 if (adView != null) {
			 adView.destroy();
		 }
		 imageLoader.closeCache();

		 imageLoader.clearCache();

		 //切り抜き画面を開いていれば閉じる
                 try {
                     if(instance != null) {
                    	 instance.finish();
                     }
                 } catch(Exception e) {

                 }

                 instance = null;

		 super.onDestroy();
	}
        
        //一時停止時に読み込みを止め、キャッシュを書き出す
        @Override
        protected void onPause(){
        	// Pausing the loader before flushing keeps it from starting new loads while the cache
        	// is written out.
        	imageLoader.setPauseWork(true);
        	imageLoader.flushCache();

                super.onPause();

        }

        /**
         * 再開時に画像の読み込みを再開する。
         */
        @Override
        public void onResume() {
                super.onResume();
                imageLoader.setPauseWork(false);
        }
        

        /**
     * ViewPager用のアダプタ。画像ごとに詳細フラグメントを生成する。
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction from the list size passed in by onCreate.
         */
        private final int count;
        
        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            count = size;
        }
        
    	@Override
        public int getCount() {
            return count;
        }

    	@Override
        public Fragment getItem(int position) {
    		// Each page gets only the URI string of its image; the ID comes from the same list
    		// index that saveImageUri reads.
    		Uri uri = ContentUris.withAppendedId(
    				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    				AlbumRepository.
                                images.get(position).getId());
        	return ImageDetailFragment.newInstance(uri.toString());
        }
     }
}
