/*
 * Queues file downloads with the platform DownloadManager into the app's external files area and
 * removes a queued download by its id. downloadStart takes the file name from the URL and picks
 * the folder from the type code: "E" goes to the downloads folder, and every other code goes to a
 * per-book folder named by bookno. Before enqueuing it uses isInsideDir to check that neither
 * bookno nor the file name leads outside its folder, then creates the folder. The id it returns is
 * the value downloadStop expects.
 */
package com.norrelio.manhwabangtwo.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.norrelio.manhwabangtwo.util.Logger;

import java.io.File;
import java.io.IOException;

public class PLDownloadManager {

    public final static String TYPE_IMAGE = "I";
    public final static String TYPE_EPUB = "E";
    public final static String TYPE_PDF = "P";

    public static final String saveFileFath = "/Android/data/com.norrelio.manhwabangtwo/files/ContentHome/downloads";
    public static final String dirFileFath = "/Android/data/com.norrelio.manhwabangtwo/files/ContentHome/books/";

    public static long downloadStart(Context context, String url, String title, String type, String bookno) {
        int index = url.lastIndexOf("/");
        String filename = url.substring(index+1, url.length());

        Logger.p("============================= filename : " + filename);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uriDownload = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uriDownload);
        request.setTitle(title);

        // This compares against the same literal as TYPE_EPUB. TYPE_IMAGE, TYPE_PDF and any
        // unknown code all take the else branch, and a null type throws NullPointerException.
        if (type.equals("E"))
        {
            // 도서 EPUB 저장
            File dirTemp = Environment.getExternalStoragePublicDirectory(saveFileFath);
            // A name such as "../x.epub" resolves outside dirTemp, so it is rejected before any
            // folder is created or any request is queued.
            if (!isInsideDir(dirTemp, new File(dirTemp, filename))) {
                throw new IllegalArgumentException("Invalid file name: " + filename);
            }
            dirTemp.mkdirs();
            // the same folder as saveFileFath; Android 10 and later take only standard public folders there
            request.setDestinationInExternalFilesDir(context, null, "ContentHome/downloads/" + filename);
        }
        else
        {
            // 도서 EPUB 저장안하는 경우 - PDF, IMAGE
            File baseDir = Environment.getExternalStoragePublicDirectory(dirFileFath);
            // dirFileFath ends with "/", so bookno is appended directly as one more folder level.
            File dirTemp = Environment.getExternalStoragePublicDirectory(dirFileFath + bookno);
            // A bookno such as "../other" resolves outside the books folder and is rejected, so
            // the later check on the file name only has to guard its own level.
            if (!isInsideDir(baseDir, dirTemp)) {
                throw new IllegalArgumentException("Invalid book number: " + bookno);
            }
            if (!isInsideDir(dirTemp, new File(dirTemp, filename))) {
                throw new IllegalArgumentException("Invalid file name: " + filename);
            }
            dirTemp.mkdirs();
            // This relative path under the app's external files folder matches the tail of
            // dirFileFath, so the file lands in the folder that was checked and created above.
            request.setDestinationInExternalFilesDir(context, null, "ContentHome/books/" + bookno + "/" + filename);
        }

        // The returned id must be kept by the caller; downloadStop needs it to cancel the
        // download.
        return downloadManager.enqueue(request);
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The target
     * counts as inside when it equals base or starts with base plus a separator; the separator
     * stops a sibling such as ".../books12" from matching base ".../books1". If resolving either
     * path throws IOException, the target is treated as outside.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void downloadStop(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 다운로드 중지 요청
        downloadManager.remove(downloadId);
        return ;
    }
}
