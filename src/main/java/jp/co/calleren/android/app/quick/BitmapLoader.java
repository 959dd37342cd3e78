/*
 * Reads a picture's bytes into memory once through the ContentResolver and then decodes them. The
 * steps are: bounds only, then the EXIF orientation, then a decode sampled by a power of two, then
 * a turn upright and a shrink to maxSide. loadImage also saves the full size and orientation to
 * the default preferences. loadCroppedSelection later reads those values, together with a stored
 * crop rectangle, and decodes only that region. Every failure ends in a null result rather than an
 * exception.
 */
package jp.co.calleren.android.app.quick;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads pictures from a content or file Uri, sampled to a size and turned upright by their EXIF
 * orientation.
 */
public class BitmapLoader {

  /**
   * True for a content or file Uri; false for null and for the no-uri marker.
   */
  public static boolean isSelected(Uri uri) {
    if (uri == null) {
      return false;
    }
    // The comparison is case-sensitive, so only the lowercase schemes content and file pass.
    return "content".equals(uri.getScheme()) || "file".equals(uri.getScheme());
  }

  /**
   * Stores the picture's full size and orientation for CropView, then decodes it upright with its
   * long side fitted to maxSide. Returns null when the picture can't be read.
   */
  public static Bitmap loadImage(Context context, Uri uri, float maxSide) {
    byte[] data = read(context, uri);
    BitmapFactory.Options bounds = readBounds(data);
    if (bounds == null) {
      return null;
    }
    int orientation = readOrientation(data);

    Resources res = context.getResources();
    // commit writes synchronously, so the stored size and orientation are in place by the time
    // this method returns.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putInt(res.getString(R.string.set_original_width), bounds.outWidth)
        .putInt(res.getString(R.string.set_original_height), bounds.outHeight)
        .putInt(res.getString(R.string.set_original_orientation), orientation)
        .commit();

    return decode(data, bounds, orientation, maxSide);
  }

  /**
   * Decodes the picture upright with its long side fitted to maxSide, storing nothing.
   */
  static Bitmap loadUpright(Context context, Uri uri, float maxSide) {
    byte[] data = read(context, uri);
    BitmapFactory.Options bounds = readBounds(data);
    if (bounds == null) {
      return null;
    }
    return decode(data, bounds, readOrientation(data), maxSide);
  }

  /**
   * Decodes the region that CropView.saveCropSettings stored, in the unturned pixels of the
   * picture at set_img_uri, turned upright and fitted to maxSide.
   */
  public static Bitmap loadCroppedSelection(Context context, float maxSide) {
    Resources res = context.getResources();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing set_img_uri falls back to setvalue_no_uri. read returns null for any Uri that
    // isSelected rejects.
    Uri uri = Uri.parse(pref.getString(res.getString(R.string.set_img_uri),
        res.getString(R.string.setvalue_no_uri)));
    // The crop values are in the unturned pixels of the full picture, so the region is cut before
    // any rotation is applied.
    int left = pref.getInt(res.getString(R.string.set_cropped_left), 0);
    int top = pref.getInt(res.getString(R.string.set_cropped_top), 0);
    int width = pref.getInt(res.getString(R.string.set_cropped_width), 0);
    int height = pref.getInt(res.getString(R.string.set_cropped_height), 0);
    int orientation = pref.getInt(res.getString(R.string.set_original_orientation), 0);

    byte[] data = read(context, uri);
    if (data == null) {
      return null;
    }
    Bitmap bitmap = null;
    try {
      BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
      Rect region = new Rect(left, top, left + width, top + height);
      // intersect clips the rectangle to the picture's bounds. It returns false when the two don't
      // overlap, or when the stored width or height is zero; bitmap then stays null and upright
      // returns null.
      if (region.intersect(0, 0, decoder.getWidth(), decoder.getHeight())) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sampling uses the clipped region's long side: a 2000 by 1000 region with maxSide 500
        // decodes at sample 4, giving 500 by 250.
        options.inSampleSize = sampleSize(Math.max(region.width(), region.height()), maxSide);
        bitmap = decoder.decodeRegion(region, options);
      }
      decoder.recycle();
    } catch (Exception e) {
      return null;
    }
    return upright(bitmap, orientation, maxSide);
  }

  /**
   * The whole file, read once so that decoding works on memory; null when it can't be read.
   */
  private static byte[] read(Context context, Uri uri) {
    if (!isSelected(uri)) {
      return null;
    }
    // try-with-resources closes the stream; errors from opening or from reading both end in null.
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      return readAll(in);
    } catch (Exception e) {
      return null;
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies in 64 KB chunks until read reports the end of the stream with -1; the caller closes
    // the stream.
    byte[] buffer = new byte[64 * 1024];
    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static BitmapFactory.Options readBounds(byte[] data) {
    if (data == null) {
      return null;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, options);
    // With inJustDecodeBounds set, only the size is read and no pixels are allocated. Bytes that
    // don't decode leave the sizes non-positive, which this reports as null.
    return options.outWidth > 0 && options.outHeight > 0 ? options : null;
  }

  /**
   * The EXIF rotation in degrees: 0, 90, 180 or 270.
   */
  private static int readOrientation(byte[] data) {
    // The EXIF data is parsed from the same in-memory bytes. Flipped and transposed orientations
    // fall to the default and count as 0 degrees, and so do parse errors.
    try (InputStream in = new ByteArrayInputStream(data)) {
      switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException | RuntimeException e) {
      return 0;
    }
  }

  private static Bitmap decode(byte[] data, BitmapFactory.Options bounds, int orientation,
      float maxSide) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Samples by the full picture's long side. decodeByteArray returns null on failure, and
    // upright passes that null through.
    options.inSampleSize = sampleSize(Math.max(bounds.outWidth, bounds.outHeight), maxSide);
    return upright(BitmapFactory.decodeByteArray(data, 0, data.length, options), orientation,
        maxSide);
  }

  /**
   * The largest power of two that keeps the long side at maxSide or more.
   */
  private static int sampleSize(int longSide, float maxSide) {
    int sample = 1;
    // Uses integer division: longSide 3000 with maxSide 1000 gives 1500 and then 750, so sample is
    // 2. The decode comes out 1500 long, and upright then scales it to 1000.
    while (longSide / (sample * 2) >= maxSide) {
      sample *= 2;
    }
    return sample;
  }

  private static Bitmap upright(Bitmap bitmap, int orientation, float maxSide) {
    if (bitmap == null) {
      return null;
    }
    // The scale never exceeds 1, so small pictures are not enlarged; a 1500 long side with maxSide
    // 1000 gives 0.667.
    float scale = Math.min(1f, maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
    if (orientation == 0 && scale == 1f) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    matrix.postScale(scale, scale);
    // The scale is applied before the rotation. A turn of 90 or 270 swaps the output's width and
    // height, and filter true smooths the scaled pixels.
    matrix.postRotate(orientation);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
