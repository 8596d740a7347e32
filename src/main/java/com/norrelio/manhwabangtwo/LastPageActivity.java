/*
 * Offers actions after the last page of a book: next book, back to bookshelf, share or review.
 * onCreate reads the book number and login, builds the buttons, then checkNextBook looks in the
 * local database for the next book of the same series and records its state. onClick turns that
 * state into a result intent for the caller, first requiring at least one coin in the database and
 * deducting one only when the next book is already downloaded and unexpired. Review opens
 * CommonWebViewActivity in review mode.
 */
package com.norrelio.manhwabangtwo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.network.CommonTask;
import com.norrelio.manhwabangtwo.network.RestParam;
import com.norrelio.manhwabangtwo.network.URLProvider;
import com.norrelio.manhwabangtwo.res.CommonResult;
import com.norrelio.manhwabangtwo.util.ApplicationPreference;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.Logger;

public class LastPageActivity extends Activity implements View.OnClickListener {

	/**
	 * Taken from the static field when the activity object is created; onClick calls it for ads
	 * and coin deduction.
	 */
	private BookShelfActivity mshelf = CApp.m_pActivityBookShelf;
	Button mBtNextBook;
	Button mBtBookshelf;
	Button mBtReview;
	Button mBtShare;
	
	LinearLayout mLayoutButtons;
	View mViewBg;
	
	/**
	 * Kept as these values unless the login flag is set in onCreate.
	 */
	private String mUserNo = "100";
	private String mAppKey = "test01";
	private String mEBookNo = null;
	private String mNextEBookNo = null;
	
	/**
	 * -1 matches no state, so tapping next does nothing until checkNextBook assigns a local state.
	 */
	int mNextBookState = -1;
	
	// result
	public static final String RESULT_KEY = "result";
	public static final String RESULT_CURRENT_EBOOK_NO = "current_ebook_no";
	public static final String RESULT_NEXT_EBOOK_NO = "next_ebook_no";
	
	/**
	 * Values put under RESULT_KEY so the caller knows what to do after this screen closes.
	 */
	public static final int RESULT_GO_BOOKSHELF = 4;
	public static final int RESULT_LOAD_NEXTBOOK = 5;
	public static final int RESULT_GO_BOOKSTORE = 6;
	public static final int RESULT_NEED_DOWNLOAD_NEXTBOOK = 7;
	
	// next 버튼 체크시 스테이트 정의 
	public static final int STATE_NEXTBOOK_IN_LOCAL = 0;
	public static final int STATE_NEXTBOOK_IN_SERVER = 1;
	public static final int STATE_NEXTBOOK_NO_EXIST = 2;
	
	public static final int STATE_NEXTBOOK_IN_LOCAL_BUT_NEED_DOWNLOAD = 3;
	public static final int STATE_NEXTBOOK_IN_LOCAL_BUT_EXPIRED = 4;
	
	// intent extra key
	public static final String EXTRA_EBOOK_NO = "ebook_no";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lastpage);
		
		Bundle extra = getIntent().getExtras();
		if(extra != null) {
			mEBookNo = extra.getString(EXTRA_EBOOK_NO);
			Logger.p("LastPageActivity onCreate!! mEBookNo = " + mEBookNo);
		}
		
		ApplicationPreference.init(this);
		if(ApplicationPreference.getInstance().getPrefLoginState()) {
			mUserNo = ApplicationPreference.getInstance().getPrefAccountUserNo();
			mAppKey = EbookUtil.GetPhoneIdentification(this);		
		}
		makeLastPageButtonView();
		
		checkNextBook();
	}

	private void makeLastPageButtonView() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		View mViewBg = findViewById(R.id.view_lastpage_bg);
		// Tapping the background closes the screen without setting a result, so the caller
		// receives RESULT_CANCELED.
		mViewBg.setOnClickListener(this);
		
		mBtNextBook = (Button)findViewById(R.id.bt_lastpage_nextbook);
		mBtBookshelf = (Button)findViewById(R.id.bt_lastpage_bookshelf);
		mBtShare = (Button)findViewById(R.id.bt_lastpage_share);
		mBtReview = (Button)findViewById(R.id.bt_lastpage_review);
		
		mBtNextBook.setOnClickListener(this);
		mBtBookshelf.setOnClickListener(this);
		mBtShare.setOnClickListener(this);
		mBtReview.setOnClickListener(this);
		
	}	

	/**
	 * A book belongs to a series when its total_book_no is non-empty. A next book is looked for
	 * only when array_no is below total_array_no; for example 3 of 5 searches after position 3.
	 * When array_no has reached the total, the state stays -1 and the button is left as the layout
	 * set it.
	 */
	private void checkNextBook() {
		// database에 book_no가 있는지 check
		EveryBookDatabase cdb = new EveryBookDatabase(this);
		EBook eBook =cdb.getEBookByBookNo(mEBookNo); 
		Logger.p("checkNextBook() ebook.getSeriesNo() = " + eBook.getTotal_book_no());
		if(!TextUtils.isEmpty(eBook.getTotal_book_no())) {	// 시리즈에 포함되는 책
			Logger.p("LastPageActivity checkNextBook!! - this content is series!!");

			if(eBook.getTotal_array_no() > eBook.getArray_no()) {	
				EBook nextBook = cdb.findNextBook(eBook.getTotal_book_no(), eBook.getArray_no());
				if(nextBook != null) { 					
					mNextEBookNo = nextBook.getBook_no();
					mBtNextBook.setVisibility(View.VISIBLE);
					
					int downloadState = nextBook.getDownload_state();
					
					// download 완료와 expire 가 안된 것
					if((downloadState == 0) && (!EbookUtil.isExpired(nextBook.getBook_enddate()))) {
						
						mNextBookState = STATE_NEXTBOOK_IN_LOCAL;
					// download 는 완료 상태나 expire 가 된 것
					} else if((downloadState == 0) && (EbookUtil.isExpired(nextBook.getBook_enddate()))) {			
						mNextBookState = STATE_NEXTBOOK_IN_LOCAL_BUT_EXPIRED;
						
				    // download 상태가 아닌 것	
					} else {
						// Any non-zero download state means the file must be fetched first.
						mNextBookState = STATE_NEXTBOOK_IN_LOCAL_BUT_NEED_DOWNLOAD;						
					}					
					
				} else {
					mNextBookState = STATE_NEXTBOOK_IN_SERVER;  // check 되지 않은 상태
					mBtNextBook.setVisibility(View.GONE);
				}
			}
		} else {	// series가 아닌 경우 		
			// 일련번호가 null 또는 ""
			mNextBookState = STATE_NEXTBOOK_NO_EXIST;
			mBtNextBook.setVisibility(View.GONE);
		}
	}
	
	void checkNextBookOnServer() { // 사용되진 않음.
		RestParam reqParam = new RestParam();
		reqParam.httpType = "GET";
		reqParam.restURL = String.format(URLProvider.API_GET_NEXTBOOK_EXIST, mEBookNo, mUserNo, mAppKey);
		Logger.p("checkNextBookOnServer restURL == " + reqParam.restURL);	

		CommonTask checkNextBookTask = new CommonTask(LastPageActivity.this, null, reqParam);
		checkNextBookTask.setEventListener(new CommonTask.TaskListener() {
			public void preExcute() {
			}
			
			public void postExecute(CommonResult result) {
				if(result != null) {
					String resultString = result.getRetcontents().toString();
					Logger.p("checkNextBookOnServer()!! resultString == " + resultString);	
					if(resultString.equals("1")) {
						mBtNextBook.setVisibility(View.VISIBLE);					
						mNextBookState = STATE_NEXTBOOK_IN_SERVER;
					}
					else {
						mNextBookState = STATE_NEXTBOOK_NO_EXIST;
						mBtNextBook.setVisibility(View.GONE);
					}
					
				}
			}
		});
		
		checkNextBookTask.excute();
	}
	@Override
	public void onClick(View v) {
		// A fresh database helper is made on every click.
		EveryBookDatabase cdb = new EveryBookDatabase(this);
		switch(v.getId()) {
		case R.id.bt_lastpage_nextbook:
			
			{
				Intent data = new Intent();
				//코인부족시 광고 들어가기.
				int usercoin = cdb.selectUsercoin();
				// With no coins, an ad is shown and no result is set, whatever the next-book state
				// is.
				if (usercoin < 1)
				{
					mshelf.adbanner(this);
				}
				else {
					if(mNextBookState == STATE_NEXTBOOK_IN_LOCAL) {
						// Only this branch deducts a coin, one per opening of an already
						// downloaded next book.
						mshelf.MinusUsercoin(1);
						Logger.p("nextbook clicked!! STATE_NEXTBOOK_IN_LOCAL");
						data.putExtra(RESULT_KEY, RESULT_LOAD_NEXTBOOK);
						data.putExtra(RESULT_NEXT_EBOOK_NO, mNextEBookNo);	
						setResult(RESULT_OK, data);
						finish();
					
					} else if(mNextBookState == STATE_NEXTBOOK_IN_LOCAL_BUT_NEED_DOWNLOAD) {	// download 받아야 함
						Logger.p("nextbook clicked!! STATE_NEXTBOOK_IN_LOCAL_BUT_NEED_DOWNLOAD");
						data.putExtra(RESULT_KEY, RESULT_NEED_DOWNLOAD_NEXTBOOK);	
						data.putExtra(RESULT_NEXT_EBOOK_NO, mNextEBookNo);	
						setResult(RESULT_OK, data);
						finish();
						
					} else if(mNextBookState == STATE_NEXTBOOK_IN_LOCAL_BUT_EXPIRED) {	// 기간 만료
						Logger.p("nextbook clicked!! STATE_NEXTBOOK_IN_LOCAL_BUT_EXPIRED");
						// An expired book returns the same download-needed result as one not yet
						// downloaded, so the caller fetches it again.
						data.putExtra(RESULT_KEY, RESULT_NEED_DOWNLOAD_NEXTBOOK);
						data.putExtra(RESULT_NEXT_EBOOK_NO, mNextEBookNo);
						setResult(RESULT_OK, data);
						finish();						
						
					}
				}
			}
			
			break;
		case R.id.bt_lastpage_share:
			Intent thirdApp = new Intent(android.content.Intent.ACTION_SEND);
			thirdApp.addCategory(Intent.CATEGORY_DEFAULT);

			thirdApp.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			// 텍스트만 보내기
			thirdApp.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.lastpage_share_text));
			thirdApp.setType("text/plain");
			// Shares plain text only, through the system chooser.
			startActivity(Intent.createChooser(thirdApp, getResources().getString(R.string.lastpage_share)));
			break;
		case R.id.bt_lastpage_review:
			Intent review = new Intent(this, CommonWebViewActivity.class);
			review.putExtra(CommonWebViewActivity.EXTRA_MODE, CommonWebViewActivity.MODE_REVIEW);
			review.putExtra(CommonWebViewActivity.EXTRA_EBOOK_NO, mEBookNo);
			// Started without expecting a result, so this screen stays open underneath.
			startActivity(review);
			break;
		case R.id.bt_lastpage_bookshelf:
			Intent data = new Intent();
			data.putExtra(RESULT_KEY, RESULT_GO_BOOKSHELF);	
			setResult(RESULT_OK, data);			
			finish();
			break;
		case R.id.view_lastpage_bg:
			finish();
			break;
		}
	}
}
