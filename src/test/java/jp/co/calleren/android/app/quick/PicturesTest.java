/*
 * Unit checks on BitmapLoader and RecyclingDrawable, run against the plain application context
 * with no activity. loadImage must scale a picture to fit the given long side and record the
 * original width, and isSelected must accept only content and file URIs. The drawable test fixes
 * when a bitmap may be recycled.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.calleren.android.app.quick.imaging.RecyclingDrawable;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void loadImageStoresTheFullSizeAndFitsTheLongSide() throws Exception {
    File picture = TestHost.jpeg(folder.getRoot(), "big.jpg", 1200, 900, Color.RED, Color.BLUE,
        ExifInterface.ORIENTATION_NORMAL);
    // The long side of 1200 is scaled to 500, a factor of 500/1200, so the 900 side becomes 375.
    Bitmap bitmap = BitmapLoader.loadImage(context, Uri.fromFile(picture), 500f);

    assertEquals(500, bitmap.getWidth());
    assertEquals(375, bitmap.getHeight());
    // The full-size width is stored before scaling, so later steps can map back to the original.
    assertEquals(1200, PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("set_original_width", 0));
    // A URI with no scheme gives null, not an exception.
    assertNull(BitmapLoader.loadImage(context, Uri.parse("no_uri"), 500f));
  }

  @Test
  public void onlyContentAndFileUrisCountAsSelected() {
    assertTrue(BitmapLoader.isSelected(Uri.parse("content://media/external/images/media/1")));
    assertTrue(BitmapLoader.isSelected(Uri.parse("file:///sdcard/DCIM/a.jpg")));
    assertFalse(BitmapLoader.isSelected(Uri.parse("no_uri")));
    // A null URI counts as not selected, with no exception.
    assertFalse(BitmapLoader.isSelected(null));
  }

  @Test
  public void drawableRecyclesOnlyWhenNeitherShownNorCached() {
    RecyclingDrawable drawable = new RecyclingDrawable(context.getResources(),
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    drawable.setCached(true);
    // Turning the flag on and off again leaves the drawable not shown, but while it is cached its
    // bitmap survives.
    drawable.setRecycleFlag(true);
    drawable.setRecycleFlag(false);
    assertFalse(drawable.getBitmap().isRecycled());

    // Clearing the cache flag with nothing showing the drawable recycles the bitmap at once.
    drawable.setCached(false);
    assertTrue(drawable.getBitmap().isRecycled());
  }
}
