package com.norrelio.manhwabangtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.manager.PLDownloadManager;
import com.norrelio.manhwabangtwo.network.CommonTask;
import com.norrelio.manhwabangtwo.network.RectCode;
import com.norrelio.manhwabangtwo.network.RestParam;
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
        db = new EveryBookDatabase(context);
    }

    private void insert(String no, String series, int volume, int index) {
        EBook book = TestSupport.book(no, series, volume, 0, "F", "2099-12-31", null);
        book.setIndex_in_bookshelf(index);
        db.insertEBook(book);
    }

    @Test
    public void aShelfShowsEachSeriesOnceAsItsHighestVolume() {
        assertNull(db.getAllEBookInTheBookshelf(1));
        insert("1", "S", 1, 0);
        insert("2", "X", 1, 1);
        insert("3", "S", 3, 2);
        insert("4", "S", 2, 3);

        ArrayList<EBook> shelf = db.getAllEBookInTheBookshelf(1);

        assertEquals(2, shelf.size());
        assertEquals("3", shelf.get(0).getBook_no());
        assertTrue(shelf.get(0).isSeries_boss());
        assertEquals("2", shelf.get(1).getBook_no());
        assertEquals(1, db.getBookshelfIdByTotalBookNo("S"));
        assertEquals(-1, db.getBookshelfIdByTotalBookNo("none"));
    }

    @Test
    public void theNextBookIsExactlyTheFollowingVolume() {
        insert("1", "S", 1, 0);
        insert("2", "S", 2, 1);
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
        assertEquals(Arrays.asList("a", "", "b"), db.ImageFileStringToArray("a||b"));
        assertEquals(Arrays.asList("a", "b"), db.ImageFileStringToArray("a|b|"));
        assertEquals("", db.ImageFileArrayToString(new ArrayList<String>()));
    }

    @Test
    public void aRentalExpiresAfterItsEndDay() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertFalse(EbookUtil.isExpired(today));
        assertTrue(EbookUtil.isExpired("2000-01-01"));
        assertFalse(EbookUtil.isExpired("2099-12-31"));
        assertFalse(EbookUtil.isExpired("someday"));
    }

    @Test
    public void onlyANewerServerVersionIsAnUpdate() {
        assertTrue(EbookUtil.isVersionUpdate(context, "1.1"));
        assertFalse(EbookUtil.isVersionUpdate(context, "1.0"));
        assertFalse(EbookUtil.isVersionUpdate(context, "0.9"));
        try {
            EbookUtil.isVersionUpdate(context, "new");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    private CommonResult call(String url) throws Exception {
        RestParam param = new RestParam();
        param.httpType = RestParam.GET;
        param.restURL = url;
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
        TestSupport.waitForTasks();
        return result[0];
    }

    @Test
    public void aServerCallSucceedsFailsOnAnHttpStatusOrErrs() throws Exception {
        File dir = context.getDir("store", 0);
        Files.write(new File(dir, "hello.txt").toPath(), "안녕".getBytes(StandardCharsets.UTF_8));
        String base = "http://127.0.0.1:" + TestSupport.PORT + "/app_manga/";
        StoreServer server = new StoreServer(TestSupport.PORT, dir.toPath());
        try {
            CommonResult ok = call(base + "hello.txt");
            assertEquals(RectCode.REST_RET_CODE_SUCCESS, ok.getRetcode());
            assertEquals("안녕", ok.getRetcontents());

            CommonResult missing = call(base + "missing.txt");
            assertEquals(RectCode.REST_RET_CODE_HTTP_FAIL, missing.getRetcode());
            assertEquals("HTTP Status Code : 404", missing.getRetmsg());
        } finally {
            server.stop();
        }
        CommonResult down = call(base + "hello.txt");
        assertEquals(RectCode.REST_RET_CODE_HTTP_ERR, down.getRetcode());
        assertTrue(down.getRetmsg().contains("Connect"));
    }

    @Test
    public void fileLoggerWritesTodaysLogAndRemovesOnlyOldOnes() throws Exception {
        FileLogger.lwLine(context, "coin", 3, FileLogger.LogType.i);
        File logs = new File(context.getExternalFilesDir(null), "log");
        File today = new File(logs, FileLogger.getLogFileName());
        assertTrue(new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8).contains("coin=3"));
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
    public void theSystemDownloadManagerTakesBooksInsideTheirFolder() {
        long id = PLDownloadManager.downloadStart(context, "http://127.0.0.1/b/1.png", "책", PLDownloadManager.TYPE_IMAGE, "12");
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("책", shadowOf(shadowOf(manager).getRequest(id)).getTitle());
        try {
            PLDownloadManager.downloadStart(context, "http://127.0.0.1/b/1.png", "책", PLDownloadManager.TYPE_IMAGE, "../../x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        PLDownloadManager.downloadStop(context, id);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
