/*
 * Opens the detail pager from the top screen's grid and checks its paging, the edit and crop
 * buttons, and cancel. Setup writes three JPEGs into a Camera folder, launches ATop, taps the
 * grid's second tile and follows to ImageDetailActivity. Each test then reads the picture URI that
 * a button stored in the default preferences and follows the activity that the button started.
 * assertLoaded counts a page as loaded once its image is a RecyclingDrawable and its spinner is
 * hidden.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.co.calleren.android.app.quick.imaging.RecyclingDrawable;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;
  private ImageDetailActivity detail;

  @Before
  public void setUp() throws Exception {
    for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
      // The pictures are written before the host is built and ATop is launched, so the grid has
      // three tiles to list.
      TestHost.jpeg(new File(folder.getRoot(), "Camera"), name);
    }
    host = new TestHost(folder.getRoot()).grantStorage();
    // The grid is the view of the fragment in top_fragment, so it is reached through the fragment
    // manager and not through findViewById.
    ATop top = (ATop) host.launch();
    GridView grid = (GridView) top.getSupportFragmentManager()
        .findFragmentById(R.id.top_fragment).getView();
    // Position 1 is clicked with its own child view and item id, the same as a real tap on the
    // second tile.
    grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
    detail = (ImageDetailActivity) host.follow();
  }

  @Test
  public void pagesFromTheTappedPictureAndEditsTheShownOne() throws Exception {
    ViewPager pager = detail.findViewById(R.id.pager);
    // The pager opens at the tapped position and not at the first page.
    assertEquals(1, pager.getCurrentItem());
    assertLoaded(pager);

    pager.setCurrentItem(2);
    // settle runs before checking, so the page at position 2 can finish loading.
    TestHost.settle();
    assertLoaded(pager);

    detail.findViewById(R.id.detail_image_enter).performClick();
    // Pictures are listed newest first, so the third is the first one scanned.
    assertEquals("content://media/external/images/media/1", PreferenceManager
        .getDefaultSharedPreferences(host.app).getString("set_img_uri", null));
    assertEquals(AEdit.class, host.follow().getClass());
  }

  @Test
  public void cropOpensCropAndCancelCloses() throws Exception {
    detail.findViewById(R.id.detail_image_crop).performClick();
    // No page was turned here, so crop acts on index 1, which is id 2.
    assertEquals("content://media/external/images/media/2", PreferenceManager
        .getDefaultSharedPreferences(host.app).getString("set_img_uri", null));
    // The crop screen is told in from_activity which screen opened it; the detail screen passes 0.
    assertEquals(0, host.follow().getIntent().getIntExtra("from_activity", -1));

    detail.findViewById(R.id.detail_image_cancel).performClick();
    // Cancel finishes the detail activity itself.
    assertTrue(detail.isFinishing());
  }

  private void assertLoaded(ViewPager pager) {
    // The adapter is asked for the item at the current position to reach that page's fragment and
    // its view.
    Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    View view = page.getView();
    assertTrue(((ImageView) view.findViewById(R.id.imageView)).getDrawable()
        instanceof RecyclingDrawable);
    // A hidden spinner shows that loading finished and did not stop partway.
    assertEquals(View.GONE, view.findViewById(R.id.progressbar).getVisibility());
  }
}
