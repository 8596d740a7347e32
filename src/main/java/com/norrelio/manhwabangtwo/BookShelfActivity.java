/*
 * The launcher screen builds one pager page of book tiles per bookshelf from the database, lists
 * the shelves in a left drawer, and switches to a list for search hits or a series' volumes.
 * loadBookShelves refills mBookShelves, mBooks and mPages together, so shelf i always owns page i;
 * most edits write to mDb first and then call it to rebuild. Tiles send taps to openBook or to the
 * selection, depending on the static isEditMode. Their download toggles go to downloadStart and
 * downloadStop, which share the application's queue and the static isDownloadMode with
 * downloadStartToImg. Coins are kept in mDb and overwritten by the balance the server returns to
 * requestCoin. Tiles register the listener fields, and these are told on resume and during
 * downloads for the page whose tile has the tag "book" plus the series' first volume number.
 */
package com.norrelio.manhwabangtwo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norrelio.manhwabangtwo.adapter.EditBookShelfAdapter;
import com.norrelio.manhwabangtwo.adapter.SearchAdapter;
import com.norrelio.manhwabangtwo.adapter.SlideBookShelfAdapter;
import com.norrelio.manhwabangtwo.data.AppVersionAll;
import com.norrelio.manhwabangtwo.data.BookArray;
import com.norrelio.manhwabangtwo.data.BookShlef;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.DBAbstract;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.manager.HttpDownloader;
import com.norrelio.manhwabangtwo.manager.HttpDownloaderImpl;
import com.norrelio.manhwabangtwo.network.CommonTask;
import com.norrelio.manhwabangtwo.network.RetCode;
import com.norrelio.manhwabangtwo.network.RestParam;
import com.norrelio.manhwabangtwo.network.URLProvider;
import com.norrelio.manhwabangtwo.res.CommonResult;
import com.norrelio.manhwabangtwo.util.ApplicationPreference;
import com.norrelio.manhwabangtwo.util.Common;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.Logger;
import com.norrelio.manhwabangtwo.view.BookView;
import com.norrelio.manhwabangtwo.view.ShelfViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * 책장 (launcher): one page of shelf rows per bookshelf, the bookshelves in the left drawer, and a
 * list screen for search hits and for the volumes of a series.
 */
public class BookShelfActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Static, so every tile's listener reads the same flag; static values outlive one activity
	 * instance in the process, which is why onCreate resets both.
	 */
	public static boolean isEditMode = false;
	/**
	 * Set to true when downloadStartToImg begins; while it is true, downloadStart and addBooks
	 * only queue a book instead of starting a second download.
	 */
	public static boolean isDownloadMode = false;

	/**
	 * Request codes that onActivityResult switches on; openWebPage passes -1 for pages whose
	 * result is not wanted, and a negative code returns no result.
	 */
	private static final int REQ_VIEWER = 1;
	private static final int REQ_STORE = 2;
	private static final int REQ_SETTING = 3;

	public SlideBookShelfAdapter mSlideBookShelf_Adapter;

	private EveryBookDatabase mDb;
	private BoysGardenApplication mApplication;
	private MenuDrawer mMenuDrawer;
	private ShelfViewPager mPager;
	private ListView mShelfList;
	private View mListLayout;
	private ListView mBookList;
	private SearchAdapter mSearchAdapter;
	private View mBtDelete;

	/**
	 * Kept in step: mBookShelves.get(i) owns mPages.get(i), and mBooks maps that shelf's id to the
	 * books drawn on the page; the adapters hold these same objects, so they are cleared and
	 * refilled, never replaced.
	 */
	private final ArrayList<BookShlef> mBookShelves = new ArrayList<BookShlef>();
	private final HashMap<Integer, ArrayList<EBook>> mBooks = new HashMap<Integer, ArrayList<EBook>>();
	private final ArrayList<RelativeLayout> mPages = new ArrayList<RelativeLayout>();
	/**
	 * Books ticked while in edit mode; setEditMode empties it, and addBook and delBook act on what
	 * it holds.
	 */
	private final ArrayList<EBook> mSelected = new ArrayList<EBook>();

	/**
	 * The running download and its book, always assigned together in downloadStartToImg;
	 * downloadStop compares the book number to stop only the matching download.
	 */
	private HttpDownloader mDownloader;
	private EBook mDownloadingBook;

	/**
	 * One listener each, kept from the most recent setter call; earlier ones are dropped.
	 */
	private OnResumeImpl.OnResumeListener mOnResumeListener;
	private ImageDownloadImpl.OnImgDownloadProgressChangedListener mImgDownloadListener;

	/**
	 * Tiles told when the shelf comes back (the activity holds the setter: a class cannot implement
	 * an interface nested in itself): the book read last, and rentals past their end date.
	 */
	public interface OnResumeImpl {
		interface OnResumeListener {
			void onResume(RelativeLayout pagelayout, String bookno);

			void onLimiteDate(RelativeLayout pagelayout, String bookno);
		}

		void setOnResumeListener(OnResumeListener listener);
	}

	/**
	 * Progress and end of the running book download, for the tile or list row that shows it.
	 */
	public interface ImageDownloadImpl {
		interface OnImgDownloadProgressChangedListener {
			void onImgDownloadProgressChanged(RelativeLayout pagelayout, EBook ebook, Object currentSize, Object totalSize);

			void onDownloadCompleted(RelativeLayout pagelayout, EBook ebook, HttpDownloaderImpl.DownloadFileCompleted done);
		}

		void setOnImgDownloadProgressChangedListener(OnImgDownloadProgressChangedListener listener);
	}

	/** Server replies need no preparation. */
	private abstract class ServerReply implements CommonTask.TaskListener {
		/**
		 * Empty, so each reply below implements only postExecute.
		 */
		public void preExcute() {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CApp.m_pActivityBookShelf = this;
		ApplicationPreference.init(this);
		mApplication = (BoysGardenApplication) getApplication();
		mDb = mApplication.mBNBdb;
		// Reset because static flags can keep true values from an earlier instance in the same
		// process.
		isEditMode = false;
		isDownloadMode = false;

		mMenuDrawer = MenuDrawer.attach(this, Position.LEFT);
		mMenuDrawer.setContentView(R.layout.activity_bookshelf);
		mMenuDrawer.setMenuView(R.layout.menu_bookshelf);

		mPager = (ShelfViewPager) findViewById(R.id.bookshelf_pager);
		// The adapter must be set before loadBookShelves, which calls notifyDataSetChanged on
		// mPager.getAdapter().
		mPager.setAdapter(new ShelfPagerAdapter());
		mListLayout = findViewById(R.id.bookshelf_layout_list);
		mBookList = (ListView) findViewById(R.id.bookshelf_lv_list);
		mBtDelete = findViewById(R.id.bookshelf_bt_delete);
		// Assigned before showCoin runs at the end of this method, because showCoin writes into
		// it.
		CApp.m_CoinReflesh = (EditText) findViewById(R.id.bookshelf_et_coin);
		int[] buttons = { R.id.bookshelf_bt_menu, R.id.bookshelf_bt_freebook, R.id.bookshelf_bt_purchase, R.id.bookshelf_bt_login,
				R.id.bookshelf_bt_message, R.id.bookshelf_bt_setting, R.id.bookshelf_bt_search, R.id.bookshelf_bt_delete,
				R.id.bookshelf_bt_listedit, R.id.bookshelf_bt_addshelf };
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		mShelfList = (ListView) findViewById(R.id.bookshelf_lv_shelf);
		// The drawer adapter shares mBookShelves and mBooks, so it shows each rebuild after
		// notifyDataSetChanged.
		mSlideBookShelf_Adapter = new SlideBookShelfAdapter(mMenuDrawer, this, mBookShelves, mBooks);
		mShelfList.setAdapter(mSlideBookShelf_Adapter);
		mShelfList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// rows of the shelf editor: the first shelf cannot be removed
				if (position > 0 && parent.getAdapter() instanceof EditBookShelfAdapter)
					removeBookshelf(mBookShelves.get(position));
			}
		});
		((ToggleButton) findViewById(R.id.bookshelf_tb_editshelf)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked swaps in the shelf editor, whose row clicks remove shelves; unchecked
				// restores the shared drawer adapter, so it is not rebuilt.
				mShelfList.setAdapter(isChecked ? new EditBookShelfAdapter(BookShelfActivity.this, R.layout.item_slidebookshelf_remove,
						R.id.slidebookshelf_tv_bookcasename, mBookShelves) : mSlideBookShelf_Adapter);
			}
		});

		// downloads cut off by the previous run are shown as paused
		mDb.updateDownloadStateForFail();

		// The key is read first because both the first-run seeding and the coin request URL use
		// it.
		CApp.m_app_key = EbookUtil.GetPhoneIdentification(this);
		int coin = mDb.selectUsercoin();
		// The preference is set only after the coin row is seeded and the shortcut added, so this
		// block runs once until the preference is cleared.
		if (!ApplicationPreference.getInstance().getApplicationSetupCheck()) {
			mDb.updateUsercoinFirst(CApp.m_app_key, coin);
			EbookUtil.addShortcut(this);
			ApplicationPreference.getInstance().setPrefApplicationSetupCheck();
		}
		showCoin(coin);

		loadBookShelves();
		// The URL carries the app key and the local count; a successful reply overwrites the local
		// balance.
		requestCoin(String.format(URLProvider.API_GET_COINFROMSERVER, CApp.m_app_key, coin));
		checkAppVersion();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SearchAdapter shows the wait dialog before it opens the viewer; back here it is done.
		EbookUtil.createWaitDialog(this, null, true);
		// Until a tile registers a listener there is no one to tell.
		if (mOnResumeListener == null)
			return;

		// The recent number is stored by openBook just before the viewer starts; only the page
		// holding that tile is told.
		String recent = ApplicationPreference.getInstance().getPrefRecentEbookNo();
		RelativeLayout page = findPage("book" + recent);
		if (recent != null && page != null)
			mOnResumeListener.onResume(page, recent);

		// Each expired rental that still has a tile on some page gets onLimiteDate.
		ArrayList<EBook> expired = mDb.getExpiredEbooks();
		if (expired != null) {
			for (EBook ebook : expired) {
				page = findPage("book" + ebook.getBook_no());
				if (page != null)
					mOnResumeListener.onLimiteDate(page, ebook.getBook_no());
			}
		}
	}

	public void setOnResumeListener(OnResumeImpl.OnResumeListener listener) {
		mOnResumeListener = listener;
	}

	public void setOnImgDownloadProgressChangedListener(ImageDownloadImpl.OnImgDownloadProgressChangedListener listener) {
		mImgDownloadListener = listener;
	}

	/**
	 * Reads the shelves and their books again and rebuilds every page.
	 */
	private void loadBookShelves() {
		mBookShelves.clear();
		mBooks.clear();
		mPages.clear();
		// A null result means no shelves, which leaves the pager with zero pages.
		ArrayList<BookShlef> shelves = mDb.getAllBookShelf();
		if (shelves != null)
			mBookShelves.addAll(shelves);

		for (BookShlef shelf : mBookShelves) {
			ArrayList<EBook> books = mDb.getAllEBookInTheBookshelf(shelf.getBookshelfId());
			// A shelf with no books still gets an empty list and a page, so the shelf and page
			// indexes stay aligned.
			if (books == null)
				books = new ArrayList<EBook>();
			mBooks.put(shelf.getBookshelfId(), books);
			mPages.add(makePage(books));
		}
		// getItemPosition answers POSITION_NONE for page objects no longer in mPages, so the pager
		// drops them and instantiates the new ones.
		mPager.getAdapter().notifyDataSetChanged();
		mSlideBookShelf_Adapter.notifyDataSetChanged();
	}

	/**
	 * A page of shelf rows, Common.COUNTINLINE tiles to a row and at least Common.SHELF rows.
	 */
	private RelativeLayout makePage(ArrayList<EBook> books) {
		RelativeLayout page = new RelativeLayout(this);
		ScrollView scroll = new ScrollView(this);
		LinearLayout rows = new LinearLayout(this);
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows);
		page.addView(scroll, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// Ceiling division with a floor. For example, with COUNTINLINE 4 and SHELF 2, 9 books give
		// (9+3)/4 = 3 rows, and 3 books give max(2, 1) = 2 rows, the second one empty.
		int rowCount = Math.max(Common.SHELF, (books.size() + Common.COUNTINLINE - 1) / Common.COUNTINLINE);
		for (int r = 0; r < rowCount; r++) {
			LinearLayout tiles = new LinearLayout(this);
			// Every row is at least as tall as the thum_bookbg drawable reported by
			// EbookUtil.getBitmapSize, so empty rows keep the shelf's height.
			tiles.setMinimumHeight(EbookUtil.getBitmapSize(this, R.drawable.thum_bookbg).outHeight);
			// Row r takes books r*COUNTINLINE up to (r+1)*COUNTINLINE (exclusive), clipped to the
			// list size; rows past the last book get no tiles.
			for (int i = r * Common.COUNTINLINE; i < Math.min(books.size(), (r + 1) * Common.COUNTINLINE); i++)
				tiles.addView(makeTile(books.get(i), i));
			rows.addView(tiles);

			// A stretched shelf image goes under every row, empty or not.
			ImageView shelf = new ImageView(this);
			shelf.setImageResource(R.drawable.shelf);
			shelf.setScaleType(ImageView.ScaleType.FIT_XY);
			rows.addView(shelf, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return page;
	}

	private BookView makeTile(final EBook ebook, int index) {
		BookView tile = new BookView(this, ebook);
		// Tagged with the series' first volume, so findPage finds the tile from the number of any
		// volume in the series.
		tile.setTag("book" + tileBookNo(ebook));
		tile.setEditOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// In edit mode the check toggles the selection; otherwise a check counts as a tap,
				// so it is undone at once and the book opens.
				if (isEditMode) {
					if (isChecked)
						mSelected.add(ebook);
					else
						mSelected.remove(ebook);
				} else if (isChecked) {
					buttonView.setChecked(false);
					openBook(ebook);
				}
			}
		}, index);
		// Unchecking reloads the row from mDb, so downloadStart gets the book's current stored
		// fields.
		tile.setDownOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// checked is paused
				if (isChecked)
					downloadStop(ebook.getBook_no());
				else
					downloadStart(mDb.getEBookByBookNo(ebook.getBook_no()));
			}
		});
		return tile;
	}

	/** All volumes of the book's series, or the book alone. */
	private ArrayList<EBook> volumesOf(EBook ebook) {
		// One database query per call; a null result means no series is known, so the book stands
		// alone.
		ArrayList<EBook> volumes = mDb.getEBooksByTotalBookNo(ebook.getTotal_book_no());
		if (volumes == null) {
			volumes = new ArrayList<EBook>();
			volumes.add(ebook);
		}
		return volumes;
	}

	/** A series' tile is tagged with its first volume, as BookView looks it up. */
	private String tileBookNo(EBook ebook) {
		// The first volume in the order the database returns them; the tile tags and
		// downloadStartToImg both depend on this same choice.
		return volumesOf(ebook).get(0).getBook_no();
	}

	/**
	 * Linear scan over the pages, searching each page's descendants for the tag; returns null when
	 * no page has that tile.
	 */
	private RelativeLayout findPage(String tag) {
		for (RelativeLayout page : mPages) {
			if (page.findViewWithTag(tag) != null)
				return page;
		}
		return null;
	}

	public void setCurrentItem(int page) {
		mPager.setCurrentItem(page);
	}

	private void setEditMode(boolean editMode) {
		isEditMode = editMode;
		// The selection is cleared both when entering and when leaving, so earlier picks never
		// carry into a delete or move.
		mSelected.clear();
		mBtDelete.setVisibility(editMode ? View.VISIBLE : View.GONE);
	}

	/** A long press on a tile starts edit mode with that tile selected. */
	@Override
	public boolean onLongClick(View v) {
		// The tile is checked after the mode is on, so its edit listener adds the book to
		// mSelected; returning true consumes the press, so no click follows.
		if (!isEditMode) {
			setEditMode(true);
			((CompoundButton) v).setChecked(true);
		}
		return true;
	}

	private void showList(ArrayList<EBook> books) {
		// A new adapter on every call; the list-edit button acts on whichever adapter was set
		// last.
		mSearchAdapter = new SearchAdapter(this, books);
		mBookList.setAdapter(mSearchAdapter);
		mListLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Closes the list first, then edit mode, and only then leaves; both of the first two
		// rebuild, since either may have changed the database.
		if (mListLayout.getVisibility() == View.VISIBLE) {
			mListLayout.setVisibility(View.GONE);
			mSearchAdapter = null;
			loadBookShelves();
		} else if (isEditMode) {
			setEditMode(false);
			loadBookShelves();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A series opens its volume list. A downloaded book costs a coin: without one the ad stand-in
	 * shows; an expired rental asks the server; else the viewer opens.
	 */
	private void openBook(EBook book) {
		ArrayList<EBook> volumes = volumesOf(book);
		// A series with more than one volume shows its volume list and costs nothing.
		if (volumes.size() > 1) {
			showList(volumes);
			return;
		}
		EBook ebook = mDb.getEBookByBookNo(book.getBook_no());
		// The book is ignored unless its row exists, its download_state is 0 (downloadStart stores
		// 1 and downloadStop stores 2) and the network is up.
		if (ebook == null || ebook.getDownload_state() != 0 || !EbookUtil.isNetworkConnected(this))
			return;
		// The coin check comes before any spending; with 0 coins only the dialog shows.
		if (mDb.selectUsercoin() < 1) {
			adbanner(this);
			return;
		}
		// The coin is taken before the branch below, so it is spent whichever branch runs.
		MinusUsercoin(1);
		if (ebook.getBook_status().equals("B") && EbookUtil.isExpired(ebook.getBook_enddate())) {
			sExpiredBook(URLProvider.SERVER + "/dummy.php");
		} else if (ebook.getFile_type().equals("I") && !TextUtils.isEmpty(ebook.getEbook_filepath())) {
			// Saved before the viewer starts, so onResume can tell this book's tile when the shelf
			// returns.
			ApplicationPreference.getInstance().setPrefRecentEbookNo(ebook.getBook_no());
			Intent intent = new Intent(this, ComicViewerActivity.class);
			intent.putExtra(ComicViewerActivity.EXTRA_EBOOK_NO, ebook.getBook_no());
			startActivityForResult(intent, REQ_VIEWER);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookshelf_bt_menu:
			mMenuDrawer.toggleMenu();
			break;
		case R.id.bookshelf_bt_freebook:
			openWebPage(CommonWebViewActivity.MODE_FREE_BOOK, REQ_STORE);
			break;
		case R.id.bookshelf_bt_purchase:
			openWebPage(CommonWebViewActivity.MODE_PURCHASE_LIST, REQ_STORE);
			break;
		case R.id.bookshelf_bt_login:
			openWebPage(CommonWebViewActivity.MODE_LOGIN, -1);
			break;
		case R.id.bookshelf_bt_message:
			openWebPage(CommonWebViewActivity.MODE_MESSAGEBOX, -1);
			break;
		case R.id.bookshelf_bt_setting:
			startActivityForResult(new Intent(this, SettingActivity.class), REQ_SETTING);
			break;
		case R.id.bookshelf_bt_search:
			// The typed text goes to the search as it stands; a null result means no hits.
			ArrayList<EBook> hits = mDb.searchBookByName(((EditText) findViewById(R.id.bookshelf_et_search)).getText().toString());
			if (hits == null)
				EbookUtil.showToast(this, getString(R.string.search_no_result));
			else
				showList(hits);
			break;
		case R.id.bookshelf_bt_delete:
			// With nothing selected no dialog appears; confirming deletes both the files and the
			// rows of every selected series.
			if (!mSelected.isEmpty()) {
				EbookUtil.createDialog(this, getString(R.string.dialog_contents_bookdel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						delBook(true, true);
					}
				}, null);
			}
			break;
		case R.id.bookshelf_bt_listedit:
			if (mSearchAdapter != null)
				mSearchAdapter.changeEditMode();
			break;
		case R.id.bookshelf_bt_addshelf:
			// The name is trimmed before the drawer adapter receives it.
			mSlideBookShelf_Adapter.addPage(((EditText) findViewById(R.id.bookshelf_et_shelfname)).getText().toString().trim(), null);
			break;
		default:
			break;
		}
	}

	private void openWebPage(int mode, int requestCode) {
		Intent intent = new Intent(this, CommonWebViewActivity.class);
		intent.putExtra(CommonWebViewActivity.EXTRA_MODE, mode);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled screens and results without data are ignored for every request code.
		if (resultCode != RESULT_OK || data == null)
			return;

		switch (requestCode) {
		case REQ_STORE:
			String url = data.getStringExtra(CommonWebViewActivity.RESULT_URL);
			if (!TextUtils.isEmpty(url))
				addBookFromStore(url);
			break;
		case REQ_VIEWER:
			// The viewer can end by asking for the next book; it is queued only if its row exists.
			if (data.getIntExtra(LastPageActivity.RESULT_KEY, -1) == LastPageActivity.RESULT_NEED_DOWNLOAD_NEXTBOOK) {
				EBook next = mDb.getEBookByBookNo(data.getStringExtra(LastPageActivity.RESULT_NEXT_EBOOK_NO));
				if (next != null)
					downloadStart(next);
			}
			break;
		case REQ_SETTING:
			// After a logout the shelves are read again from the database.
			if (data.getIntExtra(SettingActivity.RESULT_KEY, -1) == SettingActivity.RESULT_LOGOUT)
				loadBookShelves();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds a named shelf. An empty name or one already taken is refused with a message.
	 */
	public void addPager(String name) {
		if (TextUtils.isEmpty(name)) {
			EbookUtil.showToast(this, getString(R.string.bookshelf_name_empty));
		} else if (mDb.isAlreadyBookShelf(name)) {
			EbookUtil.showToast(this, getString(R.string.bookshelf_name_exists));
		} else {
			// The database rejects nothing here; the empty-name and duplicate checks above are the
			// only guards, and the rebuild adds the page and the drawer row.
			mDb.insertBookshelf(name, mBookShelves.size());
			loadBookShelves();
		}
	}

	/** Removes a shelf; its books go to the first shelf. */
	private void removeBookshelf(BookShlef shelf) {
		// The first shelf takes the books; the editor's click handler never passes position 0, so
		// the shelf being removed is not the first one.
		int firstShelfId = mBookShelves.get(0).getBookshelfId();
		// Moves every volume of each series, not only the tile's own book.
		for (EBook ebook : mBooks.get(shelf.getBookshelfId())) {
			for (EBook volume : volumesOf(ebook))
				mDb.updateIntTypeColumn(volume.getBook_no(), DBAbstract.C_CONTENTS_BOOKSHELF_ID, firstShelfId);
		}
		mDb.deleteBookshelf(shelf.getBookshelfId());
		// Renumbers after the move so the books that came in do not keep the indexes they had on
		// the removed shelf.
		sortBookIndex(firstShelfId);
		loadBookShelves();
	}

	/** Puts the selected books, each series whole, on the shelf shelfId after its books. */
	public void addBook(String shelfId, int pageIndex) {
		int targetId = Integer.parseInt(shelfId);
		// Numbering starts after the target's current entries. For example, with 3 entries there,
		// a two-volume series and a single book get 3, 4 and 5. This writes only to the database,
		// so the pages change at the next loadBookShelves.
		int index = mBooks.get(targetId) == null ? 0 : mBooks.get(targetId).size();
		for (EBook ebook : mSelected) {
			for (EBook volume : volumesOf(ebook)) {
				mDb.updateIntTypeColumn(volume.getBook_no(), DBAbstract.C_CONTENTS_BOOKSHELF_ID, targetId);
				mDb.updateIntTypeColumn(volume.getBook_no(), DBAbstract.C_CONTENTS_INDEX_IN_BOOKSHELF, index++);
			}
		}
	}

	/**
	 * Takes the selected books off this page and leaves edit mode; with deleteFile and deleteRow
	 * their files and Contents rows go too, each series whole.
	 */
	public void delBook(boolean deleteFile, boolean deleteRow) {
		// Every volume of each selected series goes, whatever volume the tile showed.
		for (EBook ebook : mSelected) {
			for (EBook volume : volumesOf(ebook))
				removeVolume(volume, deleteFile, deleteRow);
		}
		setEditMode(false);
		loadBookShelves();
	}

	/**
	 * Removes only this one volume, not its series, and leaves the edit mode as it is.
	 */
	public void delBook(EBook ebook, boolean deleteFile, boolean deleteRow) {
		removeVolume(ebook, deleteFile, deleteRow);
		loadBookShelves();
	}

	private void removeVolume(EBook volume, boolean deleteFile, boolean deleteRow) {
		// A file is deleted only when a path is stored; the two flags are independent, so (true,
		// false) keeps the row.
		if (deleteFile && !TextUtils.isEmpty(volume.getEbook_filepath()))
			EbookUtil.DeleteDir(volume.getEbook_filepath());
		if (deleteRow)
			mDb.deleteBookByEBookNo(volume.getBook_no());
	}

	/** Numbers the books of a shelf again from 0, in shelf order. */
	public void sortBookIndex(int shelfId) {
		ArrayList<EBook> books = mDb.getAllEBookInTheBookshelf(shelfId);
		// A shelf with no books is left as it is.
		if (books == null)
			return;
		int index = 0;
		// Numbers run on without a gap across all volumes, in the order the shelf query returns
		// them.
		for (EBook ebook : books) {
			for (EBook volume : volumesOf(ebook))
				mDb.updateIntTypeColumn(volume.getBook_no(), DBAbstract.C_CONTENTS_INDEX_IN_BOOKSHELF, index++);
		}
	}

	/**
	 * Fetches the store's BookArray for url, stores each new book as an EBook waiting for download
	 * and starts the download queue.
	 */
	private void addBookFromStore(String url) {
		HttpDownloader downloader = new HttpDownloader();
		downloader.setOnDownloadStringCompletedListener(new HttpDownloaderImpl.OnDownloadStringCompletedListener() {
			public void onDownloadStringCompleted(HttpDownloaderImpl.DownloadStringCompleted eventArgs) {
				BookArray bookArray = null;
				// A transport error and a JSON parse error both leave bookArray null and end in
				// the same failure toast.
				if (eventArgs.exception == null) {
					try {
						bookArray = new Gson().fromJson(eventArgs.text, BookArray.class);
					} catch (JsonParseException e) {
						Logger.p("addBookFromStore", e);
					}
				}
				if (bookArray == null || bookArray.getBooks() == null)
					EbookUtil.showToast(BookShelfActivity.this, getString(R.string.book_add_fail));
				else
					addBooks(bookArray.getBooks());
			}
		});
		// The request is asynchronous; the current page is read only in addBooks, when the reply
		// arrives.
		downloader.downloadStringAsync(url, null);
	}

	private void addBooks(ArrayList<BookArray.TempBook> books) {
		// New books go by default to the shelf showing when the reply arrives.
		int currentShelfId = mBookShelves.get(mPager.getCurrentItem()).getBookshelfId();
		for (BookArray.TempBook book : books) {
			String bookNo = String.valueOf(book.getBook_no());
			// Books already stored are skipped, so a repeated store result adds nothing twice.
			if (mDb.isAlreadyDownloaded(bookNo))
				continue;
			String totalBookNo = String.valueOf(book.getTotal_book_no());
			// a series stays on the shelf that holds it
			int shelfId = mDb.getBookshelfIdByTotalBookNo(totalBookNo);
			if (shelfId == -1)
				shelfId = currentShelfId;
			// The index is that shelf's current count, so the new book goes last.
			ArrayList<EBook> onShelf = mDb.getAllEBookInTheBookshelf(shelfId);

			EBook ebook = new EBook(bookNo, book.getBook_name(), book.getBook_writer(), book.getCover_img(), totalBookNo,
					book.getTotal_type(), book.getTotal_array_no(), null, book.getArray_no(), book.getBook_publisher(),
					book.getFile_type(), null, book.getBook_status(), book.getBook_enddate(), book.getBook_direction(), shelfId,
					onShelf == null ? 0 : onShelf.size(), null, book.getBook_file(),
					book.getImage_array() == null ? new ArrayList<String>() : book.getImage_array(), book.getFile_sw(),
					String.valueOf(book.getFile_size()), 1, -1, String.valueOf(book.getUserno()), book.getApp_key());
			// Only rows that were actually inserted join the download queue.
			if (mDb.insertEBook(ebook))
				mApplication.addDownloadQueue(ebook);
		}
		loadBookShelves();
		// The head of the queue starts only if no download is running; otherwise the book waits
		// its turn.
		if (!isDownloadMode && !mApplication.getDownloadQueue().isEmpty())
			downloadStartToImg(mApplication.getDownloadQueue().get(0));
	}

	/** Queues the book and starts it when no download runs. */
	public void downloadStart(EBook ebook) {
		// State 1 is stored before the book is queued.
		mDb.updateDownloadState(ebook.getBook_no(), 1);
		mApplication.addDownloadQueue(ebook);
		// Starts the head of the queue, which may be an earlier book rather than this one.
		if (!isDownloadMode)
			downloadStartToImg(mApplication.getDownloadQueue().get(0));
	}

	/** Pauses the book: off the queue, state 2, and its running download stopped. */
	public void downloadStop(String bookNo) {
		ArrayList<EBook> queue = mApplication.getDownloadQueue();
		// Removes only the first entry with this number.
		for (int i = 0; i < queue.size(); i++) {
			if (queue.get(i).getBook_no().equals(bookNo)) {
				mApplication.removeDownloadQueue(i);
				break;
			}
		}
		// State 2 is stored whether or not the book was running.
		mDb.updateDownloadState(bookNo, 2);
		// mDownloadingBook is never null while mDownloader is set, because both are assigned
		// together.
		if (mDownloader != null && mDownloadingBook.getBook_no().equals(bookNo))
			mDownloader.stop(true);
	}

	/**
	 * Downloads one book's files; its progress and end go to the listener set last, for the page
	 * holding the book's tile.
	 */
	public void downloadStartToImg(final EBook ebook) {
		// The flag is set first, so downloadStart and addBooks calls made during this download
		// only queue their books.
		isDownloadMode = true;
		final String tag = "book" + tileBookNo(ebook);
		RelativeLayout page = findPage(tag);
		// The tile shows progress only while the shelf pages are visible, not the list.
		if (page != null && mListLayout.getVisibility() != View.VISIBLE)
			((BookView) page.findViewWithTag(tag)).setImgProgress();

		final HttpDownloader downloader = new HttpDownloader();
		mDownloader = downloader;
		mDownloadingBook = ebook;
		downloader.setOnDownloadProgressChangedListener(new HttpDownloaderImpl.OnDownloadProgressChangedListener() {
			public void onDownloadProgressChanged(Object downloadBytes, Object totalBytes) {
				// The page is looked up again on every event, because loadBookShelves may rebuild
				// the pages during a download.
				RelativeLayout page = findPage(tag);
				if (page != null && mImgDownloadListener != null)
					mImgDownloadListener.onImgDownloadProgressChanged(page, ebook, downloadBytes, totalBytes);
			}
		});
		downloader.setOnDownloadFileCompletedListener(new HttpDownloaderImpl.OnDownloadFileCompletedListener() {
			public void onDownloadFileCompleted(HttpDownloaderImpl.DownloadFileCompleted eventArgs) {
				// Clears the field only if no newer download has replaced this one.
				if (mDownloader == downloader)
					mDownloader = null;
				RelativeLayout page = findPage(tag);
				if (page != null && mImgDownloadListener != null)
					mImgDownloadListener.onDownloadCompleted(page, ebook, eventArgs);
			}
		});
		downloader.downloadFileAsync(ebook, null, this);
	}

	/** Stand-in for the ad service, which is not served here: it says a coin is needed and grants nothing. */
	public void adbanner(Context context) {
		// Shows a dialog only; no coin is granted.
		new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(R.string.coin_needed)
				.setPositiveButton(R.string.common_confirm, null).show();
	}

	/** Spends coins here and reports them to the server, whose balance then stands. */
	public void MinusUsercoin(int coin) {
		// Clamped at zero: 0 coins minus 1 stays 0. The local value updates first for the display,
		// and the server reply then overwrites it.
		int left = Math.max(0, mDb.selectUsercoin() - coin);
		mDb.updateUsercoin(CApp.m_app_key, left);
		showCoin(left);
		requestCoin(String.format(URLProvider.API_GET_COINUSE, CApp.m_app_key, coin));
	}

	private void showCoin(int coin) {
		CApp.m_CoinReflesh.setText(String.valueOf(coin));
	}

	/** Asks the server for this app key's balance and keeps it; without a reply the local one stays. */
	private void requestCoin(String url) {
		callServer(url, new ServerReply() {
			public void postExecute(CommonResult result) {
				// A failed reply keeps the local balance.
				if (result.getRetcode() != RetCode.REST_RET_CODE_SUCCESS)
					return;
				try {
					// The reply body must be an integer after trimming, for example " 12\n" gives
					// 12; anything else is logged and ignored.
					int coin = Integer.parseInt(result.getRetcontents().trim());
					mDb.updateUsercoin(CApp.m_app_key, coin);
					showCoin(coin);
				} catch (NumberFormatException e) {
					Logger.p("requestCoin: not a balance: " + result.getRetcontents());
				}
			}
		});
	}

	/** Sends the expired rental's request and shows the server's reply. */
	public void sExpiredBook(String url) {
		callServer(url, new ServerReply() {
			public void postExecute(CommonResult result) {
				// Success shows the reply contents; any other code shows the message.
				new AlertDialog.Builder(BookShelfActivity.this).setTitle(R.string.app_name)
						.setMessage(result.getRetcode() == RetCode.REST_RET_CODE_SUCCESS ? result.getRetcontents() : result.getRetmsg())
						.setPositiveButton(R.string.common_confirm, null).show();
			}
		});
	}

	/** Offers the store page when the server names a newer Android version. */
	private void checkAppVersion() {
		callServer(URLProvider.API_GET_APPVER, new ServerReply() {
			public void postExecute(CommonResult result) {
				if (result.getRetcode() != RetCode.REST_RET_CODE_SUCCESS)
					return;
				try {
					AppVersionAll versions = new Gson().fromJson(result.getRetcontents(), AppVersionAll.class);
					// Nothing happens without an Android entry or when the version is not newer.
					if (versions == null || versions.getAnd() == null
							|| !EbookUtil.isVersionUpdate(BookShelfActivity.this, versions.getAnd().getVersion()))
						return;
				} catch (RuntimeException e) {
					Logger.p("checkAppVersion", e);
					return;
				}
				EbookUtil.createDialog(BookShelfActivity.this, getString(R.string.update_message), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens this package's page in the store app through an ACTION_VIEW
						// intent.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					}
				}, null);
			}
		});
	}

	/**
	 * Every request is a GET; the listener receives the CommonResult once the task ends.
	 */
	private void callServer(String url, CommonTask.TaskListener listener) {
		RestParam param = new RestParam();
		param.httpType = RestParam.GET;
		param.restURL = url;
		CommonTask task = new CommonTask(this, null, param);
		task.setEventListener(listener);
		task.excute();
	}

	/** One page a shelf; rebuilt pages replace the old ones. */
	private class ShelfPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view serves as its own key object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same RelativeLayout goes back into the container, and a view can have only one
			// parent, so destroyItem must remove it.
			container.addView(mPages.get(position));
			return mPages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			int index = mPages.indexOf(object);
			// POSITION_NONE marks pages that loadBookShelves dropped; pages still present report
			// their current index.
			return index < 0 ? POSITION_NONE : index;
		}
	}
}
