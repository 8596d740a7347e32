/*
 * Shows one of five server web pages in a WebView, picked by the mode in the launching intent.
 * onCreate reads the mode and the saved login, then makeView sets the title and loads the URL that
 * makeUrl builds from the user number, app key and book number. CommonWebViewClient catches
 * special links: a download link and a login hand-off return results to the caller and close the
 * screen. Notice pages and Play Store links open in an outside viewer. Page JavaScript alerts
 * become modal dialogs through MyChromClient.
 */
package com.norrelio.manhwabangtwo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norrelio.manhwabangtwo.network.URLProvider;
import com.norrelio.manhwabangtwo.util.ApplicationPreference;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.Logger;

public class CommonWebViewActivity extends Activity implements View.OnClickListener {

	private int mWebViewMode;

	WebView mWebView;
	/**
	 * Stays null when the login flag is off, so the URL string concatenation writes the text
	 * "null", giving "?userno=null&...".
	 */
	private String mUserNo = null;
	private String mAppKey = null;
	private String mEBookNo = null;
	private String mUserId = "";

	/**
	 * Mode values passed in EXTRA_MODE; they choose both the title and the page URL.
	 */
	public static final int MODE_FREE_BOOK = 0;
	public static final int MODE_PURCHASE_LIST = 1;
	public static final int MODE_LOGIN = 2;
	public static final int MODE_MESSAGEBOX = 3;
	public static final int MODE_REVIEW = 4;
	
	final Context myApp = this;
	
	public static final String EXTRA_USERID = "userid";
	public static final String EXTRA_MODE = "webview_mode";
	public static final String EXTRA_EBOOK_NO = "ebook_no";
	
	public static final String RESULT_LOGIN = "result_login";
	public static final String RESULT_URL = "result_url";

	/**
	 * Prefixes that shouldOverrideUrlLoading looks for inside links the page tries to open.
	 */
	public static final String SCHEME_DOWNLOAD = "boysgarden://push_book?book_url=";
	public static final String SCHEME_LOGIN = "app_book://push_login?"; 
	public static final String SCHEME_LOGIN1 = "app_book:/push_login?"; 	
	public static final String SCHEME_NOTICE = "notify_list.php?";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Holo_Light_NoActionBar); 
		setContentView(R.layout.activity_webview_common);

		ApplicationPreference.init(this);
			
		mAppKey = EbookUtil.GetPhoneIdentification(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mWebViewMode = extras.getInt(EXTRA_MODE);
			// Only the review page needs a book number, so it is read for that mode alone.
			if(mWebViewMode == MODE_REVIEW ) {
				mEBookNo = extras.getString(EXTRA_EBOOK_NO);	
			}
			// Must run before makeView, because makeUrl reads mUserNo and mUserId.
			checkAccountInfo();
			makeView(mWebViewMode);
		}
		else {
			Logger.p("error occurred!! can't not start CommonWebViewActivity!!");
		}
	}
	
	private void checkAccountInfo() {
		if(ApplicationPreference.getInstance().getPrefLoginState()) {
			mUserNo = ApplicationPreference.getInstance().getPrefAccountUserNo();
			mUserId = ApplicationPreference.getInstance().getPrefAccountUserId();
			Logger.p("checkAccoutnInfo()!! mUserNo = " + mUserNo + " | mUserId = " + mUserId);
		}
	}
	
	private void makeView(int mode) {
		View topMenu = findViewById(R.id.topmenu_common_webview);
		TextView tvTitle = (TextView) topMenu.findViewById(R.id.topmenubar_tv_title);
		TextView tvClose = (TextView) topMenu.findViewById(R.id.topmenubar_iv_close);

		tvClose.setOnClickListener(this);
		
		mWebView = (WebView)findViewById(R.id.wv_common);
		mWebView.setWebViewClient(new CommonWebViewClient());
		mWebView.setWebChromeClient(new MyChromClient());
		// site preferences
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		//새창열기 막기.
		mWebView.getSettings().setSupportMultipleWindows(false);
		//화면 사이즈 조정
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(false);
		mWebView.getSettings().setDefaultTextEncodingName("EUC-KR");
		// A mode outside 0 to 4 leaves the title as the layout set it.
		switch(mode) {
		case MODE_FREE_BOOK:
			tvTitle.setText(getResources().getString(R.string.title_freebook));
			break;
		case MODE_PURCHASE_LIST:
			tvTitle.setText(getResources().getString(R.string.title_purchase_list));
			break;			
		case MODE_LOGIN:
			tvTitle.setText(getResources().getString(R.string.title_login));
			break;
		case MODE_MESSAGEBOX:
			tvTitle.setText(getResources().getString(R.string.title_message));
			break;
		case MODE_REVIEW:
			tvTitle.setText(getResources().getString(R.string.title_review));
			break;
		}
		String pageUrl = makeUrl(mode);
		Logger.p("makeView pageUrl = " + pageUrl);
		mWebView.loadUrl(pageUrl);
	}
	
	/**
	 * Builds the page address from the fields; a mode outside 0 to 4 returns null. The login page
	 * sends an empty userno and the stored userid instead.
	 */
	private String makeUrl(int mode) {
		String url = null;
		switch(mode) {
		case MODE_FREE_BOOK:
			url = URLProvider.URL_PAGE_FREEBOOK;
			break;
		case MODE_PURCHASE_LIST:
			url = URLProvider.URL_PAGE_PURCHASED_LIST + "?userno=" + mUserNo + "&app_key=" + mAppKey;
			break;			
		case MODE_LOGIN:
			url = URLProvider.URL_PAGE_LOGIN + "?userno=&app_key=" + mAppKey + "&userid=" + mUserId;	// 로그인
			break;
		case MODE_MESSAGEBOX:
			url = URLProvider.URL_PAGE_MESSAGE + "?userno=" + mUserNo + "&app_key=" + mAppKey;  // 쪽지함
			break;
		case MODE_REVIEW:
			url = URLProvider.URL_PAGE_REVIEW + "?book_no=" + mEBookNo + "&userno=" + mUserNo + "&app_key=" + mAppKey;
			break;
		}
		return url;
	}
	
    private class CommonWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.p("onPageStarted!!");		
			// The same helper is called with false when a page starts and with true when it
			// finishes, so the wait dialog spans each page load.
			EbookUtil.createWaitDialog(CommonWebViewActivity.this, getString(R.string.common_wait), false);
			super.onPageStarted(view, url, favicon);
		}
		
    	public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.p("onPagefinished!!");	
    		EbookUtil.createWaitDialog(CommonWebViewActivity.this, getString(R.string.common_wait), true);
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		boolean result = true;
    		Logger.p("shouldOverrideUrlLoading!! url == " + url);	
    		
    		// Checked first, so a link holding the download scheme anywhere in it is never treated
    		// as login or notice.
    		if(url.contains(SCHEME_DOWNLOAD)) {
    			Intent data = new Intent();
    			// Takes everything after the last scheme match, so a link ending
    			// "book_url=abc.zip" returns "abc.zip" to the caller as RESULT_URL.
    			String resultUrl = url.substring(url.lastIndexOf(SCHEME_DOWNLOAD) + SCHEME_DOWNLOAD.length());
    			Logger.p("CommonWebViewActivity resultUrl == " + resultUrl);	

    			data.putExtra(RESULT_URL, resultUrl); 
    			setResult(RESULT_OK, data);
    			finish();
    			return result;
    		}
    		// Only the app's own server pages may hand over an account, as the link itself.
    		else if(url.startsWith(SCHEME_LOGIN) && String.valueOf(view.getUrl()).startsWith(URLProvider.SERVER + "/")) {
   				// The rest of the link after the login prefix is a "&"-joined query string that
   				// saveAccountInfo parses.
   				String accountInfo = url.substring(url.lastIndexOf(SCHEME_LOGIN) + SCHEME_LOGIN.length());
   				Logger.p("accountInfo=" + accountInfo);
    			saveAccountInfo(accountInfo);
    			// The purchase list stays open and reloads with the new user number, while every
    			// other mode reports success and closes.
    			if(mWebViewMode == MODE_PURCHASE_LIST) {
    				checkAccountInfo();
    				url = makeUrl(MODE_PURCHASE_LIST);
    				mWebView.loadUrl(url);
    				return result;
    			}
    			else {
    				setResult(RESULT_OK);
    				finish();
    			}
    		}
    		else if(url.contains(SCHEME_NOTICE)) {		
    			// Notice pages are handed to an outside activity rather than loaded in this
    			// WebView.
    			Intent i = new Intent(Intent.ACTION_VIEW);	
    			Uri u = Uri.parse(url);  
    			i.setData(u);  
    			startActivity(i); 
    			return result;
    		}
    		else if(url.contains("play.google.com")) {		
			    Intent i = new Intent( Intent.ACTION_VIEW );
			    i.setData( Uri.parse( url ) );
			    startActivity( i );
    			return result;
    		}
    		// Any other link falls back to the default WebView handling.
    		result = super.shouldOverrideUrlLoading(view, url);
    		return result;
    	}
    }
    
    /**
     * Splits the query on "&" and stores the value after each "userid=" or "userno=" prefix. For
     * example "userid=u1&userno=12" saves "u1" and "12". Items matching neither prefix are
     * ignored.
     */
    void saveAccountInfo(String accountInfo) {
    	String[] items = accountInfo.split("&");
    	String userId = null;
    	for(int i=0; i < items.length; i++) {
    		String userInfo = items[i];
    		// The substring drops the first seven characters, so this expects the key at the start
    		// of the item.
    		if(userInfo.contains("userid=")) {
    			 userId = userInfo.substring("userid=".length());
    			 Logger.p("saveAccountInfo userId = " + userId);	
    			 ApplicationPreference.getInstance().setPrefAccountUserId(userId);
    		}
    		else if(userInfo.contains("userno=")) {
   				String userNo = userInfo.substring("userno=".length());
   				Logger.p("saveAccountInfo userno = " + userNo);	
   				ApplicationPreference.getInstance().setPrefAccountUserNo(userNo);		
    		}
    	}
    	
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.topmenubar_iv_close:
			// History is cleared before closing so the WebView keeps no back stack.
			mWebView.clearHistory();
			finish();
			break;
		}
	}

    private class MyChromClient extends WebChromeClient  {
        /**
         * Returning true tells the WebView the alert was handled. confirm() runs only when OK is
         * tapped, so the page script waits until then, and the dialog cannot be dismissed another
         * way.
         */
        public boolean onJsAlert             ( WebView view, String url, String message, final JsResult result )
        {
            new AlertDialog.Builder( myApp ) 
            .setTitle    ( R.string.setting_alert_title )
            .setMessage  ( message )
            .setPositiveButton( R.string.common_confirm, new AlertDialog.OnClickListener()
            {
                public void onClick ( DialogInterface dialog, int which )
                {
                    result.confirm();
                }
            })
            .setCancelable ( false )
            .create()
            .show();

            return true;
        }

    }
}
