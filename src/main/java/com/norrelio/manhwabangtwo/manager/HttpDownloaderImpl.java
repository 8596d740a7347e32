/*
 * The downloader contract: file downloads per EBook and text downloads, blocking or asynchronous.
 * The async methods report only through the three single-method listeners, so listeners are set
 * before a download starts. Each completion object carries either a result or the Throwable that
 * ended the work, so a listener checks exception first.
 */
package com.norrelio.manhwabangtwo.manager;

import com.norrelio.manhwabangtwo.data.EBook;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Downloads of book files and of text, with listeners for progress and completion.
 */
public interface HttpDownloaderImpl {

    /**
     * Callers in this document pass null for the extra parameters.
     */
    void downloadFileAsync(EBook eBook, ArrayList<NameValuePair> nameValuePairs);

    /**
     * The blocking variant returns the text directly and throws IOException instead of filling a
     * DownloadStringCompleted.
     */
    String downloadString(String strUrl, ArrayList<NameValuePair> nameValuePairs) throws IOException;

    void downloadStringAsync(String strUrl, ArrayList<NameValuePair> nameValuePairs);

    void setOnDownloadFileCompletedListener(OnDownloadFileCompletedListener listener);

    void setOnDownloadProgressChangedListener(OnDownloadProgressChangedListener listener);

    void setOnDownloadStringCompletedListener(OnDownloadStringCompletedListener listener);

    interface OnDownloadFileCompletedListener {
        void onDownloadFileCompleted(DownloadFileCompleted eventArgs);
    }

    interface OnDownloadProgressChangedListener {
        void onDownloadProgressChanged(Object downloadBytes, Object totalBytes);
    }

    interface OnDownloadStringCompletedListener {
        void onDownloadStringCompleted(DownloadStringCompleted eventArgs);
    }

    /** The files written, or the exception that ended the download ("stop" for a user stop). **/
    class DownloadFileCompleted {
        public ArrayList<File> file;
        public Throwable exception;
    }

    /** The text read, or the exception that ended the request. **/
    class DownloadStringCompleted {
        public String text;
        public Throwable exception;
    }
}
