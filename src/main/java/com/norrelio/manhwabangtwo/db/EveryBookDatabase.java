/*
 * Keeps the app's local library in one SQLite database opened through the inner DBHelper, and
 * offers read and write helpers for the three tables that helper defines: Contents (one row per
 * ebook, keyed by book_no), Bookshelf and Users. It also deletes and updates rows in the Book,
 * Bookmark, Highlight and Paging tables, whose DDL is read from assets when the database is first
 * created. The constructor opens one writable handle that every method shares through mDB, so an
 * instance is ready as soon as it is built. Each Contents reader turns rows into EBook objects
 * through the column list in mAllColumnsOfContents and splits the pipe-joined image_array column
 * back into a list, and insertEBook joins it the other way. A last group of helpers builds
 * sb-prefixed, zero-padded file, folder and cover names from an integer book code and removes
 * files on disk.
 */
package com.norrelio.manhwabangtwo.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.manhwabangtwo.data.BookShlef;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.util.Common;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class EveryBookDatabase {
    /**
     * Projection shared by every query that builds a full EBook. Each reader calls getColumnIndex
     * on these names, so a column added to the Contents table and to the EBook constructor must
     * also be added here, or its index lookup finds nothing in the cursor.
     */
    final String[] mAllColumnsOfContents = new String[] { DBHelper.CONTENTS_BOOK_NO, DBHelper.CONTENTS_BOOK_NAME, DBHelper.CONTENTS_BOOK_WRITER,
            DBHelper.CONTENTS_COVER_IMG, DBHelper.CONTENTS_TOTAL_BOOK_NO, DBHelper.CONTENTS_TOTAL_TYPE, DBHelper.CONTENTS_TOTAL_ARRAY_NO,
            DBHelper.CONTENTS_ARRAY_BOOKNAME, DBHelper.CONTENTS_ARRAY_NO, DBHelper.CONTENTS_BOOK_PUBLISHER, DBHelper.CONTENTS_FILE_TYPE,
            DBHelper.CONTENTS_EPUB_CODE, DBHelper.CONTENTS_BOOK_STATUS, DBHelper.CONTENTS_BOOK_ENDDATE, DBHelper.CONTENTS_BOOK_DIRECTION, DBHelper.CONTENTS_BOOKSHELF_ID,
            DBHelper.CONTENTS_INDEX_IN_BOOKSHELF, DBHelper.CONTENTS_EBOOK_FILEPATH, DBHelper.CONTENTS_BOOK_FILE, DBHelper.CONTENTS_IMAGE_ARRAY,
            DBHelper.CONTENTS_FILE_SW, DBHelper.CONTENTS_FILE_SIZE, DBHelper.CONTENTS_DOWNLOAD_STATE, DBHelper.CONTENTS_LAST_PAGE, DBHelper.CONTENTS_USERNO, DBHelper.CONTENTS_APPKEY };

    /**
     * One writable handle, opened in the constructor and reused by every method, including the raw
     * SQL run against the asset-defined Book, Bookmark, Highlight and Paging tables.
     */
    private SQLiteDatabase mDB;
    private DBHelper mDbHelper;
    /**
     * Read by DBHelper.stringFromAssets when it loads the DDL scripts, because the inner helper
     * has no context field of its own.
     */
    Context mContext;

    public EveryBookDatabase(Context context) {
        // This must be assigned before getWritableDatabase runs. On a first launch that call
        // invokes DBHelper.onCreate, which reaches the assets through this outer field.
        mContext = context;
        mDbHelper = new DBHelper(mContext);
        // Opening the database here runs onCreate on first use, or onUpgrade after a version bump,
        // so table creation and seeding happen during construction on the caller's thread.
        mDB = mDbHelper.getWritableDatabase();
    }

    /**
     * Returns every shelf as id plus name, ordered by bookshelf_index ascending. When the table
     * has no rows it returns null rather than an empty list, so callers must check for null before
     * iterating.
     */
    public ArrayList<BookShlef> getAllBookShelf() {
        String[] columns = new String[] { DBHelper.BOOKSHELF_ID, DBHelper.BOOKSHELF_NAME };
        ArrayList<BookShlef> arrayBookShelf = new ArrayList<BookShlef>();

        Cursor cursor = mDB.query(DBHelper.BOOKSHELF_TABLE, columns, null, null, null, null, DBHelper.BOOKSHELF_INDEX);

        if (cursor != null && cursor.getCount() > 0) {
            // The do-while reads a row before it advances, so the cursor must sit on the first row
            // first; the count check above guarantees that row exists.
            cursor.moveToFirst();
            do {
                BookShlef obj = new BookShlef(cursor.getInt(cursor.getColumnIndex(DBHelper.BOOKSHELF_ID)), cursor.getString(cursor
                        .getColumnIndex(DBHelper.BOOKSHELF_NAME)));

                arrayBookShelf.add(obj);

            } while (cursor.moveToNext());

            cursor.close();
        } else {
            return null;
        }

        return arrayBookShelf;
    }

    /**
     * Adds a shelf at the given display position and returns its new autoincrement _id, narrowed
     * from long to int. SQLiteDatabase.insert reports a failure as -1, and that value passes
     * through unchanged. The schema puts no unique constraint on the name; isAlreadyBookShelf is
     * the lookup for an existing name.
     */
    public int insertBookshelf(String name, int index) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.BOOKSHELF_NAME, name);
        values.put(DBHelper.BOOKSHELF_INDEX, index);
        return (int) mDB.insert(DBHelper.BOOKSHELF_TABLE, null, values);
    }

    /**
     * Removes one shelf by _id and returns the number of rows deleted, which is 0 for an unknown
     * id. Contents rows whose bookshelf_id pointed at it are not changed by this call.
     */
    public int deleteBookshelf(int bookshelfId) {
        return mDB.delete(DBHelper.BOOKSHELF_TABLE, DBHelper.BOOKSHELF_ID + "=" + bookshelfId, null);
    }

    /**
     * Renumbers bookshelf_index from the list order with one UPDATE per shelf, starting at 1.
     * Example: the list [shelf 7, shelf 3] leaves shelf 7 at index 1 and shelf 3 at index 2. The
     * default shelf seeded by onCreate starts at 0, so it still sorts first until a reorder moves
     * it.
     */
    public void updateBookshelfOrder(ArrayList<BookShlef> bookshelfIds) {
        for (int i = 0; i < bookshelfIds.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(DBHelper.BOOKSHELF_INDEX, i + 1);
            mDB.update(DBHelper.BOOKSHELF_TABLE, values, DBHelper.BOOKSHELF_ID + "=" + bookshelfIds.get(i).getBookshelfId(), null);
        }
    }

    /**
     * app_key is the primary key of Users, so inserting a key that already exists makes
     * SQLiteDatabase.insert return -1, and that result is not passed back to the caller.
     */
    public void insertUsercoin(String appkey,int coin) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.APP_KEY, appkey);
        values.put(DBHelper.USER_COIN, coin);
        mDB.insert(DBHelper.USERS_TABLE, null, values);
    }

    /**
     * The update has no where clause, so it writes both app_key and the coin count into every
     * Users row. With the single row seeded by onCreate, this replaces that row's key and its
     * balance at once.
     */
    public void updateUsercoinFirst(String appkey,int coin) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.APP_KEY, appkey);
        values.put(DBHelper.USER_COIN, coin);
        mDB.update(DBHelper.USERS_TABLE, values, null, null);
        Logger.p("updatecoin" + coin);
    }
    /**
     * Writes the coin count into every Users row, because there is no where clause, and leaves
     * app_key as it is.
     */
    public void updateUsercoin(String appkey,int coin) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.USER_COIN, coin);
        mDB.update(DBHelper.USERS_TABLE, values, null, null);
        Logger.p("updatecoin" + coin);
    }
    /**
     * Reads the coin count from the first row the query returns. onCreate seeds one row with 0
     * coins, so a fresh database yields 0 until an update runs. If the table were empty,
     * moveToFirst would return false and getInt would throw.
     */
    public int selectUsercoin() {

        String lastSql = "SELECT " + DBHelper.USER_COIN + " FROM " + DBHelper.USERS_TABLE;

        Cursor cursor = mDB.rawQuery(lastSql, null);
        cursor.moveToFirst();
        int coin = cursor.getInt(cursor.getColumnIndex(DBHelper.USER_COIN));

        return coin;
    }
    /**
     * Same pattern as selectUsercoin: it returns app_key from the first Users row, and it throws
     * if the table holds no rows.
     */
    public String selectUserkey() {

        String lastSql = "SELECT " + DBHelper.APP_KEY + " FROM " + DBHelper.USERS_TABLE;

        Cursor cursor = mDB.rawQuery(lastSql, null);
        cursor.moveToFirst();
        String userkey = cursor.getString(cursor.getColumnIndex(DBHelper.APP_KEY));

        return userkey;
    }

    /**
     * Copies every EBook field into its Contents column and inserts the row. It returns false when
     * insert reports -1, for example when book_no already exists (it is the primary key) or when a
     * NOT NULL column such as book_name, file_type, book_status, book_enddate or book_direction
     * receives null.
     */
    public boolean insertEBook(EBook ebook) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.CONTENTS_BOOK_NO, ebook.getBook_no());
        values.put(DBHelper.CONTENTS_BOOK_NAME, ebook.getBook_name());
        values.put(DBHelper.CONTENTS_BOOK_WRITER, ebook.getBook_writer());
        values.put(DBHelper.CONTENTS_COVER_IMG, ebook.getCover_img());
        values.put(DBHelper.CONTENTS_TOTAL_BOOK_NO, ebook.getTotal_book_no());
        values.put(DBHelper.CONTENTS_TOTAL_TYPE, ebook.getTotal_type());
        values.put(DBHelper.CONTENTS_TOTAL_ARRAY_NO, ebook.getTotal_array_no());
        values.put(DBHelper.CONTENTS_ARRAY_BOOKNAME, ebook.getArray_bookname());
        values.put(DBHelper.CONTENTS_ARRAY_NO, ebook.getArray_no());
        values.put(DBHelper.CONTENTS_BOOK_PUBLISHER, ebook.getBook_publisher());
        values.put(DBHelper.CONTENTS_FILE_TYPE, ebook.getFile_type());
        values.put(DBHelper.CONTENTS_EPUB_CODE, ebook.getEpub_code());
        values.put(DBHelper.CONTENTS_BOOK_STATUS, ebook.getBook_status());
        values.put(DBHelper.CONTENTS_BOOK_ENDDATE, ebook.getBook_enddate());
        values.put(DBHelper.CONTENTS_BOOK_DIRECTION, ebook.getBook_direction());
        values.put(DBHelper.CONTENTS_BOOKSHELF_ID, ebook.getBookshelf_id());
        values.put(DBHelper.CONTENTS_INDEX_IN_BOOKSHELF, ebook.getIndex_in_bookshelf());
        values.put(DBHelper.CONTENTS_EBOOK_FILEPATH, ebook.getEbook_filepath());
        values.put(DBHelper.CONTENTS_BOOK_FILE, ebook.getBook_file());

        // The image list is stored as one pipe-separated string that the readers split back with
        // ImageFileStringToArray, so an image name containing '|' would come back as two entries.
        String imageArrayString = ImageFileArrayToString(ebook.getImage_array());
        values.put(DBHelper.CONTENTS_IMAGE_ARRAY, imageArrayString);
        Logger.p("insertEBook!! imageArrayString = " + imageArrayString);

        values.put(DBHelper.CONTENTS_FILE_SW, ebook.getFile_sw());
        values.put(DBHelper.CONTENTS_FILE_SIZE, ebook.getFile_size());
        values.put(DBHelper.CONTENTS_DOWNLOAD_STATE, ebook.getDownload_state());
        values.put(DBHelper.CONTENTS_LAST_PAGE, ebook.getLast_page());
        values.put(DBHelper.CONTENTS_USERNO, ebook.getUserno());
        values.put(DBHelper.CONTENTS_APPKEY, ebook.getApp_key());
        long ret = mDB.insert(DBHelper.CONTENTS_TABLE, null, values);

        return ret != -1;
    }

    /**
     * Builds the list shown for one shelf. Books with an empty total_book_no appear once each,
     * while books that share a non-empty total_book_no collapse into a single entry flagged as
     * series boss. Returns null when the shelf has no rows; otherwise the result is sorted by
     * bookComparator.
     */
    public ArrayList<EBook> getAllEBookInTheBookshelf(int bookshelfId) {
        ArrayList<EBook> arrayEBook = new ArrayList<EBook>();
        // Maps a series key to the volume that currently stands for that series in arrayEBook.
        HashMap<String, EBook> seriesMap = new HashMap<String, EBook>();
        // Maps a series key to the position of its representative in arrayEBook, so a later,
        // higher volume can take that exact slot.
        HashMap<String, Integer> seriesIndexMap = new HashMap<String, Integer>();

        // Rows arrive in index_in_bookshelf order, so each series takes the list slot of its first
        // volume on the shelf; the sort at the end can still move it.
        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, mAllColumnsOfContents, DBHelper.CONTENTS_BOOKSHELF_ID + "=" + bookshelfId, null, null, null,
                DBHelper.CONTENTS_INDEX_IN_BOOKSHELF);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                do {

                    ArrayList<String> imageArray = new ArrayList<String>();
                    String imageFiles = cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_IMAGE_ARRAY));

                    // A null or empty image_array keeps the empty list, so split is never called
                    // on null.
                    if (!TextUtils.isEmpty(imageFiles)) {
                        imageArray = ImageFileStringToArray(imageFiles);
                    }

                    // The constructor arguments must follow the EBook constructor's parameter
                    // order exactly. Integer columns are read with getInt and text columns with
                    // getString, so changing a column's type means changing the matching getter
                    // here too.
                    EBook obj = new EBook(cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NO)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NAME)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_WRITER)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_COVER_IMG)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_BOOK_NO)),
                            cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_TYPE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_ARRAY_NO)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_BOOKNAME)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_NO)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_PUBLISHER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_TYPE)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EPUB_CODE)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_STATUS)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_ENDDATE)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_DIRECTION)),
                            cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_BOOKSHELF_ID)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_INDEX_IN_BOOKSHELF)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EBOOK_FILEPATH)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_FILE)),
                            imageArray, cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SW)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SIZE)),
                            cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_DOWNLOAD_STATE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_LAST_PAGE)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_USERNO)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_APPKEY)));

                    // one entry per series: the volume with the highest array_no replaces the earlier one in place
                    if (!TextUtils.isEmpty(obj.getTotal_book_no())) {
                        // First volume seen for this series: it becomes the representative, gets
                        // the boss flag, and its list position is recorded.
                        if (seriesMap.get(obj.getTotal_book_no()) == null) {
                            seriesMap.put(obj.getTotal_book_no(), obj);
                            obj.setSeries_boss(true);
                            arrayEBook.add(obj);
                            seriesIndexMap.put(obj.getTotal_book_no(), arrayEBook.size() - 1);
                        } else if (seriesMap.get(obj.getTotal_book_no()).getArray_no() < obj.getArray_no()) {
                            Logger.p("==>>" + obj.getTotal_book_no());
                            Logger.p("==>>" + obj.getBook_name());
                            Logger.p(arrayEBook.size() + " ==>>" + seriesIndexMap.get(obj.getTotal_book_no()));
                            // Removing at index and then adding at the same index keeps the list
                            // length and every other recorded position unchanged. Example: series
                            // S has volumes with array_no 2 and then 5. Volume 2 is stored at slot
                            // k, and volume 5 later removes slot k and is inserted back at slot k.
                            int index = seriesIndexMap.get(obj.getTotal_book_no());
                            arrayEBook.remove(index);
                            Logger.p(arrayEBook.size() + " ==>>>");
                            seriesMap.put(obj.getTotal_book_no(), obj);
                            obj.setSeries_boss(true);
                            arrayEBook.add(index, obj);
                        }
                    } else {
                        // Books without a series key are never grouped, so each one keeps its own
                        // entry.
                        arrayEBook.add(obj);
                    }

                } while (cursor.moveToNext());

                cursor.close();

                // Sorting happens only after grouping is complete, because seriesIndexMap
                // positions are valid only for the unsorted list. Collections.sort is stable, so
                // entries with equal keys keep their shelf order.
                Collections.sort(arrayEBook, bookComparator);

            } else {
                cursor.close();
                return null;
            }
        } else {
            return null;
        }

        return arrayEBook;
    }

    /**
     * The search text is bound as an argument and wrapped in % on both sides, so it matches any
     * book_name that contains it. A '%' or '_' typed by the user still acts as a LIKE wildcard,
     * and SQLite's LIKE ignores case only for ASCII letters. Every matching volume is returned
     * without series grouping, ordered by index_in_bookshelf; no match returns null.
     */
    public ArrayList<EBook> searchBookByName(String searchText) {
        ArrayList<EBook> arrayEBook = new ArrayList<EBook>();

        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, mAllColumnsOfContents, DBHelper.CONTENTS_BOOK_NAME + " like ?",
                new String[] { "%" + searchText + "%" }, null, null, DBHelper.CONTENTS_INDEX_IN_BOOKSHELF);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                do {

                    ArrayList<String> imageArray = new ArrayList<String>();
                    String imageFiles = cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_IMAGE_ARRAY));

                    if (!TextUtils.isEmpty(imageFiles)) {
                        imageArray = ImageFileStringToArray(imageFiles);
                    }

                    EBook obj = new EBook(cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NO)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NAME)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_WRITER)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_COVER_IMG)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_BOOK_NO)),
                            cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_TYPE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_ARRAY_NO)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_BOOKNAME)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_NO)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_PUBLISHER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_TYPE)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EPUB_CODE)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_STATUS)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_ENDDATE)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_DIRECTION)),
                            cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_BOOKSHELF_ID)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_INDEX_IN_BOOKSHELF)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EBOOK_FILEPATH)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_FILE)),
                            imageArray, cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SW)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SIZE)),
                            cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_DOWNLOAD_STATE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_LAST_PAGE)),
                            cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_USERNO)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_APPKEY)));

                    arrayEBook.add(obj);

                } while (cursor.moveToNext());
                cursor.close();

            } else {
                cursor.close();
                return null;
            }
        } else {
            return null;
        }

        return arrayEBook;
    }

    /**
     * book_no is the primary key of Contents, so at most one row can match. The method returns
     * that book, or null when the number is unknown.
     */
    public EBook getEBookByBookNo(String ebookNo) {
        EBook book;

        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, mAllColumnsOfContents, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(ebookNo) }, null, null,
                DBHelper.CONTENTS_INDEX_IN_BOOKSHELF);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                ArrayList<String> imageArray = new ArrayList<String>();
                String imageFiles = cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_IMAGE_ARRAY));
                if (!TextUtils.isEmpty(imageFiles)) {
                    imageArray = ImageFileStringToArray(imageFiles);
                }

                book = new EBook(cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NO)),
                        cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NAME)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_WRITER)),
                        cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_COVER_IMG)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_BOOK_NO)),
                        cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_TYPE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_ARRAY_NO)),
                        cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_BOOKNAME)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_NO)),
                        cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_PUBLISHER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_TYPE)),
                        cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EPUB_CODE)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_STATUS)),
                        cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_ENDDATE)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_DIRECTION)),
                        cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_BOOKSHELF_ID)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_INDEX_IN_BOOKSHELF)),
                        cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EBOOK_FILEPATH)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_FILE)),
                        imageArray, cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SW)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SIZE)),
                        cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_DOWNLOAD_STATE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_LAST_PAGE)),
                        cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_USERNO)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_APPKEY)));

                cursor.close();

            } else {
                return null;
            }
        } else {
            return null;
        }

        return book;
    }

    /**
     * Like the other single-column updaters below, this returns true when at least one row
     * changed. book_no is the primary key, so that count is 0 or 1.
     */
    public boolean updateEpubCode(String bookNo, String epubCode) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.CONTENTS_EPUB_CODE, epubCode);
        int rowCount = mDB.update(DBHelper.CONTENTS_TABLE, values, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(bookNo) });

        return rowCount >= 1;
    }

    public boolean updateFilePath(String bookNo, String filePath) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.CONTENTS_EBOOK_FILEPATH, filePath);
        int rowCount = mDB.update(DBHelper.CONTENTS_TABLE, values, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(bookNo) });

        return rowCount >= 1;
    }

    public boolean updateLastPage(String bookNo, int lastPage) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.CONTENTS_LAST_PAGE, lastPage);
        int rowCount = mDB.update(DBHelper.CONTENTS_TABLE, values, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(bookNo) });

        return rowCount >= 1;
    }

    public boolean updateDownloadState(String bookNo, int state) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.CONTENTS_DOWNLOAD_STATE, state);
        int rowCount = mDB.update(DBHelper.CONTENTS_TABLE, values, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(bookNo) });

        return rowCount >= 1;
    }

    /**
     * The column name is used as a ContentValues key, not as a bound argument, so it must be one
     * of the Contents column names; only the value is bound.
     */
    public boolean updateStringTypeColumn(String bookNo, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        int rowCount = mDB.update(DBHelper.CONTENTS_TABLE, values, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(bookNo) });

        return rowCount >= 1;
    }

    /**
     * Integer counterpart of updateStringTypeColumn, for columns such as download_state or
     * last_page.
     */
    public boolean updateIntTypeColumn(String bookNo, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        int rowCount = mDB.update(DBHelper.CONTENTS_TABLE, values, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(bookNo) });

        return rowCount >= 1;
    }

    /**
     * True as soon as any Contents row exists for this book_no, whatever its download_state.
     * isAlreadyDownloadCompleted adds the state filter.
     */
    public boolean isAlreadyDownloaded(String bookNo) {
        String[] columns = new String[] { DBHelper.CONTENTS_BOOK_NAME };
        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, columns, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(bookNo) }, null, null, null);

        if (cursor != null) {
            boolean found = cursor.getCount() > 0;
            cursor.close();
            return found;
        } else {
            return false;
        }
    }

    /**
     * Only download_state 0 counts as complete here. updateDownloadStateForFail uses the same
     * split and treats every non-zero state as unfinished.
     */
    public boolean isAlreadyDownloadCompleted(String bookNo) {
        String[] columns = new String[] { DBHelper.CONTENTS_BOOK_NAME };
        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, columns, DBHelper.CONTENTS_BOOK_NO + "=?" + " AND "
                + DBHelper.CONTENTS_DOWNLOAD_STATE + "=0", new String[] { String.valueOf(bookNo) }, null, null, null);

        if (cursor != null) {
            boolean found = cursor.getCount() > 0;
            cursor.close();
            return found;
        } else {
            return false;
        }
    }

    /**
     * Uses an exact match under SQLite's default BINARY collation, so shelf names that differ only
     * in letter case are treated as different names.
     */
    public boolean isAlreadyBookShelf(String shelfName) {
        String[] columns = new String[] { DBHelper.BOOKSHELF_NAME };
        Cursor cursor = mDB.query(DBHelper.BOOKSHELF_TABLE, columns, DBHelper.BOOKSHELF_NAME + "=?", new String[] { String.valueOf(shelfName) }, null,
                null, null);

        if (cursor != null) {
            boolean found = cursor.getCount() > 0;
            cursor.close();
            return found;
        } else {
            return false;
        }
    }

    /**
     * Returns the volume of series totalBookNo whose array_no is exactly bookNoInSeries + 1, or
     * null. Gaps are not skipped: with volumes 1, 2 and 4 stored, asking for the volume after 2
     * looks for 3 and returns null.
     */
    public EBook findNextBook(String totalBookNo, int bookNoInSeries) {
        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, mAllColumnsOfContents, DBHelper.CONTENTS_TOTAL_BOOK_NO + "=?", new String[] { String.valueOf(totalBookNo) },
                null, null, DBHelper.CONTENTS_ARRAY_NO);
        int nextBookNoInSeries = bookNoInSeries + 1;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int tmpBookIndexInSeries = cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_NO));

                    // Leaving the loop early with a return skips the close after the loop, so the
                    // cursor is closed here first.
                    if (tmpBookIndexInSeries == nextBookNoInSeries) {
                        ArrayList<String> imageArray = new ArrayList<String>();
                        String imageFiles = cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_IMAGE_ARRAY));

                        if (!TextUtils.isEmpty(imageFiles)) {
                            imageArray = ImageFileStringToArray(imageFiles);
                        }

                        EBook nextBook = new EBook(cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NAME)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_WRITER)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_COVER_IMG)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_BOOK_NO)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_TYPE)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_ARRAY_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_BOOKNAME)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_PUBLISHER)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_TYPE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EPUB_CODE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_STATUS)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_ENDDATE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_DIRECTION)), cursor.getInt(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_BOOKSHELF_ID)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_INDEX_IN_BOOKSHELF)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EBOOK_FILEPATH)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_FILE)), imageArray,
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SW)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SIZE)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_DOWNLOAD_STATE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_LAST_PAGE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_USERNO)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_APPKEY)));
                        cursor.close();
                        return nextBook;
                    }
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * For a book with file_type "E", it first deletes the Book, Bookmark, Highlight and Paging
     * rows keyed by its epub_code, and then deletes the Contents row. Files on disk are not
     * touched here; deleteRecursive and clearDownload handle those.
     */
    public void deleteBookByEBookNo(String ebookNo) {

        EBook deleteEbook = getEBookByBookNo(ebookNo);
        if (deleteEbook == null) {
            Logger.p("deleteBookByEBookNo() error ebookNo = " + ebookNo + " is not exist!!");
        } else {
            if ("E".equals(deleteEbook.getFile_type())) {
                // epub_code is stored as TEXT. If it is null or not numeric, Integer.parseInt
                // throws NumberFormatException before anything is deleted, and the Contents row
                // stays as well.
                int epubCode = Integer.parseInt(deleteEbook.getEpub_code());
                deleteBookByBookCode(epubCode);
                deleteBookmarksByBookCode(epubCode);
                deleteHighlightsByBookCode(epubCode);
                deletePagingsByBookCode(epubCode);
            }
            // The Contents row goes last, so a failure in the dependent deletes above leaves the
            // book listed instead of leaving orphaned reader data without its library entry.
            int rowCount = mDB.delete(DBHelper.CONTENTS_TABLE, DBHelper.CONTENTS_BOOK_NO + "=?", new String[] { String.valueOf(ebookNo) });

            Logger.p("deleteBookByEBookNo() deleted rowCount = " + rowCount);
        }
    }

    /**
     * Returns the shelf of the first row found for the series, or -1 when the series has no rows.
     * The query has no ORDER BY, so if the volumes sit on different shelves, SQLite decides which
     * volume's shelf is read.
     */
    public int getBookshelfIdByTotalBookNo(String totalBookNo) {
        int bookShelfId = -1;

        String[] columns = new String[] { DBHelper.CONTENTS_BOOKSHELF_ID };
        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, columns, DBHelper.CONTENTS_TOTAL_BOOK_NO + "=?", new String[] { String.valueOf(totalBookNo) }, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            bookShelfId = cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_BOOKSHELF_ID));
            cursor.close();
        }

        return bookShelfId;
    }

    /**
     * Returns every volume of one series in array_no order, or null when there are none. The
     * try/finally closes the cursor on every exit, including the early null return.
     */
    public ArrayList<EBook> getEBooksByTotalBookNo(String totalBookNo) {
        ArrayList<EBook> arrayEBook = new ArrayList<EBook>();

        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, mAllColumnsOfContents, DBHelper.CONTENTS_TOTAL_BOOK_NO + "=?", new String[] { String.valueOf(totalBookNo) },
                null, null, DBHelper.CONTENTS_ARRAY_NO);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        ArrayList<String> imageArray = new ArrayList<String>();
                        String imageFiles = cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_IMAGE_ARRAY));

                        if (!TextUtils.isEmpty(imageFiles)) {
                            imageArray = ImageFileStringToArray(imageFiles);
                        }

                        EBook obj = new EBook(cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NAME)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_BOOK_WRITER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_COVER_IMG)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_BOOK_NO)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_TYPE)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_ARRAY_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_BOOKNAME)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_NO)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_BOOK_PUBLISHER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_TYPE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EPUB_CODE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_STATUS)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_ENDDATE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_DIRECTION)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_BOOKSHELF_ID)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_INDEX_IN_BOOKSHELF)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_EBOOK_FILEPATH)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_FILE)),
                                imageArray, cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SW)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SIZE)), cursor.getInt(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_DOWNLOAD_STATE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_LAST_PAGE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_USERNO)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_APPKEY)));

                        arrayEBook.add(obj);

                    } while (cursor.moveToNext());

                } else {
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        return arrayEBook;
    }

    /**
     * Returns the books whose book_status is "P" or "B", in no particular order, or null when
     * there are none.
     */
    public ArrayList<EBook> getPurchasedEbooks() {
        ArrayList<EBook> arrayEBook = new ArrayList<EBook>();

        String selectionArgs[] = { "P", "B" };
        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, mAllColumnsOfContents, DBHelper.CONTENTS_BOOK_STATUS + "=? or " + DBHelper.CONTENTS_BOOK_STATUS
                + "=?", selectionArgs, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        ArrayList<String> imageArray = new ArrayList<String>();
                        String imageFiles = cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_IMAGE_ARRAY));

                        if (!TextUtils.isEmpty(imageFiles)) {
                            imageArray = ImageFileStringToArray(imageFiles);
                        }

                        EBook obj = new EBook(cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NAME)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_BOOK_WRITER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_COVER_IMG)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_BOOK_NO)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_TYPE)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_ARRAY_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_BOOKNAME)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_NO)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_BOOK_PUBLISHER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_TYPE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EPUB_CODE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_STATUS)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_ENDDATE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_DIRECTION)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_BOOKSHELF_ID)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_INDEX_IN_BOOKSHELF)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_EBOOK_FILEPATH)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_FILE)),
                                imageArray, cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SW)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SIZE)), cursor.getInt(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_DOWNLOAD_STATE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_LAST_PAGE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_USERNO)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_APPKEY)));

                        arrayEBook.add(obj);

                    } while (cursor.moveToNext());

                } else {
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        return arrayEBook;
    }

    /**
     * Loads the books with book_status "B" and keeps those for which EbookUtil.isExpired reports
     * their book_enddate as past. It returns null both when no such rows exist and when none of
     * them has expired. The finally block closes the cursor before either return takes effect.
     */
    public ArrayList<EBook> getExpiredEbooks() {
        ArrayList<EBook> arrayEBook = new ArrayList<EBook>();
        ArrayList<EBook> expiredBooks;

        String selectionArgs[] = { "B" };
        Cursor cursor = mDB.query(DBHelper.CONTENTS_TABLE, mAllColumnsOfContents, DBHelper.CONTENTS_BOOK_STATUS + "=?", selectionArgs, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        ArrayList<String> imageArray = new ArrayList<String>();
                        String imageFiles = cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_IMAGE_ARRAY));

                        if (!TextUtils.isEmpty(imageFiles)) {
                            imageArray = ImageFileStringToArray(imageFiles);
                        }

                        EBook obj = new EBook(cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_NAME)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_BOOK_WRITER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_COVER_IMG)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_BOOK_NO)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_TYPE)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_TOTAL_ARRAY_NO)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_BOOKNAME)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_ARRAY_NO)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_BOOK_PUBLISHER)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_TYPE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_EPUB_CODE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_STATUS)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_ENDDATE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_DIRECTION)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_BOOKSHELF_ID)),
                                cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_INDEX_IN_BOOKSHELF)), cursor.getString(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_EBOOK_FILEPATH)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_BOOK_FILE)),
                                imageArray, cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SW)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_FILE_SIZE)), cursor.getInt(cursor
                                        .getColumnIndex(DBHelper.CONTENTS_DOWNLOAD_STATE)), cursor.getInt(cursor.getColumnIndex(DBHelper.CONTENTS_LAST_PAGE)),
                                cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_USERNO)), cursor.getString(cursor.getColumnIndex(DBHelper.CONTENTS_APPKEY)));
                        arrayEBook.add(obj);

                    } while (cursor.moveToNext());

                    // Filtering happens in Java after the query, because the expiry test on
                    // book_enddate is done by EbookUtil rather than in SQL.
                    expiredBooks = new ArrayList<EBook>();

                    for (EBook tmp : arrayEBook) {
                        Logger.p("getExpiredEbooks!! tmp.getBook_name() = " + tmp.getBook_name());
                        String endDate = tmp.getBook_enddate();
                        if (EbookUtil.isExpired(endDate)) {
                            expiredBooks.add(tmp);
                        }
                    }

                    if (expiredBooks.size() > 0) {
                        return expiredBooks;
                    } else {
                        return null;
                    }

                } else {
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

    }

    /**
     * Sets download_state to 2 on every row whose state is not 0 and leaves rows in state 0 alone.
     * Example: rows in states 0, 1 and 3 end up as 0, 2 and 2.
     */
    public void updateDownloadStateForFail() {
        ContentValues values = new ContentValues();
        values.put(DBHelper.CONTENTS_DOWNLOAD_STATE, 2);
        mDB.update(DBHelper.CONTENTS_TABLE, values, DBHelper.CONTENTS_DOWNLOAD_STATE + "!=" + 0, null);
    }

    /**
     * split takes a regular expression, so the pipe is escaped to match it literally.
     * "a.jpg|b.jpg" gives [a.jpg, b.jpg] and "a||b" gives [a, "", b]; trailing empty pieces are
     * dropped by String.split. Callers check for an empty string before they call this.
     */
    public ArrayList<String> ImageFileStringToArray(String insertString) {
        ArrayList<String> result = new ArrayList<String>();

        String imageFiles[] = insertString.split("\\|");

        for (int i = 0; i < imageFiles.length; i++) {
            result.add(imageFiles[i]);
        }

        return result;
    }

    /**
     * Joins the entries with '|' and puts no separator before the first one: ["a.jpg", "b.jpg"]
     * becomes "a.jpg|b.jpg". An empty list gives an empty string, which the readers treat as no
     * images. A null list throws, because size() is called on it.
     */
    public String ImageFileArrayToString(ArrayList<String> imageArray) {

        String result = "";

        for (int i = 0; i < imageArray.size(); i++) {
            if (i == 0) {
                result += imageArray.get(i);
            } else {
                result += "|" + imageArray.get(i);
            }
        }

        return result;
    }

    /**
     * Formats the current time in the device's default time zone on a 24-hour clock.
     * updatePosition stores it as the Book row's LastRead value.
     */
    public String getDateString() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    /**
     * Matches the Bookmark row's own Code. deleteBookmarksByBookCode instead removes every
     * bookmark of one book.
     */
    public void deleteBookmarkByCode(int code) {
        // Locale.US makes %d print ASCII digits whatever the device language is, so the SQL always
        // holds a plain integer literal; the same applies to the other formatted statements below.
        String sql = String.format(Locale.US, "DELETE FROM Bookmark where Code = %d", code);
        mDB.execSQL(sql);
    }

    /**
     * Removes the Book row for an epub code; deleteBookByEBookNo calls it together with the three
     * helpers below.
     */
    public void deleteBookByBookCode(int bookCode) {
        String sql = String.format(Locale.US, "DELETE FROM Book where BookCode = %d", bookCode);
        mDB.execSQL(sql);
    }

    public void deleteBookmarksByBookCode(int bookCode) {
        String sql = String.format(Locale.US, "DELETE FROM Bookmark where BookCode = %d", bookCode);
        mDB.execSQL(sql);
    }

    public void deleteHighlightsByBookCode(int bookCode) {
        String sql = String.format(Locale.US, "DELETE FROM Highlight where BookCode = %d", bookCode);
        mDB.execSQL(sql);
    }

    public void deletePagingsByBookCode(int bookCode) {
        String sql = String.format(Locale.US, "DELETE FROM Paging where BookCode = %d", bookCode);
        mDB.execSQL(sql);
    }

    /**
     * Stores the reading position on the Book row, stamps LastRead with getDateString and sets
     * IsRead to 1. If no row has this BookCode, nothing changes and no error is raised.
     */
    public void updatePosition(int bookCode, double position) {
        ContentValues values = new ContentValues();
        values.put("Position", position);
        values.put("LastRead", getDateString());
        values.put("IsRead", 1);

        String where = String.format(Locale.US, "BookCode=%d", bookCode);

        mDB.update("Book", values, where, null);
    }

    public String getFileNameByBookCode(int bookCode) {
        // %07d pads the code with zeros to seven digits, so 42 gives "sb0000042.epub". Codes of
        // eight or more digits are not truncated and produce longer names.
        String numberPart = String.format("%07d", bookCode);
        String fileName = "sb" + numberPart + ".epub";
        return fileName;
    }

    /**
     * Same seven-digit padding with no extension: 42 gives "sb0000042".
     */
    public String getDirNameByBookCode(int bookCode) {
        String numberPart = String.format("%07d", bookCode);

        String fileName = "sb" + numberPart;
        return fileName;
    }

    /**
     * Same seven-digit padding with a .jpg extension: 42 gives "sb0000042.jpg".
     */
    public String getCorerNameByBookCode(int bookCode) {
        String numberPart = String.format("%07d", bookCode);

        String fileName = "sb" + numberPart + ".jpg";
        return fileName;
    }

    /**
     * Places the cover inside the book's own folder: 42 gives the content home dir followed by
     * /books/sb0000042/sb0000042.jpg.
     */
    public String getCoverPathByBookCode(int bookCode) {
        String targetName = getFileNameByBookCode(bookCode);
        String dirName = getDirNameByBookCode(bookCode);
        targetName = targetName.replace(".epub", ".jpg");
        String filePath = Common.getContentHomeDir() + "/books/" + dirName + "/" + targetName;

        return filePath;
    }

    /**
     * Reads the seven characters after "sb": "sb0000042.epub" gives "0000042", which parses to 42.
     * A name shorter than nine characters throws StringIndexOutOfBoundsException, and non-digits
     * in that range throw NumberFormatException.
     */
    public int getBookCodeByFileName(String fileName) {
        String numberPart = fileName.substring(2, 9);
        return Integer.parseInt(numberPart);
    }

    /**
     * Returns the integer in the first column of the last row the Book query yields. If Book has
     * no rows, moveToLast fails and getInt throws.
     */
    public int insertEmptyBook(String url, String coverUrl, String title, String author, long downloadId) {

        String lastSql = "SELECT * FROM Book";

        Cursor cursor = mDB.rawQuery(lastSql, null);
        cursor.moveToLast();

        int bookCode = cursor.getInt(0);

        return bookCode;
    }

    /**
     * Same as the five-argument form, with downloadId passed as 0.
     */
    public int insertEmptyBook(String url, String coverUrl, String title, String author) {
        return insertEmptyBook(url, coverUrl, title, author, 0);
    }

    /**
     * Deletes a single highlight by its row Code rather than by BookCode, and logs the executed
     * SQL under the "EPub" tag at warn level.
     */
    public void deleteHighlightByCode(int code) {

        String sql = String.format(Locale.US, "DELETE FROM Highlight where Code=%d", code);
        mDB.execSQL(sql);

        Log.w("EPub", sql);
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete removes a directory
     * only when it is empty. If listFiles returns null for a directory it cannot read, the loop
     * throws NullPointerException.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Scans only the top level of the public Download folder and deletes files whose names match
     * the sb….epub pattern from getFileNameByBookCode. It returns quietly when list() yields null,
     * which happens when the folder is missing or cannot be read.
     */
    public void clearDownload() {
        String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = extDir + "/Download";
        File downDir = new File(path);
        String files[] = downDir.list();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            File file = new File(downDir, files[i]);
            if (file.getName().startsWith("sb") && file.getName().endsWith(".epub")) {
                file.delete();
            }
        }
    }

    /**
     * String-path convenience overload that wraps the path in a File and delegates to the File
     * version.
     */
    public void deleteRecursive(String path) {
        File fileOrDirectory = new File(path);
        deleteRecursive(fileOrDirectory);
    }

    /**
     * Declared as an inner, non-static class so that stringFromAssets can reach the outer
     * mContext. The constants here are the single source of table and column names for every query
     * in the outer class.
     */
    class DBHelper extends SQLiteOpenHelper {

        static final String EVERY_BOOKSHELF_DB = "booknbook.db";
        static final String CONTENTS_TABLE = "Contents";

        /**
         * book_no is the primary key, so it is the key for every single-row lookup, update and
         * delete on Contents.
         */
        static final String CONTENTS_BOOK_NO = "book_no";
        static final String CONTENTS_BOOK_NAME = "book_name";
        static final String CONTENTS_BOOK_WRITER = "book_writer";
        static final String CONTENTS_COVER_IMG = "cover_img";
        static final String CONTENTS_TOTAL_BOOK_NO = "total_book_no";
        static final String CONTENTS_TOTAL_TYPE = "total_type";
        static final String CONTENTS_TOTAL_ARRAY_NO = "total_array_no";
        static final String CONTENTS_ARRAY_BOOKNAME = "array_bookname";
        static final String CONTENTS_ARRAY_NO = "array_no";
        static final String CONTENTS_BOOK_PUBLISHER = "book_publisher";
        static final String CONTENTS_FILE_TYPE = "file_type";
        static final String CONTENTS_EPUB_CODE = "epub_code";
        static final String CONTENTS_BOOK_STATUS = "book_status";
        static final String CONTENTS_BOOK_ENDDATE = "book_enddate";
        static final String CONTENTS_BOOK_DIRECTION = "book_direction";
        static final String CONTENTS_BOOKSHELF_ID = "bookshelf_id";
        static final String CONTENTS_INDEX_IN_BOOKSHELF = "index_in_bookshelf";
        static final String CONTENTS_EBOOK_FILEPATH = "ebook_filepath";
        static final String CONTENTS_BOOK_FILE = "book_file";
        static final String CONTENTS_IMAGE_ARRAY = "image_array";
        static final String CONTENTS_FILE_SW = "file_sw";
        static final String CONTENTS_FILE_SIZE = "file_size";
        static final String CONTENTS_DOWNLOAD_STATE = "download_state";
        static final String CONTENTS_LAST_PAGE = "last_page";
        static final String CONTENTS_USERNO = "userno";
        static final String CONTENTS_APPKEY = "app_key";

        static final String BOOKSHELF_TABLE = "Bookshelf";
        static final String BOOKSHELF_ID = "_id";
        static final String BOOKSHELF_NAME = "bookshelf_name";
        static final String BOOKSHELF_INDEX = "bookshelf_index";

        static final String USERS_TABLE = "Users";

        /**
         * Same text as CONTENTS_APPKEY, but it names the key column of the Users table.
         */
        static final String APP_KEY = "app_key";
        static final String USER_COIN = "contents_user_coin";

        public DBHelper(Context context) {
            // onUpgrade runs only after DB_VERSION is raised.
            super(context, EVERY_BOOKSHELF_DB, null, DBAbstract.DB_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet. It creates Contents, Bookshelf and
         * Users, seeds a default shelf at index 0 and one Users row with 0 coins, then runs five
         * DDL scripts from assets and seeds one Setting row with BookCode 0.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.v("booknbook", "BooknBook database onCreate");

            db.execSQL("CREATE TABLE " + CONTENTS_TABLE + "(" + CONTENTS_BOOK_NO + " TEXT PRIMARY KEY, " + CONTENTS_BOOK_NAME + " TEXT NOT NULL, "
                    + CONTENTS_BOOK_WRITER + " TEXT, " + CONTENTS_COVER_IMG + " TEXT, " + CONTENTS_TOTAL_BOOK_NO + " TEXT, " + CONTENTS_TOTAL_TYPE
                    + " INTEGER, " + CONTENTS_TOTAL_ARRAY_NO + " INTEGER, " + CONTENTS_ARRAY_BOOKNAME + " TEXT, " + CONTENTS_ARRAY_NO + " INTEGER, "
                    + CONTENTS_BOOK_PUBLISHER + " TEXT, " + CONTENTS_FILE_TYPE + " TEXT NOT NULL, " + CONTENTS_EPUB_CODE + " TEXT, " + CONTENTS_BOOK_STATUS
                    + " TEXT NOT NULL, " + CONTENTS_BOOK_ENDDATE + " TEXT NOT NULL, " + CONTENTS_BOOK_DIRECTION + " TEXT NOT NULL, "
                    + CONTENTS_BOOKSHELF_ID + " INTEGER NOT NULL, " + CONTENTS_INDEX_IN_BOOKSHELF + " INTEGER NOT NULL, " + CONTENTS_EBOOK_FILEPATH
                    + " TEXT, " + CONTENTS_BOOK_FILE + " TEXT, " + CONTENTS_IMAGE_ARRAY + " TEXT, " + CONTENTS_FILE_SW + " INTEGER NOT NULL, "
                    + CONTENTS_FILE_SIZE + " TEXT, " + CONTENTS_DOWNLOAD_STATE + " INTEGER NOT NULL, " + CONTENTS_LAST_PAGE + " INTEGER NOT NULL, " + CONTENTS_USERNO + " TEXT, " + CONTENTS_APPKEY + " TEXT " + ");");

            db.execSQL("CREATE TABLE " + BOOKSHELF_TABLE + "(" + BOOKSHELF_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BOOKSHELF_NAME
                    + " TEXT NOT NULL, " + BOOKSHELF_INDEX + " INTEGER NOT NULL);");

            // Only this table uses IF NOT EXISTS; the other CREATE TABLE statements here would
            // fail if their table already existed.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + USERS_TABLE + "(" + APP_KEY + " TEXT PRIMARY KEY, " + USER_COIN + " INTEGER NOT NULL);");

            db.execSQL("INSERT INTO " + BOOKSHELF_TABLE + "(" + BOOKSHELF_NAME + "," + BOOKSHELF_INDEX + ") VALUES('메인 가든', 0)");
            
            db.execSQL("INSERT INTO " + USERS_TABLE + "(" + APP_KEY + "," + USER_COIN + ") VALUES('abc', 0)");

            // execSQL runs a single statement, and stringFromAssets joins lines without any
            // separator. Each asset must therefore hold one statement and must not rely on a line
            // break to separate two tokens.
            db.execSQL(stringFromAssets("sql/book.ddl"));
            db.execSQL(stringFromAssets("sql/highlight.ddl"));
            db.execSQL(stringFromAssets("sql/bookmark.ddl"));
            db.execSQL(stringFromAssets("sql/paging.ddl"));
            db.execSQL(stringFromAssets("sql/setting.ddl"));

            // The VALUES list must stay aligned with this column list, ten entries each, from
            // BookCode 0 through LockRotation 1.
            String sql = "INSERT INTO Setting(BookCode,FontName,FontSize,LineSpacing,Foreground,Background,Theme,Brightness,TransitionType,LockRotation)";
            sql += " VALUES(0,'',3,-1,-1,-1,0,1,1,1)";

            db.execSQL(sql);
        }

        /**
         * Only an upgrade from version 1 changes the schema, adding Spread and Orientation to Book
         * with a default of 0. Upgrades from any other old version run no statements.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("EPub", "Database Version : Old Version:" + oldVersion + "  New Version:" + newVersion);
            if (oldVersion == 1) {
                db.execSQL("ALTER TABLE Book ADD COLUMN Spread INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE Book ADD COLUMN Orientation INTEGER DEFAULT 0");
            }
        }

        /**
         * Reads an asset text file line by line and concatenates the lines with no newline between
         * them. If an exception occurs, it returns whatever text was read before the failure.
         */
        public String stringFromAssets(String fileName) {
            StringBuilder returnString = new StringBuilder();

            InputStream inputStream = null;
            InputStreamReader reader = null;
            BufferedReader bufferedReader = null;

            try {
                inputStream = mContext.getResources().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
                reader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(reader);
                String line = null;

                while ((line = bufferedReader.readLine()) != null) {
                    returnString.append(line);
                }
            } catch (Exception e) {
                e.getMessage();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            return returnString.toString();
        }
    }

    /**
     * Orders by total_book_no text with the default-locale Collator, so the order follows the
     * device language's rules rather than raw code points. String.valueOf turns a null key into
     * the text "null", so loose books with a null key and with an empty key sort to different
     * places.
     */
    Comparator<EBook> bookComparator = new Comparator<EBook>() {

        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(EBook object1, EBook object2) {
            return collator.compare(String.valueOf(object1.getTotal_book_no()), String.valueOf(object2.getTotal_book_no()));
        }

    };
}
