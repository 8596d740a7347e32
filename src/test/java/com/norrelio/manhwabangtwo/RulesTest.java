/*
 * Checks the single rules the larger jobs depend on, each test against a fresh EveryBookDatabase
 * or a static utility in the Robolectric application. Most tests insert rows through the private
 * insert helper and read them back. The server tests run a StoreServer on TestSupport.PORT and go
 * through call, which runs a CommonTask and waits for its listener. Static state such as
 * FileLogger.isDebug is put back before a test ends so later tests see the default.
 */
package com.norrelio.manhwabangtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.manager.PLDownloadManager;
import com.norrelio.manhwabangtwo.network.CommonTask;
import com.norrelio.manhwabangtwo.network.RetCode;
import com.norrelio.manhwabangtwo.network.RestParam;
import com.norrelio.manhwabangtwo.network.RestServer;
import com.norrelio.manhwabangtwo.res.CommonResult;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.FileLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** The rules the jobs rest on: the database's series and pages, expiry, versions, server calls, utilities. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Context context;
    private EveryBookDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A new helper per test; every test inserts its own rows before it reads any.
        db = new EveryBookDatabase(context);
    }

    /**
     * Every book made here is unread (state 0), status "F" and not expired, so only series, volume
     * and shelf position differ between rows.
     */
    private void insert(String no, String series, int volume, int index) {
        EBook book = TestSupport.book(no, series, volume, 0, "F", "2099-12-31", null);
        book.setIndex_in_bookshelf(index);
        db.insertEBook(book);
    }

    @Test
    public void aShelfShowsEachSeriesOnceAsItsHighestVolume() {
        // An empty shelf gives null rather than an empty list, and callers have to check for that.
        assertNull(db.getAllEBookInTheBookshelf(1));
        insert("1", "S", 1, 0);
        insert("2", "X", 1, 1);
        // Series S gets volumes 1, 3 and 2 in that insert order, so picking the highest volume
        // cannot simply take the last row inserted.
        insert("3", "S", 3, 2);
        insert("4", "S", 2, 3);

        ArrayList<EBook> shelf = db.getAllEBookInTheBookshelf(1);

        assertEquals(2, shelf.size());
        // S comes out as book "3" (volume 3) and is flagged as the series boss; X, with one
        // volume, is listed second.
        assertEquals("3", shelf.get(0).getBook_no());
        assertTrue(shelf.get(0).isSeries_boss());
        assertEquals("2", shelf.get(1).getBook_no());
        // TestSupport.book puts every book on shelf 1, so series S is found there, and an unknown
        // series gives -1.
        assertEquals(1, db.getBookshelfIdByTotalBookNo("S"));
        assertEquals(-1, db.getBookshelfIdByTotalBookNo("none"));
    }

    @Test
    public void theNextBookIsExactlyTheFollowingVolume() {
        insert("1", "S", 1, 0);
        insert("2", "S", 2, 1);
        // Volume 3 is missing on purpose, so the lookup after volume 2 must not jump ahead to
        // volume 4.
        insert("4", "S", 4, 2);

        assertEquals("2", db.findNextBook("S", 1).getBook_no());
        assertNull(db.findNextBook("S", 2));
        assertNull(db.findNextBook("none", 1));
    }

    @Test
    public void pageListsAreStoredJoinedByBars() {
        ArrayList<String> pages = new ArrayList<String>(Arrays.asList("a.png", "b.png"));
        assertEquals("a.png|b.png", db.ImageFileArrayToString(pages));
        assertEquals(pages, db.ImageFileStringToArray("a.png|b.png"));
        // An empty middle entry is kept as "", but a trailing bar adds no entry, so "a|b|" reads
        // back as two pages.
        assertEquals(Arrays.asList("a", "", "b"), db.ImageFileStringToArray("a||b"));
        assertEquals(Arrays.asList("a", "b"), db.ImageFileStringToArray("a|b|"));
        // An empty list is stored as the empty string.
        assertEquals("", db.ImageFileArrayToString(new ArrayList<String>()));
    }

    @Test
    public void deletingAnEpubBookRemovesItsReadingRowsAndOnlyThose() {
        // The epub code "5" equals the BookCode of one reading row in each table below, which ties
        // those rows to this book.
        EBook epub = TestSupport.book("5", "5", 1, 0, "P", "2099-12-31", null);
        epub.setFile_type("E");
        epub.setEpub_code("5");
        db.insertEBook(epub);
        // Opens the reader's database file by name; the four tables must already exist there,
        // because this test creates none.
        SQLiteDatabase raw = context.openOrCreateDatabase("booknbook.db", 0, null);
        raw.execSQL("INSERT INTO Book (BookCode) VALUES (5), (6)");
        raw.execSQL("INSERT INTO Bookmark (Code, BookCode) VALUES (1, 5), (5, 6)");
        raw.execSQL("INSERT INTO Highlight (Code, BookCode) VALUES (1, 5), (2, 6)");
        // Every table gets a row for code 5 and a row for code 6, so a delete that matched too
        // broadly or too narrowly would change the count.
        raw.execSQL("INSERT INTO Paging (BookCode) VALUES (5), (6)");

        db.deleteBookByEBookNo("5");

        assertNull(db.getEBookByBookNo("5"));
        // Adding the two counts requires exactly one of each table's two rows to survive the
        // delete.
        for (String table : new String[] { "Book", "Bookmark", "Highlight", "Paging" })
            assertEquals(table, 1, DatabaseUtils.longForQuery(raw, "SELECT COUNT(*) FROM " + table + " WHERE BookCode = 6", null)
                    + DatabaseUtils.longForQuery(raw, "SELECT COUNT(*) FROM " + table + " WHERE BookCode = 5", null));
        raw.close();
    }

    @Test
    public void aRentalExpiresAfterItsEndDay() {
        // Formatted in the same yyyy-MM-dd pattern as the stored end dates, so today's date counts
        // as still inside the rental.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertFalse(EbookUtil.isExpired(today));
        assertTrue(EbookUtil.isExpired("2000-01-01"));
        assertFalse(EbookUtil.isExpired("2099-12-31"));
        // A date that cannot be parsed counts as not expired rather than throwing.
        assertFalse(EbookUtil.isExpired("someday"));
    }

    @Test
    public void onlyANewerServerVersionIsAnUpdate() {
        // With the installed versionName of the test package, "1.1" is newer and "1.0" equal, so
        // only a strictly greater version counts.
        assertTrue(EbookUtil.isVersionUpdate(context, "1.1"));
        assertFalse(EbookUtil.isVersionUpdate(context, "1.0"));
        assertFalse(EbookUtil.isVersionUpdate(context, "0.9"));
        // An extra trailing part makes "1.0.1" newer than "1.0".
        assertTrue(EbookUtil.isVersionUpdate(context, "1.0.1"));
        // Changes the versionName the package manager reports, so the next checks compare against
        // "1.9".
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.9";
        // Parts are compared as numbers, so 10 beats 9; read as a decimal fraction, "1.10" would
        // be older than "1.9".
        assertTrue(EbookUtil.isVersionUpdate(context, "1.10"));
        try {
            // A part that is not a number throws NumberFormatException instead of returning false.
            EbookUtil.isVersionUpdate(context, "new");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    /** A request class whose fields name the query's parameters. */
    static class CoinQuery {
        /**
         * These names match the keys put into query.obj below; RestServer receives the class by
         * its name.
         */
        String app_key;
        String setting_coin;
    }

    private CommonResult call(String url) throws Exception {
        RestParam param = new RestParam();
        param.httpType = RestParam.GET;
        param.restURL = url;
        // A one-element array lets the anonymous listener hand its result back; it stays null if
        // postExecute never runs.
        final CommonResult[] result = new CommonResult[1];
        CommonTask task = new CommonTask(context, null, param);
        task.setEventListener(new CommonTask.TaskListener() {
            public void preExcute() {
            }

            public void postExecute(CommonResult r) {
                result[0] = r;
            }
        });
        task.excute();
        // Drains the AsyncTask pool and the main looper, so postExecute has run before result[0]
        // is read.
        TestSupport.waitForTasks();
        return result[0];
    }

    @Test
    public void aServerCallSucceedsFailsOnAnHttpStatusOrErrs() throws Exception {
        File dir = context.getDir("store", 0);
        // Non-ASCII text checks that the reply body is decoded as UTF-8.
        Files.write(new File(dir, "hello.txt").toPath(), "안녕".getBytes(StandardCharsets.UTF_8));
        String base = "http://127.0.0.1:" + TestSupport.PORT + "/app_manga/";
        // The server answers paths under /app_manga/ with the files in dir, so hello.txt exists
        // and missing.txt does not.
        StoreServer server = new StoreServer(TestSupport.PORT, dir.toPath());
        try {
            CommonResult ok = call(base + "hello.txt");
            assertEquals(RetCode.REST_RET_CODE_SUCCESS, ok.getRetcode());
            assertEquals("안녕", ok.getRetcontents());

            CommonResult missing = call(base + "missing.txt");
            // A reply with an error status gives HTTP_FAIL, and the message carries the status
            // number.
            assertEquals(RetCode.REST_RET_CODE_HTTP_FAIL, missing.getRetcode());
            assertEquals("HTTP Status Code : 404", missing.getRetmsg());

            // a GET call sends the request class's fields as its query
            RestParam query = new RestParam();
            query.httpType = RestParam.GET;
            query.restURL = base + "user_coin_setting.php";
            query.obj.put("app_key", "rest");
            query.obj.put("setting_coin", "5");
            // The server must answer "5", the setting_coin value, which passes only if the
            // parameters reach it.
            assertEquals("5", new RestServer().callRestServer(CoinQuery.class.getName(), query).resultString);
        } finally {
            server.stop();
        }
        // Once the server is stopped the connection itself fails, which gives HTTP_ERR rather than
        // HTTP_FAIL.
        CommonResult down = call(base + "hello.txt");
        assertEquals(RetCode.REST_RET_CODE_HTTP_ERR, down.getRetcode());
        assertTrue(down.getRetmsg().contains("Connect"));
    }

    @Test
    public void fileLoggerWritesTodaysLogAndRemovesOnlyOldOnes() throws Exception {
        FileLogger.lwLine(context, "coin", 3, FileLogger.LogType.i);
        File logs = new File(context.getExternalFilesDir(null), "log");
        File today = new File(logs, FileLogger.getLogFileName());
        // The entry is written as name=value into today's file under the external files dir's log
        // folder.
        assertTrue(new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8).contains("coin=3"));
        // isDebug is static, so it is set back to true afterwards to leave later tests unaffected.
        FileLogger.isDebug = false;
        FileLogger.lwLine(context, "page", 1, FileLogger.LogType.i);
        FileLogger.lwLine(context, "page", 2, FileLogger.LogType.i);
        FileLogger.isDebug = true;
        // Both lines are still written with debug off, in order, each ending in a line break, and
        // the file ends right after the second.
        assertTrue(new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8).matches("(?s).*page=1\\R.*page=2\\R"));
        // A name in the dated log pattern with an older day, beside a name outside that pattern.
        File old = new File(logs, "Pstore_2014-06-18.log");
        File other = new File(logs, "notes.log");
        old.createNewFile();
        other.createNewFile();

        FileLogger.deleteOldLogFile(context);

        assertFalse(old.exists());
        assertTrue(other.exists());
        assertTrue(today.exists());
    }

    @Test
    public void clearingDownloadsWithoutTheirFolderDoesNothing() {
        // Passes as long as the call throws nothing when the download folder is missing.
        db.clearDownload();
    }

    @Test
    public void theSystemDownloadManagerTakesBooksInsideTheirFolder() {
        // The last argument is the folder for the book inside the download location.
        long id = PLDownloadManager.downloadStart(context, "http://127.0.0.1/b/1.png", "책", PLDownloadManager.TYPE_IMAGE, "12");
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("책", shadowOf(shadowOf(manager).getRequest(id)).getTitle());
        try {
            // A folder that climbs out with ".." is refused with IllegalArgumentException before
            // any request is queued.
            PLDownloadManager.downloadStart(context, "http://127.0.0.1/b/1.png", "책", PLDownloadManager.TYPE_IMAGE, "../../x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        PLDownloadManager.downloadStop(context, id);
        // Runs what the stop posted to the main looper, so nothing is left pending for the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
