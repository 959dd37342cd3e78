/*
 * Builds a GridView of thumbnails for the pictures that loadImages returns for the bucket id in
 * the arguments. Each thumbnail loads through an ImageFetcher backed by the thumbs cache. A tap
 * publishes the whole list to AlbumRepository.images and starts ImageDetailActivity with the
 * tapped position, the bucket and the picture id, so a later grid can reopen at that picture. The
 * fetcher stops its tasks early in onPause, resumes in onResume and closes its cache in onDestroy.
 */
package jp.co.calleren.android.app.quick;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of one bucket's pictures, or of every picture when the bucket id is -1. A tap opens
 * ImageDetailActivity on the tapped picture.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {

  private int bucketId;
  private String bucketName;
  private int imageId;
  private int fromActivity;
  private List<AlbumRepository.Image> images = new ArrayList<>();
  private ImageFetcher imageWorker;
  private int thumbnailSize;

  /**
   * The keys written here are the ones onCreate reads back; a bucket id of -1 means every picture.
   */
  public static ImageGridFragment newInstance(int bucketId, String bucketName, boolean onTop,
      int imageId, int fromActivity) {
    final ImageGridFragment f = new ImageGridFragment();
    final Bundle args = new Bundle();
    args.putInt("bucket_id", bucketId);
    args.putString("bucket_name", bucketName);
    args.putInt("position_image", imageId);
    args.putInt("from_activity", fromActivity);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bucketId = getArguments().getInt("bucket_id", -1);
    bucketName = getArguments().getString("bucket_name");
    imageId = getArguments().getInt("position_image", 0);
    fromActivity = getArguments().getInt("from_activity", 0);

    // MediaStore is queried on the main thread each time the fragment is created.
    images = AlbumRepository.loadImages(getActivity(), bucketId);

    thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
    // The fetcher decodes to thumbnailSize, which is also the column width and the row height.
    imageWorker = new ImageFetcher(getActivity(), thumbnailSize);
    imageWorker.setLoadingImage(R.drawable.empty_photo);
    // Cache files go in a thumbs folder under the app cache directory.
    imageWorker.addImageCache(getActivity().getSupportFragmentManager(),
        new ImageCache.CacheParams(getActivity(), "thumbs"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final int spacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
    final GridView gridView = new GridView(getActivity());
    gridView.setColumnWidth(thumbnailSize);
    gridView.setNumColumns(GridView.AUTO_FIT);
    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    gridView.setHorizontalSpacing(spacing);
    gridView.setVerticalSpacing(spacing);
    gridView.setAdapter(new ThumbnailAdapter());
    gridView.setOnItemClickListener(this);

    // Opens scrolled to the picture that was tapped last.
    for (int i = 0; i < images.size(); i++) {
      // Matches by picture id rather than by position, so the picture is still found after newer
      // pictures have shifted the list; with no match the grid stays at the top.
      if (images.get(i).getId() == imageId) {
        gridView.setSelection(i);
        break;
      }
    }
    return gridView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // The list is replaced before the start because ImageDetailActivity reads it, and the position
    // extra indexes into it.
    AlbumRepository.images.clear();
    AlbumRepository.images.addAll(images);

    final Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
    intent.putExtra("extra_image", position);
    intent.putExtra("bucket_id", bucketId);
    intent.putExtra("bucket_name", bucketName);
    intent.putExtra("position_image", images.get(position).getId());
    intent.putExtra("from_activity", fromActivity);
    startActivity(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    imageWorker.setExitTasksEarly(false);
  }

  @Override
  public void onPause() {
    // While this flag is set, tasks skip decoding; flush blocks until queued disk writes are on
    // disk.
    imageWorker.setExitTasksEarly(true);
    imageWorker.flushCache();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    imageWorker.closeCache();
    super.onDestroy();
  }

  private class ThumbnailAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return images.size();
    }

    @Override
    public Object getItem(int position) {
      return images.get(position);
    }

    @Override
    public long getItemId(int position) {
      return images.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
      // Reuses the recycled view when the grid supplies one. Only new views get the scale type and
      // a layout that is full width and thumbnailSize high.
      ImageView imageView = (ImageView) convertView;
      if (imageView == null) {
        imageView = new RecyclingImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, thumbnailSize));
      }
      // The content Uri string is the cache key, and ImageFetcher parses it back into a Uri to
      // decode.
      imageWorker.loadImage(AlbumRepository.uriOf(images.get(position).getId()), imageView);
      return imageView;
    }
  }
}
