/*
 * Robolectric tests that drive SettingActivity, CommonWebViewActivity and the shelf through
 * intents and results, using the application's shared database and ApplicationPreference.
 * Robolectric only records started activities, so each test builds the next activity from the
 * recorded intent and feeds results back with receiveResult. The tests cover the login link caught
 * by the web view client, logout clearing the account and purchased books, the page each web mode
 * loads, and the feedback mail intent.
 */
package com.norrelio.manhwabangtwo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.network.URLProvider;
import com.norrelio.manhwabangtwo.util.ApplicationPreference;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings, the web pages and the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private EveryBookDatabase db;

    @Before
    public void setUp() {
        // Reuses the application's database field so the tests see exactly what the activities
        // write.
        db = ((BoysGardenApplication) RuntimeEnvironment.getApplication()).mBNBdb;
    }

    private CommonWebViewActivity webPage(Intent intent) {
        // setup() runs create, start and resume, so the web view has already loaded its first page
        // when this returns.
        return Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity, int id) {
        return (WebView) activity.findViewById(id);
    }

    @Test
    public void theLoginLinkSavesTheAccountAndSettingsReturnLogin() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_bt_login).performClick();
        // The login page is started for result; its recorded intent is what builds the login
        // activity below.
        Intent loginIntent = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(CommonWebViewActivity.MODE_LOGIN, loginIntent.getIntExtra(CommonWebViewActivity.EXTRA_MODE, -1));

        CommonWebViewActivity login = webPage(loginIntent);
        WebView page = webView(login, R.id.wv_common);
        // the link inside another address, or from a page not of the server, saves no account
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.2/?app_book://push_login?userid=x&userno=66");
        page.loadUrl("http://127.0.0.2/ad.html");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app_book://push_login?userid=x&userno=66");
        // Both rejected cases come before this assertion, so either one saving the number 66 fails
        // the test, and the page must stay open.
        assertNotEquals("66", ApplicationPreference.getInstance().getPrefAccountUserNo());
        assertFalse(login.isFinishing());
        // With the login page loaded as the current page, the same link is accepted: it saves the
        // user and sets RESULT_OK.
        page.loadUrl(URLProvider.URL_PAGE_LOGIN);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app_book://push_login?userid=reader&userno=42");
        assertEquals("42", ApplicationPreference.getInstance().getPrefAccountUserNo());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Hands the login result back to settings, which then fills its user id field from the
        // saved account.
        shadowOf(setting).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals("reader", ((EditText) setting.findViewById(R.id.setting_edittext_userid)).getText().toString());
        setting.findViewById(R.id.topmenubar_iv_close).performClick();
        // Closing settings after a login reports RESULT_LOGIN under RESULT_KEY for the shelf to
        // act on.
        assertEquals(SettingActivity.RESULT_LOGIN, shadowOf(setting).getResultIntent().getIntExtra(SettingActivity.RESULT_KEY, -1));
    }

    @Test
    public void logoutDeletesOnlyPurchasedBooksAndTheShelfReloads() throws Exception {
        // Initialised here because this test sets the account before any activity has started.
        ApplicationPreference.init(RuntimeEnvironment.getApplication());
        ApplicationPreference.getInstance().setPrefAccountUserNo("42");
        String bought = TestSupport.writePages(RuntimeEnvironment.getApplication(), "61", 1);
        // The three books differ in the fifth argument. Codes P and F have page folders on disk,
        // and B has none. Only the P and B books are expected to be gone after logout.
        db.insertEBook(TestSupport.book("61", "61", 1, 0, "P", "2099-12-31", bought));
        db.insertEBook(TestSupport.book("62", "62", 1, 0, "B", "2099-12-31", null));
        String free = TestSupport.writePages(RuntimeEnvironment.getApplication(), "63", 1);
        db.insertEBook(TestSupport.book("63", "63", 1, 0, "F", "2099-12-31", free));
        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        TestSupport.waitForTasks();
        shelf.findViewById(R.id.bookshelf_bt_setting).performClick();
        Intent settingIntent = shadowOf(shelf).getNextStartedActivityForResult().intent;
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settingIntent).setup().get();

        setting.findViewById(R.id.setting_bt_logout).performClick();
        // The logout work runs in background tasks, so the test waits before checking the database
        // and files.
        TestSupport.waitForTasks();

        assertTrue(shadowOf(webView(setting, R.id.setting_webview_logout)).getLastLoadedUrl().startsWith(URLProvider.SERVER));
        assertEquals("", ApplicationPreference.getInstance().getPrefAccountUserNo());
        assertNull(db.getEBookByBookNo("61"));
        assertNull(db.getEBookByBookNo("62"));
        assertFalse(new File(bought).exists());
        assertNotNull(db.getEBookByBookNo("63"));
        assertTrue(new File(free).exists());
        assertTrue(setting.isFinishing());
        assertEquals(SettingActivity.RESULT_LOGOUT, shadowOf(setting).getResultIntent().getIntExtra(SettingActivity.RESULT_KEY, -1));

        // Passes settings' result to the shelf as the system would. The shelf reloads, and the
        // tile of the removed book, tagged book plus its number, disappears.
        shadowOf(shelf).receiveResult(settingIntent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertNull(shelf.getWindow().getDecorView().findViewWithTag("book61"));
        assertNotNull(shelf.getWindow().getDecorView().findViewWithTag("book63"));
    }

    @Test
    public void eachWebModeLoadsItsPageFromTheConfiguredServer() {
        String[] pages = { URLProvider.URL_PAGE_FREEBOOK, URLProvider.URL_PAGE_PURCHASED_LIST, URLProvider.URL_PAGE_LOGIN,
                URLProvider.URL_PAGE_MESSAGE, URLProvider.URL_PAGE_REVIEW };
        // Checks that the pages come from the local test server.
        assertTrue(URLProvider.SERVER.startsWith("http://127.0.0.1:"));
        // Modes are the indices 0 to 4 in this array's order, so reordering either the mode
        // constants or the array breaks the pairing.
        for (int mode = 0; mode < pages.length; mode++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class)
                    .putExtra(CommonWebViewActivity.EXTRA_MODE, mode).putExtra(CommonWebViewActivity.EXTRA_EBOOK_NO, "7");
            String url = shadowOf(webView(webPage(intent), R.id.wv_common)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(pages[mode]));
        }
        assertTrue(URLProvider.URL_PAGE_MESSAGE.endsWith("/message.php"));

        // in the purchase list the login link reloads the list as that user
        CommonWebViewActivity purchases = webPage(new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class)
                .putExtra(CommonWebViewActivity.EXTRA_MODE, CommonWebViewActivity.MODE_PURCHASE_LIST));
        WebView page = webView(purchases, R.id.wv_common);
        // In the purchase list mode, the same link does not close the page; it reloads the list
        // with the user number in the query.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app_book://push_login?userid=reader&userno=42");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("userno=42"));
        assertFalse(purchases.isFinishing());
    }

    @Test
    public void feedbackComposesAMailToSupport() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

        setting.findViewById(R.id.setting_tv_emailsend).performClick();

        Intent mail = shadowOf(setting).getNextStartedActivity();
        // The mail is started without a result, so getNextStartedActivity is the call that sees
        // it.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "feedback@app-support.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.0"));
    }
}
