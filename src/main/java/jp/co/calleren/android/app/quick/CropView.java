/*
 * Shows an image scaled to fit the space left on screen, with a half-transparent dark mask and a
 * crop rectangle on top that the user can move and resize, and turns that rectangle into pixel
 * bounds of the original image. The constructor reads layout sizes from default SharedPreferences,
 * builds the paints, loads and lays out the bitmap inside a fixed padding, and then reads the
 * original size and orientation. Touch handling changes the four crop edges and the cached crop
 * size, rebuilds the mask and invalidates. onDraw paints the image, mask, grid and handles from
 * that shared state. getCropRegion and saveCropSettings map the rectangle back to original pixels
 * and store them.
 */
package jp.co.calleren.android.app.quick;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

/**
 * All crop coordinates are view pixels; the displayed image spans padding to padding + imageWidth
 * horizontally and padding to padding + imageHeight vertically.
 */
public class CropView extends View implements
View.OnTouchListener {

	private Context context;
	/**
	 * Draws into cropBitmap; drawMask repaints it after every change of the selection.
	 */
	private Canvas maskCanvas;
	/** source bitmap */
	private Bitmap sourceBitmap;
	/** crop bitmap */
	private Bitmap cropBitmap;
	private Paint bitmapPaint;
	/**
	 * Its alpha of 127 is what makes the opaque black mask show as half transparent over the
	 * image.
	 */
	private Paint overlayPaint;
	// Crop 지정 영역.
	private Paint clearPaint;

	// paints
	private Paint shadowPaint;
	private Paint borderPaint;

	private Paint handlePaint;

	/**
	 * Maps source bitmap pixels to view pixels; updateMatrix rebuilds it from scale, rotation and
	 * the offsets.
	 */
	private Matrix bitmapMatrix;

	/**
	 * Created as identity in initPaints, so the mask bitmap lines up with view coordinates.
	 */
	private Matrix overlayMatrix;
	// 원본 이미지 bitmap offset
	private float[] offset;
	/**
	 * Pixel size of sourceBitmap after any enlargement in setImage.
	 */
	private float bitmapWidth;
	private float bitmapHeight;
	// 확대, 축소 규모.
	private float scale = 1f;
	/**
	 * Translation applied after scaling; layoutBitmap sets both to padding.
	 */
	private float offsetX = 0f;
	private float offsetY = 0f;
	// view 크기.
	private float viewWidth;
	/**
	 * Displayed image plus padding on both sides; also the size reported by onMeasure.
	 */
	private float viewHeight;
	// 표시 이미지 크기.
	private float imageWidth;
	/**
	 * Size of the fitted image on screen; the crop edges may not leave it.
	 */
	private float imageHeight;

	// 회전.
	private float rotation = 0f;

	// Crop 비율.
	private float aspectRatio;

	// 원본 이미지 크기.
	private float originalWidth;
	/**
	 * Swapped for 90 and 270 degrees, so these describe the image as displayed.
	 */
	private float originalHeight;
	/**
	 * Rotation in degrees read from preferences; getCropRegion handles 0, 90, 180 and 270.
	 */
	private int orientation;

	/**
	 * Margin around the image in view pixels; corner handles are drawn with radius padding - 2, so
	 * they fit in it.
	 */
	private float padding = 20.0f;
	/**
	 * Smallest gap kept between opposite edges while dragging, and the lower bound for pinch
	 * sizes.
	 */
	private float minSize = 60.0f;
	private float cropLeft;
	private float cropRight;
	private float cropTop;
	private float cropBottom;
	/**
	 * Cached size that clampToImage and moveCrop rely on; it must be refreshed whenever the edges
	 * change.
	 */
	private float cropWidth;
	private float cropHeight;
	/**
	 * Switches the border and handle colour in onDraw while a finger is on the selection.
	 */
	private boolean touched = false;
	// Crop영역 비율 선택
	private int cropAspectMode = 0;
	// 핸들 터치 범위.
	private float handleRadius = 50.0f;
	// 영역 이동 했을 경우.
	private float dragOffsetX = 0f;
	/**
	 * Offset from the touch-down point to the selection's top-left corner, so moveCrop keeps the
	 * grabbed point under the finger.
	 */
	private float dragOffsetY = 0f;
	/**
	 * Crop 모드
	 * 10: 좌, 11: 상, 12: 우, 13: 하
	 * 14: 좌상, 15: 우상, 16: 우하, 17: 좌하
	 * 20: 영역 이동, -1: 없음
	 */
	private int dragMode = -1;

	/**
	 * In fixed-ratio mode these are updated after every move, so dx there is the change since the
	 * previous event.
	 */
	private float touchDownX;
	private float touchDownY;

	// 핀치인, 아웃
	private float startDistance;
	/**
	 * Centre of the selection when the second finger went down; a centred pinch resizes around it.
	 */
	float pinchCenterX;
	float pinchCenterY;
	/**
	 * True only when at least one of the two fingers lies outside the selection.
	 */
	boolean pinching = false;
	/**
	 * Area available for the fitted image after menus, banner, margin and padding are removed.
	 */
	private float boxWidth;
	private float boxHeight;

	// ====================================================================//
	// Construction.
	// ====================================================================//
	// VIEW에서 사용할 경우.
	public CropView(Context context, Uri imageUri){
		super(context);

		this.context = context;

		// The view is its own touch listener, so onTouch sees every event it receives.
		setOnTouchListener(this);

		Resources res = context.getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);

		boxWidth = pref.getInt(res
				.getString(R.string.set_view_width), 300);
		boxHeight = pref.getInt(res
				.getString(R.string.set_view_height), 300);

		// This overwrites the height just read: the display height minus the top menu, bottom menu
		// and banner heights.
		boxHeight = pref.getInt(res
				.getString(R.string.set_disp_height), 300)
				- context.getResources().getDimension(R.dimen.crop_top_menu_height)
				- context.getResources().getDimension(R.dimen.crop_menu_height)
				- AppUtils.dpToPx(context.getApplicationContext(), (int)AppUtils.getBannerAreaHeight(context.getApplicationContext()));
		// 패딩값
		float paddingValue = 2f
				* (context.getResources().getDimension(
						R.dimen.crop_edit_margin) + padding);
		// Removes margin plus padding on both sides; for example a 16-pixel margin takes 2 × (16 +
		// 20) = 72 pixels off each dimension.
		boxWidth -= paddingValue;
		boxHeight -= paddingValue;

		// Must precede setImage: layoutBitmap calls drawMask, which needs shadowPaint and
		// clearPaint, and updateMatrix, which needs bitmapMatrix.
		initPaints();
		setImage(imageUri);

		// Sets aspectRatio to the original ratio, which setCropAspect mode 1 and fixed-ratio drags
		// depend on.
		getOriginalSize();
	}

	/**
	 * False only when the selection has exactly the displayed image size, in which case
	 * getCropRegion returns the whole original.
	 */
	private boolean hasSizeChanged() {
		return !(cropWidth == imageWidth && cropHeight == imageHeight);
	}

	/**
	 * Paints the whole image area opaque black, then erases the crop rectangle with DST_OUT;
	 * repainting the full area first removes the hole left by the previous selection, and the
	 * padding strip stays transparent.
	 */
	private void drawMask() {
		// 뷰 전체를 padding을 주면서 그림.
		maskCanvas.drawRect(padding, padding, padding + imageWidth, padding
				+ imageHeight, shadowPaint);
		// 그림.
		maskCanvas.drawRect(cropLeft, cropTop, cropRight, cropBottom,
				clearPaint);
	}

	// 영역 이동.
	private void moveCrop(float dx, float dy) {
		// The arguments are the current touch coordinates; adding the drag offset gives the new
		// top-left corner.
		float left = dx + dragOffsetX;
		float right = left + cropWidth;
		float top = dy + dragOffsetY;
		float bottom = top + cropHeight;
		// Each axis is applied on its own, so a move blocked at a horizontal edge can still move
		// vertically.
		if (0 < left && right < viewWidth) {
			cropLeft = left;
			cropRight = right;
		}
		if (0 < top && bottom < viewHeight) {
			cropTop = top;
			cropBottom = bottom;
		}

		// 경계를 넘어갔을 때
		clampToImage();
	}

	// 파라미터 초기화.
	private void initPaints() {
		// bitmap matrix
		bitmapMatrix = new Matrix();

		// bitmap paint
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		// Filtering smooths the image when the matrix scales it.
		bitmapPaint.setFilterBitmap(true);

		// overlay matrix
		overlayMatrix = new Matrix();

		// crop영역 (Crop)
		clearPaint = new Paint(Paint.DITHER_FLAG);
		clearPaint.setStyle(Paint.Style.FILL);
		// DST_OUT clears the destination wherever this paint draws, which cuts the transparent
		// window into the mask.
		clearPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_OUT));

		// shadow paint
		shadowPaint = new Paint(Paint.DITHER_FLAG);
		// Opaque here; transparency comes from overlayPaint when the mask bitmap is drawn.
		shadowPaint.setColor(0xff000000);

		// overlay paint
		overlayPaint = new Paint();
		overlayPaint.setStyle(Paint.Style.FILL);
		overlayPaint.setAlpha(127);

		// border paint
		borderPaint = new Paint(Paint.DITHER_FLAG);
		// Colour and width set here are overwritten on every onDraw pass.
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3f);
		borderPaint.setColor(0xff00ff00);
		borderPaint.setAntiAlias(true);

		// handle paint
		handlePaint = new Paint(Paint.DITHER_FLAG);
		handlePaint.setStyle(Paint.Style.FILL);
		handlePaint.setColor(0xffffffff);
		handlePaint.setAlpha(255);
		handlePaint.setAntiAlias(true);
	}

	// ====================================================================//
	// Image Process.
	// ====================================================================//
	// 비트맵 삭제.
	private void recycleBitmap(Bitmap bitmap) {
		// Skips null and already recycled bitmaps, so calling it twice on the same bitmap is
		// harmless.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		System.gc();
	}

	// 경계를 넘어갔을때.
	private void clampToImage() {
		// Shifts the rectangle back inside the image without resizing it, using the cached size;
		// for example cropLeft 10 with cropWidth 100 becomes left 20, right 120.
		if (cropLeft < padding) {
			cropLeft = padding;
			cropRight = padding + cropWidth;
		}
		if (cropTop < padding) {
			cropTop = padding;
			cropBottom = padding + cropHeight;
		}
		if (cropRight > imageWidth + padding) {
			cropRight = imageWidth + padding;
			cropLeft = cropRight - cropWidth;
		}
		if (cropBottom > imageHeight + padding) {
			cropBottom = imageHeight + padding;
			cropTop = cropBottom - cropHeight;
		}
	}

	/**
	 * Reads orientation and original size, defaulting each size to 100; for stored 4000 × 3000 at
	 * 90 degrees, originalWidth becomes 3000, originalHeight 4000 and aspectRatio 0.75.
	 */
	private void getOriginalSize() {
		Resources res = context.getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		orientation = pref.getInt(context.getResources().getString(
				R.string.set_original_orientation), 0);
		if (orientation == 0 || orientation == 180) {
			originalWidth = pref.getInt(res
					.getString(R.string.set_original_width), 100);
			originalHeight = pref.getInt(res
					.getString(R.string.set_original_height), 100);
		} else {
			originalWidth = pref.getInt(res
					.getString(R.string.set_original_height), 100);
			originalHeight = pref.getInt(res
					.getString(R.string.set_original_width), 100);
		}
		aspectRatio = originalWidth / originalHeight;
	}

	/**
	 * preScale after preRotate means points are scaled first, then rotated about the centre of the
	 * scaled image shifted by padding, and postTranslate moves them last; invalidate runs even
	 * when the matrix is null.
	 */
	private void updateMatrix() {
		if (bitmapMatrix != null) {
			bitmapMatrix.reset();
			bitmapMatrix.preRotate(
					rotation,
					bitmapWidth * scale / 2f + padding, 
					bitmapHeight * scale / 2f + padding);
			bitmapMatrix.preScale(scale, scale);
			bitmapMatrix.postTranslate(offsetX, offsetY);
		}
		invalidate();
	}

	/**
	 * Fits the bitmap in the box with one uniform scale; for example 987 × 740 in a 300 × 500 box
	 * gives scale about 0.304, image 300 × 225 and view 340 × 265.
	 */
	private void layoutBitmap() {
		bitmapWidth = sourceBitmap.getWidth();
		bitmapHeight = sourceBitmap.getHeight();


		float scaleWidth = boxWidth / bitmapWidth;
		float scaleHeight = boxHeight / bitmapHeight;
		scale = Math.min(scaleWidth, scaleHeight);

		imageWidth = bitmapWidth * scale;
		imageHeight = bitmapHeight * scale;
		// imageWidth equals bitmapWidth * scale, so the centring term is zero and each offset
		// equals padding.
		offsetX = padding + (imageWidth - bitmapWidth * scale) / 2f;
		offsetY = padding + (imageHeight - bitmapHeight * scale) / 2f;
		if (!AppUtils.isColorVersion(context)) {
			offsetX = padding + (imageWidth - bitmapWidth * scale) / 2f;
			offsetY = padding + (imageHeight - bitmapHeight * scale) / 2f;
		}

		viewWidth = padding * 2 + imageWidth;
		viewHeight = padding * 2 + imageHeight;
		// overlay bitmap
		cropBitmap = Bitmap.createBitmap(Math.round(viewWidth), Math.round(viewHeight), Bitmap.Config.ARGB_8888);
		maskCanvas = null;
		maskCanvas = new Canvas(cropBitmap);
		invalidate();

		// The selection starts as the whole image, which also makes hasSizeChanged false.
		cropLeft = padding;
		cropTop = padding;
		cropRight = padding + imageWidth;
		cropBottom = padding + imageHeight;
		cropWidth = cropRight - cropLeft;
		cropHeight = cropBottom - cropTop;
		// mask
		drawMask();
		updateMatrix();
	}

	/**
	 * Loads the image at a size bounded by available memory, enlarges small images, forces
	 * ARGB_8888 and lays it out.
	 */
	private void setImage(Uri imageUri) {

		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Per-process memory limit in megabytes.
		int cacheSize = am.getMemoryClass();                // 1プロセスあたりの割り当て最大量(M)
		float imageSize = 3000f;
		float bitmapSize = imageSize * imageSize * 4 * 8;   // bitmap alloc byte size
		// With a memory class of 256 the limit is about 80.5 million bytes; 3000 gives 288
		// million, so the size shrinks by 10% per pass down to about 1435.
		while(cacheSize * 1024 * 1024 / 100 * 30 < bitmapSize) {  // bitmap must fit in 30% of the memory class
			imageSize = imageSize * 0.9f;
			bitmapSize = imageSize * imageSize * 4 * 8 ;
		}

		if (offset != null) {
			offset = null;
		}
		offset = new float[]{0f, 0f};
		sourceBitmap = BitmapLoader.loadImage(context, imageUri,imageSize);
		// On failure the context is cast to ACrop and told; layout is skipped, so viewWidth stays
		// 0 and onDraw draws nothing.
		if(sourceBitmap == null){
			((ACrop)context).checkImageLoaded();
			return;
		}
		if (sourceBitmap != null) {
			bitmapWidth = sourceBitmap.getWidth();
			bitmapHeight = sourceBitmap.getHeight();

			float max = imageSize;
			float outWidth = bitmapWidth;

			// Images are enlarged to at most 740 pixels on their shorter side.
			if (max > 740f) {
				max = 740f;
			}
			// The larger of the two factors is max divided by the shorter side, so that side
			// becomes max; 400 × 300 becomes 987 × 740.
			if (Math.max(outWidth, bitmapHeight) < max) {
				float s = Math.max(max / Math.max(outWidth, bitmapHeight), max / Math.min(outWidth, bitmapHeight));
				int w = Math.round(s * outWidth);
				int h = Math.round(s * bitmapHeight);
				sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, w, h, true);
			}
			// copy with true returns a mutable ARGB_8888 bitmap.
			if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
				sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			layoutBitmap();

		}
	}

	// 초기 selection 세팅
	private void setInitAspect(float aspectRatio) {
		// Mode 1 selects the whole image; other ratios get the largest rectangle of that ratio
		// centred in the view, for example 300 × 225 at 16:9 gives 300 × 168.75 at left 20, top
		// 48.125.
		if (cropAspectMode == 1) {
			cropLeft = padding;
			cropTop = padding;
			cropRight = padding + imageWidth;
			cropBottom = padding + imageHeight;
			cropWidth = cropRight - cropLeft;
			cropHeight = cropBottom - cropTop;
		} else {
			if (imageHeight * aspectRatio < imageWidth) {
				cropHeight = imageHeight;
				cropWidth = cropHeight * aspectRatio;
			} else {
				cropWidth = imageWidth;
				cropHeight = cropWidth / aspectRatio;
			}
			cropLeft = viewWidth / 2 - cropWidth / 2;
			cropRight = cropLeft + cropWidth;
			cropTop = viewHeight / 2 - cropHeight / 2;
			cropBottom = cropTop + cropHeight;
		}
		drawMask();
		invalidate();
	}

	// ====================================================================//
	// Release.
	// ====================================================================//
	public void release() {
		// For when the view is no longer used; onDraw then draws nothing because sourceBitmap is
		// null.
		context = null;
		// 비트맵 삭제.
		recycleBitmap(cropBitmap);
		cropBitmap = null;
		recycleBitmap(sourceBitmap);
		sourceBitmap = null;
		// paint 삭제.
		maskCanvas = null;
		borderPaint = null;
		clearPaint = null;
		borderPaint = null;
		handlePaint = null;
		overlayPaint = null;
		shadowPaint = null;
		// matrix 삭제.
		overlayMatrix = null;
		bitmapMatrix = null;
		context = null;
	}

	/**
	 * Returns left, top, right, bottom, width and height in original pixels, after refreshing the
	 * cached size from the edges.
	 */
	public int[] getCropRegion() {
		float left = cropLeft;
		float top = cropTop;
		float right = cropRight;
		float bottom = cropBottom;
		cropWidth = right - left;
		cropHeight = bottom - top;

		// One ratio serves both axes because layoutBitmap scales uniformly.
		float rateW = originalWidth / imageWidth;
		float ow = originalWidth;
		float oh = originalHeight;
		if (hasSizeChanged()) {
			// Rotates the view rectangle back into the stored orientation; 90 and 270 also swap ow
			// and oh back to stored width and height, and 180 mirrors both axes.
			switch (orientation) {
			case 90:
				left = cropTop;
				top = viewWidth - right;
				right = left + cropHeight;
				bottom = top + cropWidth;
				ow = originalHeight;
				oh = originalWidth;
				break;
			case 180:
				left = viewWidth - right;
				top = viewHeight - bottom;
				right = left + cropWidth;
				bottom = top + cropHeight;
				break;
			case 270:
				left = viewHeight - bottom;
				top = cropLeft;
				right = left + cropHeight;
				bottom = top + cropWidth;
				ow = originalHeight;
				oh = originalWidth;
				break;
			}

			// Removes padding, scales and clamps to the original bounds; at orientation 0 with
			// 4000 wide shown as 300, rateW is 13.33 and a crop from 80 to 230 maps to 800 to
			// 2800.
			left = (left - padding) * rateW > 0 ? (left - padding) * rateW : 0;
			top = (top - padding) * rateW > 0 ? (top - padding) * rateW : 0;
			right = (right - padding) * rateW < ow ? (right - padding) * rateW : ow;
			bottom = (bottom - padding) * rateW < oh ? (bottom - padding) * rateW : oh;

		} else {
			// The unchanged selection maps straight to the full original.
			switch (orientation) {
			case 90:
			case 270:
				ow = originalHeight;
				oh = originalWidth;
				left = 0;
				top = 0;
				right = originalHeight;
				bottom = originalWidth;
				break;
			case 0:
				left = 0;
				top = 0;
				right = originalWidth;
				bottom = originalHeight;
				break;
			case 180:
				right = originalWidth;
				bottom = originalHeight;
				left = 0;
				top = 0;
				break;
			}
		}
		float cw = right - left;
		float ch = bottom - top;
		// A span running past the right edge moves left back; if that goes below zero, left
		// becomes 0 and the width the full original width.
		if (left + cw > ow) {
			left -= left + cw - ow;
			if (left < 0) {
				left = 0;
				cw = ow;
			}
		}
		if (top + ch > oh) {
			top -= top + ch - oh;
			if (top < 0) {
				top = 0;
				ch = oh;
			}
		}
		int[] region = {Math.round(left), Math.round(top), Math.round(right), Math.round(bottom), Math.round(cw), Math.round(ch)};

		return region;	}

	/**
	 * Returns 1 after queuing the six values with apply, which writes asynchronously, or -1 if
	 * anything throws.
	 */
	public int saveCropSettings() {

		int[] region = getCropRegion();

		try{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();

			editor.putInt(context.getResources()
					.getString(R.string.set_cropped_left), region[0]);
			editor.putInt(context.getResources()
					.getString(R.string.set_cropped_top), region[1]);
			editor.putInt(context.getResources()
					.getString(R.string.set_cropped_right), region[2]);
			editor.putInt(context.getResources()
					.getString(R.string.set_cropped_bottom), region[3]);
			editor.putInt(context.getResources()
					.getString(R.string.set_cropped_width), region[4]);
			editor.putInt(context.getResources()
					.getString(R.string.set_cropped_height), region[5]);

			editor.apply();

		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 1;
	}


	// 그리기.
	@Override
	protected void onDraw(Canvas canvas) {
		// Order matters: image, then mask, then border, grid and handles on top.
		if (sourceBitmap != null) {
			// 그림 그리기.
			canvas.drawBitmap(sourceBitmap, bitmapMatrix, bitmapPaint);
			// crop영역
			canvas.drawBitmap(cropBitmap, overlayMatrix, overlayPaint);
			// Colours are reset each pass because the end of this method leaves borderPaint with
			// the accent colour and width 4.
			if (touched) {
				borderPaint.setColor(ContextCompat.getColor(context, R.color.crop_touched_color_dark));
				borderPaint.setStrokeWidth(2.0f);
				handlePaint.setColor(ContextCompat.getColor(context, R.color.crop_touched_color_dark));
			} else {
				borderPaint.setColor(Color.WHITE);
				borderPaint.setStrokeWidth(2.0f);
				handlePaint.setColor(Color.WHITE);
			}
			borderPaint.setAlpha(255);
			canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom,
					borderPaint);
			// Thirds grid lines are drawn partly transparent.
			borderPaint.setAlpha(175);
			// 세로 선.
			canvas.drawLine(cropLeft + cropWidth / 3f, cropTop, cropLeft
					+ cropWidth / 3f, cropBottom, borderPaint);
			canvas.drawLine(cropLeft + cropWidth / 3f * 2f, cropTop, cropLeft
					+ cropWidth / 3f * 2f, cropBottom, borderPaint);
			// 가로 선.
			canvas.drawLine(cropLeft, cropTop + cropHeight / 3f, cropRight,
					cropTop + cropHeight / 3f, borderPaint);
			canvas.drawLine(cropLeft, cropTop + cropHeight / 3f * 2f,
					cropRight, cropTop + cropHeight / 3f * 2f, borderPaint);

			// 네 모서리에 점 표시.
			canvas.drawCircle(cropLeft, cropTop, padding - 2.0f,
					handlePaint);
			canvas.drawCircle(cropRight, cropTop, padding - 2.0f,
					handlePaint);
			canvas.drawCircle(cropLeft, cropBottom, padding - 2.0f,
					handlePaint);
			canvas.drawCircle(cropRight, cropBottom, padding - 2.0f,
					handlePaint);

			// Outlines each handle in the accent colour over its fill.
			borderPaint.setStrokeWidth(4.0f);
			borderPaint.setColor(ContextCompat.getColor(context, R.color.crop_touched_color_dark));
			borderPaint.setAlpha(255);

			canvas.drawCircle(cropLeft, cropTop, padding - 2.0f,
					borderPaint);
			canvas.drawCircle(cropRight, cropTop, padding - 2.0f,
					borderPaint);
			canvas.drawCircle(cropLeft, cropBottom, padding - 2.0f,
					borderPaint);
			canvas.drawCircle(cropRight, cropBottom, padding - 2.0f,
					borderPaint);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Replaces the measured size with the image plus padding; both are 0 if the image failed
		// to load.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension((int) viewWidth, (int) viewHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	// 터치 이벤트 처리.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int actionMasked = event.getActionMasked();
		int fingerCount = event.getPointerCount();
		int pointerIndex = event.getActionIndex();
		int action = event.getAction();

		// 손가락이 하나일때.
		if (fingerCount == 1) {
			float x = event.getX();
			float y = event.getY();
			// 터치 시작.
			if (action == MotionEvent.ACTION_DOWN) {
				// Touches more than 2 × handleRadius, 100 pixels, outside the selection leave
				// dragMode at -1, so following moves change nothing.
				touchDownX = event.getX();
				touchDownY = event.getY();
				// 터치한 경우.
				if (cropLeft - handleRadius * 2 < x
						&& x < cropRight + handleRadius * 2
						&& cropTop - handleRadius * 2 < y
						&& y < cropBottom + handleRadius * 2) {
					// dragMode codes: 10 left, 11 top, 12 right, 13 bottom, 14 to 17 corners
					// clockwise from top-left, 20 move.
					touched = true;
					// 네모 안쪽을 터치한 경우.
					if (cropWidth < handleRadius * 2
							&& cropHeight < handleRadius * 2
							&& cropLeft + padding < x
							&& x < cropRight - padding
							&& cropTop + padding < y
							&& y < cropBottom - padding) {
						// A small selection touched well inside its edges is moved rather than
						// resized.
						dragMode = 20;
					} else {
						// 선 전체.
						if (cropLeft - handleRadius <= x
								&& x <= cropLeft + (cropLeft == padding ? handleRadius * 2
										: handleRadius)) {
							// The left band is ±handleRadius, widened inward to 2 × handleRadius
							// when the edge lies on the image border.
							dragMode = 10;
						}
						if (cropRight
								- (cropRight == imageWidth + padding ? handleRadius * 2
										: handleRadius) <= x
								&& x <= cropRight + handleRadius) {
							// The right edge wins only when the touch is nearer to it than to the
							// left edge, which settles overlapping bands.
							if (cropRight - x < x - cropLeft) {
								dragMode = 12;
							}
						}
						// Matching the top band turns a left or right match into corner 14 or 15;
						// for a full 300 × 225 selection a touch at 30, 30 gives 14.
						if ((cropTop - handleRadius <= y && y <= cropTop
								+ (cropTop == padding ? handleRadius * 2
										: handleRadius))) {
							if (dragMode == 10) {
								dragMode = 14;
							} else if (dragMode == 12) {
								dragMode = 15;
							} else {
								dragMode = 11;
							}
						}
						// The bottom band reaches 4 × handleRadius, 200 pixels, inward when the
						// edge lies on the image bottom.
						if ((cropBottom
								- (cropBottom == imageHeight + padding ? 4 * handleRadius
										: handleRadius) <= y && y <= cropBottom
								+ handleRadius)) {
							if (cropBottom - y < y - cropTop) {
								if (dragMode == 11) {
									dragMode = 13;
								} else if (dragMode == 14) {
									dragMode = 17;
								} else if (dragMode == 15) {
									dragMode = 16;
								} else if (dragMode == 10) {
									dragMode = 17;
								} else if (dragMode == 12) {
									dragMode = 16;
								} else {
									dragMode = 13;
								}
							}
						}
						// No edge matched, so the touch moves the selection.
						if (dragMode == -1) {
							dragMode = 20;
						}
					}

					// 가운데 칸을 터치한 경우.
					if (cropLeft + cropWidth / 3f <= x
							&& x <= cropLeft + cropWidth / 3f * 2f
							&& cropTop + cropHeight / 3f < y
							&& y <= cropTop + cropHeight / 3f * 2f) {
						// The centre cell of the grid always moves the selection.
						dragMode = 20;
					}

					// 가로 폭이 좁은 경우.
					if (cropWidth < handleRadius * 2
							&& cropLeft + cropWidth / 3f <= x
							&& x <= cropLeft + cropWidth / 3f * 2f) {
						// On a narrow selection the middle third collapses corners to the top or
						// bottom edge and anything else to a move.
						if (dragMode == 14
								|| dragMode == 15) {
							dragMode = 11;
						} else if (dragMode == 16
								|| dragMode == 17) {
							dragMode = 13;
						} else {
							dragMode = 20;
						}
					}
					// 세로 폭이 좁은 경우.
					if (cropHeight < handleRadius * 2
							&& cropTop + cropHeight / 3f < y
							&& y <= cropTop + cropHeight / 3f * 2f) {
						// Same rule vertically: corners collapse to the left or right edge.
						if (dragMode == 14
								|| dragMode == 17) {
							dragMode = 10;
						} else if (dragMode == 15
								|| dragMode == 16) {
							dragMode = 12;
						} else {
							dragMode = 20;
						}
					}
					// Taken on every hit, so moveCrop keeps the grabbed point fixed.
					dragOffsetX = cropLeft - x;
					dragOffsetY = cropTop - y;
				}
			// 손가락을 뗀 경우. A cancelled gesture ends the same way.
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touched = false;
				// Resize modes refresh the cached size; a move keeps its size and only needs
				// pulling back inside the image.
				if (dragMode != 20) {
					cropWidth = cropRight - cropLeft;
					cropHeight = cropBottom - cropTop;
				}
				if (dragMode == 20) {
					clampToImage();
				}
				dragMode = -1;
				invalidate();
			// 터치 움직임.
			} else if (action == MotionEvent.ACTION_MOVE) {
				// 비율 고정 crop영역
				if (cropAspectMode != 0) {
					// Change in x since the previous event; fixed-ratio corners are driven by
					// horizontal motion only.
					float dx = x - touchDownX;

					switch (dragMode) {
					// 좌측.
					case 10:
						// 상단.
					case 11:
						// 우측.
					case 12:
						// 하단.
					case 13:
						// crop영역을 이동할 경우.
					case 20:
						// Edges share the move behaviour, so with a fixed ratio only corners
						// resize.
						moveCrop(x, y);
						break;
					// cropRight - cropWidth equals cropLeft because the size is refreshed after
					// each move; top shifts by dx / aspectRatio, so at 1.5 a dx of -30 grows the
					// box by 30 × 20. The step is rejected unless it leaves minSize to the
					// opposite edges, and an edge past padding is pinned with the other dimension
					// recomputed from the ratio.
					case 14:
						float left = (cropRight - cropWidth + dx);
						float top = cropBottom - cropHeight + dx / aspectRatio;
						if (0 < left && left < cropRight - minSize && 0 < top
								&& top < cropBottom - minSize) {
							if (left < padding) {
								cropLeft = padding;
								cropWidth = cropRight - cropLeft;
								cropHeight = cropWidth / aspectRatio;
								top = cropBottom - cropHeight;
							} else {
								cropLeft = left;
							}
							if (top < padding) {
								cropTop = padding;
								cropHeight = cropBottom - cropTop;
								cropWidth = cropHeight * aspectRatio;
								cropLeft = cropRight - cropWidth;
							} else {
								cropTop = top;
							}
						}
						break;
					case 15:
						// Dragging right grows the box upward: right moves by dx and top by -dx /
						// aspectRatio.
						float right = cropLeft + cropWidth + dx;
						float top2 = cropBottom - cropHeight - dx / aspectRatio;
						if (cropLeft + minSize < right && right < viewWidth
								&& 0 < top2 && top2 < cropBottom - minSize) {
							if (right > imageWidth + padding) {
								cropRight = imageWidth + padding;
								cropWidth = cropRight - cropLeft;
								cropHeight = cropWidth / aspectRatio;
								top2 = cropBottom - cropHeight;
							} else {
								cropRight = right;
							}
							if (top2 < padding) {
								cropTop = padding;
								cropHeight = cropBottom - cropTop;
								cropWidth = cropHeight * aspectRatio;
								cropRight = cropLeft + cropWidth;
							} else {
								cropTop = top2;
							}
						}
						break;
					case 17:
						// Left follows dx while bottom moves the opposite way, keeping the ratio.
						float left2 = (cropRight - cropWidth + dx);
						float bottom2 = cropTop + cropHeight - dx / aspectRatio;
						if (0 < left2 && left2 < cropRight - minSize
								&& cropTop + minSize < bottom2
								&& bottom2 < viewHeight) {
							if (left2 < padding) {
								cropLeft = padding;
								cropWidth = cropRight - cropLeft;
								cropHeight = cropWidth / aspectRatio;
								bottom2 = cropTop + cropHeight;
							} else {
								cropLeft = left2;
							}
							if (bottom2 > imageHeight + padding) {
								cropBottom = imageHeight + padding;
								cropHeight = cropBottom - cropTop;
								cropWidth = cropHeight * aspectRatio;
								cropLeft = cropRight - cropWidth;
							} else {
								cropBottom = bottom2;
							}
						}
						break;
					case 16:
						// Right and bottom both grow with dx.
						float right2 = cropLeft + cropWidth + dx;
						float bottom3 = cropTop + cropHeight + dx / aspectRatio;
						if (cropLeft + minSize < right2 && right2 < viewWidth
								&& cropTop + minSize < bottom3
								&& bottom3 < viewHeight) {
							if (right2 > imageWidth + padding) {
								cropRight = imageWidth + padding;
								cropWidth = cropRight - cropLeft;
								cropHeight = cropWidth / aspectRatio;
								bottom3 = cropTop + cropHeight;
							} else {
								cropRight = right2;
							}
							if (bottom3 > imageHeight + padding) {
								cropBottom = imageHeight + padding;
								cropHeight = cropBottom - cropTop;
								cropWidth = cropHeight * aspectRatio;
								cropRight = cropLeft + cropWidth;
							} else {
								cropBottom = bottom3;
							}
						}
						break;
					}
					// Resetting the start point makes the next dx incremental.
					touchDownX = x;
					touchDownY = y;
				// crop영역FREE
				} else {
					// Free mode: each dragged edge follows the finger if it stays minSize from the
					// opposite edge and inside the view.
					switch (dragMode) {
					// crop영역을 이동할 경우.
					case 20:
						moveCrop(x, y);
						break;
					case 10:
						if (0 <= x && x < cropRight - minSize) {
							cropLeft = x;
						}
						break;
					case 12:
						if (cropLeft + minSize < x && x <= viewWidth) {
							cropRight = x;
						}
						break;
					case 11:
						if (0 <= y && y < cropBottom - minSize) {
							cropTop = y;
						}
						break;
					case 13:
						if (cropTop + minSize < y && y <= viewHeight) {
							cropBottom = y;
						}
						break;
					case 14:
						if (0 <= x && x < cropRight - minSize) {
							cropLeft = x;
						}
						if (0 <= y && y < cropBottom - minSize) {
							cropTop = y;
						}
						break;

					case 15:
						if (cropLeft + minSize < x && x <= viewWidth) {
							cropRight = x;
						}
						if (0 <= y && y < cropBottom - minSize) {
							cropTop = y;
						}
						break;

					case 17:
						if (0 <= x && x < cropRight - minSize) {
							cropLeft = x;
						}
						if (cropTop + minSize < y && y <= viewHeight) {
							cropBottom = y;
						}
						break;

					case 16:
						if (cropLeft + minSize < x && x <= viewWidth) {
							cropRight = x;
						}
						if (cropTop + minSize < y && y <= viewHeight) {
							cropBottom = y;
						}
						break;
					}
					// 크롭 꼭시점이 안넘어가게.
					if (dragMode != 20) {
						// Only resize modes are clamped here; moveCrop already clamped the move.
						if (cropLeft < padding) {
							cropLeft = padding;
						}
						if (cropRight > imageWidth + padding) {
							cropRight = imageWidth + padding;
						}
						if (cropTop < padding) {
							cropTop = padding;
						}
						if (cropBottom > imageHeight + padding) {
							cropBottom = imageHeight + padding;
						}
					}
				}
				// Keeps the cached size in step with the edges after every move.
				cropWidth = cropRight - cropLeft;
				cropHeight = cropBottom - cropTop;
				// mask
				drawMask();
			}
			// 손가락이 두개 일 때.
		} else if (fingerCount == 2) {
			float spanX = event.getX(0) - event.getX(1);
			float spanY = event.getY(0) - event.getY(1);
			// 두 손가락 끝의 거리.
			float ds = (float) Math.sqrt(spanX * spanX + spanY * spanY);

			float x0 = event.getX(0);
			float x1 = event.getX(1);
			float y0 = event.getY(0);
			float y1 = event.getY(1);
			switch (actionMasked) {
			// 누를 때.
			case MotionEvent.ACTION_POINTER_DOWN:
				// Kept for the whole pinch, so the ratio d below is relative to the finger
				// distance at the start.
				startDistance = ds;
				if (cropLeft < x0 && x0 < cropRight && cropLeft < x1
						&& x1 < cropRight && cropTop < y0 && y0 < cropBottom
						&& cropTop < y1 && y1 < cropBottom) {
					pinching = false;
				} else {
					pinching = true;
				}
				// Centre of the selection, using the cached size.
				pinchCenterX = cropRight - cropWidth / 2;
				pinchCenterY = cropBottom - cropHeight / 2;
				break;
			// 이동할 때.
			case MotionEvent.ACTION_MOVE:
				if (pinching) {
					// Each move event adds cropWidth × d / 50 when spreading or removes cropWidth
					// × d / 30 when closing, so a held pinch keeps resizing; 150 wide at d 1.2
					// becomes 153.6. Both sides scale by the same factor, so the ratio stays.
					float d = ds / startDistance;
					float width = cropWidth * d;
					float height = cropHeight * d;
					if (d > 1) {
						width = cropWidth + cropWidth * d / 50f;
						height = cropHeight + cropHeight * d / 50f;
					} else if (d < 1) {
						width = cropWidth - cropWidth * d / 30f;
						height = cropHeight - cropHeight * d / 30f;
					}
					// Sizes are accepted only strictly between minSize and the image size.
					if (width < imageWidth && height < imageHeight
							&& width > minSize && height > minSize) {
						touched = true;
						// A selection sitting in an image corner grows from that corner; otherwise
						// it is centred on pinchCenter and applied only if it fits inside the
						// image.
						if (cropLeft == padding && cropTop == padding) {
							cropRight = cropLeft + width;
							cropBottom = cropTop + height;
						} else if (cropRight == padding + imageWidth
								&& cropTop == padding) {
							cropLeft = cropRight - width;
							cropBottom = cropTop + height;
						} else if (cropRight == padding + imageWidth
								&& cropBottom == padding + imageHeight) {
							cropLeft = cropRight - width;
							cropTop = cropBottom - height;
						} else if (cropLeft == padding
								&& cropBottom == padding + imageHeight) {
							cropRight = cropLeft + width;
							cropTop = cropBottom - height;
						} else {
							float l = pinchCenterX - width / 2;
							float r = pinchCenterX + width / 2;
							float t = pinchCenterY - height / 2;
							float b = pinchCenterY + height / 2;
							if (l >= padding && r <= padding + imageWidth
									&& t >= padding
									&& b <= padding + imageHeight) {
								cropLeft = l;
								cropRight = r;
								cropTop = t;
								cropBottom = b;
							}
						}
						cropWidth = cropRight - cropLeft;
						cropHeight = cropBottom - cropTop;
						drawMask();
					}
				}
				break;
			// 뗄 때.
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting either finger ends the pinch and any single-finger drag mode.
				touched = false;
				dragMode = -1;
				break;
			}
		}
		// Returning true consumes every event, so the view keeps receiving the rest of the
		// gesture.
		invalidate();
		return true;
	}


	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	// Crop the ratio of the selected area.
	public void setCropAspect(int aspectMode) {
		// 0 is free mode, 1 the original ratio, and other codes name the ratio, such as 169 for
		// 16:9; a new ratio resets the selection through setInitAspect.
		cropAspectMode = aspectMode;
		if (cropAspectMode != 0) {
			switch (cropAspectMode) {
			case 1:
				aspectRatio = originalWidth / originalHeight;
				break;
			case 11:
				aspectRatio = 1.0f;
				break;
			case 21:
				aspectRatio = 2.0f;
				break;
			case 12:
				aspectRatio = 1.0f / 2.0f;
				break;
			case 32:
				aspectRatio = 3.0f / 2.0f;
				break;
			case 23:
				aspectRatio = 2.0f / 3.0f;
				break;
			case 43:
				aspectRatio = 4.0f / 3.0f;
				break;
			case 34:
				aspectRatio = 3.0f / 4.0f;
				break;
			case 54:
				aspectRatio = 5.0f / 4.0f;
				break;
			case 45:
				aspectRatio = 4.0f / 5.0f;
				break;
			case 169:
				aspectRatio = 16.0f / 9.0f;
				break;
			case 916:
				aspectRatio = 9.0f / 16.0f;
				break;
			default:
				// An unlisted nonzero code returns with the mode stored, but aspectRatio and the
				// selection unchanged.
				return;
			}
			// crop selection
			setInitAspect(aspectRatio);
		} else {
			// The free-mode branch of onTouch never reads aspectRatio.
			aspectRatio = 0;
		}
	}
}
