/*
 * Runs the settings screen, which shows the program version and the stored account user id, opens
 * a web login screen, sends a feedback email and performs logout. A successful login comes back
 * through onActivityResult and sets mJustLogin, so closing or pressing back then returns RESULT_OK
 * with RESULT_LOGIN to the caller. Logout loads a logout URL in an embedded WebView and clears the
 * stored user number. A background task then deletes every purchased book's files and database
 * rows, and finishes with RESULT_LOGOUT. ApplicationPreference.init must run before init() reads
 * any preference.
 */
package com.norrelio.manhwabangtwo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.network.URLProvider;
import com.norrelio.manhwabangtwo.util.ApplicationPreference;
import com.norrelio.manhwabangtwo.util.EbookUtil;
import com.norrelio.manhwabangtwo.util.Logger;

import java.util.ArrayList;

public class SettingActivity extends Activity implements View.OnClickListener {

	RelativeLayout mLayoutAccount;

	EditText mEtUserId;

	Button mBtLogin, mBtLogout;

	/**
	 * Request code for the login screen, matched again in onActivityResult.
	 */
	private final int REQ_LOGIN = 0;

	EveryBookDatabase mDB;

	/**
	 * The caller reads one of these two values from the result extra under RESULT_KEY to learn
	 * whether a login or a logout happened.
	 */
	public static final int RESULT_LOGIN = 0;
	public static final int RESULT_LOGOUT = 1;
	public static final String RESULT_KEY = "result";
	/**
	 * Becomes true only when the login screen returns RESULT_OK. While it is false, closing or
	 * pressing back sets no result, so the caller gets the default result.
	 */
	private boolean mJustLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Must come before init(), which reads the login state and user id from the preference
		// singleton.
		ApplicationPreference.init(this);
		mDB = new EveryBookDatabase(this);
		init();

	}

	private void init() {
		View topMenu = findViewById(R.id.topmenu_common_setting);
		TextView tv_title = (TextView) topMenu
				.findViewById(R.id.topmenubar_tv_title);
		TextView tv_close = (TextView) topMenu
				.findViewById(R.id.topmenubar_iv_close);
		TextView tv_emailsend = (TextView) findViewById(R.id.setting_tv_emailsend);

		mEtUserId = (EditText) findViewById(R.id.setting_edittext_userid);
		mLayoutAccount = (RelativeLayout) findViewById(R.id.setting_layout_account);

		EditText et_programinfo = (EditText) findViewById(R.id.setting_et_programinfo);
		// The version name of this package is filled into the program info string.
		et_programinfo.setText(getString(R.string.setting_et_programinfo,
				EbookUtil.getVersionName(this, getPackageName())));

		tv_title.setText(getResources().getString(R.string.setting_title));
		tv_close.setOnClickListener(this);
		tv_emailsend.setOnClickListener(this);
		mBtLogin = (Button) findViewById(R.id.setting_bt_login);
		mBtLogout = (Button) findViewById(R.id.setting_bt_logout);
		mBtLogin.setOnClickListener(this);
		mBtLogout.setOnClickListener(this);

		if (ApplicationPreference.getInstance().getPrefLoginState()) {
			mLayoutAccount.setVisibility(View.VISIBLE);
			mEtUserId.setText(ApplicationPreference.getInstance()
					.getPrefAccountUserId());
		} else {
			mLayoutAccount.setVisibility(View.VISIBLE);
			mEtUserId.setText(ApplicationPreference.getInstance()
					.getPrefAccountUserId());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topmenubar_iv_close:
			// Without this, closing after a login would leave the result unset and the caller
			// would not learn of the login.
			if (mJustLogin) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra(RESULT_KEY, RESULT_LOGIN);
				setResult(RESULT_OK, resultIntent);
			}
			finish();
			break;

		case R.id.setting_bt_login:
			// The result comes back to onActivityResult under REQ_LOGIN.
			Intent login = new Intent(this, CommonWebViewActivity.class);
			login.putExtra(CommonWebViewActivity.EXTRA_MODE, CommonWebViewActivity.MODE_LOGIN);
			startActivityForResult(login, REQ_LOGIN);
			break;

		case R.id.setting_bt_logout:
			runLogoutTask();
			break;

		case R.id.setting_tv_emailsend:
			final Intent intent = new Intent(Intent.ACTION_SEND);
			String[] sTo = { "feedback@app-support.example" };

			intent.setType("plain/text");

			intent.putExtra(android.content.Intent.EXTRA_EMAIL, sTo);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getString(R.string.setting_mail_subject,
							EbookUtil.getVersionName(this, getPackageName())));

			// The body holds the OS release and device model, the account user id and the contents
			// prompt, each ending in a newline.
			intent.putExtra(
					android.content.Intent.EXTRA_TEXT,
					getString(
							R.string.setting_mail_version,
							String.valueOf(android.os.Build.VERSION.RELEASE)
									+ " " + android.os.Build.MODEL
									+ "\n"
									+ getString(
											R.string.setting_mail_id,
											ApplicationPreference.getInstance()
													.getPrefAccountUserId()) + "\n"
									+ getString(R.string.setting_mail_contents)
									+ "\n"));

			startActivity(intent);

			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login refreshes the field, and it reads the user id that the login
		// screen left in preferences.
		if (requestCode == REQ_LOGIN && resultCode == RESULT_OK) {
			mJustLogin = true;
			mEtUserId.setText(ApplicationPreference.getInstance().getPrefAccountUserId());
		}
	}

	private void runLogoutTask() {

		WebView webview = (WebView) findViewById(R.id.setting_webview_logout);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setDefaultTextEncodingName("EUC-KR");
		String gsUserNo = ApplicationPreference.getInstance().getPrefAccountUserNo();
		String gsAppCode = EbookUtil.GetPhoneIdentification(this);
		// The logout URL is a format string filled with the user number first and the phone
		// identification second.
		String parameter_dummy = String
				.format(URLProvider.URL_PAGE_LOGOUT,
						gsUserNo, gsAppCode);
		webview.loadUrl(parameter_dummy);

		// The user number is cleared as soon as the request is issued, without waiting for the
		// page to load. The stored user id is left as it is.
		ApplicationPreference.getInstance().setPrefAccountUserNo("");

		mLayoutAccount.setVisibility(View.GONE);

		// Files are deleted off the main thread, and the activity finishes only when the task
		// completes.
		new DeletePurchasedContentTask().execute();

	}

	@Override
	public void onBackPressed() {
		if (mJustLogin) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(RESULT_KEY, RESULT_LOGIN);
			setResult(RESULT_OK, resultIntent);
		}
		super.onBackPressed();
	}

	class DeletePurchasedContentTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Indeterminate and not cancelable, so the user cannot dismiss the dialog while files
			// are deleted.
			progDialog = ProgressDialog.show(SettingActivity.this, null,
					getResources().getString(R.string.common_wait), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			ArrayList<EBook> purchased = mDB.getPurchasedEbooks();

			// A null or empty list skips the loop, and logout still completes in onPostExecute.
			if (purchased != null && purchased.size() > 0) {

				for (EBook tmp : purchased) {
					Logger.p("DeletePurchasedContent!! doInBackground ebook_no = "
							+ tmp.getBook_no());
					Logger.p("DeletePurchasedContent!! doInBackground ebook_filePath = "
							+ tmp.getEbook_filepath());
					if (!TextUtils.isEmpty(tmp.getEbook_filepath())) {

						// For type "P" the path is cut at its last slash and the parent folder is
						// deleted. For example, "/a/b/c.pdf" deletes "/a/b". Other types pass the
						// stored path itself to DeleteDir.
						if (tmp.getFile_type().equals("P")) {
							// type "P" books: delete the folder that holds the file
							String tempDir = tmp.getEbook_filepath().substring(
									0,
									tmp.getEbook_filepath().lastIndexOf("/"));
							EbookUtil.DeleteDir(tempDir);
						} else {
							EbookUtil.DeleteDir(tmp.getEbook_filepath());
						}
					} else {
						Logger.p("DeletePurchasedContent!! doInBackground ebook_no = "
								+ tmp.getBook_no() + " doesn't have filePath!");
					}
					// The row is removed even when the book had no file path.
					mDB.deleteBookByEBookNo(tmp.getBook_no());

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progDialog.dismiss();

			// Runs on the UI thread after every purchased book is handled, so the caller always
			// receives RESULT_LOGOUT.
			Intent resultIntent = new Intent();
			resultIntent.putExtra(RESULT_KEY, RESULT_LOGOUT);
			setResult(RESULT_OK, resultIntent);

			finish();

		}

	}

}
