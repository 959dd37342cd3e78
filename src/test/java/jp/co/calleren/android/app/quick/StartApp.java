/*
 * Runs the app once as a manual start rather than an assertion test, leaving the reached screen's
 * class name and a PNG of it as output.
 */
package jp.co.calleren.android.app.quick;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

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
    // Without a -Dpictures property the current directory is scanned.
    TestHost host = new TestHost(new File(System.getProperty("pictures", "."))).grantStorage();
    Activity screen = host.launch();
    // launch has already idled the timer and followed the chain. settle lets pictures loaded on
    // other threads reach the screen before it is drawn.
    TestHost.settle();

    // The PNG is named after the screen, e.g. target/ATop.png, and is overwritten on each run. The
    // target folder must already exist or FileOutputStream throws.
    File png = new File("target", screen.getClass().getSimpleName() + ".png");
    try (OutputStream out = new FileOutputStream(png)) {
      TestHost.screenshot(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(screen.getClass().getName());
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
