/*
 * A bookshelf cell that inflates item_book into itself and shows one EBook's cover, a select
 * toggle, a download toggle, a progress bar and labels. The constructor counts the database books
 * that share the ebook's total book number; more than one makes the cell a series, and its
 * download controls are hidden. It registers callbacks on the hosting BookShelfActivity for
 * resume, limit date, download progress and download completion. Each callback finds its target
 * cell in a page layout by the tag "book" + bookno, using the first book's number for a series. On
 * completion the callback updates download state and file path in the database and advances or
 * clears the application's download queue.
 */
package com.norrelio.manhwabangtwo.view;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.norrelio.manhwabangtwo.BookShelfActivity;
import com.norrelio.manhwabangtwo.BoysGardenApplication;
import com.norrelio.manhwabangtwo.R;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.manager.HttpDownloader;
import com.norrelio.manhwabangtwo.manager.HttpDownloaderImpl;
import com.norrelio.manhwabangtwo.util.Common;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class BookView extends RelativeLayout {
	private FrameLayout bookView;
	private RelativeLayout bookRootView;
	private ToggleButton download;
	private ToggleButton check;

	private ImageView mNewImg;

	private ProgressBar downloadProgress;
	
	private EveryBookDatabase mDb;
	private EBook mEBook;
	private AQuery mAq;
	private Context mContext;
	private DownloadManager.Query mQuery = null;
	private DownloadManager mDownloadManager = null;

	private BoysGardenApplication mApplication;

	/**
	 * Book number of the series book last reported by the progress callback; set to "" for a
	 * single book.
	 */
	private String mProgressData;
	
	/**
	 * Books sharing the reported book's total book number, reused by the progress callback between
	 * reloads.
	 */
	private ArrayList<EBook> mEbooks;
	
	/**
	 * Only calls super, so no layout is inflated and every field stays null; the other methods
	 * need the EBook constructor.
	 */
	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * context must be a BookShelfActivity whose application is a BoysGardenApplication; both casts
	 * throw ClassCastException otherwise.
	 */
	public BookView(Context context, EBook ebook) {
		super(context);
		mContext = context;
		mDb = new EveryBookDatabase(context);
		mEBook = ebook;

		mApplication = (BoysGardenApplication) ((Activity) context)
				.getApplication();
		mQuery = new DownloadManager.Query();
		mDownloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		mAq = new AQuery(context);
		
		mEbooks = new ArrayList<EBook>();
		
		initView(context, ebook);
		
		((BookShelfActivity)context).setOnResumeListener(new BookShelfActivity.OnResumeImpl.OnResumeListener() {
			
			// The callbacks ignore this cell's fields and act on whichever cell in pagelayout
			// carries the tag "book" + bookno; if there is none, findViewWithTag returns null and
			// the next call throws.
			@Override
			public void onResume(RelativeLayout pagelayout, String bookno) {
				BookView view = (BookView) pagelayout.findViewWithTag("book" + bookno);
				ImageView new_image = (ImageView)view.findViewById(R.id.book_label_new);
				new_image.setVisibility(View.GONE);
			}

			@Override
			public void onLimiteDate(RelativeLayout pagelayout, String bookno) {
				BookView view = (BookView) pagelayout.findViewWithTag("book" + bookno);
				TextView series = (TextView)view.findViewById(R.id.book_tv_download_series);
				series.setVisibility(View.GONE);
			}
		});
	}

	void initView(Context context, EBook ebook) {
		bookRootView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.item_book, this, true);

		bookView = (FrameLayout) bookRootView
				.findViewById(R.id.book_layout_book);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Padding centers the thumbnail background within a third of the shelf image; a shelf 900
		// wide gives 300, and a background 200 wide gives 50 on each side.
		int scwidth = EbookUtil.getBitmapSize(context,
				R.drawable.shelf).outWidth / 3;
		int bgwidth = EbookUtil.getBitmapSize(context,
				R.drawable.thum_bookbg).outWidth;
		
		int w = (scwidth - bgwidth) / 2;
		Logger.p("padding : " + w);
		bookRootView.setPadding(w, 0, w, 0);
		
		// A count above one marks a series; exactly one marks a single book.
		int mEBookCount = mDb.getEBooksByTotalBookNo(ebook.getTotal_book_no()).size();
		
		mNewImg = (ImageView) bookView.findViewById(R.id.book_label_new);
		// setBookState acts only when the count is exactly one.
		setBookState(ebook.getLast_page(),mEBookCount);
		
		setImage(ebook.getCover_img());
		check = (ToggleButton) bookRootView.findViewById(R.id.book_tb_select);
		download = (ToggleButton) bookView
				.findViewById(R.id.book_tb_download);

		TextView series = (TextView) findViewById(R.id.book_label_series);
		TextView downloadSeries = (TextView) findViewById(R.id.book_tv_download_series);
		
		downloadProgress = (ProgressBar) bookView
				.findViewById(R.id.book_pb_download);
		
		if (mEBookCount > 1) { // 시리즈가 있는 경우 다운로드버튼은 안보여야 한다.
			// A series with download state 0 hides both download controls; any other state keeps
			// downloadSeries INVISIBLE so it still takes space, and registers the progress
			// callback.
			if (ebook.getDownload_state() == 0) {
				download.setVisibility(View.GONE);
				downloadProgress.setVisibility(View.GONE);
				
				series.setVisibility(View.VISIBLE);
				downloadSeries.setVisibility(View.GONE);
			} else{	
				series.setVisibility(View.VISIBLE);
				downloadSeries.setVisibility(View.INVISIBLE);
				
				download.setVisibility(View.GONE);
				setImgProgress();
			}
		}
		else{
			series.setVisibility(View.GONE);
			// An expired book keeps the controls as inflated; otherwise state 3 shows progress
			// only, state 2 shows the toggle checked with btn_thumdown, state 1 shows the toggle
			// with indeterminate progress, and state 0 hides both.
			if (!setBookStatus(ebook.getBook_status(),ebook.getBook_enddate())) {
				if (ebook.getDownload_state() == 3) {
					download.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
				} else if (ebook.getDownload_state() == 2) {
					download.setVisibility(View.VISIBLE);
					download.setChecked(true);
					download.setBackgroundResource(R.drawable.btn_thumdown);
					downloadProgress.setVisibility(View.GONE);
					setImgProgress();
				} else if (ebook.getDownload_state() == 1) {
					download.setVisibility(View.VISIBLE);
					downloadProgress.setVisibility(View.VISIBLE);
					downloadProgress.setIndeterminate(true);
					setImgProgress();
				} else if (ebook.getDownload_state() == 0) {
					download.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.GONE);
				}
			}
		}


		// The series label shows the publisher, whatever its visibility.
		series.setText(ebook.getBook_publisher());
		
		bookView.setLayoutParams(param);
	}
	/**
	 * Scans the application queue and removes only the first entry whose book number equals
	 * bookNo, returning it, or null if none matches.
	 */
	public EBook deleteDownloadQueueByBookNO(Context mContext, String bookNo) {
		EBook completedEBook = null;

		BoysGardenApplication app = (BoysGardenApplication) mContext
				.getApplicationContext();

		ArrayList<EBook> queue = app.getDownloadQueue();
		

		Logger.p("DownloadReceiver", null, "deleteDownloadQueueByID1 ->" + bookNo);
		for (int i = 0; i < queue.size(); i++) {
			if (queue.get(i).getBook_no().equals(bookNo)) {
				Logger.p("DownloadReceiver", null, "deleteDownloadQueueByID2 ->" + queue.get(i).getDownloadid());
				completedEBook = queue.get(i);
				app.removeDownloadQueue(i);
				break;
			}
		}
		
		return completedEBook;
	}

	/**
	 * The index tag lets the shared listener tell cells apart; long clicks go to the hosting
	 * activity.
	 */
	public void setEditOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener,
			int index) {
		check.setOnCheckedChangeListener(listener);
		check.setOnLongClickListener((BookShelfActivity) mContext);
		check.setTag(index);
	}

	public void setDownOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		download.setOnCheckedChangeListener(listener);
	}

	/**
	 * An empty or null title hides the whole cell rather than just the label.
	 */
	public void setTitle(String item) {
		if (!TextUtils.isEmpty(item)) {
			bookRootView.setVisibility(View.VISIBLE);
			TextView itemNameTxt = (TextView) bookView
					.findViewById(R.id.book_temp);
			itemNameTxt.setText(item);
		} else
			bookRootView.setVisibility(View.GONE);
	}

	/**
	 * Does nothing for an empty or null URL. The cover is sized to the thum_bookbg bitmap's
	 * dimensions. It loads from AQuery's cached file when one exists, and otherwise fetches the
	 * URL with memory and file caching on, at the book_bg_width target width.
	 */
	public void setImage(String coverurl) {

		 if (!TextUtils.isEmpty(coverurl)) {
			 FrameLayout.LayoutParams layoutParam =
			  new FrameLayout.LayoutParams(EbookUtil.getBitmapSize(mContext,
			 R.drawable.thum_bookbg).outWidth,EbookUtil.getBitmapSize(
			 mContext,R.drawable.thum_bookbg).outHeight);
			  
			  ImageView bookImg = (ImageView) bookView.findViewById(R.id.book);
			  	bookImg.setPadding(0, 0, 8, 0);
				bookImg.setScaleType(ImageView.ScaleType.FIT_XY);
			  	bookImg.setLayoutParams(layoutParam);
				File file = mAq.getCachedFile(coverurl);
				

				Logger.p("file : " + (file == null));
	
				if (file != null) {
					 mAq.id(bookImg).image(file, (int) getResources()
								.getDimension(R.dimen.book_bg_width));
				} else  
				mAq.id(bookImg).image(coverurl, true, true,(int)getResources().getDimension(R.dimen.book_bg_width),  LayoutParams.WRAP_CONTENT);
		 }
	}

	/**
	 * True only when status is "B" and EbookUtil reports endDate expired; status must be non-null.
	 */
	private boolean setBookStatus(String status, String endDate) {
		boolean isExpired = false;
		
		if (status.equals("B") && EbookUtil.isExpired(endDate)) {
			TextView temp = (TextView) bookView.findViewById(R.id.book_temp);
			temp.setVisibility(View.VISIBLE);
			isExpired = true;
			
		}
		
		return isExpired;
	}
	/**
	 * Single books only: lastPage -1 shows the new label and any other value hides it; series
	 * cells are left unchanged.
	 */
	public void setBookState(int lastPage,int mEBookCount){

		if (mEBookCount == 1) {
			if (lastPage != -1)
			mNewImg.setVisibility(ImageView.GONE);
		  else
			mNewImg.setVisibility(ImageView.VISIBLE);
		}
	}
	
	/**
	 * Registers the progress and completion callbacks on the activity.
	 */
	public void setImgProgress() {

		Logger.p("BookView", null, "setImgProgress()");
	
		BookShelfActivity activity = ((BookShelfActivity) mContext);

		activity.setOnImgDownloadProgressChangedListener(new BookShelfActivity.ImageDownloadImpl.OnImgDownloadProgressChangedListener() {

			@Override
			public void onImgDownloadProgressChanged(RelativeLayout pagelayout, EBook ebook,Object currentSize, Object totalSize) {
				if(mProgressData != ebook.getBook_no())
					mEbooks = mDb.getEBooksByTotalBookNo(ebook.getTotal_book_no());
				
				String bookno = "";
				
				// A series reports progress on its first book's cell, and mProgressData records
				// which series book is downloading.
				if(mEbooks.size() > 1){
					mProgressData = ebook.getBook_no();
					bookno = mEbooks.get(0).getBook_no();
				}
				else{
					bookno = ebook.getBook_no();
					mProgressData = "";
				}
				

				BookView view = (BookView) pagelayout.findViewWithTag("book" + bookno);
				ProgressBar downloadProgress = (ProgressBar) view
						.findViewById(R.id.book_pb_download);
				TextView downloadSeries = (TextView) view
						.findViewById(R.id.book_tv_download_series);
				ToggleButton download = (ToggleButton) view
						.findViewById(R.id.book_tb_download);
	
				{
					Logger.p("3over" + mEbooks.size());
					// A series cell shows only the "downloading" text and no numeric progress.
					if (mEbooks.size() > 1)
					{
						download.setVisibility(View.GONE);
						downloadProgress.setVisibility(View.GONE);
						
						downloadSeries.setText(mContext.getString(R.string.common_download_ing));
						downloadSeries.setVisibility(View.VISIBLE);
						
						Logger.p("1over" + mEbooks.size());
					}
					else
					{
						// The first numeric report leaves the indeterminate mode that state 1 set.
						if (downloadProgress.getIndeterminateDrawable().isVisible()) {
							downloadProgress.setIndeterminate(false);
						}
						// Sizes arrive as Object and are cast to Long and then int, so a non-Long
						// value fails the cast; max and progress share units, so the bar shows
						// their ratio.
						downloadProgress
						.setMax((int) ((Long) totalSize / 1));
						downloadProgress
								.setProgress((int) ((Long) currentSize / 1));
						
						Logger.p("1else" + mEbooks.size());
					}
				}
			}

			@Override
			public void onDownloadCompleted(RelativeLayout pagelayout,
					final EBook ebook,
					HttpDownloaderImpl.DownloadFileCompleted done) {
				Logger.p("onDownloadCompleted");
				
				String bookno = "";
				
				// The same lookup as the progress callback picks the cell: the first series book,
				// or the book itself.
				ArrayList<EBook> books = mDb.getEBooksByTotalBookNo(ebook.getTotal_book_no());
				if(books.size() > 1)
					bookno = books.get(0).getBook_no();
				else
					bookno = ebook.getBook_no();
					
				BookView view = (BookView) pagelayout.findViewWithTag("book" + bookno);
				ProgressBar downloadProgress = (ProgressBar) view
						.findViewById(R.id.book_pb_download);
				ToggleButton download = (ToggleButton) view
						.findViewById(R.id.book_tb_download);
				TextView downloadSeries = (TextView) view
						.findViewById(R.id.book_tv_download_series);
				
				EveryBookDatabase db = new EveryBookDatabase(getContext());
				
				// A null exception means the download succeeded.
				if (done.exception == null) {
					Logger.p("onDownloadCompleted mEBook : " + (ebook == null));
					
					// The book leaves the queue before its size is read below, so
					// nDownloadQueueCount counts only the remaining books.
					deleteDownloadQueueByBookNO(getContext(), ebook.getBook_no());
					
					String filename = "";
					// The filename is the text after the last '/': ".../a/b.pdf" gives "b.pdf",
					// and with no '/' lastIndexOf returns -1, so the whole string is kept.
					int s = ebook.getBook_file().lastIndexOf("/");
					filename = ebook.getBook_file().substring(s + 1,
							ebook.getBook_file().length());
				
					// State 0 marks a finished download.
					db.updateDownloadState(ebook.getBook_no(), 0);

					// An "E" book is stored under downloads/ and shows no notification.
					if (ebook.getFile_type().equals("E")) {
						db.updateFilePath(ebook.getBook_no(), Common.getContentHomeDir()
								+ "/downloads/" + filename);
						download.setVisibility(View.GONE);
					} else {

						// A "P" book's path is the file under books/<bookNo>/; any other non-"E"
						// type stores the directory books/<bookNo>.
						if (ebook.getFile_type().equals("P"))
							db.updateFilePath(
									ebook.getBook_no(),
									Common.getContentHomeDir() + "/books/"
											+ ebook.getBook_no() + "/"
											+ filename);
						else
							db.updateFilePath(ebook.getBook_no(),
									Common.getContentHomeDir() + "/books/"
											+ ebook.getBook_no());

						if(ebook != null)
					  		showNotification(mContext, ebook, true);
						download.setVisibility(View.GONE);
						downloadSeries.setVisibility(View.GONE);
						downloadProgress.setVisibility(View.GONE);
					}
					int nDownloadQueueCount = mApplication.getDownloadQueue().size();
					Logger.p(
							"DONE", null, "nDownloadQueueCount ->"
									+ nDownloadQueueCount + "/"
									+ HttpDownloader.isAllStop);
					// With isAllStop set, every queued book is reset to state 2, the queue is
					// cleared, download mode is turned off, and the method returns without
					// starting another download.
					if (HttpDownloader.isAllStop) {
						
						for (int i = 0; i < mApplication.getDownloadQueue()
								.size(); i++) {
							EBook book = db
									.getEBookByBookNo(mApplication
											.getDownloadQueue().get(i)
											.getBook_no());
							db.updateDownloadState(book.getBook_no(), 2);
						}

						mApplication.removeAllDownloadQueue();
						BookShelfActivity.isDownloadMode = false;
						return;
					}
					else
					{
						// Otherwise the head of the queue starts next, or download mode ends when
						// the queue is empty.
						if (nDownloadQueueCount > 0) {
							nextDownloadEnqueue(mContext);
						} else {
							BookShelfActivity.isDownloadMode = false;
						}
					}
				} else {
					// The failure notification is skipped only when the exception message is
					// exactly "stop"; a null message still notifies.
					if (ebook != null && !"stop".equals(done.exception.getMessage()))
						showNotification(mContext, ebook, false);
					// A failed book goes back to state 2, and its toggle is shown checked and
					// ready to retry.
					db.updateDownloadState(ebook.getBook_no(), 2);
					
					download.setVisibility(View.VISIBLE);
					download.setChecked(true);
					download.setBackgroundResource(R.drawable.btn_thumdown);
					downloadProgress.setVisibility(View.GONE);
						
					int nDownloadQueueCount = mApplication
							.getDownloadQueue().size();
					
					Logger.p("STOP", null,
							"nDownloadQueueCount ->" + nDownloadQueueCount + "/"
									+ HttpDownloader.isAllStop + "/"+done.exception.getMessage());
					
					if (HttpDownloader.isAllStop) {						
						for (int i = 0; i < mApplication.getDownloadQueue()
								.size(); i++) {
							EBook book = db
									.getEBookByBookNo(mApplication
											.getDownloadQueue().get(i)
											.getBook_no());
							db.updateDownloadState(book.getBook_no(), 2);
						}

						mApplication.removeAllDownloadQueue();
						BookShelfActivity.isDownloadMode = false;
						return;
					} else {
						download.setVisibility(View.VISIBLE);
						downloadSeries.setVisibility(View.GONE);
						downloadProgress.setVisibility(View.GONE);
						if (nDownloadQueueCount > 0) {

							// A failure other than "stop" while books are queued abandons the
							// whole queue, exactly as isAllStop does; only a "stop" moves on to
							// the next book.
							if (!"stop".equals(done.exception.getMessage())) {
								for (int i = 0; i < mApplication.getDownloadQueue()
										.size(); i++) {
									EBook book = db
											.getEBookByBookNo(mApplication
													.getDownloadQueue().get(i)
													.getBook_no());
									db.updateDownloadState(book.getBook_no(), 2);
								}

								mApplication.removeAllDownloadQueue();
								BookShelfActivity.isDownloadMode = false;
								return;
							}

							Logger.p("stop click !!!");
							nextDownloadEnqueue(mContext);
						} else {
							BookShelfActivity.isDownloadMode = false;
						}
					}
				}
			}
		});
	}

	/**
	 * Always posts with id 0, so each notification replaces the previous one; tapping it opens
	 * BookShelfActivity, and it cancels itself.
	 */
	private void showNotification(Context context, EBook completeBook,
			boolean isSuccess) {

		NotificationManager mNm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pi = PendingIntent.getActivity(context, 0,
				new Intent(context, BookShelfActivity.class), 0);

		String msg = "";
		if (isSuccess)
			msg = context.getString(R.string.common_download_complete);
		else
			msg = context.getString(R.string.common_download_fail);

		// build notification
		Notification mNoti = new NotificationCompat.Builder(context)
				.setContentTitle(completeBook.getBook_name())
				.setTicker(completeBook.getBook_name() + " " + msg)
				.setContentText(completeBook.getBook_name() + " " + msg)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher))
				.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
				.setContentIntent(pi).build();

		// Issue the notification with the notification manager.
		mNm.notify(0, mNoti);
	}


	/**
	 * Starts the head of the application queue through the activity; the queue must be non-empty,
	 * since get(0) throws otherwise, and callers check the count first.
	 */
	private void nextDownloadEnqueue(Context context) {

		BoysGardenApplication app = (BoysGardenApplication) context
				.getApplicationContext();

		EBook downloadBook = app.getDownloadQueue().get(0);
		
		BookShelfActivity activity = ((BookShelfActivity) mContext);
		activity.downloadStartToImg(downloadBook);
		
	}

	/**
	 * Makes the activity's shelf adapter redraw every cell.
	 */
	public void leftInvalidate() {
		((BookShelfActivity) mContext).mSlideBookShelf_Adapter
		.notifyDataSetChanged();
	}
}
