/*
 * Downloads book files and plain text over HTTP on AsyncTask threads. downloadFileAsync starts
 * DownloadFileAsyncTask, which takes the URL list from the EBook (the image array for image books,
 * else the single book_file), fetches each with GET or a form POST and saves it under the content
 * home directory. Non-Epub files are written through a Crypto cipher stream, Epub files are
 * written as is. Progress and the final result reach the registered listeners through
 * onProgressUpdate and onPostExecute on the UI thread, and the shared isStop flag lets a caller
 * end a running file download early.
 */
package com.norrelio.manhwabangtwo.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.util.Common;
import com.norrelio.manhwabangtwo.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloader implements HttpDownloaderImpl {
    /** 이미지 형 도서 **/
    public static final String TYPE_IMAGE = "I";
    /** PDF 형 도서 **/
    public static final String TYPE_PDF = "P";
    /** Epub 형 도서 **/
    public static final String TYPE_EPUB = "E";

    /** 이미지, PDF 도서의 다운로드 디렉토리 **/
    public static final String dirFileFath = "/Android/data/com.norrelio.manhwabangtwo/files/ContentHome/books/";
    /** Epub 도서는 여기로 다운로드 **/
    public static final String saveFileFath = "/Android/data/com.norrelio.manhwabangtwo/files/ContentHome/downloads";

    /**
     * One listener per event kind; each setter replaces the previous one, and while a listener is
     * null its events are dropped.
     */
    private OnDownloadFileCompletedListener mOnDownloadFileCompletedListener;
    private OnDownloadProgressChangedListener mOnDownloadProgressChangedListener;
    private OnDownloadStringCompletedListener mOnDownloadStringCompletedListener;

    /**
     * Volatile because stop() writes it from the caller's thread while a background task reads it.
     * It is shared by every task started from this instance and stays set until stop(false) is
     * called.
     */
    public volatile boolean isStop = false;

    public static boolean isAllStop = false;

    /**
     * Only used to build the key chain for encrypted downloads; it stays null unless the
     * three-argument downloadFileAsync has been called on this instance.
     */
    private Context mContext = null;

    @Override
    public void downloadFileAsync(EBook eBook,
                                  ArrayList<NameValuePair> nameValuePairs) {
        // THREAD_POOL_EXECUTOR lets several file downloads run in parallel instead of queueing on
        // AsyncTask's serial executor.
        new DownloadFileAsyncTask(nameValuePairs).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, eBook);
    }

    public void downloadFileAsync(EBook eBook,
                                  ArrayList<NameValuePair> nameValuePairs, Context context) {
        // Stored before the task starts so the background thread sees the context when it creates
        // the key chain.
        mContext = context;
        new DownloadFileAsyncTask(nameValuePairs).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, eBook);
    }

    /**
     * Passing true makes a running file task return at its next stop check, after its current
     * chunk or, for image books, after its current page.
     */
    public void stop(boolean value) {
        this.isStop = value;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
     * keeps a sibling such as "/x/books2" from matching base "/x/books", and a target
     * "/x/books/../etc" resolves to "/x/etc" and returns false.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath)
                || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Blocking call on the caller's thread: null pairs mean a GET, otherwise a POST with a
     * form-encoded body. BasicResponseHandler returns the body as a string and throws an
     * HttpResponseException, which is an IOException, for a status of 300 or more.
     */
    @Override
    public String downloadString(String strUrl,
                                 ArrayList<NameValuePair> nameValuePairs) throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpUriRequest request;
        if (nameValuePairs == null) {
            request = new HttpGet(strUrl);
        } else {
            HttpPost requestPost = new HttpPost(strUrl);
            requestPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            request = requestPost;
        }

        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        return client.execute(request, responseHandler);
    }

    @Override
    public void downloadStringAsync(String strUrl,
                                    ArrayList<NameValuePair> nameValuePairs) {
        // Uses plain execute, so string downloads run on the serial executor, one after another.
        new DownloadStringAsyncTask(nameValuePairs).execute(strUrl);
    }

    @Override
    public void setOnDownloadFileCompletedListener(
            OnDownloadFileCompletedListener listener) {
        mOnDownloadFileCompletedListener = listener;
    }

    /**
     * Reached from onPostExecute, so the listener runs on the UI thread.
     */
    void invokeOnDownloadFileCompletedListener(DownloadFileCompleted eventArgs) {
        if (mOnDownloadFileCompletedListener != null)
            mOnDownloadFileCompletedListener.onDownloadFileCompleted(eventArgs);
    }

    @Override
    public void setOnDownloadProgressChangedListener(
            OnDownloadProgressChangedListener listener) {
        mOnDownloadProgressChangedListener = listener;
    }

    void invokeOnDownloadProgressChangedListener(Object downloadBytes,
                                                 Object totalBytes) {
        if (mOnDownloadProgressChangedListener != null)
            mOnDownloadProgressChangedListener.onDownloadProgressChanged(
                    downloadBytes, totalBytes);
    }

    @Override
    public void setOnDownloadStringCompletedListener(
            OnDownloadStringCompletedListener listener) {
        mOnDownloadStringCompletedListener = listener;
    }

    void invokeOnDownloadStringCompletedListener(
            DownloadStringCompleted eventArgs) {
        if (mOnDownloadStringCompletedListener != null)
            mOnDownloadStringCompletedListener
                    .onDownloadStringCompleted(eventArgs);
    }

    /**
     * Takes an EBook, reports progress as a pair of Longs and ends with a DownloadFileCompleted
     * that holds either the saved files or an exception.
     */
    private class DownloadFileAsyncTask extends
            AsyncTask<EBook, Long, DownloadFileCompleted> {
        private ArrayList<NameValuePair> nameValuePairs;
        // 큰 이미지를 보고 수정 필요
        static final int MAX_BUFFER_SIZE = 1024 * 4;

        DownloadFileAsyncTask(ArrayList<NameValuePair> nameValuePairs) {
            this.nameValuePairs = nameValuePairs;
        }

        @Override
        protected DownloadFileCompleted doInBackground(EBook... params) {

            // On success only the file list is set; on failure or stop only the exception is set.
            DownloadFileCompleted eventArgs = new DownloadFileCompleted();

            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            OutputStream outputStream = null;

            // Files are added only after being fully written, and the list is attached to the
            // result only after every URL has succeeded.
            ArrayList<File> fileArray = new ArrayList<File>();
            ArrayList<String> imgStrArray = new ArrayList<String>();

            try {
                // An image book with three URLs gives three loop passes; any other type gives one
                // pass over the book_file URL.
                if (params[0].getFile_type().equals(HttpDownloader.TYPE_IMAGE)) {// 이미지
                    imgStrArray = params[0].getImage_array();
                    Logger.p("image : " + imgStrArray);
                } else {
                    imgStrArray.add(params[0].getBook_file());
                    Logger.p("image etc : " + imgStrArray);

                }

                for (int i = 0; i < imgStrArray.size(); i++) {

                    File file;
                    HttpEntity entity;

                    // A new client for each URL, shut down at the end of its pass.
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse res;
                    if (nameValuePairs == null) {
                        HttpGet requestGet = new HttpGet(imgStrArray.get(i));
                        res = client.execute(requestGet);
                    } else {
                        HttpPost requestPost = new HttpPost(imgStrArray.get(i));
                        requestPost.setEntity(new UrlEncodedFormEntity(
                                nameValuePairs));
                        res = client.execute(requestPost);
                    }
                    // An error page is no book file.
                    if (res.getStatusLine().getStatusCode() >= 300) {
                        throw new IOException("HTTP Status Code : " + res.getStatusLine().getStatusCode());
                    }
                    entity = res.getEntity();
                    in = new BufferedInputStream(entity.getContent());

                    int lastSlash = imgStrArray.get(i).lastIndexOf("/");
                    String filename = imgStrArray.get(i).substring(lastSlash + 1,
                            imgStrArray.get(i).length());

                    File dir;
                    File baseDir;
                    // Epub files go flat into the downloads directory; all other types go into a
                    // per-book folder named after book_no.
                    if (params[0].getFile_type().equals(HttpDownloader.TYPE_EPUB)) {
                        baseDir = new File(Common.getContentHomeDir() + "/downloads");
                        dir = new File(Common.getContentHomeDir() + "/downloads");
                        file = new File(Common.getContentHomeDir() + "/downloads/" + filename);
                    } else {
                        baseDir = new File(Common.getContentHomeDir() + "/books/");
                        dir = new File(Common.getContentHomeDir() + "/books/"
                                + params[0].getBook_no());
                        file = new File(Common.getContentHomeDir() + "/books/"
                                + params[0].getBook_no() + "/" + filename);
                    }

                    // Stops a book_no or file name containing ".." or separators from placing the
                    // file outside its folder; for example the name "../x" resolves into the
                    // parent and fails isWithin(dir, file).
                    if (!isWithin(baseDir, dir) || !isWithin(dir, file)
                            || file.getCanonicalPath().equals(dir.getCanonicalPath())) {
                        throw new IOException("Invalid download path: " + filename);
                    }

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // An existing file is truncated by the FileOutputStream below, so a repeat
                    // download overwrites it.
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    // Image and PDF books are stored encrypted; Epub books are stored as is in the
                    // else branch.
                    if (!params[0].getFile_type().equals(HttpDownloader.TYPE_EPUB)) {
                        // Creates a new Crypto object with default implementations of a key chain
                        // and crypto chain.
                        Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(
                                mContext), new SystemNativeCryptoLibrary());

                        if (!crypto.isAvailable()) {
                            Logger.p("HttpDownloader crypto is not Available !!!!");
                            // The finally block still runs, and onPostExecute then hands null to
                            // the listener instead of a result object.
                            return null;
                        }

                        Logger.p("HttpDownloader filename = " + filename);
                        OutputStream fileStream = new BufferedOutputStream(
                                new FileOutputStream(file));
                        // A file written here can only be read back through a cipher input stream
                        // from a Crypto with the same key chain and the same Entity string.
                        outputStream = crypto
                                .getCipherOutputStream(
                                        fileStream,
                                        new Entity(
                                                "1234567890ABCDEF"));

                        // The length is -1 when the server sends no Content-Length.
                        long total = entity.getContentLength();
                        long readBytes = 0;
                        byte[] buffer = new byte[MAX_BUFFER_SIZE];
                        int read = 0;
                        // Reads to the end of the body, which also serves a body sent without a
                        // length (total -1).
                        while ((read = in.read(buffer)) != -1) {
                            readBytes += read;

                            outputStream.write(buffer, 0, read);

                            // For non-image books progress is counted in bytes of the current
                            // file; image books report per page after the loop instead.
                            if (!params[0].getFile_type().equals(
                                    HttpDownloader.TYPE_IMAGE)) {
                                if (isStop) {
                                    eventArgs.exception = new Throwable(
                                            "stop");
                                    // 중지 시 입력 스트림은 닫지 않음
                                    in = null;
                                    // Returns a result with only the "stop" exception and no
                                    // files; the finally block still closes the output streams but
                                    // skips the input stream because in was set to null.
                                    return eventArgs;
                                }
                                DownloadFileAsyncTask.this.publishProgress(
                                        readBytes, total);
                            }
                        }
                        // For example a declared total of 5000 with only 3000 bytes read fails the
                        // download; when the total is -1 the check is skipped.
                        if (total >= 0 && readBytes < total) {
                            throw new IOException("Body ended early: " + filename);
                        }
                        if (params[0].getFile_type().equals(
                                HttpDownloader.TYPE_IMAGE)) {
                            if (isStop) {
                                eventArgs.exception = new Throwable(
                                        "stop");
                                in = null;
                                return eventArgs;
                            }
                            // Published after page i is written, so three images report (0,3),
                            // (1,3) and (2,3); the first value never reaches the page count.
                            DownloadFileAsyncTask.this.publishProgress(
                                    (long) i, (long) imgStrArray.size());
                        }

                        // Closing the cipher stream completes the encrypted file. Setting it to
                        // null keeps the finally block from closing it a second time.
                        fileStream.flush();
                        outputStream.close();
                        outputStream = null;
                    } else {
                        // Epub path: the same read loop as above, but without encryption.
                        out = new BufferedOutputStream(new FileOutputStream(
                                file));

                        long total = entity.getContentLength();
                        long readBytes = 0;
                        byte[] buffer = new byte[MAX_BUFFER_SIZE];
                        int read = 0;
                        while ((read = in.read(buffer)) != -1) {
                            readBytes += read;

                            out.write(buffer, 0, read);

                            if (!params[0].getFile_type().equals(
                                    HttpDownloader.TYPE_IMAGE)) {
                                if (isStop) {
                                    eventArgs.exception = new Throwable(
                                            "stop");
                                    in = null;
                                    return eventArgs;
                                }
                                DownloadFileAsyncTask.this.publishProgress(
                                        readBytes, total);
                            }
                        }
                        // Same early-end check as the encrypted branch.
                        if (total >= 0 && readBytes < total) {
                            throw new IOException("Body ended early: " + filename);
                        }
                        // Only flushed here; out is closed in the finally block.
                        out.flush();
                    }
                    fileArray.add(file);
                    // Closed per pass, since the next pass opens a new stream.
                    in.close();
                    client.getConnectionManager().shutdown();
                }
                eventArgs.file = fileArray;

            } catch (IOException e) {
                // Includes HTTP status errors, rejected paths and bodies that end early; any files
                // already saved are not reported.
                eventArgs.exception = e;
            } catch (CryptoInitializationException e) {
                // Key chain and crypto errors fail the download like an IOException.
                eventArgs.exception = e;
                e.printStackTrace();
                Logger.p("HttpDownloader CryptoInitializationException!! msg = "
                        + e.getMessage());
            } catch (KeyChainException e) {
                eventArgs.exception = e;
                e.printStackTrace();
                Logger.p("HttpDownloader KeyChainException!! msg = "
                        + e.getMessage());
            } finally {
                // Closes whatever streams are still open after success, failure or stop; a close
                // error is only printed and does not change the result.
                try {
                    if (out != null)
                        out.close();
                    if (outputStream != null)
                        outputStream.close();
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return eventArgs;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Runs on the UI thread; the values are bytes read and total bytes for non-image
            // books, or page index and page count for image books.
            invokeOnDownloadProgressChangedListener(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(DownloadFileCompleted result) {
            // Passes the result to the file listener on the UI thread, including the null result
            // from the crypto check.
            invokeOnDownloadFileCompletedListener(result);
        }
    }

    private class DownloadStringAsyncTask extends
            AsyncTask<String, Void, DownloadStringCompleted> {
        private ArrayList<NameValuePair> nameValuePairs;

        DownloadStringAsyncTask(ArrayList<NameValuePair> nameValuePairs) {
            this.nameValuePairs = nameValuePairs;
        }

        @Override
        protected DownloadStringCompleted doInBackground(String... params) {
            DownloadStringCompleted eventArgs = new DownloadStringCompleted();
            try {
                // Runs the blocking downloadString off the UI thread; only IOException is caught
                // and stored, so other errors escape the task.
                eventArgs.text = downloadString(params[0], nameValuePairs);
            } catch (IOException e) {
                eventArgs.exception = e;
            }
            return eventArgs;
        }

        @Override
        protected void onPostExecute(DownloadStringCompleted result) {
            // Delivers the text or the exception to the string listener on the UI thread.
            invokeOnDownloadStringCompletedListener(result);
        }
    }
}
