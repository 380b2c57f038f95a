/*
 * Keeps bookmarks in the "bookmarks" table of callavia.db, one row per id. Each public method
 * opens a new helper and database, runs one statement and closes it through try-with-resources.
 * saveBookmark and deleteBookmark change the local row first and only then, when sync is true,
 * call APIService. Reads come back with the latest date first.
 */
package com.callavia.android.utilities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.CallaviaApp;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The local bookmarks, in SQLite. A change made with sync true is also sent to the server.
 */
public class DbUtil {
  private static final String TABLE = "bookmarks";

  private static class Helper extends SQLiteOpenHelper {
    Helper() {
      super(CallaviaApp.getInstance(), "callavia.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // id is the primary key, so a second insert of the same id conflicts; synced is stored as 0
      // or 1.
      db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, date TEXT, content_type TEXT,"
              + " preview_url TEXT, media_url TEXT, synced INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  private static SQLiteDatabase open() {
    return new Helper().getWritableDatabase();
  }

  private static List<Bookmark> query(String selection, String... args) {
    List<Bookmark> bookmarks = new ArrayList<>();
    try (SQLiteDatabase db = open();
         Cursor c = db.query(TABLE, null, selection, args, null, null, "date DESC")) {
      while (c.moveToNext()) {
        Bookmark b = new Bookmark();
        b.id = c.getString(c.getColumnIndexOrThrow("id"));
        b.title = c.getString(c.getColumnIndexOrThrow("title"));
        b.date = c.getString(c.getColumnIndexOrThrow("date"));
        b.contentType = c.getString(c.getColumnIndexOrThrow("content_type"));
        b.previewUrl = c.getString(c.getColumnIndexOrThrow("preview_url"));
        b.mediaUrl = c.getString(c.getColumnIndexOrThrow("media_url"));
        // Any non-zero value reads as synced.
        b.synced = c.getInt(c.getColumnIndexOrThrow("synced")) != 0;
        bookmarks.add(b);
      }
    }
    return bookmarks;
  }

  private static ContentValues values(Bookmark b) {
    ContentValues v = new ContentValues();
    v.put("id", b.id);
    v.put("title", b.title);
    v.put("date", b.date);
    v.put("content_type", b.contentType);
    v.put("preview_url", b.previewUrl);
    v.put("media_url", b.mediaUrl);
    v.put("synced", b.synced ? 1 : 0);
    return v;
  }

  private static void update(Bookmark b, ContentValues v) {
    try (SQLiteDatabase db = open()) {
      // An id with no row changes nothing; update never inserts.
      db.update(TABLE, v, "id = ?", new String[]{b.id});
    }
  }

  public static List<Bookmark> getBookmarks() {
    return query(null);
  }

  public static List<Bookmark> getUnsyncedBookmarks() {
    // Rows saved with synced false and not since marked by setBookmarkSynced.
    return query("synced = 0");
  }

  public static boolean isBookmarked(String id) {
    return !query("id = ?", id).isEmpty();
  }

  public static void saveBookmark(Bookmark b, boolean sync) {
    try (SQLiteDatabase db = open()) {
      // CONFLICT_REPLACE: saving an existing id overwrites every column, synced included, with the
      // given bookmark's values.
      db.insertWithOnConflict(TABLE, null, values(b), SQLiteDatabase.CONFLICT_REPLACE);
    }
    if (sync) {
      // No handler is passed; the tests see the result as the row becoming synced.
      APIService.addBookmark(b, null);
    }
  }

  public static void updateBookmark(Bookmark b) {
    update(b, values(b));
  }

  public static void setBookmarkSynced(Bookmark b) {
    ContentValues v = new ContentValues();
    v.put("synced", 1);
    update(b, v);
    // Also sets the caller's object so it matches the row.
    b.synced = true;
  }

  public static void deleteBookmark(Bookmark b, boolean sync) {
    try (SQLiteDatabase db = open()) {
      // The local row is gone before the server call starts, whatever that call's outcome.
      db.delete(TABLE, "id = ?", new String[]{b.id});
    }
    if (sync) {
      APIService.removeBookmark(b);
    }
  }
}
