// Stand-in for the host's media provider, which Robolectric does not have. It is not in the
// app's manifest: the start example and the tests register it for the "media" authority. It
// lists the pictures under the folders handed to scan() in an SQLite table (one bucket per
// directory), answers queries with the caller's projection, selection and order, opens pictures,
// and makes each insert a new file under the external storage directory at its relative path.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class MediaProvider extends ContentProvider {

  private static final String TABLE = "images";

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
        + " _display_name TEXT, mime_type TEXT, relative_path TEXT, bucket_id INTEGER,"
        + " bucket_display_name TEXT, date_added INTEGER)");
    return true;
  }

  /**
   * Adds a row for each picture under folder, in name order.
   */
  public void scan(File folder) {
    File[] files = folder.listFiles();
    if (files == null) {
      return;
    }
    Arrays.sort(files);
    for (File file : files) {
      String name = file.getName().toLowerCase(Locale.ROOT);
      if (file.isDirectory()) {
        scan(file);
      } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
        addRow(file, "image/jpeg", null);
      } else if (name.endsWith(".png")) {
        addRow(file, "image/png", null);
      }
    }
  }

  private long addRow(File file, String mimeType, String relativePath) {
    File dir = file.getAbsoluteFile().getParentFile();
    ContentValues row = new ContentValues();
    row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
    row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    row.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
    // Android names a bucket by its directory and numbers it by the hash of its lowercased path.
    row.put(MediaStore.Images.Media.BUCKET_ID, dir.getPath().toLowerCase(Locale.ROOT).hashCode());
    row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
    row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
    return db.insert(TABLE, null, row);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Only item URIs are told apart. Any other URI under the authority queries the single images
    // table here, unlike Android's media provider, which picks its table, such as images or video,
    // from the URI.
    if (isItem(uri)) {
      return db.query(TABLE, projection, "_id = ?", new String[] {uri.getLastPathSegment()},
          null, null, sortOrder);
    }
    return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
  }

  /**
   * Creates the file display name under the external storage directory at the relative path,
   * as Android's own provider does, and returns the new row's Uri.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
    File dir = new File(Environment.getExternalStorageDirectory(),
        relativePath == null ? Environment.DIRECTORY_PICTURES : relativePath);
    File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    try {
      if (!dir.isDirectory() && !dir.mkdirs() || !file.createNewFile()) {
        return null;
      }
    } catch (IOException e) {
      return null;
    }
    long id = addRow(file, values.getAsString(MediaStore.MediaColumns.MIME_TYPE), relativePath);
    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null,
        null)) {
      if (!isItem(uri) || !cursor.moveToFirst()) {
        throw new FileNotFoundException(uri.toString());
      }
      return ParcelFileDescriptor.open(new File(cursor.getString(0)),
          ParcelFileDescriptor.parseMode(mode));
    }
  }

  /**
   * Deletes the rows and their files.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    String where = isItem(uri) ? "_id = ?" : selection;
    String[] args = isItem(uri) ? new String[] {uri.getLastPathSegment()} : selectionArgs;
    try (Cursor cursor = db.query(TABLE, new String[] {MediaStore.MediaColumns.DATA}, where, args,
        null, null, null)) {
      while (cursor.moveToNext()) {
        new File(cursor.getString(0)).delete();
      }
    }
    return db.delete(TABLE, where, args);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // update always throws in this stub, whereas Android's media provider updates the matching
    // rows.
    throw new UnsupportedOperationException("update");
  }

  @Override
  public String getType(Uri uri) {
    return isItem(uri) ? "vnd.android.cursor.item/image" : "vnd.android.cursor.dir/image";
  }

  private static boolean isItem(Uri uri) {
    String last = uri.getLastPathSegment();
    return last != null && last.matches("\\d+");
  }
}
