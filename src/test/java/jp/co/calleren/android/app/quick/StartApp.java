package jp.co.calleren.android.app.quick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: does the host's part and no more. It lists the pictures of the folder given as
 * -Dpictures=DIR through the MediaStore stand-in, grants the storage permission, starts APrepare,
 * lets its 3-second timer run, follows each started activity to the screen it reaches, prints
 * that screen's class and writes a PNG screenshot of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
    media.scan(new File(System.getProperty("pictures", ".")));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    Activity screen = Robolectric.buildActivity(APrepare.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    Intent next;
    while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
      Class<? extends Activity> type =
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
      screen = controller.setup().get();
      settle();
    }

    View root = screen.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    File png = new File("target", screen.getClass().getSimpleName() + ".png");
    try (OutputStream out = new FileOutputStream(png)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(screen.getClass().getName());
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }

  /** Lets pictures load on their threads and arrive on the main thread. */
  private static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
