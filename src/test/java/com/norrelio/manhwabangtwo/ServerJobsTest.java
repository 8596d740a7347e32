/*
 * Runs BookShelfActivity end to end against a StoreServer that answers from the app's "store"
 * directory, and then checks the database, the pages on disk, the coin balance and the dialogs.
 * Each test first writes the server's files with serve, then calls start to open the server and
 * the shelf, and, for adding books, addFromStore, which plays the store page handing a download
 * link back to the shelf. The activity and the tests share the application's database instance, so
 * rows written by the jobs can be read straight away. Downloaded pages are checked by decrypting
 * them with the same keychain and entity that TestSupport uses.
 */
package com.norrelio.manhwabangtwo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.norrelio.manhwabangtwo.auil.CryptoImageDecoder;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.util.ApplicationPreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import stubserver.StoreServer;

/** Jobs that talk to the app's server, here its stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Matches the book file URL that TestSupport.book builds, so book files and pages come from
     * the same server.
     */
    private static final String BASE = "http://127.0.0.1:" + TestSupport.PORT + "/app_manga/";

    private EveryBookDatabase db;
    private File dir;
    private StoreServer server;

    @Before
    public void setUp() throws IOException {
        // The application's own instance, so the test reads the same rows the activity writes.
        db = ((BoysGardenApplication) RuntimeEnvironment.getApplication()).mBNBdb;
        // Files written here before start are what the server answers with.
        dir = RuntimeEnvironment.getApplication().getDir("store", 0);
    }

    @After
    public void tearDown() {
        // Only start creates the server, so tests that never call it leave the field null.
        if (server != null)
            server.stop();
    }

    private void serve(String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private BookShelfActivity start() throws Exception {
        // The server has to be up before the activity is set up, because setting up the shelf
        // already fetches the balance and the version check.
        server = new StoreServer(TestSupport.PORT, dir.toPath());
        BookShelfActivity activity = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        TestSupport.waitForTasks();
        return activity;
    }

    /** The store page hands back the link it was shown, as a user's tap on it does. */
    private void addFromStore(BookShelfActivity shelf, String infoUrl) throws Exception {
        // The shelf opens the store for a result; its intent is then used to build the store
        // activity by hand.
        shelf.findViewById(R.id.bookshelf_bt_freebook).performClick();
        Intent storeIntent = shadowOf(shelf).getNextStartedActivityForResult().intent;
        CommonWebViewActivity store = Robolectric.buildActivity(CommonWebViewActivity.class, storeIntent).setup().get();
        WebView page = (WebView) store.findViewById(R.id.wv_common);
        // Loading a URL in the download scheme stands for the tap; the store must hand the link
        // back and finish.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CommonWebViewActivity.SCHEME_DOWNLOAD + infoUrl);
        assertTrue(store.isFinishing());
        // Feeds the store's result to the shelf, which then fetches the info file and downloads
        // the pages; the wait lets all of that finish.
        shadowOf(shelf).receiveResult(storeIntent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        TestSupport.waitForTasks();
    }

    /**
     * Builds one book object for an info file, with series as total_book_no and volume as
     * array_no; for example, bookJson(71, 77, 2, "a") gives book_no 71, total_book_no 77, array_no
     * 2 and image_array ["a"]. Page URLs go in unescaped, so they must not hold quotes.
     */
    private static String bookJson(int bookNo, int series, int volume, String... pages) {
        StringBuilder images = new StringBuilder();
        for (String p : pages)
            images.append(images.length() == 0 ? "" : ",").append('"').append(p).append('"');
        return "{\"userno\":1,\"app_key\":\"k\",\"total_book_no\":" + series + ",\"total_array_no\":3,\"array_no\":" + volume
                + ",\"book_no\":" + bookNo + ",\"book_name\":\"만화 " + bookNo + "\",\"book_status\":\"F\",\"book_enddate\":\"2099-12-31\","
                + "\"book_direction\":\"R\",\"file_type\":\"I\",\"book_file\":\"" + BASE + bookNo + ".zip\",\"image_array\":[" + images
                + "],\"file_sw\":1,\"file_size\":100}";
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte reads until read returns -1.
        for (int n; (n = in.read(buffer)) != -1;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static byte[] decrypted(File page) throws Exception {
        // Uses the app's shared-preferences keychain and TestSupport.ENTITY, as the downloader
        // does, so the page bytes decrypt back to the original image.
        Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(RuntimeEnvironment.getApplication()), new SystemNativeCryptoLibrary());
        try (InputStream in = crypto.getCipherInputStream(new FileInputStream(page), new Entity(TestSupport.ENTITY))) {
            return read(in);
        }
    }

    @Test
    public void aStoreLinkAddsItsBooksWhosePagesDownloadEncrypted() throws Exception {
        byte[] png = TestSupport.png(40, 60);
        Files.write(new File(dir, "p1.png").toPath(), png);
        Files.write(new File(dir, "p2.png").toPath(), png);
        // A second shelf holds volume 1 of series 77, so a new volume of that series should join
        // it rather than shelf 1.
        int second = db.insertBookshelf("두번째", 1);
        EBook stored = TestSupport.book("70", "77", 1, 0, "F", "2099-12-31", null);
        stored.setBookshelf_id(second);
        db.insertEBook(stored);
        // Book 70 is already stored, 71 is the next volume of the same series with two pages, and
        // 88 starts a new series.
        serve("info.json", "{\"books\":[" + bookJson(70, 77, 1) + "," + bookJson(71, 77, 2, BASE + "p1.png", BASE + "p2.png") + ","
                + bookJson(88, 88, 1, BASE + "p1.png") + "]}");
        BookShelfActivity shelf = start();

        addFromStore(shelf, BASE + "info.json");

        EBook volume = db.getEBookByBookNo("71");
        // The new volume follows its series onto the second shelf and takes its name from the info
        // file.
        assertEquals(second, volume.getBookshelf_id());
        assertEquals("만화 71", volume.getBook_name());
        assertEquals(-1, volume.getLast_page());
        // State 0 after the queue has run; pages that fail to download end in state 2 in the tests
        // below.
        assertEquals(0, volume.getDownload_state());
        assertEquals(1, db.getEBookByBookNo("88").getBookshelf_id());
        assertEquals(0, db.getEBookByBookNo("88").getDownload_state());
        // The stored book keeps its own name "책 70" instead of "만화 70" from the info file, so
        // existing rows are not rewritten.
        assertEquals("책 70", db.getEBookByBookNo("70").getBook_name());
        assertNotNull(shelf.getWindow().getDecorView().findViewWithTag("book88"));
        assertTrue(((BoysGardenApplication) shelf.getApplication()).getDownloadQueue().isEmpty());

        File page = new File(volume.getEbook_filepath(), "p2.png");
        byte[] onDisk = Files.readAllBytes(page.toPath());
        // ISO-8859-1 maps each byte to one char, so this searches the raw bytes; the PNG signature
        // must not show in the file on disk.
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("PNG"));
        assertArrayEquals(png, decrypted(page));
        // A target of 20 by 30 with FIT_INSIDE scales the 40 by 60 page by one half, so a decoded
        // width of 20 shows the decoder decrypted and scaled it.
        Bitmap bitmap = new CryptoImageDecoder(false, shelf, 20).decode(new ImageDecodingInfo(page.getPath(), page.getPath(),
                page.getPath(), new ImageSize(20, 30), ViewScaleType.FIT_INSIDE, null, DisplayImageOptions.createSimple()));
        assertEquals(20, bitmap.getWidth());
    }

    @Test
    public void aFailedInfoFetchOrABodyThatIsNoBookArrayStoresNothing() throws Exception {
        // An HTML maintenance page instead of JSON, so the reply arrives but holds no book array.
        serve("broken.json", "<html>점검 중</html>");
        BookShelfActivity shelf = start();

        // missing.json answers 404, which shows the book_add_fail toast.
        addFromStore(shelf, BASE + "missing.json");
        assertEquals(shelf.getString(R.string.book_add_fail), ((TextView) shelf.findViewById(R.id.toast_message)).getText().toString());
        addFromStore(shelf, BASE + "broken.json");

        // Neither attempt stores a book, so shelf 1 stays empty and gives null.
        assertNull(db.getAllEBookInTheBookshelf(1));
    }

    @Test
    public void aPageSentWithoutALengthIsKeptWholeAndAnErrorPageFailsItsBook() throws Exception {
        final byte[] png = TestSupport.png(40, 60);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes this server send the body chunked, with no Content-Length
            // header.
            exchange.sendResponseHeaders(200, 0);
            // Closing the body ends the chunked response.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        chunked.start();
        try {
            String page = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/c1.png";
            // Book 93's page does not exist on the store server, so its download answers 404.
            serve("info.json", "{\"books\":[" + bookJson(92, 92, 1, page) + "," + bookJson(93, 93, 1, BASE + "missing.png") + "]}");
            BookShelfActivity shelf = start();

            addFromStore(shelf, BASE + "info.json");

            // The whole image must arrive even though its length was never announced.
            assertArrayEquals(png, decrypted(new File(db.getEBookByBookNo("92").getEbook_filepath(), "c1.png")));
            assertEquals(2, db.getEBookByBookNo("93").getDownload_state());
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void aFailedPageDownloadPausesTheBookAndGivesUpTheQueue() throws Exception {
        // The page URLs point at port 1, where nothing is expected to listen, so every page
        // download fails to connect.
        String unreachable = "http://127.0.0.1:1/p1.png";
        serve("info.json", "{\"books\":[" + bookJson(90, 90, 1, unreachable) + "," + bookJson(91, 91, 1, unreachable) + "]}");
        BookShelfActivity shelf = start();

        addFromStore(shelf, BASE + "info.json");

        // Both books end in state 2: the failure of the first does not stop the second from being
        // marked.
        assertEquals(2, db.getEBookByBookNo("90").getDownload_state());
        assertEquals(2, db.getEBookByBookNo("91").getDownload_state());
        assertTrue(((BoysGardenApplication) shelf.getApplication()).getDownloadQueue().isEmpty());
        // The static download-mode flag has to be cleared as well, or the shelf would still act as
        // if it were downloading.
        assertFalse(BookShelfActivity.isDownloadMode);
    }

    @Test
    public void theBalanceComesFromTheServerAndSpendingIsReported() throws Exception {
        // The store server reads the balance from this file; its one line sets 5.
        serve("coins.properties", "=5\n");
        BookShelfActivity shelf = start();

        assertEquals("5", CApp.m_CoinReflesh.getText().toString());
        assertEquals(5, db.selectUsercoin());
        assertEquals(CApp.m_app_key, db.selectUserkey());
        assertTrue(ApplicationPreference.getInstance().getApplicationSetupCheck());
        // The first broadcast is the launcher shortcut request sent on first setup.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // Spending 2 of 5 must update the shown balance and reach the server, which rewrites its
        // file to 3.
        shelf.MinusUsercoin(2);
        TestSupport.waitForTasks();
        assertEquals("3", CApp.m_CoinReflesh.getText().toString());
        assertTrue(new String(Files.readAllBytes(new File(dir, "coins.properties").toPath()), StandardCharsets.UTF_8).contains("=3"));
    }

    @Test
    public void aNewerVersionOnTheServerOffersTheStorePage() throws Exception {
        // The Android entry, 9.9, is higher than the installed version; the iOS entry is not read
        // for the check.
        serve("app_check.php", "{\"And\":{\"version\":\"9.9\"},\"Ios\":{\"version\":\"1.0\"}}");
        BookShelfActivity shelf = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.update_message), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button has to open the store listing for this package.
        TestSupport.confirm();
        assertEquals("market://details?id=com.norrelio.manhwabangtwo", shadowOf(shelf).getNextStartedActivity().getDataString());
    }

    @Test
    public void anExpiredRentalSendsItsRequestAndShowsTheReply() throws Exception {
        // A balance of 2, so the coin spent on the request shows up as 1.
        serve("coins.properties", "=2\n");
        // The body the server sends back for the request, which the shelf shows as it is.
        serve("dummy.php", "대여 기간이 끝났습니다");
        String pages = TestSupport.writePages(RuntimeEnvironment.getApplication(), "60", 1);
        // Status "B" with an end date long past, and pages already on disk, so the tap hits the
        // expiry path and not a download.
        db.insertEBook(TestSupport.book("60", "60", 1, 0, "B", "2000-01-01", pages));
        BookShelfActivity shelf = start();

        shelf.getWindow().getDecorView().findViewWithTag("book60").findViewById(R.id.book_tb_select).performClick();
        TestSupport.waitForTasks();

        assertEquals("대여 기간이 끝났습니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No reader is started for the expired book.
        assertNull(shadowOf(shelf).getNextStartedActivity());
        assertEquals(1, db.selectUsercoin());
    }
}
