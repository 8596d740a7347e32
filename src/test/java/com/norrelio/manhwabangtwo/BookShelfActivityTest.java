package com.norrelio.manhwabangtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
        db = ((BoysGardenApplication) RuntimeEnvironment.getApplication()).mBNBdb;
    }

    private BookShelfActivity start() throws Exception {
        BookShelfActivity activity = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        TestSupport.waitForTasks();
        return activity;
    }

    private void insert(EBook book, int shelfId) {
        book.setBookshelf_id(shelfId);
        assertTrue(db.insertEBook(book));
    }

    private View tile(BookShelfActivity activity, String bookNo) {
        return activity.getWindow().getDecorView().findViewWithTag("book" + bookNo);
    }

    private View drawerRow(BookShelfActivity activity, int position) {
        ListView shelves = (ListView) activity.findViewById(R.id.bookshelf_lv_shelf);
        return shelves.getAdapter().getView(position, null, shelves);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsOnePagePerShelfTilesAndDrawerCounts() throws Exception {
        int second = db.insertBookshelf("두번째", 1);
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
        assertEquals("2", text(drawerRow(activity, 0), R.id.slidebookshelf_tv_countinbookcase));
        assertEquals("1", text(drawerRow(activity, 1), R.id.slidebookshelf_tv_countinbookcase));
        // a download cut off by the previous run shows as paused
        assertEquals(2, db.getEBookByBookNo("20").getDownload_state());

        drawerRow(activity, 1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void tappingADownloadedBookWithoutCoinShowsTheAdAndOpensNothing() throws Exception {
        insert(TestSupport.book("50", "V", 1, 0, "F", "2099-12-31", TestSupport.writePages(RuntimeEnvironment.getApplication(), "50", 1)), 1);
        BookShelfActivity activity = start();

        tile(activity, "50").findViewById(R.id.book_tb_select).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.coin_needed), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, db.selectUsercoin());
    }
}
