/*
 * Checks ATop, the screen reached after a granted start, against three scanned pictures in two
 * folders. Every test launches through TestHost, so ATop is the front screen and host.follow
 * builds what it starts. Screens started for a result are read from Robolectric instead and
 * answered with receiveResult. The camera tests rely on DCIM lying inside the external storage
 * directory TestHost sets up. A photo written there under the output URI's last segment is then
 * the file ATop expects back.
 */
package jp.co.calleren.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TopTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestHost host;
  private ATop top;

  @Before
  public void setUp() throws Exception {
    // Three pictures in two folders, Holiday with one and Family with two. They are written before
    // the host is made, because the provider scans only once, in TestHost's constructor.
    TestHost.jpeg(new File(folder.getRoot(), "Holiday"), "a.jpg");
    TestHost.jpeg(new File(folder.getRoot(), "Family"), "b.jpg");
    TestHost.jpeg(new File(folder.getRoot(), "Family"), "c.jpg");
    host = new TestHost(folder.getRoot()).grantStorage();
    top = (ATop) host.launch();
  }

  @Test
  public void showsBannerAndEveryPictureAndTapOpensDetail() throws Exception {
    ViewGroup banner = (ViewGroup) ((ViewGroup) top.findViewById(R.id.ad_view_container))
        .getChildAt(0);
    assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

    // The top fragment's view is itself the GridView. It lists all three pictures, whichever
    // folder they are in.
    GridView grid = (GridView) top.getSupportFragmentManager()
        .findFragmentById(R.id.top_fragment).getView();
    assertEquals(3, grid.getAdapter().getCount());

    // Clicking position 1 must start ImageDetailActivity with the position as extra_image,
    // bucket_id -1 and from_activity 0. The shared AlbumRepository.images list then holds all
    // three pictures.
    grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
    Activity detail = host.follow();
    assertEquals(ImageDetailActivity.class, detail.getClass());
    assertEquals(1, detail.getIntent().getIntExtra("extra_image", -1));
    assertEquals(-1, detail.getIntent().getIntExtra("bucket_id", 0));
    assertEquals(0, detail.getIntent().getIntExtra("from_activity", -1));
    assertEquals(3, AlbumRepository.images.size());
  }

  @Test
  public void selectOpensAlbumsAndInfoOpensInfo() throws Exception {
    // Info is started for a result with request code 10003, so it is read from Robolectric rather
    // than followed. Select, by contrast, starts ImageGridActivity and finishes ATop.
    top.findViewById(R.id.top_img_to_info).performClick();
    ShadowActivity.IntentForResult info = shadowOf(top).getNextStartedActivityForResult();
    assertEquals(AInfo.class.getName(), info.intent.getComponent().getClassName());
    assertEquals(10003, info.requestCode);

    top.findViewById(R.id.top_txt_to_select).performClick();
    assertEquals(ImageGridActivity.class, host.follow().getClass());
    assertTrue(top.isFinishing());
  }

  @Test
  public void cameraPhotoInDcimOpensCrop() throws Exception {
    // Granting CAMERA first lets the click go straight to the capture intent. The denied test
    // below shows the request made otherwise.
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    top.findViewById(R.id.top_img_to_camera).performClick();

    ShadowActivity.IntentForResult camera = shadowOf(top).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The output URI must come from the app's provider authority. The test writes a picture into
    // DCIM under its last path segment to play the camera.
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("jp.co.calleren.android.app.quick.provider", output.getAuthority());

    File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    File photo = new File(dcim, output.getLastPathSegment());
    TestHost.jpeg(dcim, photo.getName());
    // RESULT_OK must make ATop store the photo's file URI as set_img_uri and start ACrop.
    shadowOf(top).receiveResult(camera.intent, Activity.RESULT_OK, null);

    assertEquals(Uri.fromFile(photo).toString(), PreferenceManager
        .getDefaultSharedPreferences(host.app).getString("set_img_uri", null));
    assertEquals(ACrop.class, host.follow().getClass());
  }

  @Test
  public void cameraPhotoOpensCropWhenTopWasRecreatedMeanwhile() throws Exception {
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    // Built outside TestHost, so this ATop makes the camera request and is then replaced by
    // recreate. The result goes to the new instance, which must still start ACrop.
    ActivityController<ATop> controller = Robolectric.buildActivity(ATop.class).setup();
    controller.get().findViewById(R.id.top_img_to_camera).performClick();
    ShadowActivity.IntentForResult camera =
        shadowOf(controller.get()).getNextStartedActivityForResult();
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    TestHost.jpeg(dcim, output.getLastPathSegment());

    ATop recreated = controller.recreate().get();
    shadowOf(recreated).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertEquals(new ComponentName(host.app, ACrop.class),
        shadowOf(recreated).getNextStartedActivity().getComponent());
  }

  @Test
  public void anOlderTopClosingLeavesTheNewerOneOpen() {
    // Two tops built outside TestHost. Destroying the older one must not finish the newer one, and
    // ATop.currentActivity must keep pointing at the newer one.
    ActivityController<ATop> older = Robolectric.buildActivity(ATop.class).setup();
    ATop newer = Robolectric.buildActivity(ATop.class).setup().get();
    older.pause().stop().destroy();
    assertFalse(newer.isFinishing());
    assertSame(newer, ATop.currentActivity);
  }

  @Test
  public void cameraDeniedShowsToastThenSettingsDialog() throws Exception {
    // Without CAMERA granted, the text button requests it with code 1004. Denials are then fed
    // straight into onRequestPermissionsResult.
    top.findViewById(R.id.top_txt_to_camera).performClick();
    assertEquals(1004, shadowOf(top).getLastRequestedPermission().requestCode);

    String[] camera = {Manifest.permission.CAMERA};
    int[] denied = {PackageManager.PERMISSION_DENIED};
    // With the rationale flag true, a denial shows only the deny toast. With the flag false, as
    // after a denial marked never to ask again, the settings dialog is shown instead.
    shadowOf(host.app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    top.onRequestPermissionsResult(1004, camera, denied);
    assertEquals(top.getString(R.string.per_camera_deny_massage),
        ShadowToast.getTextOfLatestToast());

    shadowOf(host.app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
    top.onRequestPermissionsResult(1004, camera, denied);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }
}
