/*
 * Robolectric tests of the album screens over three JPEGs: two in a Family folder and one in
 * Holiday. Each test starts on ImageGridActivity, reached by tapping the picture selector on the
 * launch screen. The tests check titles, grid contents and navigation through the fragment shown
 * in album_fragment.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import jp.co.calleren.android.app.quick.imaging.RecyclingDrawable;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;
  private ImageGridActivity albums;

  @Before
  public void setUp() throws Exception {
    // The grid assertions below expect Holiday, which holds the last file made, to come before
    // Family.
    TestHost.jpeg(new File(folder.getRoot(), "Family"), "a.jpg");
    TestHost.jpeg(new File(folder.getRoot(), "Family"), "b.jpg");
    TestHost.jpeg(new File(folder.getRoot(), "Holiday"), "c.jpg");
    host = new TestHost(folder.getRoot()).grantStorage();
    host.launch().findViewById(R.id.top_img_to_select).performClick();
    albums = (ImageGridActivity) host.follow();
  }

  @Test
  public void bucketsShowNamesAndThumbnailsAndOpenTheirPictures() throws Exception {
    GridView buckets = albums.findViewById(R.id.album_gridView_bucket);
    // A spacer comes first, then the newest bucket.
    View holiday = buckets.getChildAt(1);
    assertEquals("Holiday", ((TextView) holiday.findViewById(R.id.item_text)).getText());
    assertEquals("Family",
        ((TextView) buckets.getChildAt(2).findViewById(R.id.item_text)).getText());
    // Bucket thumbnails arrive as RecyclingDrawables through the image worker.
    assertTrue(((ImageView) holiday.findViewById(R.id.item_image)).getDrawable()
        instanceof RecyclingDrawable);
    // The spacer opens nothing.
    buckets.performItemClick(buckets.getChildAt(0), 0, buckets.getAdapter().getItemId(0));
    TestHost.settle();
    assertEquals(albums.getString(R.string.select_bucket), title());

    // Position 2 is Family, whose grid holds its two pictures.
    buckets.performItemClick(buckets.getChildAt(2), 2, buckets.getAdapter().getItemId(2));
    TestHost.settle();
    assertEquals("Family", title());
    GridView pictures = shownGrid();
    assertEquals(2, pictures.getAdapter().getCount());
    assertTrue(((ImageView) pictures.getChildAt(0)).getDrawable() instanceof RecyclingDrawable);

    // The to-top button returns to the bucket list, which AlbumFragment shows.
    albums.findViewById(R.id.album_top_totop).performClick();
    TestHost.settle();
    assertEquals(albums.getString(R.string.select_bucket), title());
    assertTrue(albums.getSupportFragmentManager().findFragmentById(R.id.album_fragment)
        instanceof AlbumFragment);

    // Back from the bucket list leads to ATop.
    albums.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(ATop.class, host.follow().getClass());
  }

  @Test
  public void nextVisitReopensTheLastBucket() throws Exception {
    GridView buckets = albums.findViewById(R.id.album_gridView_bucket);
    buckets.performItemClick(buckets.getChildAt(2), 2, buckets.getAdapter().getItemId(2));
    TestHost.settle();
    GridView pictures = shownGrid();
    // Opening the second Family picture and entering it leads to AEdit and finishes the album
    // screen.
    pictures.performItemClick(pictures.getChildAt(1), 1, pictures.getAdapter().getItemId(1));
    host.follow().findViewById(R.id.detail_image_enter).performClick();
    assertEquals(AEdit.class, host.follow().getClass());
    assertTrue(albums.isFinishing());

    // A fresh ImageGridActivity opens straight on Family, the bucket used last.
    albums = host.start(ImageGridActivity.class, new android.content.Intent(host.app,
        ImageGridActivity.class));
    assertEquals("Family", title());
    assertEquals(2, shownGrid().getAdapter().getCount());
  }

  @Test
  public void recreatedWhileABucketIsShownKeepsItsTitleAndWayBack() throws Exception {
    ActivityController<ImageGridActivity> controller =
        Robolectric.buildActivity(ImageGridActivity.class).setup();
    albums = controller.get();
    TestHost.settle();
    GridView buckets = albums.findViewById(R.id.album_gridView_bucket);
    buckets.performItemClick(buckets.getChildAt(2), 2, buckets.getAdapter().getItemId(2));
    TestHost.settle();

    // recreate rebuilds the activity. The Family title must survive it, and to-top must still go
    // back to the list rather than finishing.
    albums = controller.recreate().get();
    TestHost.settle();
    assertEquals("Family", title());
    albums.findViewById(R.id.album_top_totop).performClick();
    TestHost.settle();
    assertEquals(albums.getString(R.string.select_bucket), title());
    assertFalse(albums.isFinishing());
  }

  @Test
  public void clearCacheEmptiesTheThumbnailCache() throws Exception {
    File thumbs = new File(host.app.getCacheDir(), "thumbs");
    // Thumbnail PNGs are written on a background thread, so this polls up to 100 times at 20 ms,
    // about two seconds, until one appears.
    for (int i = 0; i < 100 && thumbs.list().length == 0; i++) {
      Thread.sleep(20);
    }
    assertTrue(thumbs.list().length > 0);

    assertTrue(shadowOf(albums).clickMenuItem(R.id.clear_cache));
    // The menu item empties the folder at once, because clearCache flushes pending writes before
    // it deletes.
    assertEquals(0, thumbs.list().length);
  }

  private String title() {
    return ((TextView) albums.findViewById(R.id.album_top_title)).getText().toString();
  }

  /**
   * The fragment in album_fragment is expected to have a GridView as its root, as
   * ImageGridFragment's root is.
   */
  private GridView shownGrid() {
    return (GridView) albums.getSupportFragmentManager().findFragmentById(R.id.album_fragment)
        .getView();
  }
}
