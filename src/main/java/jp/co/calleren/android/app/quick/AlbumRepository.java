/*
 * Queries MediaStore.Images for picture ids and their buckets, always sorted by _ID descending,
 * and keeps the results in two static lists that several screens share. loadAlbums refills albums
 * with one Album per bucket, using the first row seen for the thumbnail. loadImages returns a
 * fresh list of one bucket's ids. uriOf turns an id back into the content Uri that the loaders and
 * the cache keys use.
 */
package jp.co.calleren.android.app.quick;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The picture buckets and pictures that MediaStore.Images lists.
 */
public class AlbumRepository {

  /**
   * One entry per bucket, filled by loadAlbums.
   */
  public static final List<Album> albums = new ArrayList<>();

  /**
   * The pictures of the bucket the grid shows, which ImageDetailActivity pages through.
   */
  public static final List<Image> images = new ArrayList<>();

  /**
   * Clears albums first, so a second call replaces the list rather than appending to it. Rows
   * arrive highest _ID first, so the first row of each bucket gives its thumbnail, and buckets end
   * up ordered by their highest id.
   */
  public static void loadAlbums(Context context) {
    albums.clear();
    Map<Integer, Album> buckets = new LinkedHashMap<>();
    try (Cursor cursor = query(context, null, null)) {
      // A null cursor adds no albums and leaves the list empty.
      while (cursor != null && cursor.moveToNext()) {
        // Column indexes follow the projection in query: 0 is _ID, 1 is BUCKET_ID and 2 is
        // BUCKET_DISPLAY_NAME.
        int bucketId = cursor.getInt(1);
        if (!buckets.containsKey(bucketId)) {
          buckets.put(bucketId, new Album(bucketId, cursor.getString(2), uriOf(cursor.getInt(0))));
        }
      }
    }
    albums.addAll(buckets.values());
  }

  /**
   * The pictures of one bucket, newest first; every picture when bucketId is -1.
   */
  public static List<Image> loadImages(Context context, int bucketId) {
    List<Image> list = new ArrayList<>();
    // A bucket id of -1 drops the selection, so the query returns every picture; any other id is
    // bound as a string argument.
    String selection = bucketId == -1 ? null : MediaStore.Images.Media.BUCKET_ID + " = ?";
    String[] args = bucketId == -1 ? null : new String[] {String.valueOf(bucketId)};
    try (Cursor cursor = query(context, selection, args)) {
      while (cursor != null && cursor.moveToNext()) {
        list.add(new Image(cursor.getInt(0)));
      }
    }
    return list;
  }

  private static Cursor query(Context context, String selection, String[] args) {
    String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection, selection, args, MediaStore.Images.Media._ID + " DESC");
  }

  static String uriOf(int imageId) {
    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId)
        .toString();
  }

  public static class Album {
    private final int bucketId;
    private final String bucketName;
    private final String thumbnail;

    Album(int bucketId, String bucketName, String thumbnail) {
      this.bucketId = bucketId;
      this.bucketName = bucketName;
      this.thumbnail = thumbnail;
    }

    public int getBucketId() {
      return bucketId;
    }

    public String getBucketName() {
      return bucketName;
    }

    /**
     * The Uri of the bucket's newest picture.
     */
    public String getThumbnail() {
      return thumbnail;
    }
  }

  public static class Image {
    private final int id;

    Image(int id) {
      this.id = id;
    }

    public int getId() {
      return id;
    }
  }
}
