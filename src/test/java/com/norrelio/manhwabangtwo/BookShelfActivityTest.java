/*
 * Robolectric tests of BookShelfActivity against the application's real database. The activity is
 * started as the launcher and the test waits until its background loading finishes. Helpers insert
 * books through TestSupport, find a tile by the tag book plus its number, and bind drawer rows
 * straight from the shelf list's adapter. The tests cover one pager page per shelf, one tile per
 * series, drawer counts, the coin check, shelf add and remove, edit mode, search, series lists and
 * the download queue. Download tests serve files with a StoreServer on TestSupport.PORT and stop
 * it in finally so the next test can bind the port.
 */
package com.norrelio.manhwabangtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.view.ShelfViewPager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StoreServer;

/** The shelf screen's jobs, started as the launcher with a real database. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfActivityTest {

    private EveryBookDatabase db;

    @Before
    public void setUp() {
        // Takes the application's database instance so inserts are visible to the activity under
        // test.
        db = ((BoysGardenApplication) RuntimeEnvironment.getApplication()).mBNBdb;
    }

    private BookShelfActivity start() throws Exception {
        BookShelfActivity activity = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        // The shelf loads in background tasks, and its tiles and counts exist only after they
        // finish.
        TestSupport.waitForTasks();
        return activity;
    }

    private void insert(EBook book, int shelfId) {
        book.setBookshelf_id(shelfId);
        // Asserts the insert so a failure shows here rather than later as a missing tile.
        assertTrue(db.insertEBook(book));
    }

    private View tile(BookShelfActivity activity, String bookNo) {
        return activity.getWindow().getDecorView().findViewWithTag("book" + bookNo);
    }

    private View drawerRow(BookShelfActivity activity, int position) {
        ListView shelves = (ListView) activity.findViewById(R.id.bookshelf_lv_shelf);
        // Binding a fresh row from the adapter gives its texts and click handler even when the
        // list has not laid the row out.
        return shelves.getAdapter().getView(position, null, shelves);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsOnePagePerShelfTilesAndDrawerCounts() throws Exception {
        int second = db.insertBookshelf("두번째", 1);
        // Books 10 and 11 are volumes 1 and 2 of series S, so only volume 1 gets a tile. Book 20
        // goes in with state 1, which the start is expected to turn into 2.
        insert(TestSupport.book("10", "S", 1, 0, "F", "2099-12-31", null), 1);
        insert(TestSupport.book("11", "S", 2, 0, "F", "2099-12-31", null), 1);
        insert(TestSupport.book("20", "T", 1, 1, "F", "2099-12-31", null), 1);
        insert(TestSupport.book("30", "U", 1, 0, "F", "2099-12-31", null), second);

        BookShelfActivity activity = start();

        ShelfViewPager pager = (ShelfViewPager) activity.findViewById(R.id.bookshelf_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(tile(activity, "10"));
        assertNull(tile(activity, "11"));
        assertNotNull(tile(activity, "20"));
        assertEquals("메인 가든", text(drawerRow(activity, 0), R.id.slidebookshelf_tv_bookcasename));
        // The first shelf counts two tiles, series S and book 20, not its three books.
        assertEquals("2", text(drawerRow(activity, 0), R.id.slidebookshelf_tv_countinbookcase));
        assertEquals("1", text(drawerRow(activity, 1), R.id.slidebookshelf_tv_countinbookcase));
        // a download cut off by the previous run shows as paused
        assertEquals(2, db.getEBookByBookNo("20").getDownload_state());

        // Outside edit mode, a drawer row click moves the pager to that shelf.
        drawerRow(activity, 1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void tappingADownloadedBookWithoutCoinShowsTheAdAndOpensNothing() throws Exception {
        insert(TestSupport.book("50", "V", 1, 0, "F", "2099-12-31", TestSupport.writePages(RuntimeEnvironment.getApplication(), "50", 1)), 1);
        BookShelfActivity activity = start();

        tile(activity, "50").findViewById(R.id.book_tb_select).performClick();

        // No coins are set in this test, so the tap shows the coin_needed dialog, starts nothing
        // and leaves the count at 0.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.coin_needed), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, db.selectUsercoin());
    }

    @Test
    public void shelvesAreAddedByNameAndRemovedIntoTheFirst() throws Exception {
        int second = db.insertBookshelf("두번째", 1);
        insert(TestSupport.book("30", "U", 1, 0, "F", "2099-12-31", null), second);
        BookShelfActivity activity = start();
        ShelfViewPager pager = (ShelfViewPager) activity.findViewById(R.id.bookshelf_pager);

        // An empty name and an existing name both add nothing: the page count stays at two and a
        // toast appears.
        activity.addPager("");
        activity.addPager("두번째");
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.toast_message));

        ((EditText) activity.findViewById(R.id.bookshelf_et_shelfname)).setText("세번째");
        activity.findViewById(R.id.bookshelf_bt_addshelf).performClick();
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(db.isAlreadyBookShelf("세번째"));

        // In shelf edit mode, a drawer click deletes that shelf. Position 0, the first shelf, is
        // refused, so the count stays at three.
        activity.findViewById(R.id.bookshelf_tb_editshelf).performClick();
        ListView shelves = (ListView) activity.findViewById(R.id.bookshelf_lv_shelf);
        shelves.performItemClick(null, 0, 0);
        assertEquals(3, db.getAllBookShelf().size());
        shelves.performItemClick(null, 1, 1);
        assertEquals(2, db.getAllBookShelf().size());
        // Deleting the second shelf moves its book into shelf 1, where it then has a tile.
        assertEquals(1, db.getEBookByBookNo("30").getBookshelf_id());
        assertNotNull(tile(activity, "30"));
    }

    @Test
    public void editModeMovesSelectedBooksToADrawerShelfAndDeletesAfterConfirm() throws Exception {
        int second = db.insertBookshelf("두번째", 1);
        insert(TestSupport.book("20", "T", 1, 0, "F", "2099-12-31", null), 1);
        String pages = TestSupport.writePages(RuntimeEnvironment.getApplication(), "10", 2);
        insert(TestSupport.book("10", "S", 1, 0, "F", "2099-12-31", pages), 1);
        insert(TestSupport.book("11", "S", 2, 0, "F", "2099-12-31", null), 1);
        BookShelfActivity activity = start();

        // A long click enters edit mode and selects this tile. The drawer click then moves only
        // the selected book and leaves edit mode.
        assertTrue(tile(activity, "20").findViewById(R.id.book_tb_select).performLongClick());
        assertTrue(BookShelfActivity.isEditMode);
        drawerRow(activity, 1).performClick();
        assertFalse(BookShelfActivity.isEditMode);
        assertEquals(second, db.getEBookByBookNo("20").getBookshelf_id());
        assertEquals(1, db.getEBookByBookNo("10").getBookshelf_id());

        tile(activity, "10").findViewById(R.id.book_tb_select).performLongClick();
        activity.findViewById(R.id.bookshelf_bt_delete).performClick();
        // Accepts the delete dialog. Deleting the series tile removes every volume of S and book
        // 10's page folder.
        TestSupport.confirm();
        assertNull(db.getEBookByBookNo("10"));
        assertNull(db.getEBookByBookNo("11"));
        assertFalse(new File(pages).exists());
        assertNull(tile(activity, "10"));
    }

    @Test
    public void searchListsHitsOrSaysThereAreNone() throws Exception {
        insert(TestSupport.book("20", "T", 1, 0, "F", "2099-12-31", null), 1);
        insert(TestSupport.book("21", "W", 1, 0, "F", "2099-12-31", null), 1);
        BookShelfActivity activity = start();
        EditText search = (EditText) activity.findViewById(R.id.bookshelf_et_search);

        // A search with no hit keeps the result list hidden and puts search_no_result in the
        // toast.
        search.setText("없는 책");
        activity.findViewById(R.id.bookshelf_bt_search).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bookshelf_layout_list).getVisibility());
        assertEquals(activity.getString(R.string.search_no_result),
                ((TextView) activity.findViewById(R.id.toast_message)).getText().toString());

        // This query is expected to match only book 21.
        search.setText("책 21");
        activity.findViewById(R.id.bookshelf_bt_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookshelf_layout_list).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.bookshelf_lv_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("21", ((EBook) list.getAdapter().getItem(0)).getBook_no());

        // Back hides the result list.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.bookshelf_layout_list).getVisibility());
    }

    @Test
    public void aSeriesTileOpensItsVolumesWhoseEditModeDeletesOne() throws Exception {
        insert(TestSupport.book("10", "S", 1, 0, "F", "2099-12-31", null), 1);
        insert(TestSupport.book("11", "S", 2, 0, "F", "2099-12-31", null), 1);
        insert(TestSupport.book("12", "S", 3, 0, "F", "2099-12-31", null), 1);
        BookShelfActivity activity = start();

        // Tapping a series tile opens the list of all three volumes.
        tile(activity, "10").findViewById(R.id.book_tb_select).performClick();
        ListView list = (ListView) activity.findViewById(R.id.bookshelf_lv_list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookshelf_layout_list).getVisibility());
        assertEquals(3, list.getAdapter().getCount());

        // List edit mode gives each row a remove button; removing row 1, volume 2, deletes only
        // book 11.
        activity.findViewById(R.id.bookshelf_bt_listedit).performClick();
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.search_btn_remove).performClick();
        TestSupport.confirm();
        assertNull(db.getEBookByBookNo("11"));
        assertEquals(2, db.getEBooksByTotalBookNo("S").size());
    }

    /** Serves a page and an epub; book 42 is an epub, 43 an image book, both paused. */
    private StoreServer epubThenImage(String series42, String series43) throws Exception {
        // The server is given this directory, and the book URLs below name these files under base.
        File dir = RuntimeEnvironment.getApplication().getDir("store", 0);
        java.nio.file.Files.write(new File(dir, "a1.png").toPath(), TestSupport.png(20, 30));
        java.nio.file.Files.write(new File(dir, "b.epub").toPath(), new byte[] { 1, 2, 3 });
        String base = "http://127.0.0.1:" + TestSupport.PORT + "/app_manga/";
        // Both books go in with state 2 so that only the test's toggles start them. The epub gets
        // a book file and the image book a page URL.
        EBook epub = TestSupport.book("42", series42, 1, 2, "F", "2099-12-31", null);
        epub.setFile_type("E");
        epub.setBook_file(base + "b.epub");
        EBook image = TestSupport.book("43", series43, 2, 2, "F", "2099-12-31", null);
        image.getImage_array().add(base + "a1.png");
        insert(epub, 1);
        insert(image, 1);
        // The caller owns the returned server and must stop it.
        return new StoreServer(TestSupport.PORT, dir.toPath());
    }

    private void assertBothDownloaded(BookShelfActivity activity) {
        assertEquals(0, db.getEBookByBookNo("42").getDownload_state());
        assertEquals(0, db.getEBookByBookNo("43").getDownload_state());
        // All work is done when both books are at state 0, the queue is empty and download mode is
        // off.
        assertTrue(((BoysGardenApplication) activity.getApplication()).getDownloadQueue().isEmpty());
        assertFalse(BookShelfActivity.isDownloadMode);
    }

    @Test
    public void anEpubTileDownloadMovesTheQueueOn() throws Exception {
        StoreServer server = epubThenImage("E", "I");
        try {
            BookShelfActivity activity = start();
            ((CompoundButton) tile(activity, "42").findViewById(R.id.book_tb_download)).setChecked(false);
            ((CompoundButton) tile(activity, "43").findViewById(R.id.book_tb_download)).setChecked(false);
            // Unchecking a paused toggle queues the book, 42 then 43. So 43 downloads only if the
            // epub's finishing moves the queue on.
            TestSupport.waitForTasks();

            assertBothDownloaded(activity);
        } finally {
            server.stop();
        }
    }

    @Test
    public void anEpubInASeriesListMovesTheQueueOnAndARecycledRowShowsItsOwnState() throws Exception {
        StoreServer server = epubThenImage("S", "S");
        try {
            BookShelfActivity activity = start();
            tile(activity, "42").findViewById(R.id.book_tb_select).performClick();
            ListView list = (ListView) activity.findViewById(R.id.bookshelf_lv_list);
            // Lays out the list so that getChildAt returns real rows.
            shadowOf(list).populateItems();
            // A row bound outside the list to book 42, still paused, so its toggle starts checked.
            View paused = list.getAdapter().getView(0, null, list);
            assertTrue(((CompoundButton) paused.findViewById(R.id.search_tb_download)).isChecked());
            ((CompoundButton) list.getChildAt(0).findViewById(R.id.search_tb_download)).setChecked(false);
            ((CompoundButton) list.getChildAt(1).findViewById(R.id.search_tb_download)).setChecked(false);

            // the paused row, bound again to the queued book, shows it as not paused
            list.getAdapter().getView(1, paused, list);
            assertFalse(((CompoundButton) paused.findViewById(R.id.search_tb_download)).isChecked());
            TestSupport.waitForTasks();

            assertBothDownloaded(activity);
        } finally {
            server.stop();
        }
    }

    @Test
    public void theDownloadToggleStopsABookAndTheQueueMovesOn() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("store", 0);
        java.nio.file.Files.write(new File(dir, "a1.png").toPath(), TestSupport.png(20, 30));
        java.nio.file.Files.write(new File(dir, "a2.png").toPath(), TestSupport.png(20, 30));
        StoreServer server = new StoreServer(TestSupport.PORT, dir.toPath());
        try {
            String base = "http://127.0.0.1:" + TestSupport.PORT + "/app_manga/";
            ArrayList<String> pages = new ArrayList<String>();
            pages.add(base + "a1.png");
            pages.add(base + "a2.png");
            EBook a = TestSupport.book("40", "A", 1, 2, "F", "2099-12-31", null);
            a.setImage_array(pages);
            EBook b = TestSupport.book("41", "B", 1, 2, "F", "2099-12-31", null);
            b.setImage_array(pages);
            insert(a, 1);
            insert(b, 1);
            BookShelfActivity activity = start();
            CompoundButton toggleA = (CompoundButton) tile(activity, "40").findViewById(R.id.book_tb_download);
            CompoundButton toggleB = (CompoundButton) tile(activity, "41").findViewById(R.id.book_tb_download);

            // Both books are queued, then A is paused again. Only B should download: A stays at
            // state 2, and B reaches 0 with both pages on disk.
            toggleA.setChecked(false);
            toggleB.setChecked(false);
            toggleA.setChecked(true);
            TestSupport.waitForTasks();

            assertEquals(2, db.getEBookByBookNo("40").getDownload_state());
            assertEquals(0, db.getEBookByBookNo("41").getDownload_state());
            // Two files in B's folder, one for each page URL.
            assertEquals(2, new File(db.getEBookByBookNo("41").getEbook_filepath()).list().length);
            assertTrue(((BoysGardenApplication) activity.getApplication()).getDownloadQueue().isEmpty());
            assertFalse(BookShelfActivity.isDownloadMode);
        } finally {
            server.stop();
        }
    }
}
