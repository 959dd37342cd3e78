/*
 * Runs the full-screen photo editing screen. It takes an image from a URI stored in default shared
 * preferences, or from the system image picker, and hosts it in an EraserView inside the edit
 * layout. One click handler routes every menu, pen, offset, filter, transform and save button. The
 * mode field (12 edit, 13 saving, 14 choosing how to save) decides which taps and which back-key
 * behavior apply. Saving writes the editor's output bitmap as JPEG, through MediaStore on Android
 * R and later or to a file otherwise, then opens the save screen either directly or after an
 * interstitial ad closes. Banner and interstitial requests depend on a stored consent status and,
 * for the banner, a click-safety check.
 */
package jp.co.calleren.android.app.quick;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

// *****************************************************************************************
// AEdit
// *****************************************************************************************

public class AEdit extends Activity implements View.OnClickListener{

	/**
	 * Container that receives the EraserView; setEditorSize resizes it to the editor's view width
	 * and height.
	 */
	private RelativeLayout editLayout;
	/**
	 * Stays null until an image is loaded, which is why most handlers check it before use.
	 */
	private EraserView editView;
	/**
	 * Bitmap produced by the most recent save; doSave recycles it before taking a new one, and
	 * onDestroy recycles it too.
	 */
	private Bitmap bitmap;
	/**
	 * Stays null when setupAdBanner returns early; onDestroy and the banner close handler check it
	 * before use.
	 */
	private AdView adView;
	/**
	 * Created only when the consent status is not -10, so it may remain null.
	 */
	private InterstitialAd interstitialAd;
    /**
     * Overlay with the two save-type buttons, shown while mode is 14.
     */
    private RelativeLayout saveMenuLayout;

	/**
	 * Refreshed from AppUtils before a banner load, and set false once banner opens reach the
	 * configured limit.
	 */
	private boolean adAllowed = true;
	/**
	 * Counts banner opens during this activity's lifetime and is compared against
	 * admob_limit_number_each.
	 */
	private int adOpenCount = 0;
	/**
	 * Set true only after initInterstitial creates the interstitial and starts loading it.
	 */
	private boolean interstitialEnabled = false;
	/**
	 * Cleared in onStop; while false, onSaveFinished stops before opening the save screen or
	 * showing an ad.
	 */
	private boolean isForeground = true;
	/**
	 * Read from preferences, and forced to false (and stored) whenever the default locale is not
	 * Locale.JAPAN.
	 */
	private boolean askRatings = true;
	/**
	 * Stored count of saves, read in onCreate and again when the save screen returns; it decides
	 * when the ratings variant of the save screen opens.
	 */
	private int savedCount;
    // 12: 編集, 13: 保存中, 14: 保存方法の選択
    private int mode = 12;
    /**
     * Menu ids of the highlighted main-menu icon and caption, and of the sub-menu panel currently
     * visible; onCreate seeds all three with the effect entries.
     */
    private int selectedMenuImgId;
    private int selectedMenuTxtId;
    private int subMenuId;
	/**
	 * Holds a view resource id such as R.id.filter_00, not the filter index passed to EraserView.
	 */
	private int selectedFilterId = 0;
	/**
	 * Toggled by any of the four invert buttons and passed straight to EraserView.setInvert.
	 */
	private boolean invertOn = false;
	/**
	 * onClick ignores every tap until setEditorSize sets this, so no button acts before an editor
	 * exists.
	 */
	private boolean editorReady = false;
	/**
	 * Read from the launching intent and reset to false by pickImage.
	 */
	public  boolean fromCrop = false;
	/**
	 * Tells onSaveFinished whether savedPath is a real file path (true) or a content URI path
	 * (false), which chooses both the media scan and the URI form sent to the save screen.
	 */
	private boolean savedToMediaStore = true;
	/**
	 * Path recorded by the last save attempt, from the MediaStore DATA column, the content URI
	 * path, or the absolute file path.
	 */
	private String savedPath;
	/**
	 * Image URI restored from preferences; null or the no-uri sentinel string means the picker
	 * must be used instead.
	 */
	private Uri imageUri;
	/**
	 * Resource id of the highlighted offset preset; starts as R.id.offset_img_00 in initViews.
	 */
	private int selectedOffsetId = 0;
	/**
	 * String form of the saved image's URI, passed to the save screen under the SEND_IMAGE_URI
	 * extra.
	 */
	private String sendImageUri;

 	/**
 	 * While this is false, onImageLoadFailed sends the user back to the top screen.
 	 */
 	boolean loaded = false;
	/**
	 * Incremented on every reported load failure.
	 */
	int loadFailCount = 0;

	/**
	 * Builds the screen in a fixed order: fullscreen window, ads, saved settings, views and
	 * control sizes, and finally the image, either loaded from the stored URI or requested from
	 * the picker.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aedit);

		// Android R and later hide the status bar through WindowInsetsController; older versions
		// use the FLAG_FULLSCREEN window flag.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.statusBars());
			}
		}else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
			this.imageUri = null;
			// The banner area height is set here even when no ad is later requested, so the layout
			// keeps a stable size.
			setupAdBanner((RelativeLayout) this.findViewById(R.id.edit_ads_space), (RelativeLayout) this.findViewById(R.id.ad_view_container), getString(R.string.ad_edit_banner_id));
			initInterstitial();
			final Intent intent = this.getIntent();

		try {
			// A missing extra yields false; the surrounding catch keeps onCreate going on any
			// exception.
			fromCrop = intent.getBooleanExtra("From_ACropActivity_Cropped", false);
		}catch(Exception ex){
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		try{
			// When no URI was stored, the no-uri sentinel string is parsed instead, and the check
			// below compares against that same string.
			this.imageUri = Uri.parse(preferences.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
		}catch(Exception e){
		}

		try{
			// Both values fall back to defaults (0 saves, ratings asked) when absent or when
			// reading throws.
			savedCount = preferences.getInt(getString(R.string.set_saved_count), 0);
			askRatings = preferences.getBoolean(getString(R.string.set_ask_ratings), true);
		}catch(Exception e){
		}

		// Outside the Japanese locale the ratings prompt is turned off and the false value is
		// stored, so later launches skip it at once.
		if(askRatings && !Locale.getDefault().equals(Locale.JAPAN)) {
			askRatings = false;
			try{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getString(R.string.set_ask_ratings), askRatings);
				editor.apply();
			}catch(Exception e){
			}
		}

        // initViews must run before adjustControlSizes because it caches editLayout and
        // saveMenuLayout, which the size and load steps need.
        this.initViews();
        this.subMenuId = R.id.sub_effect_menu;
        this.selectedMenuImgId = R.id.m_img_effect;
        this.selectedMenuTxtId = R.id.m_txt_effect;
        this.adjustControlSizes();

		// With no usable stored URI the user is told to pick an image and the picker opens;
		// otherwise the stored image is loaded right away.
		if(this.imageUri == null || this.imageUri.toString().equals(getString(R.string.setvalue_no_uri))) {
			if(this.editView == null) {
				AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
				this.pickImage();
			}
		}else{
			// loadCurrentImage calls setEditorSize, which is what enables button handling through
			// editorReady.
			this.loadCurrentImage();
		}
	}

//**********************************************************************************************
// Screen Configuration/ Life Cycle
//**********************************************************************************************
	@Override
	protected void onDestroy() {
		// Releases the banner, the last saved bitmap, both layouts' children and the editor's own
		// resources, then strips drawables and listeners from the whole view tree before
		// super.onDestroy.
		if (this.adView != null) {
			this.adView.destroy();
		}
		recycleBitmap(this.bitmap);
		this.bitmap = null;
		if(this.editLayout != null) {
			this.editLayout.removeAllViews();
			this.editLayout = null;
		}
		if(this.saveMenuLayout != null) {
			this.saveMenuLayout.removeAllViews();
			this.saveMenuLayout = null;
		}
		recycleBitmap(this.bitmap);
		this.bitmap = null;
		if(this.editView != null) {
			this.editView.recycleAll();
			this.editView = null;
		}
		System.gc();
		try {
			// Any exception during the recursive cleanup is swallowed so super.onDestroy still
			// runs.
			cleanupView(this.findViewById(R.id.activity_aedit));
		} catch (Exception e1) {
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the screen visible again so a save completing later may open the save screen.
		this.isForeground = true;
	}

	@Override
	protected void onStop() {
		// Cleared before super.onStop so a save finishing in the background skips navigation and
		// ads.
		this.isForeground = false;
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

//**********************************************************************************************
// View Initialize Methods
//**********************************************************************************************
	/**
	 * レイアウトを構成する
	 */
	private void initViews() {
	    // Registers this activity as the click listener for every control and sets the initial
	    // visual state: undo and redo dimmed, offset preset 00 tinted, filter 00 checked, sliders
	    // wired to the editor.
	    this.editLayout = (RelativeLayout) this.findViewById(R.id.layout_edit);
        this.saveMenuLayout = (RelativeLayout) this.findViewById(R.id.edit_select_save);

		this.findViewById(R.id.m_img_effect).setOnClickListener(this);
		this.findViewById(R.id.m_img_eraser).setOnClickListener(this);
		this.findViewById(R.id.m_img_photo).setOnClickListener(this);
		this.findViewById(R.id.m_img_offset).setOnClickListener(this);
		this.findViewById(R.id.m_img_filter).setOnClickListener(this);
		this.findViewById(R.id.m_img_save).setOnClickListener(this);

		this.findViewById(R.id.effect_img_undo).setOnClickListener(this);
		this.findViewById(R.id.effect_img_redo).setOnClickListener(this);
		this.findViewById(R.id.effect_txt_undo).setOnClickListener(this);
		this.findViewById(R.id.effect_txt_redo).setOnClickListener(this);
		// No edit history exists yet, so both undo and redo start dimmed.
		this.setButtonActive(R.id.effect_img_redo, R.id.effect_txt_redo, false);
		this.setButtonActive(R.id.effect_img_undo, R.id.effect_txt_undo, false);
        this.findViewById(R.id.effect_img_type_hard).setOnClickListener(this);
        this.findViewById(R.id.effect_txt_type_hard).setOnClickListener(this);
        this.findViewById(R.id.effect_img_type_soft).setOnClickListener(this);
        this.findViewById(R.id.effect_txt_type_soft).setOnClickListener(this);
        this.findViewById(R.id.offset_img_off).setOnClickListener(this);
        this.findViewById(R.id.offset_txt_off).setOnClickListener(this);
		this.findViewById(R.id.offset_img_00).setOnClickListener(this);
		this.findViewById(R.id.offset_img_01).setOnClickListener(this);
		this.findViewById(R.id.offset_img_02).setOnClickListener(this);
        // Offset preset 00 starts selected, tinted with the save color while the other two use the
        // base color, and selectOffset later moves the tint.
        this.selectedOffsetId = R.id.offset_img_00;
		((ImageView)this.findViewById(R.id.offset_img_00)).setColorFilter(ContextCompat.getColor(this, R.color.btn_save_color));
		((ImageView)this.findViewById(R.id.offset_img_01)).setColorFilter(ContextCompat.getColor(this, R.color.btn_base_color));
		((ImageView)this.findViewById(R.id.offset_img_02)).setColorFilter(ContextCompat.getColor(this, R.color.btn_base_color));
        this.findViewById(R.id.effect_img_invert_01).setOnClickListener(this);
        this.findViewById(R.id.effect_txt_invert_01).setOnClickListener(this);
        this.findViewById(R.id.effect_img_invert_02).setOnClickListener(this);
        this.findViewById(R.id.effect_txt_invert_02).setOnClickListener(this);
        this.findViewById(R.id.filter_00).setOnClickListener(this);
        this.findViewById(R.id.filter_02).setOnClickListener(this);
        this.findViewById(R.id.filter_01).setOnClickListener(this);
        this.findViewById(R.id.filter_03).setOnClickListener(this);
        this.findViewById(R.id.filter_04).setOnClickListener(this);
        this.findViewById(R.id.filter_05).setOnClickListener(this);
        this.findViewById(R.id.filter_06).setOnClickListener(this);
        this.findViewById(R.id.filter_07).setOnClickListener(this);
        this.findViewById(R.id.filter_08).setOnClickListener(this);
        this.findViewById(R.id.filter_09).setOnClickListener(this);
        this.findViewById(R.id.filter_10).setOnClickListener(this);
		// Filter 00 starts checked; the drawable is fetched through ResourcesCompat on
		// LOLLIPOP_MR1 and later and through the older getDrawable otherwise.
		this.selectedFilterId = R.id.filter_00;
        ((ImageView)this.findViewById(R.id.filter_00)).setImageDrawable(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ?
				ResourcesCompat.getDrawable(getResources(), R.drawable.btn_check, null) :
			this.getResources().getDrawable(R.drawable.btn_check));
		this.findViewById(R.id.save_type01).setOnClickListener(this);
		this.findViewById(R.id.save_type02).setOnClickListener(this);
		this.findViewById(R.id.t_save_type01).setOnClickListener(this);
		this.findViewById(R.id.t_save_type02).setOnClickListener(this);
		this.findViewById(R.id.t_save_type01_d).setOnClickListener(this);
		this.findViewById(R.id.t_save_type02_d).setOnClickListener(this);

		this.findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
		this.findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
		this.findViewById(R.id.move_btn_center_up).setOnClickListener(this);
		this.findViewById(R.id.move_btn_angle).setOnClickListener(this);
		this.findViewById(R.id.move_txt_zoom_in).setOnClickListener(this);
		this.findViewById(R.id.move_txt_zoom_out).setOnClickListener(this);
		this.findViewById(R.id.move_txt_angle).setOnClickListener(this);
		this.findViewById(R.id.move_txt_center_up).setOnClickListener(this);

        ((ImageView) this.findViewById(R.id.effect_img_comp)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				// Holding the compare button shows the original image and releasing it restores
				// the edited one; returning true consumes the gesture so no click fires as well.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (editView != null) {
						editView.setCompOriginal(true);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (editView != null) {
						editView.setCompOriginal(false);
					}
				}
				return true;
			}
        });

		((SeekBar) this.findViewById(R.id.seekbar_effect_soft_size)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (editView != null) {
					// Maps slider progress to a soft pen size with a floor of 10, so progress 0
					// gives 10 and progress 40 gives 50.
					editView.setSoftPenSize(progress + 10);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (editView != null) {
					// Shows the cursor preview while the slider is dragged and hides it again on
					// release.
					editView.updateCursorPaint(true, true);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (editView != null) {
					editView.updateCursorPaint(false, false);
				}
			}
		});

		((SeekBar) this.findViewById(R.id.seekbar_effect_hard_size)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (editView != null) {
					// Maps slider progress to a hard pen size with a floor of 2, so progress 0
					// gives 2 and progress 18 gives 20.
					editView.setHardPenSize(progress + 2);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (editView != null) {
					editView.updateCursorPaint(true, true);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (editView != null) {
					editView.updateCursorPaint(false, false);
				}
			}
		});

        ((SeekBar) this.findViewById(R.id.offset_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Keeps the latest progress so the value can be applied once more when the drag ends.
            int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                if(editView != null) {
					// The offset is applied live on each change and again in onStopTrackingTouch
					// with the same value.
					editView.setOffset(lastProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(editView != null) {
					editView.setOffset(lastProgress);
                }
            }
        });
	}

    /**
     * メニューの表示サイズをアプリの画面サイズに合わせて調整する
     */
    private void adjustControlSizes() {
        // Sizes controls from the stored display width, which defaults to 200 when absent or
        // unreadable.
        final Resources resource = this.getResources();
        int width = 0;
        try{
            width = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(resource.getString(R.string.set_disp_width), 200);
        }catch(Exception e){
        }

        ArrayList<Integer> ids = new ArrayList<Integer>();

        ids.clear();

        ids.add(Integer.valueOf(R.id.m_img_effect));
        ids.add(Integer.valueOf(R.id.m_img_eraser));
        ids.add(Integer.valueOf(R.id.m_img_photo));
        ids.add(Integer.valueOf(R.id.m_img_offset));
        ids.add(Integer.valueOf(R.id.m_img_filter));
        ids.add(Integer.valueOf(R.id.m_img_save));
        ids.add(Integer.valueOf(R.id.m_txt_effect));
        ids.add(Integer.valueOf(R.id.m_txt_eraser));
        ids.add(Integer.valueOf(R.id.m_txt_photo));
        ids.add(Integer.valueOf(R.id.m_txt_offset));
        ids.add(Integer.valueOf(R.id.m_txt_filter));
        ids.add(Integer.valueOf(R.id.m_txt_save));
        // Six main-menu columns share the width; for width 1080, w1 = 180.
        int w1 = width / 6;
        this.setControlWidths(ids, w1);

        ids.clear();

        ids.add(Integer.valueOf(R.id.effect_img_invert_01));
        ids.add(Integer.valueOf(R.id.effect_img_comp));
        ids.add(Integer.valueOf(R.id.effect_txt_invert_01));
        ids.add(Integer.valueOf(R.id.effect_txt_comp));
        // Invert and compare buttons use the main-menu width capped at 120, so width 1080 gives
        // 120.
        int w2 = w1 > 120 ? 120 : w1;
        this.setControlWidths(ids, w2);

        ids.clear();

        ids.add(Integer.valueOf(R.id.effect_img_undo));
        ids.add(Integer.valueOf(R.id.effect_img_redo));
        ids.add(Integer.valueOf(R.id.effect_txt_undo));
        ids.add(Integer.valueOf(R.id.effect_txt_redo));
        // Undo and redo use a twelfth of the width, capped at 120; width 1080 gives 90.
        int w3 = width / 12;
        w3 = w3 > 120 ? 120 : w3;
        this.setControlWidths(ids, w3);

        SeekBar seekBar = this.findViewById(R.id.seekbar_effect_hard_size);
        ViewGroup.LayoutParams layout = seekBar.getLayoutParams();
        // Both pen-size sliders take the width left after five undo-sized slots; width 1080 gives
        // 1080 - 450 = 630.
        int w4 = width - (w3 * 5);
        layout.width = w4;
        seekBar.setLayoutParams(layout);

        seekBar = this.findViewById(R.id.seekbar_effect_soft_size);
        layout = seekBar.getLayoutParams();
        layout.width = w4;
        seekBar.setLayoutParams(layout);

        ids.clear();

        ids.add(Integer.valueOf(R.id.offset_img_off));
        ids.add(Integer.valueOf(R.id.offset_img_00));
        ids.add(Integer.valueOf(R.id.offset_img_01));
        ids.add(Integer.valueOf(R.id.offset_img_02));
        ids.add(Integer.valueOf(R.id.offset_txt_off));
        ids.add(Integer.valueOf(R.id.offset_txt_off));
        ids.add(Integer.valueOf(R.id.offset_txt_off));
        ids.add(Integer.valueOf(R.id.offset_txt_off));
        // Offset buttons use a seventh of the width, and the offset slider takes what four of them
        // leave: width 1080 gives 154 and 1080 - 616 = 464.
        int w5 = width / 7;
        this.setControlWidths(ids, w5);
        seekBar = this.findViewById(R.id.offset_seekbar);
        layout = seekBar.getLayoutParams();
        w5 = width - (w5 * 4);
        layout.width = w5;
        seekBar.setLayoutParams(layout);

        ids.clear();

        ids.add(Integer.valueOf(R.id.move_btn_zoom_in));
        ids.add(Integer.valueOf(R.id.move_btn_zoom_out));
        ids.add(Integer.valueOf(R.id.move_btn_center_up));
        ids.add(Integer.valueOf(R.id.move_txt_zoom_in));
        ids.add(Integer.valueOf(R.id.move_txt_zoom_out));
        ids.add(Integer.valueOf(R.id.move_txt_center_up));
        // Move and zoom buttons split the width in three; width 1080 gives 360.
        w5 = width / 3;
        this.setControlWidths(ids, w5);
    }

    /**
     * Applies one width to each listed view; every id must exist in the layout, because
     * findViewById returning null would throw here.
     */
    private void setControlWidths(final ArrayList<Integer> ids, final int width) {
        for (Integer id : ids) {
            ViewGroup.LayoutParams layout = this.findViewById(id).getLayoutParams();
            layout.width = width;
            this.findViewById(id).setLayoutParams(layout);
        }
    }

	// 22: 終了確認, 23: 全消去確認, 24: 保存方法選択から戻る確認
	private void showConfirmDialog(final int msg_id) {

		// Builds a yes/no dialog for code 22 (finish editing and go to the top screen), 23 (clear
		// all edits) or 24 (leave the save-type choice); any other code shows a dialog with no
		// message or buttons.
		AlertDialog.Builder dialog;

		// LOLLIPOP and later use the Material dialog theme; older versions use the device default
		// dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog));
		} else {
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		}

		switch (msg_id) {
            case 24:
                dialog.setMessage(getString(R.string.save_type_back_message));
                dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideSaveMenu();
                    }
                });
                dialog.setNegativeButton(getString(R.string.no), null);
                break;
			case 22:
				dialog.setMessage(getString(R.string.really_tfinish));
				dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openTopScreen();
					}
				});
				dialog.setNegativeButton(getString(R.string.no), null);

				break;
			case 23:
				dialog.setMessage(getString(R.string.really_clearall));
				dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(editView != null) {
							editView.clearAll();
						}
						// After clearing, both undo and redo are dimmed because the editor's
						// history was cleared along with the image edits.
						setButtonActive(R.id.effect_img_redo, R.id.effect_txt_redo, false);
						setButtonActive(R.id.effect_img_undo, R.id.effect_txt_undo, false);
					}
				});
				dialog.setNegativeButton(getString(R.string.no), null);
				break;
		}
		dialog.create();
		dialog.show();
	}

	/**
	 * Offers to pick another image after a load failure: Yes and dismissing the dialog both reopen
	 * the picker, while Cancel returns to the top screen.
	 */
	private void showLoadErrorDialog() {
		AlertDialog.Builder dialog;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog));
		} else {
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		}

		dialog.setMessage(getString(R.string.error_load_img_for_select));
		dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickImage();
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openTopScreen();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pickImage();
			}
		});
		dialog.create();
		dialog.show();
	}

	/**
	 * After a cleared history only undo is dimmed; after any other change undo is enabled and redo
	 * is dimmed.
	 */
	public void onHistoryChanged(boolean cleared) {
		if(cleared)
			this.setButtonActive(R.id.effect_img_undo, R.id.effect_txt_undo, false);
		else{
			this.setButtonActive(R.id.effect_img_undo, R.id.effect_txt_undo, true);
			this.setButtonActive(R.id.effect_img_redo, R.id.effect_txt_redo, false);
		}
	}

    /**
     * The only place editorReady becomes true, so button handling starts once the editor has
     * reported its size.
     */
    public void setEditorSize(int w, int h) {
        this.editorReady = true;
        final ViewGroup.LayoutParams layoutParams = this.editLayout.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        this.editLayout.setLayoutParams(layoutParams);
    }

	/**
	 * Counts the failure and, while loaded is false, shows a toast and returns to the top screen.
	 */
	public void onImageLoadFailed() {
		++loadFailCount;
		if(!this.loaded) {
			AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_top));
			openTopScreen();
		}
	}

//**********************************************************************************************
// Activity callbacks
//**********************************************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles two kinds of result: an image choice from the picker (111 or 112) and a return
		// from the save screen (222).
		super.onActivityResult(requestCode, resultCode, data);
		Uri selectedImage = null;
		switch (requestCode) {
            // Uses the returned data URI when present, else a URI stored under pictureUri in this
            // activity's private preferences.
            case 111:
            case 112:
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getData() != null) {
                        selectedImage = data.getData();
                    } else {
                        selectedImage = Uri.parse(this.getPreferences(MODE_PRIVATE).getString("pictureUri", ""));
                    }
                    if (selectedImage != null) {
                        loadImage(selectedImage);
                    } else {
                        showLoadErrorDialog();
                    }
                } else if(resultCode == RESULT_CANCELED && editView == null) {
			this.openTopScreen();
                }
                break;
            // RESULT_OK from the save screen ends editing; any other result rereads the save count
            // and ratings flag and returns to edit mode.
            case 222:
                if (resultCode == RESULT_OK) {
			this.openTopScreen();
                } else {
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    try{
                        this.savedCount = preferences.getInt(getString(R.string.set_saved_count), 0);
                        this.askRatings = preferences.getBoolean(getString(R.string.set_ask_ratings), true);
                    }catch(Exception e){
                    }
	            this.resetSaveMode();
                }
                break;
        }

	}

	/**
	 * Starts the top screen with the CALL_TOP extra and finishes this activity so back does not
	 * return here.
	 */
	private void openTopScreen() {
        final Intent intent = new Intent(this.getApplicationContext(), ATop.class);
        intent.putExtra("CALL_TOP", true);
	    this.startActivity(intent);
        this.finish();
    }

    /**
     * Depth-first release of a view tree: clears image drawables, content descriptions and
     * backgrounds, recurses into every child, then removes click, long-click and key listeners.
     */
    public static final void cleanupView(View view) {

	    if (view instanceof ImageView) {
	        ImageView iv = (ImageView) view;
	        iv.setImageDrawable(null);
	        iv.setContentDescription(null);
	    }

	    view.setBackgroundDrawable(null);

	    if (view instanceof ViewGroup) {
	        ViewGroup vg = (ViewGroup) view;
	        int size = vg.getChildCount();
	        for (int i = 0; i < size; ++i) {
	            View child = vg.getChildAt(i);
	            cleanupView(child);
	        }
	    }

	    view.setOnClickListener(null);
	    view.setOnLongClickListener(null);
	    view.setOnKeyListener(null);
	}

	/**
	 * Recycling a null or already recycled bitmap is skipped, so repeated calls are harmless; a GC
	 * is requested either way.
	 */
	private void recycleBitmap( Bitmap bmp ){
	    if( bmp != null && !bmp.isRecycled() )
	        bmp.recycle();

	    System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. In edit mode it asks before leaving, while saving it returns to
		// edit mode, and while choosing a save type it asks before closing the menu.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				switch (mode) {
					case 12:
						this.showConfirmDialog(22);
						break;
					case 13:
						this.resetSaveMode();
						break;
					case 14:
						this.showConfirmDialog(24);
				}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// Every tap is ignored until setEditorSize has run.
		if(!this.editorReady)
			return;

		final int id = view.getId();

		// In the saving and save-type modes only the save-type buttons act; all other taps are
		// dropped.
		if(this.mode == 14 || this.mode == 13) {
			switch(id) {
				case R.id.save_type01:
				case R.id.t_save_type01:
				case R.id.t_save_type01_d:{
					this.doSave();
					return;
				}
				// The second save type first applies the editor's base transform and then saves;
				// the first type saves as is.
				case R.id.save_type02:
				case R.id.t_save_type02:
				case R.id.t_save_type02_d:
				if(this.editView != null) {
					this.editView.applyBaseTransform();
				}
				this.doSave();
				return;
			}
			return;
		}

	    switch (id) {
            case R.id.m_img_effect: {
                // The effect and eraser entries differ only in the recover mode passed (0 or 2)
                // and the menu highlighted; both keep the effect sub-menu and rehighlight the
                // current pen type in that entry's colors.
                this.editView.setRecoverMode(0);
                this.editView.updateCursorPaint(true, true);
                // Switching between effect and eraser keeps the same sub-menu, so only the
                // main-menu highlight moves.
                if (this.selectedMenuImgId == R.id.m_img_eraser) {
                    this.selectMainMenu(R.id.m_img_effect, R.id.m_txt_effect);
                }
                if (this.subMenuId != R.id.sub_effect_menu) {
                    this.resetMenuState(this.selectedMenuImgId);
                    this.setViewVisibility(this.subMenuId, View.GONE);
                    this.subMenuId = R.id.sub_effect_menu;
                    this.setViewVisibility(R.id.sub_effect_menu, View.VISIBLE);
                    this.selectMainMenu(R.id.m_img_effect, R.id.m_txt_effect);
                }
                this.highlightPenType(this.editView.getEraserType());
                return;
            }
            case R.id.m_img_eraser: {
                this.editView.setRecoverMode(2);
                this.editView.updateCursorPaint(true, true);
                if (this.selectedMenuImgId == R.id.m_img_effect) {
                    this.selectMainMenu(R.id.m_img_eraser, R.id.m_txt_eraser);
                }
                if (this.subMenuId != R.id.sub_effect_menu) {
                    this.resetMenuState(this.selectedMenuImgId);
                    this.setViewVisibility(this.subMenuId, View.GONE);
                    this.subMenuId = R.id.sub_effect_menu;
                    this.setViewVisibility(R.id.sub_effect_menu, View.VISIBLE);
                    this.selectMainMenu(R.id.m_img_eraser, R.id.m_txt_eraser);
                }
                this.highlightPenType(this.editView.getEraserType());
                return;
            }
            case R.id.m_img_photo: {
                // Opening the photo panel enables touch moving in the editor; resetMenuState turns
                // it off again when another panel is chosen.
                if (this.subMenuId != R.id.sub_photo_menu) {
                    this.resetMenuState(this.selectedMenuImgId);
                    if (this.editView != null) {
                        this.editView.setTouchMove(true);
                    }
                    this.setViewVisibility(this.subMenuId, View.GONE);
                    this.subMenuId = R.id.sub_photo_menu;
                    this.setViewVisibility(R.id.sub_photo_menu, View.VISIBLE);
                    this.selectMainMenu(R.id.m_img_photo, R.id.m_txt_photo);
                }
                return;
            }
            case R.id.m_img_offset: {
                if (this.subMenuId != R.id.sub_offset_menu) {
                    this.resetMenuState(this.selectedMenuImgId);
                    this.setViewVisibility(this.subMenuId, View.GONE);
                    this.subMenuId = R.id.sub_offset_menu;
                    this.setViewVisibility(R.id.sub_offset_menu, View.VISIBLE);
                    this.selectMainMenu(R.id.m_img_offset, R.id.m_txt_offset);
                }
                return;
            }
            case R.id.m_img_filter: {
                // Opening the filter panel sets the editor's filter flag, and resetMenuState
                // clears it when the user leaves.
                if (this.subMenuId != R.id.sub_filter_menu) {
                    this.resetMenuState(this.selectedMenuImgId);
					if (this.editView != null) {
						this.editView.setFlagFilter(true);
					}
                    this.setViewVisibility(this.subMenuId, View.GONE);
                    this.subMenuId = R.id.sub_filter_menu;
                    this.setViewVisibility(R.id.sub_filter_menu, View.VISIBLE);
                    this.selectMainMenu(R.id.m_img_filter, R.id.m_txt_filter);
                }
                return;
            }
            case R.id.m_img_save:{
				if(this.editView == null)
					return;
				// A changed transform first offers the two save types (mode 14); otherwise the
				// image is saved at once.
				if(this.editView.hasTransformChanged()) {
					mode = 14;
					saveMenuLayout.setVisibility(View.VISIBLE);
					this.editView.setSaveTime(true);
				}else{
					doSave();
				}
                return;
            }
            case R.id.effect_img_invert_01:
            case R.id.effect_img_invert_02:
            case R.id.effect_txt_invert_01:
            case R.id.effect_txt_invert_02:
				// All four invert buttons toggle one shared flag, so any of them undoes the
				// others.
				this.invertOn = !this.invertOn;
				this.editView.setInvert(this.invertOn);
				this.setInvertHighlight(this.invertOn);
				return;
	        // ペンの種類 0: ソフト, 1: ハード
	        case R.id.effect_img_type_hard:
	        case R.id.effect_txt_type_hard:
				// Pen type 1 is hard and 0 is soft; only the slider for the chosen type stays
				// visible.
				this.editView.setEraserType(1);
				this.editView.updateCursorPaint(true, true);
				this.updatePenTypeButtons(1);
				this.findViewById(R.id.seekbar_effect_hard_size).setVisibility(View.VISIBLE);
				this.findViewById(R.id.seekbar_effect_soft_size).setVisibility(View.GONE);
		        return;
	        case R.id.effect_img_type_soft:
	        case R.id.effect_txt_type_soft:
				this.editView.setEraserType(0);
				this.editView.updateCursorPaint(true, true);
				this.updatePenTypeButtons(0);
				this.findViewById(R.id.seekbar_effect_hard_size).setVisibility(View.GONE);
				this.findViewById(R.id.seekbar_effect_soft_size).setVisibility(View.VISIBLE);
	            return;

            case R.id.effect_txt_undo:
            case R.id.effect_img_undo: {
	            if(this.editView == null)
	                return;
	            // The editor's return code decides which of undo and redo stay active.
	            this.updateUndoRedo(this.editView.undo());
	            return;
            }
            case R.id.effect_txt_redo:
            case R.id.effect_img_redo: {
                if (this.editView == null) {
                    return;
                }
                this.updateUndoRedo(this.editView.redo());
                return;
            }
            // Each filter button passes its index, 0 to 10, to selectFilter.
            case R.id.filter_00:
	            this.selectFilter(0);
            	return;
            case R.id.filter_01:
	            this.selectFilter(1);
            	return;
	        case R.id.filter_02:
	            this.selectFilter(2);
	            return;
            case R.id.filter_03:
	            this.selectFilter(3);
            	return;
            case R.id.filter_04:
	            this.selectFilter(4);
            	return;
            case R.id.filter_05:
	            this.selectFilter(5);
            	return;
            case R.id.filter_06:
	            this.selectFilter(6);
            	return;
            case R.id.filter_07:
	            this.selectFilter(7);
            	return;
            case R.id.filter_08:
	            this.selectFilter(8);
            	return;
            case R.id.filter_09:
	            this.selectFilter(9);
            	return;
            case R.id.filter_10:
	            this.selectFilter(10);
            	return;

            case R.id.offset_img_00: {
                this.selectOffset(0);
                return;
            }
            case R.id.offset_img_01: {
                this.selectOffset(1);
                return;
            }
            case R.id.offset_img_02: {
                this.selectOffset(2);
                return;
            }
            case R.id.offset_img_off: {
	            ((SeekBar)this.findViewById(R.id.offset_seekbar)).setProgress(0);
	            if(this.editView != null)
	                this.editView.setOffset(0);
            	return;
            }

            case R.id.move_btn_zoom_in:
            case R.id.move_txt_zoom_in:
				// Zoom in scales by 1.20 and zoom out by 0.80 per tap, so one of each gives 0.96
				// rather than 1.
				if(this.editView != null)
					this.editView.setMoveZoom(1.20f);
				return;
			case R.id.move_btn_zoom_out:
            case R.id.move_txt_zoom_out:
				if(this.editView != null)
					this.editView.setMoveZoom(0.80f);
				return;
			case R.id.move_btn_center_up:
            case R.id.move_txt_center_up:
				if(this.editView != null)
					this.editView.applyBaseTransformIfRotated();
				return;
			case R.id.move_btn_angle:
            case R.id.move_txt_angle:
				if(this.editView != null)
					this.editView.rotateImage();
				return;
        }
	}

	/**
	 * Sends the filter index to the editor and moves the check mark by looking up the view id
	 * built from the index.
	 */
	private void selectFilter(int filterId) {
		if(this.editView != null) {
			this.editView.setFilter(filterId);
		}
		// Indexes below 10 get a leading zero: 3 becomes filter_03 and 10 stays filter_10.
		final String fid = "filter_" + (filterId < 10 ? "0" + filterId : "" + filterId);
		final int rid = this.getResources().getIdentifier(fid, "id", this.getPackageName());
		// Reselecting the checked filter still reaches the editor above, but the check marks stay
		// as they are.
		if(this.selectedFilterId == rid)
			return;
		((ImageView)this.findViewById(this.selectedFilterId)).setImageResource(android.R.color.transparent);
		((ImageView)this.findViewById(rid)).setImageDrawable(this.getResources().getDrawable(R.drawable.btn_check));
		this.selectedFilterId = rid;
	}

	/**
	 * Same pattern as selectFilter for offset presets: index 1 maps to offset_img_01, and the tint
	 * moves from the old preset to the new one.
	 */
	private void selectOffset(int offsetId) {
		if (this.editView != null) {
			this.editView.setOffsetType(offsetId);
		}
		final String fid = "offset_img_" + (offsetId < 10 ? "0" + offsetId : "" + offsetId);
		final int rid = this.getResources().getIdentifier(fid, "id", this.getPackageName());
	    if(this.selectedOffsetId == rid) {
	        return;
	    }
		((ImageView)this.findViewById(this.selectedOffsetId)).setColorFilter(ContextCompat.getColor(this, R.color.btn_base_color));
		((ImageView)this.findViewById(rid)).setColorFilter(ContextCompat.getColor(this, R.color.btn_save_color));
	    this.selectedOffsetId = rid;
	}

	/**
	 * Tints or clears only the two invert icons; their text labels keep their colors.
	 */
	private void setInvertHighlight(boolean modeOn) {
		if(modeOn) {
			((ImageView) this.findViewById(R.id.effect_img_invert_01)).setColorFilter(ContextCompat.getColor(this, R.color.btn_save_color));
			((ImageView) this.findViewById(R.id.effect_img_invert_02)).setColorFilter(ContextCompat.getColor(this, R.color.btn_save_color));
		}else{
			((ImageView) this.findViewById(R.id.effect_img_invert_01)).clearColorFilter();
			((ImageView) this.findViewById(R.id.effect_img_invert_02)).clearColorFilter();
		}
	}

	// EraserView の undo / redo の戻り値に応じてボタンの状態を切り替える
	private void updateUndoRedo(int canUseFlag) {
		// Cases fall through on purpose: 40 dims redo and enables undo, 21 enables redo and dims
		// undo, 10 only enables redo, 30 only enables undo and 20 only dims undo. Any other value
		// changes nothing.
		switch (canUseFlag) {
			case 10:
				this.setButtonActive(R.id.effect_img_redo, R.id.effect_txt_redo, true);
				break;
			case 40:
				this.setButtonActive(R.id.effect_img_redo, R.id.effect_txt_redo, false);
			case 30:
				this.setButtonActive(R.id.effect_img_undo, R.id.effect_txt_undo, true);
				break;
			case 21:
				this.setButtonActive(R.id.effect_img_redo, R.id.effect_txt_redo, true);
			case 20:
				this.setButtonActive(R.id.effect_img_undo, R.id.effect_txt_undo, false);
				break;
		}
	}

    /**
     * Resets the previously highlighted icon and caption to the base color before highlighting the
     * new pair.
     */
    private void selectMainMenu(final int imgId, final int txtId) {
        this.findViewById(this.selectedMenuImgId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_base_color));
        this.findViewById(this.selectedMenuTxtId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_base_color));
        this.selectedMenuImgId = imgId;
        this.selectedMenuTxtId = txtId;
        this.findViewById(imgId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
        this.findViewById(selectedMenuTxtId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
    }

	/**
	 * Undoes the editor state of the panel being left: photo turns touch moving off and filter
	 * clears the filter flag; the other panels need no reset.
	 */
	private void resetMenuState(final int resId) {
		switch (resId) {
			case R.id.m_img_effect:
				break;
			case R.id.m_img_eraser:
				break;
			case R.id.m_img_photo:
				if (this.editView != null) {
					this.editView.setTouchMove(false);
				}
				break;
			case R.id.m_img_offset:
				break;
			case R.id.m_img_filter:
				if (this.editView != null) {
					this.editView.setFlagFilter(false);
				}
				break;
		}
	}

	// 選択したペンの種類を強調し、もう一方を非選択の表示にする
	private void updatePenTypeButtons(int penType) {
		// Highlights the chosen type and gives the other type the plain drawable and white
		// caption.
		if(this.editView == null)
			return;
		this.highlightPenType(penType);
		int imgId;
		int txtId;
		if(penType == 1) {
			imgId = R.id.effect_img_type_soft;
			txtId = R.id.effect_txt_type_soft;
		}else{
			imgId = R.id.effect_img_type_hard;
			txtId = R.id.effect_txt_type_hard;
		}
		((ImageView)this.findViewById(imgId)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pen_type_b));
		((TextView)this.findViewById(txtId)).setTextColor(ContextCompat.getColor(this, R.color.white));
	}

	// 選択中のペンの種類を、消しゴムモードかどうかに応じた色で表示する
	private void highlightPenType(int penType) {
		// Hard is type 1 and any other value is treated as soft; the eraser entry uses its own
		// drawable and light blue text, while every other entry uses the save color.
		int imgId;
		int txtId;
		if(penType == 1) {
			imgId = R.id.effect_img_type_hard;
			txtId = R.id.effect_txt_type_hard;
		}else{
			imgId = R.id.effect_img_type_soft;
			txtId = R.id.effect_txt_type_soft;
		}
		ImageView iView = (ImageView)this.findViewById(imgId);
		TextView tView;
		if(this.selectedMenuImgId == R.id.m_img_eraser) {
			iView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pen_type_e));
			tView = (TextView)this.findViewById(txtId);
			tView.setTextColor(ContextCompat.getColor(this, R.color.liteblue));
		}else{
			iView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pen_type_a));
			tView = (TextView)this.findViewById(txtId);
			tView.setTextColor(ContextCompat.getColor(this, R.color.btn_save_color));
		}
	}

	/**
	 * Active buttons show the icon untinted with white text; inactive ones get a dark tint and
	 * gray text.
	 */
	private void setButtonActive(int id_icon, int id_text, boolean active_use) {
		ImageView iView = (ImageView)this.findViewById(id_icon);
		TextView tView;
		if(active_use) {
			iView.clearColorFilter();
			tView = (TextView)this.findViewById(id_text);
			tView.setTextColor(ContextCompat.getColor(this, R.color.white));
		}else{
			iView.setColorFilter(ContextCompat.getColor(this, R.color.black77));
			tView = (TextView)this.findViewById(id_text);
			tView.setTextColor(ContextCompat.getColor(this, R.color.gray77));
		}
	}

	/**
	 * Animates only a real change: a view already visible or already gone is left as is, so
	 * repeated calls do not replay the animation.
	 */
	private void setViewVisibility(int id, int visibility) {

		View view = this.findViewById(id);

		if(visibility == View.VISIBLE) {
			if (view.getVisibility() == View.GONE) {
				view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
				view.setVisibility(View.VISIBLE);
			}
		}else if(visibility == View.GONE){
			if (view.getVisibility() == View.VISIBLE) {
				view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the save screen for a result with request code 222, so onActivityResult can tell
	 * whether to end editing.
	 */
	private void openSaveScreen(final boolean showAskRatings) {
		final Intent sintent = new Intent(this.getApplicationContext(), ASave.class);
		sintent.putExtra("SEND_IMAGE_URI", this.sendImageUri);
		sintent.putExtra("SEND_AKE_RATING", showAskRatings);
		this.startActivityForResult(sintent, 222);
		overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
	}

	/**
	 * The close listener reloads the next interstitial and then opens the save screen, so the save
	 * screen appears only after the ad is dismissed.
	 */
	private void initInterstitial() {

		// -10: 広告を表示しない
		if(GdprPrefs.getGdprAdStatus( this.getApplicationContext()) == -10)
			return;
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitial();
				openSaveScreen(false);
			}
		});
		this.loadInterstitial();
		interstitialEnabled = true;
	}

	private void setSavedPath( String selectedImagePath ){
		this.savedPath = selectedImagePath;
	}

	/**
	 * Runs the whole save synchronously in the calling method: it shows the progress view, takes
	 * the editor's output bitmap, writes it and reports the result to onSaveFinished.
	 */
	private void saveImage() {

		this.findViewById(R.id.edit_progress).setVisibility(View.VISIBLE);

		this.bitmap = editView.getSaveImg();

		boolean isSaved = false;

		// Android R and later save through MediaStore; an IOException there counts as a failed
		// save. Older versions write a file directly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			try {
				isSaved = this.saveWithMediaStore(
						this.getApplicationContext(),
						this.bitmap,
						Bitmap.CompressFormat.JPEG,
						"image/jpeg",
						this.createFileName());
			} catch (IOException e) {
				isSaved = false;
			}
		} else {
			isSaved = this.saveToFile();
		}

		this.onSaveFinished( isSaved );
	}

	@TargetApi(Build.VERSION_CODES.Q)
	private boolean saveWithMediaStore(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String mimeType, String displayName) throws IOException {
		// Stores under Pictures/ plus the app directory name; the relative path is applied only on
		// Q and later.
		final String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_dire_name);

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
		}

		final ContentResolver resolver = context.getContentResolver();
		OutputStream stream = null;
		Uri uri = null;
		// Starts as true and is set false only when the inserted row cannot be queried.
		this.savedToMediaStore = true;

		try {
			// Inserting first creates the MediaStore row, whose URI is then opened for writing.
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			if (uri == null) {
				throw new IOException("Failed to create new MediaStore record.");
			}

			stream = resolver.openOutputStream(uri);

			if (stream == null) {
				throw new IOException("Failed to get output stream.");
			}

			// JPEG quality 100; a false return from compress is turned into an IOException so the
			// row is deleted.
			if (!bitmap.compress(format, 100, stream)) {
				throw new IOException("Failed to save bitmap.");
			}

			// The DATA column gives a file path for scanning; if the query returns no cursor, the
			// URI's own path is kept and marked as not a MediaStore file.
			final Cursor cursor = resolver.query(uri, null, null, null, null);
			String path = null;
			if (cursor != null) {
				cursor.moveToFirst();
				path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
				cursor.close();
				this.savedToMediaStore = true;
			}else{
				path = uri.getPath();
				this.savedToMediaStore = false;
			}

			this.setSavedPath( path );
			return true;
		} catch (NullPointerException e) {
			return false;
		} catch (IOException e) {
			if (uri != null) {
				// Don't leave an orphan entry in the MediaStore
				resolver.delete(uri, null, null);
			}
			return false;
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * On success it scans the file, builds the URI for the save screen, and opens that screen
	 * directly or after an interstitial; on failure it hides progress, returns to edit mode and
	 * shows an error toast.
	 */
	private void onSaveFinished(boolean isSaved) {

		if(isSaved) {
			// Only a real file path is scanned; a content URI path is not passed to the media
			// scanner.
			if(this.savedPath != null && this.savedToMediaStore) {
				this.scanMediaFile(this.savedPath);
			}

			this.findViewById(R.id.edit_progress).setVisibility(View.GONE);

			// The URI form depends on the case: a content URI path gets the media authority
			// prefix, N and later wrap the file with the app's FileProvider, and older versions
			// use a file URI.
			if(!this.savedToMediaStore && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				this.sendImageUri = "content://media" + this.savedPath; // Android SDK バージョンが30以上の場合
			}else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				this.sendImageUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", new File(this.savedPath)).toString();
			}else {
				this.sendImageUri = "file://" + Uri.parse(this.savedPath);
			}

			// フラグが降りている場合は保存後の画面を出さない
        			if(!this.isForeground)
        				return;

			// The ratings variant opens on saves 3, 7, 11 and so on: savedCount must be nonzero
			// and leave remainder 3 when divided by 4.
			if(this.askRatings && this.savedCount != 0 && (this.savedCount % 4) == 3) {
				this.openSaveScreen(true);
				AppUtils.showToast(getApplicationContext(), getString(R.string.saved));
				return;
			}

			// インタースティシャル広告が読み込まれている場合
            	if(this.interstitialEnabled && this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            		// The save screen opens from the ad's close listener instead of here.
            		this.interstitialAd.show();
            	}else{
        				this.openSaveScreen( false );
        				AppUtils.showToast(getApplicationContext(), getString(R.string.saved));
            	}
        }else{
            this.findViewById(R.id.edit_progress).setVisibility(View.GONE);
            this.resetSaveMode();
            AppUtils.showToast(getApplicationContext(), getString(R.string.error_saved));
		}
	}

	/**
	 * Uses Pictures/<app dir> if it exists, else an existing <app dir> at the storage root, else
	 * creates the Pictures directory and uses it.
	 */
	private File getSaveFile(final String saveFileName) {
		final String externalRootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + getString(R.string.app_dire_name);
		final File directory = new File( externalRootPath );
		if(directory.exists())
			return new File(externalRootPath, saveFileName);

		final String rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_dire_name);
		if(new File( rootPath ).exists()){
			return new File(rootPath, saveFileName);
		}else if(!directory.exists()){
			directory.mkdir();
		}
		return new File( directory, saveFileName );
	}

	/**
	 * A recycled bitmap cannot be compressed, so the method returns false at once.
	 */
	private synchronized boolean saveToFile() {
		if(this.bitmap.isRecycled())
			return false;

		File file = this.getSaveFile( this.createFileName() );

		FileOutputStream fos = null;
		boolean isSaved = true;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			isSaved = false;
		} catch (Exception e){
			e.printStackTrace();
			isSaved = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		// The path is recorded even when writing failed; onSaveFinished only uses it when isSaved
		// is true.
		this.setSavedPath( file.getAbsolutePath() );
		return isSaved;
	}

	/**
	 * Hides the save menu and enters saving mode before writing, which limits taps to the save
	 * buttons and makes back return to edit mode.
	 */
	private void doSave() {
		this.saveMenuLayout.setVisibility(View.GONE);
		this.mode = 13;

		try {
			// The previous save's bitmap is recycled before a new one is taken from the editor.
			// Any exception counts as a failed save.
			this.recycleBitmap(this.bitmap);
			this.saveImage();
		}catch(Exception ex) {
			ex.getMessage();
			this.onSaveFinished(false);
		}
	}

	/**
	 * Returns to edit mode and clears the editor's save-time flag without touching the save menu's
	 * visibility.
	 */
	private void resetSaveMode() {
		this.mode = 12;
		if (this.editView != null) {
			this.editView.setSaveTime(false);
		}
	}

	/**
	 * Same as resetSaveMode but also hides the save menu; used when the user confirms leaving the
	 * save-type choice.
	 */
	private void hideSaveMenu() {
		this.mode = 12;
		this.saveMenuLayout.setVisibility(View.GONE);
		if (this.editView != null) {
			this.editView.setSaveTime(false);
		}
	}

	/**
	 * Versions before KITKAT use ACTION_PICK with request 111; later ones use ACTION_GET_CONTENT
	 * with request 112, and both are handled alike in onActivityResult.
	 */
	private void pickImage() {
    		this.fromCrop = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			this.startActivityForResult(intent, 111);
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			this.startActivityForResult(intent, 112);
		}
	}

	/**
	 * Builds the editor from the stored URI, sizes the container to it, which enables clicks, and
	 * hides the progress view.
	 */
	private void loadCurrentImage() {
		this.editView = new EraserView(this, this.imageUri);
		this.editLayout.addView(this.editView);
		this.setEditorSize((int) this.editView.getViewW(), (int) this.editView.getViewH());
		this.editView.invalidate();
		this.findViewById(R.id.edit_progress).setVisibility(View.GONE);
	}

	/**
	 * Any exception while building the editor is swallowed, which leaves editorReady false so taps
	 * stay ignored.
	 */
	private void loadImage(Uri uri) {
		if(uri != null) {
			try{
				this.editView = new EraserView(this, uri);
				this.editLayout.addView(this.editView);
				this.editView.invalidate();
				this.setEditorSize((int) this.editView.getViewW(), (int) this.editView.getViewH());
			} catch (Exception e){
			}
		}
	}

//**********************************************************************************************
// Ad Settings/ Methods
//**********************************************************************************************
	private AdSize getAdSize() {
		// Converts the screen width from pixels to dp, as the adaptive banner size expects; for
		// example 1080 px at density 3.0 gives 360.
		float density = this.getResources().getDisplayMetrics().density;
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (AppUtils.getScreenWidth(this) / density));
	}

	/**
	 * Reserves the banner area height in pixels from AppUtils' value times density, then adds and
	 * loads an AdView unless the Android P early-return condition holds.
	 */
	private void setupAdBanner(RelativeLayout bannerLayout, RelativeLayout containerLayout, String adUnitId) {
		final Resources resource = this.getResources();
		final DisplayMetrics metrics =  resource.getDisplayMetrics();
		final int height = (int)(AppUtils.getBannerAreaHeight( this.getApplicationContext()) * metrics.density);

		ViewGroup.LayoutParams layoutParams = bannerLayout.getLayoutParams();
		layoutParams.height = height;
		bannerLayout.setLayoutParams(layoutParams);

		if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P &&
				!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP) && !AppUtils.shouldShowBanner(this.getApplicationContext())) {
			Log.e("test ", "not request adMob");
			return;
		}
		adView = new AdView(this);
		containerLayout.addView( adView );
		loadBannerAd(containerLayout, adUnitId);
	}

	private void loadBannerAd(RelativeLayout containerLayout, String adUnitId) {

		// A failed click-safety check stops the banner from loading in this activity.
		this.adAllowed = AppUtils.checkAdClickSafety(this.getApplicationContext(), System.currentTimeMillis());
		if(!this.adAllowed)
			return;

		// -10: 広告を表示しない, 10: パーソナライズ広告を許可
		final int gdprStatus = GdprPrefs.getGdprAdStatus( this.getApplicationContext());
		if( gdprStatus == -10){
			return;
		}

		adView.setAdUnitId(adUnitId);
		adView.setAdSize(this.getAdSize());

		AdRequest adRequest;

		// Status 10 sends a plain request; any other allowed status adds the npa extra so AdMob
		// serves non-personalized ads.
		if( gdprStatus == 10 ) {
			adRequest = new AdRequest.Builder().build();
		}else{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdClicked() {
			}

			@Override
			public void onAdClosed() {
				// After the ad is closed with ads no longer allowed, the banner is removed from
				// the container.
				if(!adAllowed) {
					if(adView != null) {
						adView.removeAllViews();
						adView = null;
					}
					RelativeLayout layout = containerLayout;
					layout.removeAllViews();
				}
			}

			@Override
			public void onAdFailedToLoad(LoadAdError errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdOpened() {
				// Each open is recorded through AppUtils, and the banner is switched off once
				// opens reach the configured limit.
				++adOpenCount;
				adAllowed = AppUtils.updateAdClickTimes(getApplicationContext(), System.currentTimeMillis());
				if(adOpenCount >= getResources().getInteger(R.integer.admob_limit_number_each))
					adAllowed = false;
			}
		});
		adView.loadAd(adRequest);
	}

	/**
	 * Builds the interstitial request with the same consent rules as the banner; status -10
	 * requests nothing.
	 */
	private void loadInterstitial() {

		final int gdprStatus = GdprPrefs.getGdprAdStatus( this.getApplicationContext());
		if( gdprStatus == -10) {
			return;
		}

		AdRequest adRequest;

		if( gdprStatus == 10 ) {
			adRequest = new AdRequest.Builder().build();
		}else{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}
		interstitialAd.loadAd(adRequest);
	}

//**********************************************************************************************
// File System Settings/ Methods
//**********************************************************************************************
	@SuppressLint("SimpleDateFormat")
	public String createFileName() {

		// Names the file after the app plus a timestamp: yyyyMMdd_HHmmss under the Japanese
		// locale, and an English month abbreviation with MMMddyyyy_HHmmss otherwise, always with a
		// .jpg suffix.
		final Long dateMillis = Long.valueOf(System.currentTimeMillis());
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(dateMillis.longValue());

		SimpleDateFormat sdf = null;
		String dtString;

		if(Locale.getDefault().equals(Locale.JAPAN)) {
			sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
			dtString = getString(R.string.app_name) + "_" + sdf.format(date.getTime()) + ".jpg";
		}else{
			sdf = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
			dtString = getString(R.string.app_name) + "_" + sdf.format(date.getTime()) + ".jpg";
		}
		return dtString;
	}

	/**
	 * Asks the media scanner to index the path as a JPEG, with no completion callback.
	 */
	public void scanMediaFile(String path){

		MediaScannerConnection.scanFile(this,
				new String[]{path},
				new String[]{"image/jpeg"},
				null
		);
	}
}
