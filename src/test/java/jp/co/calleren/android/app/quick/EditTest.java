/*
 * Exercises the edit screen on a picture that comes in by a share and goes through the crop screen
 * untouched, so AEdit shows the whole red-left, blue-right fixture under its grey layer. Tests act
 * through menu clicks and synthetic touches on EraserView. They read back either getSaveImg, the
 * composed result, or drawn(), what the view paints on screen, and measure colour with chroma.
 * They cover undo and redo, pen types, compare, filters, pointer offset, turning, saving to shared
 * storage with a MediaStore entry, a failed save, the back dialog and the picker fallback.
 * TestHost carries every hop between activities.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The fixed 480x800 dp screen sets the view size that stroke and the pixel samples depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EditTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;
  private AEdit edit;
  private EraserView eraser;

  @Before
  public void setUp() throws Exception {
    host = new TestHost(folder.getRoot()).grantStorage();
    // The top screen is launched first, then the share is made on top of it.
    host.launch();
    // The whole picture, red on the left and blue on the right, from the crop screen.
    Uri picture = Uri.fromFile(TestHost.jpeg(folder.getRoot(), "a.jpg"));
    host.start(APrepare.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, picture));
    // Enter is pressed on the crop screen without choosing an aspect, so AEdit gets the full
    // picture.
    host.follow().findViewById(R.id.crop_image_enter).performClick();
    edit = (AEdit) host.follow();
    // The eraser is the first child of layout_edit, and tests that restart AEdit must look it up
    // again.
    eraser = (EraserView) ((ViewGroup) edit.findViewById(R.id.layout_edit)).getChildAt(0);
  }

  @Test
  public void undoTakesTheStrokeAwayAndRedoBringsItBack() {
    // Before any stroke the grey layer covers everything, so chroma stays under 10.
    assertTrue(chroma(eraser.getSaveImg(), 0.25f) < 10);
    stroke(0.25f, 0.5f);
    // A stroke reveals the colour under it: red at a quarter of the width gives chroma well over
    // 60.
    assertTrue(chroma(eraser.getSaveImg(), 0.25f) > 60);
    assertTrue(lit(R.id.effect_img_undo));
    assertFalse(lit(R.id.effect_img_redo));

    // Undo clears the stroke, turns undo off and turns redo on; redo then restores both the pixels
    // and the states.
    click(R.id.effect_img_undo);
    assertTrue(chroma(eraser.getSaveImg(), 0.25f) < 10);
    assertFalse(lit(R.id.effect_img_undo));
    assertTrue(lit(R.id.effect_img_redo));

    // Redo is triggered through its text label, while its lit state is read from the image button.
    click(R.id.effect_txt_redo);
    assertTrue(chroma(eraser.getSaveImg(), 0.25f) > 60);
    assertTrue(lit(R.id.effect_img_undo));
    assertFalse(lit(R.id.effect_img_redo));
  }

  @Test
  public void eraserPenAndHardPenAndCompareOriginal() {
    stroke(0.25f, 0.5f);
    // In eraser mode the same stroke lays grey back, so chroma drops below 60 where the first
    // stroke was.
    click(R.id.m_img_eraser);
    stroke(0.25f, 0.5f);
    assertTrue(chroma(eraser.getSaveImg(), 0.25f) < 60);

    click(R.id.m_img_effect);
    // Choosing the hard pen shows only the hard size bar and hides the soft one.
    click(R.id.effect_img_type_hard);
    assertEquals(View.VISIBLE, edit.findViewById(R.id.seekbar_effect_hard_size).getVisibility());
    assertEquals(View.GONE, edit.findViewById(R.id.seekbar_effect_soft_size).getVisibility());
    stroke(0.75f, 0.5f);
    Bitmap drawnOnce = eraser.getSaveImg();
    assertTrue(chroma(drawnOnce, 0.75f) > 60);
    // Taken away and brought back, the hard stroke erases as much as when it was drawn.
    click(R.id.effect_img_undo);
    click(R.id.effect_txt_redo);
    Bitmap replayed = eraser.getSaveImg();
    // A replayed hard stroke must match the first drawing pixel for pixel, which needs undo
    // history to keep the pen type and size.
    assertEquals(drawnOnce.getPixel(drawnOnce.getWidth() * 3 / 4, drawnOnce.getHeight() / 2),
        replayed.getPixel(replayed.getWidth() * 3 / 4, replayed.getHeight() / 2));

    // Holding compare shows the whole picture grey.
    View compare = edit.findViewById(R.id.effect_img_comp);
    // Compare takes effect only while held: down shows all grey in drawn(), up shows the stroke
    // again. Coordinates are irrelevant to this button, so 0, 0 is passed.
    compare.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
    assertTrue(chroma(drawn(), 0.75f) < 10);
    compare.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
    assertTrue(chroma(drawn(), 0.75f) > 60);
  }

  @Test
  public void softPenLandsUnderTheFingerOnATurnedPicture() {
    click(R.id.m_img_photo);
    // The picture is turned in photo mode before painting, so the stroke has to be mapped through
    // the turn.
    click(R.id.move_btn_angle);
    click(R.id.m_img_effect);
    stroke(0.25f, 0.7f);
    // Finger and sample use the same fractions, so colour shows up there only if the soft pen
    // lands under the finger.
    assertTrue(chroma(eraser.getSaveImg(), 0.25f, 0.7f) > 60);
  }

  @Test
  public void pictureOpenedBeforeAnyDisplaySizeIsStoredIsShown() throws Exception {
    // With no stored display size flagged, AEdit must still lay out and paint the picture when
    // started fresh.
    PreferenceManager.getDefaultSharedPreferences(host.app).edit()
        .putBoolean("is_set_display_size", false).commit();
    edit = host.start(AEdit.class, new Intent(host.app, AEdit.class));
    eraser = (EraserView) ((ViewGroup) edit.findViewById(R.id.layout_edit)).getChildAt(0);
    Bitmap shown = drawn();
    // Full alpha at the centre of the screen drawing shows the picture was drawn there, not left
    // transparent.
    assertEquals(255, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
  }

  @Test
  public void filtersAndInvertChangeTheGreyLayer() {
    click(R.id.m_img_filter);
    assertEquals(View.VISIBLE, edit.findViewById(R.id.sub_filter_menu).getVisibility());
    // filter_01 applies to the grey layer; pixel (10, 10) sits in the red half, so after the copy
    // all three channels are high.
    click(R.id.filter_01);
    // The red channel copied to all three makes the red half white.
    int red = eraser.getSaveImg().getPixel(10, 10);
    assertTrue(Color.red(red) > 220 && Color.blue(red) > 220);
    assertNotNull(((ImageView) edit.findViewById(R.id.filter_01)).getDrawable());

    // invert_02 turns the grey layer the other way round, so the red half shows in full, with
    // chroma over 200, and invert_01 is greyed out with a colour filter.
    click(R.id.effect_img_invert_02);
    assertTrue(chroma(eraser.getSaveImg(), 0.25f) > 200);
    assertNotNull(((ImageView) edit.findViewById(R.id.effect_img_invert_01)).getColorFilter());
  }

  @Test
  public void pointerOffsetMovesWherePaintLands() {
    click(R.id.m_img_offset);
    click(R.id.offset_img_00);
    ((SeekBar) edit.findViewById(R.id.offset_seekbar)).setProgress(100);
    click(R.id.m_img_effect);
    click(R.id.effect_img_type_hard);

    // A third of the height up: the finger at 0.8 paints near 0.47.
    stroke(0.25f, 0.8f);
    Bitmap image = eraser.getSaveImg();
    assertTrue(chroma(image, 0.25f, 0.45f) > 60);
    // The spot under the finger stays grey, which shows the offset moved the paint and did not add
    // to it.
    assertTrue(chroma(image, 0.25f, 0.8f) < 10);
  }

  @Test
  public void movedPictureAsksHowToSaveAndRotateTurnsTheView() throws Exception {
    // The view takes the shape of the wide picture, so it starts out wider than tall.
    assertTrue(eraser.getViewW() > eraser.getViewH());
    click(R.id.m_img_photo);
    click(R.id.move_btn_zoom_in);
    click(R.id.m_img_save);
    // Once the picture has been zoomed, saving first asks how to save and shows edit_select_save
    // instead of writing.
    assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_select_save).getVisibility());

    edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // Back while the choice is shown raises a dialog; its positive button closes the choice
    // without leaving the screen.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    TestHost.settle();
    assertEquals(View.GONE, edit.findViewById(R.id.edit_select_save).getVisibility());

    click(R.id.move_txt_center_up);
    click(R.id.move_btn_angle);
    // Rotation swaps the view's sides, so the wide view becomes tall.
    assertTrue(eraser.getViewW() < eraser.getViewH());
  }

  @Test
  public void saveWritesAJpegShowsTheInterstitialThenTheSaveScreen() throws Exception {
    // The expected size is taken before saving, for comparing with the file that is written.
    Bitmap expected = eraser.getSaveImg();
    click(R.id.m_img_save);
    TestHost.settle();
    // The dialog shown after saving is dismissed, which lets the app go on to ASave.
    ShadowDialog.getLatestDialog().dismiss();
    Activity saved = host.follow();
    assertEquals(ASave.class, saved.getClass());

    File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Quick");
    File[] files = dir.listFiles();
    // Exactly one JPEG is written, into Pictures/Quick on external storage, at the same size as
    // getSaveImg.
    assertEquals(1, files.length);
    Bitmap jpeg = BitmapFactory.decodeFile(files[0].getPath());
    assertEquals(expected.getWidth(), jpeg.getWidth());
    assertEquals(expected.getHeight(), jpeg.getHeight());
    // ASave receives the file through a content URI under the app's provider that names the saved
    // file.
    String shared = saved.getIntent().getStringExtra("SEND_IMAGE_URI");
    assertEquals("content://jp.co.calleren.android.app.quick.provider/pictures/Quick/"
        + files[0].getName(), shared);
    // The file is also entered in MediaStore, matched on its _data path, so gallery apps can list
    // it.
    try (Cursor row = host.app.getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?",
        new String[] {files[0].getAbsolutePath()}, null)) {
      assertEquals(1, row.getCount());
    }
  }

  @Test
  public void failedSaveToastsAndGoesBackToEditing() throws Exception {
    // A file where the app's picture folder should be makes the write fail.
    File quick = new File(Environment.getExternalStorageDirectory(), "Pictures/Quick");
    // The parent folder must exist first, or createNewFile would fail before the test reached the
    // save.
    quick.getParentFile().mkdirs();
    assertTrue(quick.createNewFile());
    click(R.id.m_img_save);
    assertEquals(edit.getString(R.string.error_saved), ShadowToast.getTextOfLatestToast());
    // After the failure the progress view is hidden and the menus work again, as the filter menu
    // that opens shows.
    assertEquals(View.GONE, edit.findViewById(R.id.edit_progress).getVisibility());
    click(R.id.m_img_filter);
    assertEquals(View.VISIBLE, edit.findViewById(R.id.sub_filter_menu).getVisibility());
  }

  @Test
  public void backAsksThenGoesTop() throws Exception {
    edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    // Back with no save asks for confirmation; the positive answer goes to ATop.
    assertEquals(edit.getString(R.string.really_tfinish), shadowOf(ask).getMessage());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals(ATop.class, host.follow().getClass());
  }

  @Test
  public void noPictureOpensThePicker() throws Exception {
    // With "no_uri" stored AEdit has nothing to load, so a fresh start toasts and opens
    // GET_CONTENT for a result.
    PreferenceManager.getDefaultSharedPreferences(host.app).edit()
        .putString("set_img_uri", "no_uri").commit();
    Activity empty = host.start(AEdit.class, new Intent(host.app, AEdit.class));
    assertEquals(edit.getString(R.string.error_load_img_for_select),
        ShadowToast.getTextOfLatestToast());
    ShadowActivity.IntentForResult picker = shadowOf(empty).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertEquals(112, picker.requestCode);
  }

  private void click(int id) {
    edit.findViewById(id).performClick();
  }

  private boolean lit(int id) {
    // A button counts as lit when no colour filter is set on it, and greyed out when one is.
    return ((ImageView) edit.findViewById(id)).getColorFilter() == null;
  }

  /** One finger stroke across a tenth of the view's width, at these fractions of its size. */
  private void stroke(float x, float y) {
    // On a 480-wide view a stroke at x 0.25 runs from 96 to 144 px through its centre at 120, with
    // two moves so the pen draws a line.
    float w = eraser.getViewW();
    float h = eraser.getViewH();
    eraser.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, w * x - w / 20, h * y));
    eraser.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, w * x, h * y));
    eraser.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, w * x + w / 20, h * y));
    eraser.dispatchTouchEvent(event(MotionEvent.ACTION_UP, w * x + w / 20, h * y));
  }

  private static MotionEvent event(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, x, y, 0);
  }

  /** The view as drawn on screen. */
  private Bitmap drawn() {
    // drawn() shows the screen, including the compare state, while getSaveImg is the composed
    // picture.
    Bitmap bitmap = Bitmap.createBitmap(eraser.getWidth(), eraser.getHeight(),
        Bitmap.Config.ARGB_8888);
    eraser.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static int chroma(Bitmap bitmap, float x) {
    return chroma(bitmap, x, 0.5f);
  }

  /** How far from grey the pixel at these fractions of the size is: 0 for grey. */
  private static int chroma(Bitmap bitmap, float x, float y) {
    int p = bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
    int r = Color.red(p);
    int g = Color.green(p);
    int b = Color.blue(p);
    // The spread between the highest and lowest channel: (200, 40, 40) gives 160 and any grey
    // gives 0.
    return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
  }
}
