/*
 * Robolectric tests that open books from BookShelfActivity into ComicViewerActivity and on through
 * LastPageActivity. The books use page folders written by TestSupport, and three coins are set
 * before each test. read taps a tile, or a row of the series list, and builds the viewer from the
 * intent the shelf started. nextVolume jumps to the last page, flings past it, presses next-book
 * and hands that result back to the viewer. The image loader is torn down after each test so the
 * next one can initialise it again.
 */
package com.norrelio.manhwabangtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.view.ExtendedViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Reading a book: from the shelf into the viewer, to its last page and on. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    private EveryBookDatabase db;
    private ActivityController<BookShelfActivity> shelfController;
    private BookShelfActivity shelf;

    @After
    public void tearDown() {
        // the loader is one per process, here one per test
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
    }

    @Before
    public void setUp() {
        db = ((BoysGardenApplication) RuntimeEnvironment.getApplication()).mBNBdb;
        // Three coins, so each opened book can be seen to spend one.
        db.updateUsercoin("k", 3);
    }

    private EBook insert(String no, String series, int volume, int state, String direction, int pages) throws Exception {
        EBook book = TestSupport.book(no, series, volume, state, "F", "2099-12-31",
                pages > 0 ? TestSupport.writePages(RuntimeEnvironment.getApplication(), no, pages) : null);
        book.setBook_direction(direction);
        db.insertEBook(book);
        return book;
    }

    private void startShelf() throws Exception {
        shelfController = Robolectric.buildActivity(BookShelfActivity.class).setup();
        shelf = shelfController.get();
        TestSupport.waitForTasks();
    }

    /** Taps the book's tile, or the row of a series' list, and opens the viewer the shelf asked for. */
    private ActivityController<ComicViewerActivity> read(String tileBookNo, int row) {
        shelf.getWindow().getDecorView().findViewWithTag("book" + tileBookNo).findViewById(R.id.book_tb_select).performClick();
        if (row >= 0) {
            ListView list = (ListView) shelf.findViewById(R.id.bookshelf_lv_list);
            // Lays out the series list so that getChildAt returns the row to click.
            shadowOf(list).populateItems();
            list.getChildAt(row).performClick();
        }
        // The viewer is started for result; the shelf later reads that result when a next volume
        // needs downloading.
        Intent intent = shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(ComicViewerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ComicViewerActivity.class, intent).setup();
    }

    /** Flings past the last page and presses the last page's next-volume button. */
    private Intent nextVolume(ComicViewerActivity viewer) {
        ExtendedViewPager pager = (ExtendedViewPager) viewer.findViewById(R.id.pager_comicviewer);
        // Jumps without animation so the fling below is taken on the last item.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        long t = SystemClock.uptimeMillis();
        // A leftward fling of 200 px at -2000 px/s; on the last page the viewer answers by
        // starting LastPageActivity.
        viewer.new TapGestureListener().onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0),
                MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0), -2000, 0);
        Intent lastPageIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        LastPageActivity lastPage = Robolectric.buildActivity(LastPageActivity.class, lastPageIntent).setup().get();
        lastPage.findViewById(R.id.bt_lastpage_nextbook).performClick();
        // Feeds the last page's result to the viewer as the system would on return.
        shadowOf(viewer).receiveResult(lastPageIntent, shadowOf(lastPage).getResultCode(), shadowOf(lastPage).getResultIntent());
        return lastPageIntent;
    }

    @Test
    public void readingABookDecodesItsPagesSpendsACoinAndKeepsThePageRead() throws Exception {
        insert("80", "80", 1, 0, "R", 3);
        startShelf();
        assertEquals(View.VISIBLE, shelf.getWindow().getDecorView().findViewWithTag("book80").findViewById(R.id.book_label_new).getVisibility());

        ActivityController<ComicViewerActivity> controller = read("80", -1);
        ComicViewerActivity viewer = controller.get();
        // Opening the book spent one of the three coins.
        assertEquals(2, db.selectUsercoin());
        ImageView page = (ImageView) viewer.findViewById(R.id.iv_comicview_pager);
        long end = System.currentTimeMillis() + 20000;
        // Pages decode on the image loader's threads, so the main looper is idled until the first
        // page is set or 20 seconds pass.
        while (page.getDrawable() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(page.getDrawable());

        ((ExtendedViewPager) viewer.findViewById(R.id.pager_comicviewer)).setCurrentItem(2, false);
        assertEquals("3/3", ((TextView) viewer.findViewById(R.id.tv_comicviewer_pageindicator)).getText().toString());
        controller.pause();
        // Pausing saves the current item, 2, the index of page 3/3.
        assertEquals(2, db.getEBookByBookNo("80").getLast_page());

        // Resuming the shelf refreshes its tiles, and the new label is gone once the book has been
        // read.
        shelfController.pause().resume();
        assertEquals(View.GONE, shelf.getWindow().getDecorView().findViewWithTag("book80").findViewById(R.id.book_label_new).getVisibility());
    }

    @Test
    public void aLocalNextVolumeLoadsInTheViewer() throws Exception {
        insert("81", "N", 1, 0, "R", 2);
        insert("82", "N", 2, 0, "R", 1);
        startShelf();
        ComicViewerActivity viewer = read("81", 0).get();

        nextVolume(viewer);

        assertEquals("책 82", ((TextView) viewer.findViewById(R.id.tv_viewer_comic_title)).getText().toString());
        assertEquals(1, ((ExtendedViewPager) viewer.findViewById(R.id.pager_comicviewer)).getAdapter().getCount());
        // Opening the next volume spent another coin: 3 - 2 = 1.
        assertEquals(1, db.selectUsercoin());
    }

    @Test
    public void aLocalNextVolumeWhosePagesAreGoneClosesTheViewer() throws Exception {
        insert("81", "N", 1, 0, "R", 2);
        insert("82", "N", 2, 0, "R", 1);
        startShelf();
        ComicViewerActivity viewer = read("81", 0).get();
        EbookUtil.DeleteDir(db.getEBookByBookNo("82").getEbook_filepath());

        nextVolume(viewer);

        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aNextVolumeThatNeedsADownloadIsQueuedByTheShelf() throws Exception {
        insert("81", "N", 1, 0, "R", 2);
        // Book 82 has no pages and state 2, so the next volume has to be downloaded.
        insert("82", "N", 2, 2, "R", 0);
        startShelf();
        ComicViewerActivity viewer = read("81", 0).get();
        Intent viewerIntent = viewer.getIntent();
        // The shelf shows this waiting dialog when the viewer opens, and it must be dismissed once
        // the shelf resumes.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        nextVolume(viewer);
        assertTrue(viewer.isFinishing());
        assertEquals(LastPageActivity.RESULT_NEED_DOWNLOAD_NEXTBOOK, shadowOf(viewer).getResultIntent().getIntExtra("result", -1));
        // Forwards the viewer's result to the shelf, which is expected to queue book 82 with state
        // 1.
        shadowOf(shelf).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        shelfController.pause().resume();
        assertFalse(wait.isShowing());

        assertEquals(1, db.getEBookByBookNo("82").getDownload_state());
        assertEquals("82", ((BoysGardenApplication) shelf.getApplication()).getDownloadQueue().get(0).getBook_no());
        // Lets the queued download's tasks settle before the test ends.
        TestSupport.waitForTasks();
    }

    @Test
    public void theReviewButtonOpensThisBooksReviewPage() throws Exception {
        insert("83", "83", 1, 0, "R", 1);
        // Builds the last page directly with only the book number extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LastPageActivity.class).putExtra(LastPageActivity.EXTRA_EBOOK_NO, "83");
        LastPageActivity lastPage = Robolectric.buildActivity(LastPageActivity.class, intent).setup().get();

        lastPage.findViewById(R.id.bt_lastpage_review).performClick();

        Intent review = shadowOf(lastPage).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.MODE_REVIEW, review.getIntExtra(CommonWebViewActivity.EXTRA_MODE, -1));
        assertEquals("83", review.getStringExtra(CommonWebViewActivity.EXTRA_EBOOK_NO));
    }

    @Test
    public void leftToRightBooksMirrorPagerItemsAndTheReversedSeekbar() throws Exception {
        insert("84", "84", 1, 0, "L", 3);
        startShelf();
        ActivityController<ComicViewerActivity> controller = read("84", -1);
        ComicViewerActivity viewer = controller.get();
        ExtendedViewPager pager = (ExtendedViewPager) viewer.findViewById(R.id.pager_comicviewer);
        ListView list = (ListView) viewer.findViewById(R.id.lv_comicviewer);
        // The list keeps pages in file order; only the pager is mirrored for an L book.
        assertEquals("p0.png", list.getAdapter().getItem(0));
        assertEquals("p2.png", list.getAdapter().getItem(2));
        SeekBar reversed = (SeekBar) viewer.findViewById(R.id.sb_viewer_comic_reverse_seekbar_page);

        // The pager opens on its last item, which is the first page of an L book.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, reversed.getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.sb_viewer_comic_seekbar_page).getVisibility());

        pager.setCurrentItem(0, false);
        // Pager item 0 is the last page, so the reversed seekbar shows progress 2 and the
        // indicator reads 3/3.
        assertEquals(2, reversed.getProgress());
        assertEquals("3/3", ((TextView) viewer.findViewById(R.id.tv_comicviewer_pageindicator)).getText().toString());

        // its pages are made again from saved state, as after a rotation
        controller.recreate();
        assertEquals(3, ((ExtendedViewPager) controller.get().findViewById(R.id.pager_comicviewer)).getAdapter().getCount());
    }

    @Test
    public void aVerticalBookInPagerModeMovesItsListAndFlingsUpToTheLastPage() throws Exception {
        insert("85", "85", 1, 0, "V", 3);
        startShelf();
        ComicViewerActivity viewer = read("85", -1).get();
        ListView list = (ListView) viewer.findViewById(R.id.lv_comicviewer);
        SeekBar seekbar = (SeekBar) viewer.findViewById(R.id.sb_viewer_comic_seekbar_page);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Setting the progress alone moves nothing; onStopTrackingTouch makes the viewer scroll
        // the list.
        seekbar.setProgress(2);
        viewer.onStopTrackingTouch(seekbar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getFirstVisiblePosition());
        // In vertical mode the list moves while the pager stays on item 0.
        assertEquals(0, ((ExtendedViewPager) viewer.findViewById(R.id.pager_comicviewer)).getCurrentItem());

        long t = SystemClock.uptimeMillis();
        // An upward fling of 300 px at -2000 px/s, with the list on its last page, opens
        // LastPageActivity.
        viewer.new TapGestureListener().onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0),
                MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0), 0, -2000);
        assertEquals(LastPageActivity.class.getName(), shadowOf(viewer).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
