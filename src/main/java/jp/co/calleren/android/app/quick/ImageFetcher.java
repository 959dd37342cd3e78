/*
 * Decodes the picture whose Uri string is the load key, fitted to imageSize, by handing each
 * decode on a worker thread to BitmapLoader.loadUpright.
 */
package jp.co.calleren.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Loads pictures named by a Uri, or its string, upright and fitted to the image size.
 */
public class ImageFetcher extends ImageWorkControl {

  /**
   * volatile because worker threads read it in processBitmap.
   */
  private volatile int imageSize;

  public ImageFetcher(Context context, int imageSize) {
    super(context);
    this.imageSize = imageSize;
  }

  public void setImageSize(int size) {
    imageSize = size;
  }

  @Override
  protected Bitmap processBitmap(Object data) {
    return BitmapLoader.loadUpright(context, Uri.parse(String.valueOf(data)), imageSize);
  }
}
