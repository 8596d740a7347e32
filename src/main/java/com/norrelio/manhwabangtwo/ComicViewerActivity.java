/*
 * Shows one book's pages, read as image files from a directory, either in a ViewPager with one
 * zoomable fragment per page or in a zoomable ListView. The sorted file names in mImageFiles and
 * the direction code in mEbookDirection drive both views, the two page seekbars and the page
 * indicator. mCurrentPageItem holds the page in reading order and is kept in step by pager
 * selection, list scrolling and seekbar release; it is saved as the last page on every pause. A
 * fling on the last page opens LastPageActivity, and its result either closes the viewer or loads
 * the next book in place. onCreate needs the display size before the image loader is set up, and
 * the file list before the views are built.
 */
package com.norrelio.manhwabangtwo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norrelio.manhwabangtwo.auil.CryptoImageDecoder;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.Logger;
import com.norrelio.manhwabangtwo.view.ExtendedViewPager;
import com.norrelio.manhwabangtwo.view.ReversedSeekBar;
import com.norrelio.manhwabangtwo.view.TouchImageView;
import com.norrelio.manhwabangtwo.view.ZoomableListView;

import java.io.File;
import java.util.Arrays;

public class ComicViewerActivity extends FragmentActivity implements View.OnClickListener,
                                                                     SeekBar.OnSeekBarChangeListener,
                                                                     ViewPager.OnPageChangeListener,
                                                                     AbsListView.OnScrollListener,
                                                                     ZoomableListView.OnItemCheckListener,
                                                                     View.OnTouchListener {
    /**
     * Intent extra key for the book number that initContentList looks up in the database.
     */
    public static final String EXTRA_EBOOK_NO = "ebook_no";
    
    /**
     * Values for mComicViewMode. Pager mode still uses the list for a "V" book.
     */
    private final int VIEW_MODE_PAGER = 0;
    private final int VIEW_MODE_SCROLL = 1;
    /**
     * Request code for LastPageActivity, matched in onActivityResult.
     */
    private final int REQ_LASTPAGE = 2;
    
    /**
     * Direction code from the book record. "R" and "V" keep file order in the pager. "L" mirrors
     * pager positions. "V" shows the list even in pager mode.
     */
    private String mEbookDirection;
    /**
     * Starts false, so the menus are hidden until a single tap toggles them.
     */
    private boolean mIsMenuShown = false;
    /**
     * True pins the requested orientation to the current one; false lets the sensor rotate the
     * screen.
     */
    private boolean mIsScreenRotateLock = true;
    /**
     * Created in onStart. Both onTouch and the fragments' touch listeners use it, so touches are
     * only handled after onStart has run.
     */
    private GestureDetector mTapGestureDetector;

    private int mComicViewMode = VIEW_MODE_PAGER;
    /**
     * Display size in pixels from getDisplaySize. The width sets the list row heights and the
     * decoder's target width; the height gives the mid-screen test in onScroll.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    /**
     * Zero-based page in reading order, not the pager position. For a 10-page "L" book, page 0
     * sits at pager position 9.
     */
    private int mCurrentPageItem = 0;
    /**
     * Page file names in sorted order, one per page. They are listed by initContentList and read
     * by both adapters and the seekbars.
     */
    private String[] mImageFiles = null;
    private String mStrContentHomeDirPath;

    private ImageLoader mUniversalImageLoader;
    private EveryBookDatabase mDB;
    private EBook mEBook;
    private String mEbookNo;

    private LinearLayout mTopMenu;
    private LinearLayout mBottomMenu;
    private LinearLayout mLayoutBackButton;
    private LinearLayout mLayoutBrightnessButton;
    private LinearLayout mLayoutViewModeButton;
    private LinearLayout mLayoutScreenRotateButton;
    private LinearLayout mLayoutReviewButton;
    private LinearLayout mBrightnessControl;
    private SeekBar mSbPage;
    private ReversedSeekBar mSbReversedPage;
    private ImageView mIvViewMode;
    private ImageView mIvRotate;
    private TextView mTvPageIndicator;
    private TextView mTvTitle;
    private TextView mTvViewMode;
    private TextView mTvReviewCount;
    private TextView mTvRotate;
    private SeekBar mSbBrightness;
    
    private ExtendedViewPager mPager;
    private ComicViewerPagerAdapter mPagerAdapter;
    private ZoomableListView mListView;
    private ComicViewerListAdapter mListAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comicviewer);
        
        mDB = new EveryBookDatabase(this);

        mEbookNo = getIntent().getStringExtra(EXTRA_EBOOK_NO);

        // Must run before ImageLoaderInit, because the decoder is built with mDisplayWidth.
        getDisplaySize();
        ImageLoaderInit();
        
        if (!initContentList())
            this.finish();
        else {
            makeComicViewer();
            toggleMenu(mIsMenuShown);
            changeComicViewer(mComicViewMode);
            setScreenRotation(mIsScreenRotateLock);
        }        
    }

    @SuppressLint("NewApi")
    private void getDisplaySize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            
            mDisplayWidth = display.getWidth();
            mDisplayHeight = display.getHeight();
        } else { 
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            
            display.getSize(size);
            mDisplayWidth = size.x;
            mDisplayHeight = size.y;
        }
    }
    
    private void ImageLoaderInit() {
        // Configures the shared loader. It uses three worker threads, FIFO queueing, 13 percent of
        // memory for the cache and no disk cache. Decoding goes through CryptoImageDecoder, which
        // is given the display width.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                                                                       .threadPoolSize(3)
                                                                       .threadPriority(4)
                                                                       .tasksProcessingOrder(QueueProcessingType.FIFO)
                                                                       .memoryCacheSizePercentage(13)
                                                                       .diskCache(null)
                                                                       .imageDecoder(new CryptoImageDecoder(true, this, mDisplayWidth))
                                                                       .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                                                                       .build();
        // The same singleton is later reached through ImageLoader.getInstance() by each
        // ComicViewerFragment.
        mUniversalImageLoader = ImageLoader.getInstance();
        mUniversalImageLoader.init(config);        
    }
    
    private boolean initContentList() {
        // Loads the book record for mEbookNo and takes from it the direction code and the
        // directory that holds the page images.
        mEBook = mDB.getEBookByBookNo(mEbookNo);
        mEbookDirection = mEBook.getBook_direction();
        mStrContentHomeDirPath = mEBook.getEbook_filepath();        
        
        Logger.p("init() mEbookDirection = " + mEbookDirection);
        Logger.p("init() mStrContentHomeDirPath = " + mStrContentHomeDirPath);

        File contentHomeDir = new File(mStrContentHomeDirPath);
        
        // File.list returns null when the path is not a readable directory and an empty array for
        // an empty one. Its order is not guaranteed, so the names are sorted into page order.
        mImageFiles = contentHomeDir.list();
        
        if (mImageFiles != null) {
            // Sorting uses String order, so "10.jpg" comes before "2.jpg" while "02.jpg" comes
            // before "10.jpg".
            Arrays.sort(mImageFiles);
            Logger.p("mImageFiles length = " + mImageFiles.length);
            for (int i=0; i<mImageFiles.length; i++) {
                Logger.p("mImageFiles list " + mImageFiles[i]);
            }   

            return true;
        } else { 
            EbookUtil.showCustomToast(this, getResources().getString(R.string.toast_error_content_not_exist));
            return false;
        }
    }
    
    private void makeComicViewer() {
        // Both views start hidden; changeComicViewer later shows whichever one the mode and
        // direction pick.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	mListView = (ZoomableListView) findViewById(R.id.lv_comicviewer);
    	mListView.setVisibility(View.GONE);
    	mListAdapter = new ComicViewerListAdapter();
    	mListView.setAdapter(mListAdapter);
    	mListView.setOnScrollListener(this);
    	mListView.setItemCheckListener(this);
    	mListView.setOnTouchListener(this);
        
    	mPager = (ExtendedViewPager) findViewById(R.id.pager_comicviewer);
    	// Keeps up to two pages on each side of the current one alive as fragments.
    	mPager.setOffscreenPageLimit(2);
    	mPager.setPageMargin(30);
        mPager.setOnPageChangeListener(this);
        mPager.setVisibility(View.GONE);
        
    	mPagerAdapter = new ComicViewerPagerAdapter(getSupportFragmentManager());
    	mPager.setOnTouchListener(this);
    	mPager.setAdapter(mPagerAdapter);
    	
    	mTopMenu = (LinearLayout) findViewById(R.id.layout_viewer_comic_topmenu);
    	mLayoutBackButton = (LinearLayout) findViewById(R.id.layout_viewer_comic_exit);
    	mTvTitle = (TextView) findViewById(R.id.tv_viewer_comic_title);
    	mTvTitle.setText(mEBook.getBook_name());
    	mTvTitle.setOnClickListener(this);
    	
    	mBottomMenu = (LinearLayout) findViewById(R.id.layout_viewer_comic_bottom_menu);
    	mLayoutBrightnessButton = (LinearLayout) findViewById(R.id.layout_viewer_comic_brightness);
    	mLayoutViewModeButton = (LinearLayout) findViewById(R.id.layout_viewer_comic_viewmode);
    	mIvViewMode = (ImageView) findViewById(R.id.iv_viewer_comic_viewmode);
    	mTvViewMode = (TextView) findViewById(R.id.tv_viewer_comic_viewmode);
    	mTvRotate = (TextView) findViewById(R.id.tv_viewer_comic_rotate);
    	mIvRotate = (ImageView) findViewById(R.id.iv_viewer_comic_rotate);
    	mLayoutScreenRotateButton = (LinearLayout) findViewById(R.id.layout_viewer_comic_rotate);
    	mSbPage = (SeekBar) findViewById(R.id.sb_viewer_comic_seekbar_page);
    	mSbReversedPage = (ReversedSeekBar) findViewById(R.id.sb_viewer_comic_reverse_seekbar_page);
    	mTvPageIndicator = (TextView) findViewById(R.id.tv_comicviewer_pageindicator);
    	
    	mBrightnessControl = (LinearLayout) findViewById(R.id.layout_viewer_comic_brightnesscontrol);
    	mSbBrightness = (SeekBar) findViewById(R.id.sb_viewer_comic_seekbar_brightness);
    	
    	mLayoutBackButton.setOnClickListener(this);
    	mLayoutViewModeButton.setOnClickListener(this);
    	mLayoutScreenRotateButton.setOnClickListener(this);
    	mLayoutBrightnessButton.setOnClickListener(this);
    	
    	mSbBrightness.setOnSeekBarChangeListener(this);
    	mSbBrightness.setMax(100);
    	// The brightness bar runs from 0 to 100 and starts at the global brightness.
    	// onProgressChanged maps it to a window brightness from 0.0 to 1.0.
    	mSbBrightness.setProgress(EbookUtil.getGlobalBrightness(this));
    	
    	mSbPage.setOnSeekBarChangeListener(this);
    	// With max set to length minus 1, the progress equals the zero-based page index; 20 pages
    	// give progress 0 to 19.
    	mSbPage.setMax(mImageFiles.length-1);
    	mSbPage.setProgress(0);
    	
    	mSbReversedPage.setOnSeekBarChangeListener(this);
    	mSbReversedPage.setMax(mImageFiles.length-1);
    	mSbReversedPage.setProgress(0);
    }
    
    private void reloadViewer() {
        // Rebuilds the views for the book that onActivityResult just loaded. New adapters are set
        // so the pager and list read the new mImageFiles. Then only the seekbar matching the new
        // direction is shown, and both page bars are reset to 0.
        mTvTitle.setText(mEBook.getBook_name());
    	
    	mListAdapter = null;
    	mPagerAdapter = null;
		mListAdapter = new ComicViewerListAdapter();
        mListView.setAdapter(mListAdapter);
		mPagerAdapter = new ComicViewerPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        if (mEbookDirection.equals("R") || mEbookDirection.equals("V")) {
        	mSbPage.setVisibility(View.VISIBLE);
        	mSbReversedPage.setVisibility(View.GONE);
        	mSbPage.setMax(mImageFiles.length-1);
        	mSbPage.setProgress(0);        	
        } else if (mEbookDirection.equals("L")) {
        	mSbPage.setVisibility(View.GONE);
        	mSbReversedPage.setVisibility(View.VISIBLE);
        	mSbReversedPage.setMax(mImageFiles.length-1);
        	mSbReversedPage.setProgress(0);
        }
        
    	// The caller has already reset mCurrentPageItem to 0, so this opens the new book at its
    	// first page.
    	setCurrentPagerItem(mCurrentPageItem);
    	// The new book's direction may differ, so the current view mode is applied again.
    	changeComicViewer(mComicViewMode);
    }
    
    private void changeComicViewer(int viewMode) {
    	// Shows one view and one page seekbar. In pager mode the pager is used for "R" and "L" and
    	// the list for "V". In scroll mode the list and the normal seekbar are always used. Both
    	// branches move the shown view to mCurrentPageItem.
    	switch (viewMode) {
	    	case VIEW_MODE_PAGER:
	    		mListView.setVisibility(View.GONE);
	            if (mEbookDirection.equals("R")) {
	            	mSbPage.setVisibility(View.VISIBLE);
	            	mSbReversedPage.setVisibility(View.GONE);
	            	setCurrentPagerItem(mCurrentPageItem);    	
	            	mPager.setVisibility(View.VISIBLE);
	            } else if (mEbookDirection.equals("L")) {
	            	mSbPage.setVisibility(View.GONE);
	            	mSbReversedPage.setVisibility(View.VISIBLE);
	            	setCurrentPagerItem(mCurrentPageItem);    	
	            	mPager.setVisibility(View.VISIBLE);        	
	            } else if (mEbookDirection.equals("V")) {
	            	mPager.setVisibility(View.GONE);
	            	mSbPage.setVisibility(View.VISIBLE);
	            	mSbReversedPage.setVisibility(View.GONE);
	            	mListView.setVisibility(View.VISIBLE);
	            	// setSelection scrolls the list so the page's row is at the top.
	            	mListView.setSelection(mCurrentPageItem);
	            }
	    		break;
	    	case VIEW_MODE_SCROLL:
	    		mPager.setVisibility(View.GONE);
            	mSbPage.setVisibility(View.VISIBLE);
            	mSbReversedPage.setVisibility(View.GONE);
	    		mListView.setVisibility(View.VISIBLE);
	    		mListView.setSelection(mCurrentPageItem);
	    		Logger.p("changeComicViewer mCurrentPageItem == " + mCurrentPageItem);
	    		break;
	    	default:
	    		break;
    	}
    }
    
    private void setCurrentPagerItem(int position) {
        // Maps a reading-order page to a pager position. For "L" with 10 pages, page 2 becomes
        // position 10-(2+1)=7. The false argument jumps without the scroll animation. Any other
        // direction code leaves the pager where it is.
        if (mEbookDirection.equals("R") || mEbookDirection.equals("V"))
        	mPager.setCurrentItem(position, false);
        else if (mEbookDirection.equals("L"))
        	mPager.setCurrentItem(mImageFiles.length-(position+1), false);
    }    
    
    private void toggleMenu(boolean isMenuShown){
        // Hiding also hides the brightness panel, so it opens closed the next time the menu is
        // shown.
        if (isMenuShown) {
            mTopMenu.setVisibility(View.VISIBLE);
            mBottomMenu.setVisibility(View.VISIBLE);
        } else {
            mTopMenu.setVisibility(View.GONE);
            mBottomMenu.setVisibility(View.GONE);
            mBrightnessControl.setVisibility(View.GONE);
        }
    }
    
   private void setScreenRotation(boolean isScreenRotateLock) {
           // When locked, the requested orientation is set to the one EbookUtil reports as
           // current. When unlocked, it follows the sensor. The rotate button's label and icon are
           // switched to match each state.
           if (isScreenRotateLock) {
                    this.setRequestedOrientation(EbookUtil.getCurrentOrientation(this));
                    mTvRotate.setText(R.string.viewer_common_viewmode_rotate);
                    mIvRotate.setImageResource(R.drawable.bl_viewer_rotate);
           }
           else {
                   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                   mTvRotate.setText(R.string.viewer_common_viewmode_rotate_lock);
                   mIvRotate.setImageResource(R.drawable.bl_viewer_note);
           }
   }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        	case R.id.layout_viewer_comic_exit:
        	case R.id.tv_viewer_comic_title:
        	    this.finish();
                break;
        	case R.id.layout_viewer_comic_brightness:
                if (mBrightnessControl.getVisibility() == View.GONE)
                    mBrightnessControl.setVisibility(View.VISIBLE);
                else
                    mBrightnessControl.setVisibility(View.GONE);
                break;
        	case R.id.layout_viewer_comic_viewmode:
                if (mComicViewMode == VIEW_MODE_PAGER) {
                	mComicViewMode = VIEW_MODE_SCROLL;
                	changeComicViewer(mComicViewMode);
                	// The icon is turned 90 degrees in scroll mode and set back to 0 in pager
                	// mode.
                	mIvViewMode.setRotation(90);
                	mTvViewMode.setText(R.string.viewer_common_viewmode_slide);
                	Log.v("comic_ebook", "onClick changeComicViewer to VIEW_MODE_SCROLL!!");
                }
                else if (mComicViewMode == VIEW_MODE_SCROLL) {
                	mComicViewMode = VIEW_MODE_PAGER;
                	changeComicViewer(mComicViewMode);
                	mIvViewMode.setRotation(0);
                	mTvViewMode.setText(R.string.viewer_common_viewmode_scroll);
                	Log.v("comic_ebook", "onClick changeComicViewer to VIEW_MODE_PAGER!!");
                }
                
                // The menu is visible whenever this button can be tapped, so flipping the flag
                // hides the menu after a mode change.
                mIsMenuShown = !mIsMenuShown;
                toggleMenu(mIsMenuShown);    
                break;
        	case R.id.layout_viewer_comic_rotate:
                mIsScreenRotateLock = !mIsScreenRotateLock;
                Logger.p("onClick!! mIsScreenRotateLock == " + mIsScreenRotateLock);
                setScreenRotation(mIsScreenRotateLock);
                break;
        	default:
        		break;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // A new detector is built on every start, and its TapGestureListener reads the activity's
        // fields directly.
        mTapGestureDetector = new GestureDetector(this, new TapGestureListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        mDB.updateLastPage(mEBook.getBook_no(), mCurrentPageItem);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
      
        if (mUniversalImageLoader != null)
            mUniversalImageLoader.clearMemoryCache();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch(seekBar.getId()) {
	    	case R.id.sb_viewer_comic_seekbar_page:
	    	case R.id.sb_viewer_comic_reverse_seekbar_page:
	        	Logger.p("onProgressChanged!! progress == " + progress);
	    		mTvPageIndicator.setText(makePageSeekbarIndicatorString(progress));
	    		break;
	    	case R.id.sb_viewer_comic_seekbar_brightness:
	    		// The float cast keeps the fraction, so progress 50 gives brightness 0.5.
	    		setBrightness((float) progress/100);
	    		break;
	    	default:
	    		break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch(seekBar.getId()) {
	    	case R.id.sb_viewer_comic_seekbar_page:
	    	case R.id.sb_viewer_comic_reverse_seekbar_page:
	    		int currentProgress = seekBar.getProgress();
	    		Logger.p("onStopTrackingTouch!! currentProgress == " + currentProgress);
	    		moveToPageBySeekbar(currentProgress);
	    		
	        	mCurrentPageItem = currentProgress;
	    		break;
	    	default:
	    		break;
        }
    }
    
    private void moveToPageBySeekbar(int progress) {
    	// Sends the released seekbar page to whichever view is showing. setCurrentPagerItem
    	// applies the "L" mirroring.
    	switch(mComicViewMode) {
	    	case VIEW_MODE_PAGER:
	    		// A "V" book is shown in the list in pager mode too.
	    		if (mEbookDirection.equals("V"))
	    			mListView.setSelection(progress);
	    		else
	    			setCurrentPagerItem(progress);
	    		break;
	    	case VIEW_MODE_SCROLL:
	    		mListView.setSelection(progress);
	    		break;
	    	default:
	    		break;
    	}
    }
    
    private void setBrightness(float brightness) {
		// Sets brightness only for this window, from 0.0 to 1.0, and leaves the system setting
		// unchanged.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
    }
    
    private String makePageSeekbarIndicatorString(int progress) {
    	// Shows a one-based page over the total. Progress 0 in a 12-page book gives "1/12".
    	String indicatorString = String.valueOf(progress+1) + "/" + mImageFiles.length;
    	return indicatorString;
    }
    
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixel) {
	}

	@Override
	public void onPageSelected(int position) {
        if (mEbookDirection.equals("R") || mEbookDirection.equals("V")) {
        	mSbPage.setProgress(position);
        	mCurrentPageItem = position;
        }
        else if (mEbookDirection.equals("L")) {
        	mSbReversedPage.setProgress(mImageFiles.length-(position+1));
        	mCurrentPageItem = mImageFiles.length-(position+1);
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
    	int [] location = new int[2];
    	View firstVisibleItemView = view.getChildAt(0);
    	
    	if (firstVisibleItemView != null) {
	    	// Adding the row height to its top Y in the window gives its bottom edge. For example,
	    	// a top of -1200 and a height of 1500 put the bottom at 300.
	    	firstVisibleItemView.getLocationInWindow(location);       	
	    	int firstVisibleItemPositionY = location[1] + firstVisibleItemView.getHeight();
	    	
	    	// once the first visible item's bottom edge is above mid-screen, the next item counts as current
	    	if (firstVisibleItemPositionY < mDisplayHeight/2) {
	    		mCurrentPageItem = firstVisibleItem+1;

	    		mSbPage.setProgress(mCurrentPageItem);
	    	}
	    	else {
	    		mCurrentPageItem = firstVisibleItem;

	    		mSbPage.setProgress(mCurrentPageItem);
	    	}
    	}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQ_LASTPAGE:
				if (resultCode == RESULT_OK && data != null) {
					// Going to the shelf closes the viewer. A local next book is loaded in place. A next
					// book that needs a download, or the store with the current book number, is
					// passed up to the caller, and the viewer closes.
					int command = data.getIntExtra(LastPageActivity.RESULT_KEY, -1);
					if (command == LastPageActivity.RESULT_GO_BOOKSHELF) {
						finish();
					}
					else if (command == LastPageActivity.RESULT_LOAD_NEXTBOOK) {
						// Replaces the book number before initContentList reads it, so the
						// database lookup finds the next book.
						mEbookNo = data.getStringExtra(LastPageActivity.RESULT_NEXT_EBOOK_NO);
						mCurrentPageItem = 0;
						// The new book opens at page 0 with the menu hidden.
						mIsMenuShown = false;
						
			        	// initContentList must run before reloadViewer, since the new adapters and
			        	// seekbar maxima read mImageFiles and mEbookDirection. A book whose folder
			        	// cannot be listed closes the viewer, as in onCreate.
			        	getDisplaySize();
			            if (!initContentList()) {
			                finish();
			                break;
			            }
						reloadViewer();	
			            toggleMenu(mIsMenuShown);
					}
					else if (command == LastPageActivity.RESULT_NEED_DOWNLOAD_NEXTBOOK) {
                        // Passes the next book number up to this activity's caller with the same
                        // command, then closes.
                        Intent intent = new Intent();
                        
                        intent.putExtra(LastPageActivity.RESULT_KEY, LastPageActivity.RESULT_NEED_DOWNLOAD_NEXTBOOK);
                        intent.putExtra(LastPageActivity.RESULT_NEXT_EBOOK_NO, data.getStringExtra(LastPageActivity.RESULT_NEXT_EBOOK_NO));
                        setResult(RESULT_OK, intent);
                        finish();						
					}
					else if (command == LastPageActivity.RESULT_GO_BOOKSTORE) {
					    Intent intent = new Intent();
		                
		                intent.putExtra(LastPageActivity.RESULT_KEY, LastPageActivity.RESULT_GO_BOOKSTORE);
		                // mEbookNo is still the book being read here, because only the load-next
		                // branch replaces it.
		                intent.putExtra(LastPageActivity.RESULT_CURRENT_EBOOK_NO, mEbookNo);			    
		                setResult(RESULT_OK, intent);
		                finish();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isFirstOrLastItem() {
		return (mCurrentPageItem == 0 || mCurrentPageItem == mImageFiles.length-1);
	}
	
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        mTapGestureDetector.onTouchEvent(ev);
        
        return false;
    }
    
    /**
     * Gesture handling shared by the pager, the list and each page fragment. It reads and changes
     * the activity's state directly.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.p("onSingleTapConfirmed!!!");
            
            mIsMenuShown = !mIsMenuShown;
            toggleMenu(mIsMenuShown);
            
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            Logger.p("TapGestureListener onFling!!");
            if (mComicViewMode == VIEW_MODE_PAGER) {
            	Logger.p("TapGestureListener onFling!! PagerMode!!");
                // Start X minus end X, so a positive value means the finger moved left. An "R"
                // book moves on with a leftward fling and an "L" book with a rightward one.
                float flingX = e1.getX() - e2.getX();
                
                if (mEbookDirection.equals("R") && flingX > 0 && mCurrentPageItem == mImageFiles.length-1) {
                    Intent i = new Intent(ComicViewerActivity.this, LastPageActivity.class);
                    i.putExtra("ebook_no", mEBook.getBook_no());
                    startActivityForResult(i, REQ_LASTPAGE);
                } else if (mEbookDirection.equals("L") && flingX < 0 && mCurrentPageItem == mImageFiles.length-1) {
                    Intent i = new Intent(ComicViewerActivity.this, LastPageActivity.class);
                    i.putExtra("ebook_no", mEBook.getBook_no());
                    startActivityForResult(i, REQ_LASTPAGE);
                }
            }
            if (mComicViewMode == VIEW_MODE_SCROLL || mEbookDirection.equals("V")) {
                // Wherever the list is shown, a "V" book in pager mode included, a positive value
                // means an upward fling, which opens LastPageActivity only from the last page.
                float flingY = e1.getY() - e2.getY();

                if (flingY > 0 && mCurrentPageItem == mImageFiles.length-1) {
                    Intent i = new Intent(ComicViewerActivity.this, LastPageActivity.class);
                    i.putExtra("ebook_no", mEBook.getBook_no());
                    startActivityForResult(i, REQ_LASTPAGE);
                }
            }
            
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
    
    /**
     * Gives one row per file in file order, whatever the direction. Each row's image height is set
     * once the bitmap has loaded. getItemId is 0 for every row.
     */
    public class ComicViewerListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImageFiles.length;
        }

        @Override
        public Object getItem(int position) {
            return mImageFiles[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            
            if (row == null) {                
                LayoutInflater inflater = (LayoutInflater) ComicViewerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent; the row's height is set later by onLoadingComplete.
                row = inflater.inflate(R.layout.item_comicview, null);

                ItemHolder holder = new ItemHolder();
                holder.ivPage = (ImageView) row.findViewById(R.id.iv_comicview_list);
                
                row.setTag(holder);
            }
            
            ItemHolder holder = (ItemHolder) row.getTag();
            String filePath = mStrContentHomeDirPath + "/" + mImageFiles[position];

            // Caches decoded pages in memory but not on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                                 .cacheInMemory(true)
                                                                 .cacheOnDisk(false)
                                                                 .build();
            
            mUniversalImageLoader.displayImage(filePath, holder.ivPage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setImageBitmap(null);
                    super.onLoadingStarted(imageUri, view);
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Scales the height so the image keeps its aspect ratio at full display width.
                    // An 800×1200 image on a 1080-wide display gives 1200×1080/800 = 1620.
                    float ivHeight = (loadedImage.getHeight() * ((float) mDisplayWidth / loadedImage.getWidth()));
                    
                    view.getLayoutParams().height = (int) ivHeight;
                    view.requestLayout();
                    
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            });     
            
            return row;
        }
        
        class ItemHolder {
            ImageView ivPage;    
        }
    }    
    
    /**
     * The state adapter removes fragments that are outside the offscreen limit. getItem then
     * builds new ones from the path argument alone.
     */
    public class ComicViewerPagerAdapter extends FragmentStatePagerAdapter {
        String contentHomeDirPath;

        public ComicViewerPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {      
            String filePath = null; 
            
            if (mEbookDirection.equals("R") || mEbookDirection.equals("V")) {
                filePath = mStrContentHomeDirPath + "/" + mImageFiles[position];
            } else if (mEbookDirection.equals("L")) {
                filePath = mStrContentHomeDirPath + "/" + mImageFiles[mImageFiles.length-(position+1)];
            }
            
            Logger.p("ComicViewerAdapter getItem() filePath == " + filePath);
            ComicViewerFragment fragment = new ComicViewerFragment();
            Bundle args = new Bundle();
            args.putString("filepath", filePath);
            fragment.setArguments(args);
            return fragment;
        }
        
        @Override
        public int getCount() {
            return mImageFiles.length;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            
            Logger.p("ComicViewerAdapter destroyItem position = " + position);
        }
    }
    
    /**
     * A static fragment, so the framework can create it again from saved state. The path comes
     * from its "filepath" argument.
     */
    public static class ComicViewerFragment extends Fragment {
        /**
         * Set in onCreateView and loaded in onActivityCreated, which runs after the view exists.
         */
        TouchImageView mIvComicView;
        /**
         * Read from the "filepath" argument in onCreate and stays null when there are no
         * arguments.
         */
        String mFilePath = null;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            if (getArguments() != null) {
                mFilePath = getArguments().getString("filepath");
                Logger.p("ComicViewerFragment onCreate!! mFilePath == " + mFilePath);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_comicview, container, false);
            
            mIvComicView = (TouchImageView)v.findViewById(R.id.iv_comicview_pager);
            
            mIvComicView.setOnTouchListener(new View.OnTouchListener() {
                // Forwards touches to the host activity's detector so taps and flings on a page
                // reach it. Returning false leaves the events to the TouchImageView. The cast
                // requires this fragment to be hosted by ComicViewerActivity.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((ComicViewerActivity) getActivity()).mTapGestureDetector.onTouchEvent(event);
                    
                    return false;
                }
            });
            
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                                 .cacheInMemory(true)
                                                                 .cacheOnDisk(false)
                                                                 .build();            
            // Uses the same singleton the activity configured, so this image is also decoded
            // through CryptoImageDecoder.
            ImageLoader.getInstance().displayImage(mFilePath, mIvComicView, options);
        }
        
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            
            mIvComicView.setImageBitmap(null);
            System.gc();
        }
    }
}
