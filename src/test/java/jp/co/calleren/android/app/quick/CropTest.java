/*
 * Drives the crop screen through the app's own flows: a JPEG is shared into APrepare (or chosen in
 * the picker), the test follows on to ACrop, and then checks what CropView draws, how it takes a
 * drag, and the square that AEdit gets after a 1:1 crop. TestHost builds each picture and carries
 * every hop between activities, and the default preferences are read to see what the screens
 * stored. colourAt turns pixels into plain RED or BLUE so the checks survive JPEG noise. Each test
 * gets a new host rooted in a new temporary folder, so no state is shared between tests.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/**
 * The fixed 640x960 dp screen sets the view sizes that the pixel fractions and the 40 px drag
 * below are measured against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h960dp")
public class CropTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;
  /**
   * The app's default preferences, read to check what the screens wrote, such as the picture URI
   * and the EXIF turn.
   */
  private SharedPreferences pref;

  @Before
  public void setUp() {
    // Storage is granted up front so that sharing and picking files reaches the crop screen and
    // does not stop at a permission request.
    host = new TestHost(folder.getRoot()).grantStorage();
    pref = PreferenceManager.getDefaultSharedPreferences(host.app);
  }

  @Test
  public void exifTurnedPictureShowsUprightAndItsSquareOpensInEdit() throws Exception {
    // 400x300 as stored, red on the left; EXIF turns it a quarter right, red on top.
    File picture = TestHost.jpeg(folder.getRoot(), "turned.jpg", 400, 300, Color.RED,
        Color.BLUE, ExifInterface.ORIENTATION_ROTATE_90);
    // The SEND share goes through APrepare, and for a readable picture the next activity is ACrop,
    // hence the cast.
    ACrop crop = (ACrop) share(picture);
    CropView cropView = (CropView) ((ViewGroup) crop.findViewById(R.id.crop_image_layout))
        .getChildAt(0);
    // The EXIF tag is turned into degrees and stored: a quarter turn right is stored as 90.
    assertEquals(90, pref.getInt("set_original_orientation", -1));
    // Upright, the 400x300 picture is 300 wide and 400 tall, so a view sized to it is taller than
    // it is wide.
    assertTrue(cropView.getMeasuredHeight() > cropView.getMeasuredWidth());
    // The picture lies under the box, which starts at the 20 px padding around the whole
    // picture: red just inside its top-left corner, blue just inside its bottom-right, past the
    // handles.
    Bitmap shown = Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(),
        Bitmap.Config.ARGB_8888);
    // The view is drawn into an off-screen bitmap, so the test sees the turned picture as the user
    // would.
    cropView.draw(new Canvas(shown));
    // The fraction times the width brings colourAt back to about pixel 44 from the top-left
    // corner, inside the box and clear of its corner handles.
    assertEquals(Color.RED, colourAt(shown, 44f / shown.getWidth(), 44f / shown.getHeight()));
    assertEquals(Color.BLUE, colourAt(shown, 1 - 44f / shown.getWidth(),
        1 - 44f / shown.getHeight()));

    // cropSquare selects 1:1 before entering, so the edit picture must come out with equal sides.
    Bitmap square = cropSquare(crop);
    assertEquals(square.getWidth(), square.getHeight());
    // In the upright picture red fills the top half and blue the bottom, so a quarter of the way
    // down the square is red and three quarters is blue.
    assertEquals(Color.RED, colourAt(square, 0.5f, 0.25f));
    assertEquals(Color.BLUE, colourAt(square, 0.5f, 0.75f));
  }

  @Test
  public void squaresOfPicturesTurnedHalfAndThreeQuartersComeOutUpright() throws Exception {
    // Half a turn puts the red left half on the right; three quarters put it at the bottom.
    Bitmap half = cropSquare(share(TestHost.jpeg(folder.getRoot(), "half.jpg", 300, 400,
        Color.RED, Color.BLUE, ExifInterface.ORIENTATION_ROTATE_180)));
    // After half a turn the left-right split is mirrored, so at mid-height blue comes first and
    // red second.
    assertEquals(Color.BLUE, colourAt(half, 0.25f, 0.5f));
    assertEquals(Color.RED, colourAt(half, 0.75f, 0.5f));

    Bitmap threeQuarters = cropSquare(share(TestHost.jpeg(folder.getRoot(), "three.jpg", 400,
        300, Color.RED, Color.BLUE, ExifInterface.ORIENTATION_ROTATE_270)));
    // A three-quarter turn brings the stored left half to the bottom, the reverse of the quarter
    // turn in the first test.
    assertEquals(Color.BLUE, colourAt(threeQuarters, 0.5f, 0.25f));
    assertEquals(Color.RED, colourAt(threeQuarters, 0.5f, 0.75f));
  }

  @Test
  public void firstDragOffTheCentreMovesTheBox() throws Exception {
    ACrop crop = (ACrop) share(TestHost.jpeg(folder.getRoot(), "wide.jpg"));
    // The 1:1 choice is clicked here on its text label, while cropSquare clicks the other view for
    // the same choice.
    crop.findViewById(R.id.crop_aspect_1_1_txt).performClick();
    CropView cropView = (CropView) ((ViewGroup) crop.findViewById(R.id.crop_image_layout))
        .getChildAt(0);
    // Index 0 of the crop region is taken as its left edge and compared after the drag.
    int left = cropView.getCropRegion()[0];

    // The square spans the picture's height; grab its left third, away from every edge.
    float x = cropView.getWidth() / 2f - cropView.getHeight() / 4f;
    // The vertical centre together with x at a quarter of the height left of centre places the
    // touch inside the box and away from its corners and edges, so the drag moves the box instead
    // of resizing it.
    float y = cropView.getHeight() / 2f;
    touch(cropView, MotionEvent.ACTION_DOWN, x, y);
    touch(cropView, MotionEvent.ACTION_MOVE, x - 40, y);
    // The full down, move and up sequence is needed; only then has the drag of 40 px to the left
    // been applied to the region.
    touch(cropView, MotionEvent.ACTION_UP, x - 40, y);

    // A left edge further left shows the first drag moved the box even though it did not start at
    // the box's centre.
    assertTrue(cropView.getCropRegion()[0] < left);
  }

  @Test
  public void pickerLoadsThePickedPictureAndCancelWithNothingGoesTop() throws Exception {
    // Started with no shared picture, ACrop opens a document picker for a result instead of
    // showing anything.
    Activity crop = host.start(ACrop.class, new Intent(host.app, ACrop.class));
    ShadowActivity.IntentForResult picker = shadowOf(crop).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    Uri picked = Uri.fromFile(TestHost.jpeg(folder.getRoot(), "picked.jpg"));
    // The picked URI is handed back as if the picker had returned it.
    shadowOf(crop).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    // One child in the image layout means a CropView was added for the picked picture.
    assertEquals(1, ((ViewGroup) crop.findViewById(R.id.crop_image_layout)).getChildCount());
    assertEquals(picked.toString(), pref.getString("set_img_uri", null));
    // The picker's grant is kept, so the stored picture stays readable on the next start.
    assertEquals(picked,
        host.app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    // Cancel closes the crop screen when a picture is loaded.
    crop.findViewById(R.id.crop_image_cancel).performClick();
    assertTrue(crop.isFinishing());

    // With "no_uri" stored there is no earlier picture to fall back on.
    pref.edit().putString("set_img_uri", "no_uri").commit();
    crop = host.start(ACrop.class, new Intent(host.app, ACrop.class));
    picker = shadowOf(crop).getNextStartedActivityForResult();
    // Cancelling the picker with no data and nothing stored sends the user to ATop instead of
    // leaving an empty crop screen.
    shadowOf(crop).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertEquals(ATop.class, host.follow().getClass());
  }

  @Test
  public void unreadablePictureToastsAndGoesTop() throws Exception {
    // A file with a .jpg name but text content makes decoding fail.
    File text = folder.newFile("notes.jpg");
    try (FileWriter writer = new FileWriter(text)) {
      writer.write("not a picture");
    }
    share(text);
    assertEquals(host.app.getString(R.string.error_load_img_for_top),
        ShadowToast.getTextOfLatestToast());
    // followAll goes through every activity started in turn, since the failed load passes through
    // more than one screen before ATop.
    assertEquals(ATop.class, host.followAll().getClass());
  }

  /** Shares the picture into the app, as another app would, and follows it to ACrop. */
  private Activity share(File picture) throws Exception {
    // The URI travels in EXTRA_STREAM with an image/jpeg type, as in a share from another app.
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
    host.start(APrepare.class, send);
    return host.follow();
  }

  /** Crops the shown picture 1:1 and returns the edit screen's picture in colour. */
  private Bitmap cropSquare(Activity crop) throws Exception {
    crop.findViewById(R.id.crop_aspect_1_1).performClick();
    // Enter passes the crop on to AEdit, and the assertion on the next line fails at once if
    // another screen opened.
    crop.findViewById(R.id.crop_image_enter).performClick();
    Activity edit = host.follow();
    assertEquals(AEdit.class, edit.getClass());
    // This button is clicked before reading, so the edit picture is sampled in colour and not
    // under its grey layer.
    edit.findViewById(R.id.effect_img_invert_01).performClick();
    EraserView eraser = (EraserView) ((ViewGroup) edit.findViewById(R.id.layout_edit))
        .getChildAt(0);
    return eraser.getSaveImg();
  }

  /** RED or BLUE for a clearly red or blue pixel at these fractions of the size, else the pixel. */
  private static int colourAt(Bitmap bitmap, float x, float y) {
    // The fractions are multiplied by the size and cut down to whole pixels: at 0.25 of a height
    // of 300 that is row 75.
    int p = bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
    // Wide margins absorb JPEG noise: a pixel of (230, 10, 20) reads as RED, while a mixed pixel
    // such as (128, 0, 128) is returned raw and fails the equality check.
    if (Color.red(p) > 160 && Color.blue(p) < 96) {
      return Color.RED;
    }
    return Color.blue(p) > 160 && Color.red(p) < 96 ? Color.BLUE : p;
  }

  private static void touch(CropView view, int action, float x, float y) {
    // Down time and event time share one clock reading, and a single-pointer event with no meta
    // state is enough for CropView.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }
}
