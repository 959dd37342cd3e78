/*
 * Used by every test in this package to run screens under Robolectric. Making a TestHost resets
 * external storage under target/ and scans the given folder once into a fresh media provider.
 * Tests then call start, or launch for the full start at APrepare, and afterwards follow or
 * followAll. These read the intents the front controller recorded and build the next explicit
 * activity with the same intent. front is the only record of the current screen, so any activity
 * built outside start is invisible to follow.
 */
package jp.co.calleren.android.app.quick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import com.android.providers.media.MediaProvider;

import dalvik.system.CloseGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Plays the host under Robolectric: the media provider over a folder of pictures, the storage
 * permission, and one screen in front at a time, paused when the next one starts.
 */
class TestHost {

  final Application app = RuntimeEnvironment.getApplication();
  final File pictures;
  /**
   * Null until the first start, so follow and followAll need a start first. leaveFront pauses this
   * screen when the next one starts.
   */
  private ActivityController<? extends Activity> front;

  TestHost(File pictures) {
    this.pictures = pictures;
    // As on a device, external storage stays in one place, which FileProvider caches, and the
    // public folders (DCIM, Pictures) lie in it.
    File storage = new File("target/external-storage").getAbsoluteFile();
    // Wiping the folder keeps files written by an earlier test, such as saved or camera pictures,
    // out of the next one.
    AppUtils.deleteRecursive(storage);
    storage.mkdirs();
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
    // Each test's media provider keeps its in-memory database open to the end of the run.
    CloseGuard.setEnabled(false);
    // The scan runs once, here. Files added to the folder later are listed only if they are
    // inserted through the provider.
    Robolectric.setupContentProvider(MediaProvider.class, "media").scan(pictures);
  }

  /**
   * Returns this for chaining, e.g. new TestHost(dir).grantStorage().launch(). Without it APrepare
   * asks for the permission.
   */
  TestHost grantStorage() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return this;
  }

  /** Starts the app at APrepare and follows it to the screen it reaches. */
  Activity launch() throws Exception {
    start(APrepare.class, new Intent(app, APrepare.class));
    // Idling 3 seconds of looper time lets APrepare's start timer fire before the chain is
    // followed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    return followAll();
  }

  <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
    // The old screen is paused and stopped before the new one is built, so only one activity is
    // resumed at a time.
    leaveFront();
    ActivityController<T> controller = Robolectric.buildActivity(type, intent);
    front = controller;
    // setup runs create, start, resume and visible. settle then lets work posted during those
    // steps finish, so the caller gets a loaded screen.
    controller.setup();
    settle();
    return controller.get();
  }

  /** Starts the activity the front one asked for, or returns null when it asked for none. */
  Activity follow() throws Exception {
    // Idling first delivers any start still posted on the main looper. An implicit intent with no
    // component, such as a chooser or settings, counts as none and gives null.
    shadowOf(Looper.getMainLooper()).idle();
    Intent next = shadowOf(front.get()).getNextStartedActivity();
    if (next == null || next.getComponent() == null) {
      return null;
    }
    // The named class is built with the very intent that was started, so the new screen sees the
    // extras the old one put in.
    Class<? extends Activity> type =
        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
    return start(type, next);
  }

  Activity followAll() throws Exception {
    // Returns the front screen itself when it started nothing. Otherwise it keeps following until
    // a screen starts no explicit activity.
    Activity screen = front.get();
    for (Activity next = follow(); next != null; next = follow()) {
      screen = next;
    }
    return screen;
  }

  private void leaveFront() {
    // A screen already destroyed is skipped. One that called finish is also destroyed, while an
    // unfinished one stays stopped.
    if (front != null && !front.get().isDestroyed()) {
      front.pause().stop();
      if (front.get().isFinishing()) {
        front.destroy();
      }
    }
  }

  /** Lets pictures load on their threads and arrive on the main thread. */
  static void settle() throws InterruptedException {
    // Ten rounds of idling with a 30 ms real sleep between them, about 300 ms in all, give
    // background loads time to post back. The final idle runs what the last sleep let arrive, and
    // a slower load is missed.
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Writes a JPEG whose left half is one colour and right half another, with the given EXIF
   * orientation tag.
   */
  static File jpeg(File dir, String name, int width, int height, int left, int right,
      int exifOrientation) throws IOException {
    dir.mkdirs();
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(left);
    // The clip limits the second drawColor to x from width/2 to width, e.g. 200 to 400 for the
    // default 400 by 300 picture.
    canvas.clipRect(width / 2, 0, width, height);
    canvas.drawColor(right);
    File file = new File(dir, name);
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    // The tag is written only when it is not normal, so the default picture carries no orientation
    // attribute at all.
    if (exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
      exif.saveAttributes();
    }
    return file;
  }

  static File jpeg(File dir, String name) throws IOException {
    // Default picture: 400 by 300, red left half, blue right half, no rotation.
    return jpeg(dir, name, 400, 300, Color.RED, Color.BLUE, ExifInterface.ORIENTATION_NORMAL);
  }

  /** Draws the screen as shown. */
  static Bitmap screenshot(Activity activity) {
    android.view.View root = activity.getWindow().getDecorView();
    // Uses the decor view's laid-out size. Before layout that size is 0, and createBitmap throws.
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    return shot;
  }
}
