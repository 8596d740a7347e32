/*
 * Gives the test classes their fixtures: EBook rows, blank PNG bytes, folders of encrypted pages,
 * a button press on the latest dialog, and a wait for background work. PORT and ENTITY are shared,
 * so book URLs point at the local server and pages written here decrypt in ServerJobsTest.
 * waitForTasks is what lets tests read results after AsyncTask work and main-looper callbacks have
 * run.
 */
package com.norrelio.manhwabangtwo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.util.Common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowAlertDialog;

/** Books, encrypted pages and waiting, shared by the tests. */
final class TestSupport {

    /** The port of manhwabang.server in pom.xml, where the tests start the server stand-in. */
    static final int PORT = 18765;
    /**
     * The entity pages are encrypted and decrypted under; writing and reading must use the same
     * value.
     */
    static final String ENTITY = "1234567890ABCDEF";

    private TestSupport() {
    }

    /** A book on shelf 1 with the fields the jobs read; total is its series. */
    static EBook book(String no, String total, int arrayNo, int state, String status, String endDate, String filePath) {
        // The name "책 " plus the number is what ServerJobsTest expects a stored book to keep; the
        // file URL points at the local server on PORT.
        return new EBook(no, "책 " + no, "작가", null, total, 0, 3, null, arrayNo, "출판사", "I", null, status, endDate, "R", 1, 0,
                filePath, "http://127.0.0.1:" + PORT + "/app_manga/" + no + ".zip", new ArrayList<String>(), 1, "0", state, -1, "1", "k");
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh TYPE_INT_RGB image is all black; only its size and the encoded bytes matter to
        // the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Writes count pages for the book, encrypted as HttpDownloader writes them; returns the folder. */
    static String writePages(Context context, String bookNo, int count) throws Exception {
        // Pages go to books/<bookNo> under the content home directory, named p0.png, p1.png and so
        // on.
        File dir = new File(Common.getContentHomeDir() + "/books/" + bookNo);
        dir.mkdirs();
        Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());
        for (int i = 0; i < count; i++) {
            // Each page is encrypted with the app's keychain and ENTITY, so the app can read it
            // back.
            try (OutputStream out = crypto.getCipherOutputStream(new FileOutputStream(new File(dir, "p" + i + ".png")), new Entity(ENTITY))) {
                out.write(png(40, 60));
            }
        }
        return dir.getAbsolutePath();
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until AsyncTask's threads and the looper stay idle. */
    static void waitForTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 30 seconds without failing, so a hung task shows up in the test's asserts
        // instead.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // Needs five idle checks in a row about 20 ms apart; a task that finishes and posts
            // more work resets the count to 0, so a one-off quiet moment between tasks does not
            // end the wait.
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }
}
