/*
 * Shows the albums in AlbumRepository as a grid of thumbnails and passes the tapped album's bucket
 * id and name to a host that implements OnAlbumSelectedListener. onCreate loads the albums and
 * builds the ImageFetcher with a thumbnail cache. onCreateView connects the grid to
 * ThumbnailAdapter and adds a layout listener that sets the header count and item height once the
 * grid has a width; only then does the adapter report any items. The fragment's lifecycle
 * callbacks pause, resume, flush and close the shared ImageFetcher, which the adapter uses to load
 * each cell's image.
 */
package jp.co.calleren.android.app.quick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AlbumFragment extends Fragment implements AdapterView.OnItemClickListener {

  /**
   * Created in onCreate and used by the adapter, the scroll listener and the pause, resume and
   * destroy callbacks, so all of those rely on onCreate having run.
   */
  private ImageFetcher imageWorker;
  private ThumbnailAdapter adapter;
  /**
   * Pixel sizes read in onCreate; together they decide how many columns fit across the grid.
   */
  private int thumbnailSize;
  private int thumbnailSpacing;
  /**
   * Set in attachListener only when the host implements the interface; while it is null, clicks
   * are ignored.
   */
  public OnAlbumSelectedListener listener;

  @Override
  public void onAttach(Activity activity) {

    super.onAttach(activity);


    // Above API 22 attaching is left to onAttach(Context), so this overload attaches the listener
    // only on older levels.
    if (Build.VERSION.SDK_INT > 22) {
      return;
    }

    attachListener(activity);

  }

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);

    attachListener(context);

  }

  private void attachListener(Context context) {

    // A host that does not implement the interface is skipped, and listener stays null.
    if (context instanceof OnAlbumSelectedListener) {

      try {

        listener = (OnAlbumSelectedListener) context;

      }
      catch (ClassCastException e) {
        throw new ClassCastException(context.toString()
            + " must implement OnAlbumSelectedListener");
      }

    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is not called and main_menu is not shown.
    this.setHasOptionsMenu(true);

    thumbnailSize = getResources().getDimensionPixelSize(
        R.dimen.image_thumbnail_size);
    thumbnailSpacing = getResources().getDimensionPixelSize(
        R.dimen.image_thumbnail_spacing);

    // Albums must be loaded before the adapter reads AlbumRepository.albums in getCount and
    // getView.
    AlbumRepository.loadAlbums(getActivity());

    adapter = new ThumbnailAdapter(getActivity());

    ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(
        getActivity(), "thumbs");
    cacheParams.setMemCacheSizePercent(0.25f);

    // The fetcher starts at thumbnailSize; setItemHeight later resizes it to the measured cell
    // height.
    imageWorker = new ImageFetcher(getActivity(), thumbnailSize);
    imageWorker.setLoadingImage(R.drawable.empty_photo);

    imageWorker.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.main_menu, menu);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.image_album_fragment, container,
        false);
    final GridView gridView = (GridView) v.findViewById(R.id.album_gridView_bucket);
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(this);

    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

      // Image loading is paused while the grid is flinging.
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

        // The labeled block lets break image_worker leave without changing the pause flag.
        image_worker:
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

          // When ApiLevel.hasHoneycomb() is true, a fling leaves the pause state unchanged, so
          // work is paused only where it returns false; every other scroll state unpauses loading.
          if (ApiLevel.hasHoneycomb()) break image_worker;
          imageWorker.setPauseWork(true);

        }
        else {

          imageWorker.setPauseWork(false);

        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {
      }
    });

    gridView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {

          // Sizes the thumbnails once the grid width is known.
          @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
          @Override
          public void onGlobalLayout() {
            // Runs only while no header is set; after the first successful sizing headerCount is 1
            // and the listener is removed as well.
            if (adapter.getHeaderCount() == 0) {
              // Example: a 720 px grid with 100 px thumbnails and 8 px spacing gives 720 / 108 = 6
              // columns by integer division.
              final int numColumns = (int) Math.floor(gridView.getWidth()
                  / (thumbnailSize + thumbnailSpacing));
              // Before measurement the width is 0, which gives 0 columns; the listener then stays
              // in place and tries again on the next layout.
              if (numColumns > 0) {
                // Continuing the example: 720 / 6 - 8 = 112 px per column. The item height is 112
                // / 10 * 8 = 11 * 8 = 88 px, because the division is done first and drops its
                // remainder.
                final int columnWidth = (gridView.getWidth() / numColumns)
                    - thumbnailSpacing;
                // The header count is set first so that getCount is no longer 0 when the refresh
                // in setItemHeight redraws the grid.
                adapter.setHeaderCount(1);
                adapter.setItemHeight(columnWidth / 10 * 8);


                // removeOnGlobalLayoutListener exists from Jelly Bean on; older levels must use
                // removeGlobalOnLayoutListener.
                if (ApiLevel.hasJellyBean()) {
                  gridView.getViewTreeObserver()
                      .removeOnGlobalLayoutListener(this);
                }
                else {
                  gridView.getViewTreeObserver()
                      .removeGlobalOnLayoutListener(this);
                }

              }

            }
          }
        });

    return v;
  }

  @Override
  public void onDestroy() {
    imageWorker.closeCache();
    super.onDestroy();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

    ApiLevel.hasJellyBean();


    // The spacer cells before the albums select nothing.
    if (listener != null && pos >= adapter.getHeaderCount()) {
      // id comes from getItemId, which has already subtracted the header count, so it indexes
      // albums directly; with one header, position 3 gives id 2, the third album.
      listener.onAlbumSelected(
          AlbumRepository.albums.get((int) id).getBucketId(),
          AlbumRepository.albums.get((int) id).getBucketName());

    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case R.id.clear_cache:
        // Returning true marks the item as handled, so it is not passed on to super.
        imageWorker.clearCache();
        return true;

      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // Work is unpaused and told to exit early, and then the cache is flushed; onResume clears the
    // exit-early flag again.
    imageWorker.setPauseWork(false);
    imageWorker.setExitTasksEarly(true);
    imageWorker.flushCache();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    imageWorker.setExitTasksEarly(false);
    // Redraws the grid so that visible cells load their images again after a pause.
    adapter.notifyDataSetChanged();
  }

  /**
   * Lists headerCount spacer cells followed by one cell per album, so an album's index is always
   * position - headerCount.
   */
  private class ThumbnailAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Stays 0 until the layout listener calls setItemHeight.
     */
    private int itemHeight = 0;
    private int headerCount = 0;
    private int titleHeight = 0;
    /**
     * Shared by every image cell; it is replaced, not modified, whenever itemHeight changes.
     */
    private LinearLayout.LayoutParams layoutParams;

    public ThumbnailAdapter(Context context) {
      super();
      this.context = context;
      this.layoutParams = new LinearLayout.LayoutParams(0, 0);

      // The album_title dimension in pixels, truncated to int, which sets the height of each
      // spacer cell.
      this.titleHeight = (int) context.getResources().getDimension(
          R.dimen.album_title);
    }

    public int getHeaderCount() {
      return headerCount;
    }

    public void setItemHeight(int height) {
      // Repeating the same height does nothing, which avoids a needless fetcher resize and grid
      // refresh.
      if (height == itemHeight) {
        return;
      }
      itemHeight = height;
      layoutParams = new LinearLayout.LayoutParams(itemHeight, itemHeight);

      imageWorker.setImageSize(height);
      notifyDataSetChanged();

    }

    public void setHeaderCount(int headerCount) {
      this.headerCount = headerCount;

    }

    @Override
    public int getCount() {
      // With no header the grid width is not yet known, so nothing is shown; after that, 5 albums
      // and 1 header give 6 cells.
      if (getHeaderCount() == 0) {
        return 0;
      }
      return AlbumRepository.albums.size() + headerCount;
    }

    @Override
    public Object getItem(int position) {
      // Header positions have no item and return null.
      return position < headerCount ? null
          : AlbumRepository.albums.get(position - headerCount)
              .getThumbnail();
    }

    @Override
    public long getItemId(int position) {
      // Album positions map to their index in AlbumRepository.albums, and onItemClick relies on
      // this.
      return position < headerCount ? 0 : position - headerCount;
    }

    @Override
    public int getViewTypeCount() {
      // There are two view types, spacer (1) and album (0), so a recycled view is only offered to
      // a cell of the same kind.
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      return (position < headerCount) ? 1 : 0;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
      // Header rows are empty spacers as tall as the album title.
      if (position < headerCount) {
        if (convertView == null) {
          convertView = new View(context);
        }
        convertView.setLayoutParams(new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, this.titleHeight));
        return convertView;
      }

      // A layout is inflated only when there is no recycled view to reuse.
      if (convertView == null) {

        final LayoutInflater mInflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = mInflater.inflate(R.layout.list_item, container, false);

      }

      final ImageView imageView = (ImageView) convertView
          .findViewById(R.id.item_image);
      final TextView textView = (TextView) convertView
          .findViewById(R.id.item_text);

      // Only cells whose image height differs from itemHeight get the shared params, for example
      // cells inflated before the first sizing.
      if (imageView.getLayoutParams().height != itemHeight) {
        imageView.setLayoutParams(layoutParams);

      }

      imageWorker.loadImage(AlbumRepository.albums.get(position - headerCount)
          .getThumbnail(),
          imageView);

      textView.setText(AlbumRepository.albums.get(position
          - headerCount).getBucketName());

      return convertView;
    }
  }


  /**
   * Implemented by the host to receive the bucket id and name of the tapped album.
   */
  public interface OnAlbumSelectedListener {
    public void onAlbumSelected(int bucketId, String bucketName);
  }

}
