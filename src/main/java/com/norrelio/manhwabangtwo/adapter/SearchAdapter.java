/*
 * Binds a list of EBook records to search-result rows on the bookshelf screen and runs each row's
 * download controls. getView fills in the cover, title, publisher, badges and the pause/resume
 * toggle. It tags each row "search" plus the book number so later callbacks can find that row
 * through the parent, and it attaches click and delete handlers that call into BookShelfActivity.
 * The same getView registers a download listener on the activity. Its completion handler updates
 * the stored state and file path, removes the book from the application's download queue, and then
 * either starts the queue head or pauses everything. Edit mode, the book list and three row-view
 * fields are adapter state that these paths share.
 */
package com.norrelio.manhwabangtwo.adapter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.norrelio.manhwabangtwo.CApp;
import com.norrelio.manhwabangtwo.ComicViewerActivity;
import com.norrelio.manhwabangtwo.R;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.manager.HttpDownloader;
import com.norrelio.manhwabangtwo.manager.HttpDownloaderImpl;
import com.norrelio.manhwabangtwo.network.URLProvider;
import com.norrelio.manhwabangtwo.util.ApplicationPreference;
import com.norrelio.manhwabangtwo.util.Common;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * The adapter is also the listener for every row's download toggle. The toggle's own tag holds the
 * row position, and its parent's tag holds the book number.
 */
public class SearchAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<EBook> mData;
    private EveryBookDatabase mDb;
    private BoysGardenApplication mApplication;
    /**
     * True while rows show their delete buttons. changeEditMode flips it, and the delete dialog
     * forces it to false when one book or fewer is left.
     */
    private boolean isEditMode = false;
    private AQuery mAq;
    /**
     * Read once from the static CApp field when the adapter is built. The row click uses it for
     * the network check, the coin deduction and the ad banner.
     */
    private BookShelfActivity mshelf = CApp.m_pActivityBookShelf;

    /**
     * These three are written only by onDownloadCompleted, from the row of the finished book. A
     * null mDownload marks that the row was not found, and the other two then keep their earlier
     * values.
     */
    private ProgressBar mDownloadProgress = null;
    private TextView mDownloadSeries = null;
    private ToggleButton mDownload = null;

    /**
     * The context must be an Activity, or the cast on the last line throws. The delete, click and
     * download paths go further and cast it to BookShelfActivity.
     */
    public SearchAdapter(Context con, ArrayList<EBook> ebooks) {
        mContext = con;
        mData = ebooks;
        mInflater = LayoutInflater.from(con);
        mDb = new EveryBookDatabase(mContext);
        mAq = new AQuery(mContext);
        mApplication = (BoysGardenApplication) ((Activity) mContext).getApplication();
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * The id is simply the position, so an id moves with its row when books are removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean isEdditMode() {
        return isEditMode;
    }

    /**
     * Does nothing on an empty list. Otherwise it flips edit mode and then replaces the whole list
     * with what the database returns for the first book's total book number. When that number is
     * empty, the current list is kept.
     */
    public void changeEditMode() {
        if (mData.size() > 0) {
            if (isEditMode) {
                isEditMode = false;
            } else {
                isEditMode = true;
            }

            if (!TextUtils.isEmpty(mData.get(0).getTotal_book_no())) {
                mData = mDb.getEBooksByTotalBookNo(mData.get(0).getTotal_book_no());
            }

            // Redraws every row, so delete buttons appear or vanish to match the new mode.
            notifyDataSetInvalidated();
        }
    }

    /**
     * A last page of -1 shows the "new" label. Any other value, 0 included, hides it.
     */
    public void setBookState(ImageView img, int lastpage) {
        if (lastpage != -1) {
            img.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the book_temp label and returns true only when the status is "B" and the end date has
     * expired. Every other case hides the label and returns false.
     */
    private boolean setBookStatus(View v, String status, String enddate) {

        boolean isEnd = false;
        if (status.equals("B") && EbookUtil.isExpired(enddate)) {
            TextView temp = (TextView) v.findViewById(R.id.book_temp);
            temp.setVisibility(View.VISIBLE);
            isEnd = true;
        } else {
            TextView temp = (TextView) v.findViewById(R.id.book_temp);
            temp.setVisibility(View.GONE);
        }

        return isEnd;
    }

    /**
     * Recycled views are reused as they are, so every control whose look depends on the book has
     * to be set on each call, not only when the row is inflated.
     */
    @SuppressWarnings("deprecation")
    public View getView(final int position, View v, final ViewGroup parent) {

        if (v == null) {
            v = mInflater.inflate(R.layout.item_search, null);
        }
        FrameLayout searchlayout = (FrameLayout) v.findViewById(R.id.search_layout_book);
        // This tag, e.g. "search123", is how the click handler, the download callbacks and the
        // toggle find this row again via findViewWithTag. onCheckedChanged strips "search" to get
        // back "123".
        searchlayout.setTag("search" + mData.get(position).getBook_no());

        ImageView del = (ImageView) v.findViewById(R.id.search_btn_remove);
        // The progress strip is as wide as the thum_bookbg drawable and 10 px high. It sits at the
        // bottom with a 10 px bottom margin.
        FrameLayout.LayoutParams progressParam = new FrameLayout.LayoutParams(EbookUtil.getBitmapSize(mContext,
                R.drawable.thum_bookbg).outWidth, 10);
        progressParam.setMargins(0, 0, 0, 10);
        progressParam.gravity = Gravity.BOTTOM;

        ProgressBar downloadProgress = (ProgressBar) v.findViewById(R.id.search_pb_download);
        downloadProgress.setPadding(10, 0, 20, 0);
        downloadProgress.setLayoutParams(progressParam);
        ToggleButton download = (ToggleButton) v.findViewById(R.id.search_tb_download);

        // onCheckedChanged parses this tag back into an int to index mData, so it must stay in
        // step with the list.
        download.setTag(position);

        downloadProgress.setIndeterminate(true);
        // A recycled row may show another book's paused toggle: it is reset quietly first.
        download.setOnCheckedChangeListener(null);
        download.setChecked(false);
        download.setBackgroundResource(R.drawable.btn_thumstop);
        download.setOnCheckedChangeListener(this);

        ImageView newImg = (ImageView) v.findViewById(R.id.search_label_new);
        setBookState(newImg, mData.get(position).getLast_page());
        // For an expired "B" book, setBookStatus returns true and the download controls are hidden.
        if (setBookStatus(searchlayout, mData.get(position).getBook_status(), mData.get(position).getBook_enddate()) ) {
            download.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
        } else {
            // A book already recorded as completed hides both controls whatever its download
            // state. So each later branch is reached only for a book not yet completed.
            if (mDb.isAlreadyDownloadCompleted(mData.get(position).getBook_no())) {
                Logger.p("down10");
                download.setVisibility(View.GONE);
                downloadProgress.setIndeterminate(false);
                downloadProgress.setVisibility(View.GONE);
            } else if (mData.get(position).getDownload_state() == 3 && mDb.isAlreadyDownloadCompleted(mData.get(position).getBook_no())) {
                Logger.p("down3-1");
                download.setVisibility(View.GONE);
                downloadProgress.setIndeterminate(false);
                downloadProgress.setVisibility(View.GONE);
            } else if (mData.get(position).getDownload_state() == 3) {
                Logger.p("down3");
                download.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
            } else if (mData.get(position).getDownload_state() == 2 && mDb.isAlreadyDownloadCompleted(mData.get(position).getBook_no())) {
                Logger.p("down2-1");
                download.setVisibility(View.GONE);
                downloadProgress.setIndeterminate(false);
                downloadProgress.setVisibility(View.GONE);
            } else if (mData.get(position).getDownload_state() == 2) {
                // 일시 중지된 다운로드
                Logger.p("down2");
                download.setVisibility(View.VISIBLE);
                download.setChecked(true);
                download.setBackgroundResource(R.drawable.btn_thumdown);
                downloadProgress.setIndeterminate(false);
                downloadProgress.setVisibility(View.GONE);
            } else if (mData.get(position).getDownload_state() == 1 && mDb.isAlreadyDownloadCompleted(mData.get(position).getBook_no())) {
                Logger.p("down1-1");
                download.setVisibility(View.GONE);
                downloadProgress.setIndeterminate(false);
                downloadProgress.setVisibility(View.GONE);
            } else if (mData.get(position).getDownload_state() == 1) {
                // 다운로드중
                Logger.p("down1");
                download.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
            } else if (mData.get(position).getDownload_state() == 0) {
                Logger.p("down0");
                download.setVisibility(View.GONE);
                downloadProgress.setIndeterminate(false);
                downloadProgress.setVisibility(View.GONE);
            }
        }

        if (isEditMode) {
            del.setVisibility(View.VISIBLE);

        } else {
            del.setVisibility(View.GONE);
        }

        // After confirmation, the activity deletes the book and the row leaves mData. If more than
        // one book remains, changeEditMode turns edit mode off and reloads the list. Otherwise
        // edit mode is cleared and the activity goes back.
        del.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                EbookUtil.createDialog(mContext, mContext.getString(R.string.dialog_contents_bookdel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                ((BookShelfActivity) mContext).delBook(mData.get(position), true, true);
                                // position is the value captured when this row was bound. Removing
                                // it shifts every later row down by one until the list is redrawn.
                                mData.remove(position);
                                if (mData.size() > 1) {
                                    notifyDataSetChanged();
                                    changeEditMode();
                                } else {
                                    isEditMode = false;
                                    ((BookShelfActivity) mContext).onBackPressed();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
            }
        });

        // The cover is sized to the thum_bookbg drawable. A file already in the AQuery cache is
        // loaded directly; otherwise the URL is fetched with both cache flags on, targeting the
        // book_bg_width width.
        if (mData.get(position).getCover_img() != null && !TextUtils.isEmpty(mData.get(position).getCover_img())) {

            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(EbookUtil.getBitmapSize(mContext,
                    R.drawable.thum_bookbg).outWidth, EbookUtil.getBitmapSize(mContext, R.drawable.thum_bookbg).outHeight);

            ImageView cover = (ImageView) v.findViewById(R.id.book);
            cover.setPadding(0, 0, 8, 0);
            cover.setScaleType(ImageView.ScaleType.FIT_XY);
            cover.setLayoutParams(layoutParam);

            File file = mAq.getCachedFile(mData.get(position).getCover_img());

            Logger.p("file : " + (file == null));

            if (file != null) {
                mAq.id(cover).image(file, (int) mContext.getResources().getDimension(R.dimen.book_bg_width));
            } else {
                mAq.id(cover).image(mData.get(position).getCover_img(), true, true,
                        (int) mContext.getResources().getDimension(R.dimen.book_bg_width), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }

        }

        TextView title = (TextView) v.findViewById(R.id.search_tv_title);
        // An empty name leaves whatever title a recycled row showed. An empty publisher, by
        // contrast, is cleared to "".
        if (mData.get(position).getBook_name() != null && !TextUtils.isEmpty(mData.get(position).getBook_name())) {
            title.setText(mData.get(position).getBook_name());
        }

        TextView publisher = (TextView) v.findViewById(R.id.search_tv_publisher);
        if (mData.get(position).getBook_publisher() != null && !TextUtils.isEmpty(mData.get(position).getBook_publisher())) {
            publisher.setText(mData.get(position).getBook_publisher());
        } else {
            publisher.setText("");
        }

        // 클릭으로 책보기
        v.setOnClickListener(new View.OnClickListener() {

            // Reads the book fresh from the database, so the check uses the stored state, not the
            // in-memory row. Nothing happens in edit mode, for a state other than 0, or when
            // offline. With fewer than one coin an ad banner is shown; otherwise one coin is spent
            // before the book is opened.
            public void onClick(View v) {
                EBook ebook = mDb.getEBookByBookNo(mData.get(position).getBook_no());

                if (!isEditMode && ebook.getDownload_state() == 0) {
                    if (EbookUtil.isNetworkConnected(mshelf)) {
                        if (mDb.selectUsercoin() < 1) {
                            mshelf.adbanner(mshelf);
                        } else {
                            mshelf.MinusUsercoin(1);
                            // Only books whose file type is not "P" get a wait dialog here.
                            if (!ebook.getFile_type().equals("P")) {
                                EbookUtil.createWaitDialog(mContext, mContext.getString(R.string.common_wait), false);
                            }
                            Logger.p(ebook.getBook_status() + " / " + ebook.getBook_enddate());
                            // An expired "B" book goes to the activity's expired-book request
                            // instead of the viewer. The user number and phone key are passed as
                            // empty strings when the user is not logged in.
                            if (ebook.getBook_status().equals("B") && EbookUtil.isExpired(ebook.getBook_enddate())) {
                                String userNo = "";
                                String appkey = "";
                                if (ApplicationPreference.getInstance().getPrefLoginState()) {
                                    userNo = ApplicationPreference.getInstance().getPrefAccountUserNo();
                                    appkey = EbookUtil.GetPhoneIdentification(mContext);
                                }
                                String urlString = String.format(URLProvider.SERVER + "/dummy.php", ebook.getBook_no(), userNo, appkey);
                                ((BookShelfActivity) mContext).sExpiredBook(urlString);
                                EbookUtil.createWaitDialog(mContext, mContext.getString(R.string.common_wait), true);
                            } else {
                                // Opening needs a stored file path. The "new" label is hidden on
                                // the live row, and this book is saved as the recent one.
                                if (!TextUtils.isEmpty(ebook.getEbook_filepath())) {
                                    FrameLayout view = (FrameLayout) parent.findViewWithTag("search" + mData.get(position).getBook_no());
                                    ImageView newImg = (ImageView) view.findViewById(R.id.search_label_new);
                                    newImg.setVisibility(View.GONE);
                                    Logger.p("file path ====> " + ebook.getEbook_filepath());
                                    ApplicationPreference.getInstance().setPrefRecentEbookNo(mData.get(position).getBook_no());
                                    Intent intent = null;

                                    // Only file type "I" produces an intent, so the other types
                                    // open no activity from here.
                                    if (!mData.get(position).getFile_type().equals("E") && mData.get(position).getFile_type().equals("I")) {
                                        intent = new Intent(mContext, ComicViewerActivity.class);
                                        intent.putExtra("ebook_no", mData.get(position).getBook_no());
                                    }

                                    if (intent != null)
                                        ((Activity) mContext).startActivityForResult(intent, 1);

                                }
                            }

                        }
                    }
                }
            }
        });

        ((BookShelfActivity) mContext).setOnImgDownloadProgressChangedListener(new BookShelfActivity.ImageDownloadImpl.OnImgDownloadProgressChangedListener() {

            // Registered again on every getView call. Both callbacks find the affected row by its
            // tag through parent, so they work whichever row registered them, and they leave the
            // views alone when that row is off screen.
            @Override
            public void onImgDownloadProgressChanged(RelativeLayout root, EBook mEBook, Object progress, Object total) {

                FrameLayout view = (FrameLayout) parent.findViewWithTag("search" + mEBook.getBook_no());
                if (view != null) {
                    ProgressBar downloadProgress = (ProgressBar) view.findViewById(R.id.search_pb_download);
                    ToggleButton download = (ToggleButton) view.findViewById(R.id.search_tb_download);
                    if (downloadProgress.getVisibility() == View.GONE) {
                        downloadProgress.setVisibility(View.VISIBLE);
                    }
                    download.setVisibility(View.VISIBLE);

                    // The first progress event switches the bar from spinning to determinate.
                    if (downloadProgress.getIndeterminateDrawable().isVisible()) {
                        downloadProgress.setIndeterminate(false);
                    }
                    // Progress and total arrive as Long objects and are narrowed to int for the
                    // bar. For example, 512 of 2048 fills a quarter of it.
                    downloadProgress.setMax((int) ((Long) total / 1));
                    downloadProgress.setProgress((int) (((Long) progress).longValue() / 1));
                }
            }

            // A null event exception means success. In either case, if HttpDownloader.isAllStop is
            // set, every queued book is marked 2 in the database, the queue is emptied and
            // download mode ends. Otherwise success starts the queue head if any book remains,
            // while failure does so only for a "stop" message.
            @Override
            public void onDownloadCompleted(RelativeLayout root, EBook mEBook, HttpDownloaderImpl.DownloadFileCompleted event) {

                String filename = "";

                Logger.p("onDownloadCompleted");
                FrameLayout view = (FrameLayout) parent.findViewWithTag("search" + mEBook.getBook_no());
                // When the row is scrolled off, view is null and no row's views are touched.
                if (view != null) {
                    mDownloadProgress = (ProgressBar) view.findViewById(R.id.search_pb_download);
                    mDownload = (ToggleButton) view.findViewById(R.id.search_tb_download);
                    mDownloadSeries = (TextView) view.findViewById(R.id.search_tv_download_series);
                } else {
                    mDownload = null;
                }

                if (event.exception == null) {
                    Logger.p("onDownloadCompleted mEBook : " + (mEBook == null));
                    deleteDownloadQueueByBookNO(mContext, mEBook.getBook_no());

                    // The file name is everything after the last "/". "x/y/c.zip" gives "c.zip",
                    // and a path with no "/" gives index -1 and so the whole string.
                    int nameIndex = mEBook.getBook_file().lastIndexOf("/");
                    filename = mEBook.getBook_file().substring(nameIndex + 1, mEBook.getBook_file().length());

                    // 다운로드 성공시 state값 0으로 업데이트
                    mDb.updateDownloadState(mEBook.getBook_no(), 0);
                    if (mEBook.getFile_type().equals("E")) {
                        mDb.updateFilePath(mEBook.getBook_no(), Common.getContentHomeDir() + "/downloads/" + filename);

                        if (mDownload != null) {
                            mDownload.setVisibility(View.GONE);
                        }
                    } else {
                        if (mEBook.getFile_type().equals("P")) {
                            mDb.updateFilePath(mEBook.getBook_no(), Common.getContentHomeDir() + "/books/" + mEBook.getBook_no() + "/" + filename);
                        } else {
                            mDb.updateFilePath(mEBook.getBook_no(), Common.getContentHomeDir() + "/books/" + mEBook.getBook_no());
                        }
                        if (mEBook != null) {
                            showNotification(mContext, mEBook);
                        }

                        // A non-null mDownload means the row was on screen; the other two fields
                        // were taken from that same row.
                        if (mDownload != null) {
                            mDownload.setVisibility(View.GONE);
                            mDownloadSeries.setVisibility(View.GONE);
                            mDownloadProgress.setVisibility(View.GONE);
                        }
                    }
                    // The finished book was removed from the queue above, so this count covers
                    // only books still waiting.
                    int nDownloadQueueCount = mApplication.getDownloadQueue().size();
                    Logger.p("DONE", null, "nDownloadQueueCount ->" + nDownloadQueueCount + "/" + HttpDownloader.isAllStop);

                    if (HttpDownloader.isAllStop) {
                        for (int x = 0; x < mApplication.getDownloadQueue().size(); x++) {
                            EBook mItem = mDb.getEBookByBookNo(mApplication.getDownloadQueue().get(x).getBook_no());
                            mDb.updateDownloadState(mItem.getBook_no(), 2);// 일시중지
                        }
                        mApplication.removeAllDownloadQueue();
                        BookShelfActivity.isDownloadMode = false;
                    } else {
                        if (nDownloadQueueCount > 0) {
                            nextDownloadEnqueue(mContext);
                        } else {
                            BookShelfActivity.isDownloadMode = false;
                        }
                    }
                } else {
                    // On this failure path the failed book is not removed from the queue.
                    int nDownloadQueueCount = mApplication.getDownloadQueue().size();
                    Logger.p("STOP", null,
                            "nDownloadQueueCount ->" + nDownloadQueueCount + "/" + HttpDownloader.isAllStop + "/" + event.exception.getMessage());
                    if (HttpDownloader.isAllStop) {
                        for (int x = 0; x < mApplication.getDownloadQueue().size(); x++) {
                            EBook mItem = mDb.getEBookByBookNo(mApplication.getDownloadQueue().get(x).getBook_no());
                            mDb.updateDownloadState(mItem.getBook_no(), 2);// 일시중지
                        }
                        mApplication.removeAllDownloadQueue();
                        BookShelfActivity.isDownloadMode = false;
                    } else {
                        // The row's toggle is shown again without a progress bar, so the user can
                        // restart this book.
                        if (mDownload != null) {
                            mDownload.setVisibility(View.VISIBLE);
                            mDownloadSeries.setVisibility(View.GONE);
                            mDownloadProgress.setVisibility(View.GONE);
                        }

                        if (nDownloadQueueCount > 0) {
                            // If the exception's message is exactly "stop", the queue continues
                            // with its head. Any other message pauses every queued book and ends
                            // download mode.
                            if (!"stop".equals(event.exception.getMessage())) {
                                for (int x = 0; x < mApplication.getDownloadQueue().size(); x++) {
                                    EBook mItem = mDb.getEBookByBookNo(mApplication.getDownloadQueue().get(x).getBook_no());
                                    mDb.updateDownloadState(mItem.getBook_no(), 2);// 일시중지
                                }
                                mApplication.removeAllDownloadQueue();
                                BookShelfActivity.isDownloadMode = false;
                            } else {
                                Logger.p("stop click !!!");
                                nextDownloadEnqueue(mContext);
                            }
                        } else {
                            BookShelfActivity.isDownloadMode = false;
                        }
                    }
                }
            }
        });

        return v;
    }

    /**
     * Scans the application's shared queue and removes only the first book with this number. It
     * returns that book, or null when none matches.
     */
    public EBook deleteDownloadQueueByBookNO(Context context, String book_no) {
        BoysGardenApplication application = (BoysGardenApplication) context.getApplicationContext();
        ArrayList<EBook> ebooks = application.getDownloadQueue();
        EBook mEBook = null;

        Logger.p("DownloadReceiver", null, "deleteDownloadQueueByID1 ->" + book_no);
        for (int i = 0; i < ebooks.size(); i++) {
            if (ebooks.get(i).getBook_no().equals(book_no)) {
                Logger.p("DownloadReceiver", null, "deleteDownloadQueueByID2 ->" + ebooks.get(i).getDownloadid());
                mEBook = ebooks.get(i);
                application.removeDownloadQueue(i);
                break;
            }
        }
        return mEBook;
    }

    /**
     * Uses notification id 0, so each new completion replaces the previous notification. Tapping
     * it opens BookShelfActivity and dismisses it.
     */
    private void showNotification(Context context, EBook compliteBook) {
        NotificationManager mNm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, BookShelfActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

        Notification mNoti = new NotificationCompat.Builder(context)
                .setContentTitle(compliteBook.getBook_name())
                .setTicker(compliteBook.getBook_name() + " " + context.getString(R.string.common_download_complete))
                .setContentText(compliteBook.getBook_name() + " " + context.getString(R.string.common_download_complete))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setContentIntent(pi).build();

        mNm.notify(0, mNoti);
    }

    /**
     * Starts the head of the shared queue through the activity. Callers check that the queue is
     * not empty first, since get(0) throws on an empty list.
     */
    private void nextDownloadEnqueue(Context context) {

        EBook mEBook = mApplication.getDownloadQueue().get(0);
        BookShelfActivity activity = (BookShelfActivity) mContext;
        activity.downloadStartToImg(mEBook);
    }

    /**
     * Refreshes the activity's slide bookshelf adapter, not this one.
     */
    public void leftInvalidate() {
        ((BookShelfActivity) mContext).mSlideBookShelf_Adapter.notifyDataSetChanged();
    }

    /**
     * Checked means pause and unchecked means resume. Both paths take the book number from the
     * parent FrameLayout's tag, so the toggle must stay a direct child of that tagged layout.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.search_tb_download:

            FrameLayout view = (FrameLayout) buttonView.getParent();
            ProgressBar downloadProgress = (ProgressBar) view.findViewById(R.id.search_pb_download);
            ToggleButton download = (ToggleButton) view.findViewById(R.id.search_tb_download);
            if (isChecked) {
                download.setBackgroundResource(R.drawable.btn_thumdown);
                downloadProgress.setVisibility(View.GONE);
                // 다운로드 일시중지
                mData.get(Integer.parseInt(buttonView.getTag().toString())).setDownload_state(2);
                ((BookShelfActivity) mContext).downloadStop(((FrameLayout) (buttonView.getParent())).getTag().toString().replace("search", ""));
            } else {
                // 네트워크 확인
                if (EbookUtil.isNetworkConnected(mContext)) {
                    // Resume happens only when online. When offline, the toggle ends unchecked
                    // while its background, progress bar and the download itself stay as they
                    // were.
                    download.setBackgroundResource(R.drawable.btn_thumstop);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setProgress(0);
                    // The book is read fresh from the database before starting. The in-memory row
                    // is marked 1, so a redraw shows the toggle and spinning bar.
                    EBook ebook = mDb.getEBookByBookNo(((FrameLayout) (buttonView.getParent())).getTag().toString().replace("search", ""));
                    mData.get(Integer.parseInt(buttonView.getTag().toString())).setDownload_state(1);
                    ((BookShelfActivity) mContext).downloadStart(ebook);
                }
            }
            break;
        }
    }
}
