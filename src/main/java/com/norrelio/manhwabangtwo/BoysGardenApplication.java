/*
 * Sets up app-wide state once per process: one book database, an empty in-memory download queue, a
 * content home directory and a push manager. The content directory falls back to the app's
 * external files folder only when Common has none stored yet. The queue methods all work on one
 * shared list that other screens read and change. setDownloadQueue swaps in a new list, so
 * references callers took earlier then point at the old one.
 */
package com.norrelio.manhwabangtwo;

import android.annotation.SuppressLint;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norrelio.manhwabangtwo.data.EBook;
import com.norrelio.manhwabangtwo.db.EveryBookDatabase;
import com.norrelio.manhwabangtwo.manager.PushManager;
import com.norrelio.manhwabangtwo.util.Common;

import java.util.ArrayList;

public class BoysGardenApplication extends Application {
	private ArrayList<EBook> mDownloadQueue;
	
	// Universal Image Loader 관련////////////
	private ImageLoader mUniversalImageLoader;//
	public EveryBookDatabase mBNBdb = null; 
	
	public int sortType = 0;
	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Built before anything else so every screen reaches the same database through mBNBdb.
		mBNBdb = new EveryBookDatabase(this);
		mDownloadQueue = new ArrayList<EBook>();

		// Leaves an existing content directory untouched, so a value already set elsewhere is not
		// overwritten on each launch.
		if(Common.getContentHomeDir() == null) {
			Common.setContentHomeDir(getExternalFilesDir(null).getAbsolutePath());
		}
		
		new PushManager(BoysGardenApplication.this);

	}

	public ArrayList<EBook> getDownloadQueue() {
		return mDownloadQueue;
	}
	public void addDownloadQueue(EBook book) {
		mDownloadQueue.add(book);
	}
	/**
	 * Removes by position, so the index must fall within the current queue size.
	 */
	public void removeDownloadQueue(int index) {
		mDownloadQueue.remove(index);
	}
	public void removeAllDownloadQueue() {
		mDownloadQueue.clear();
	}
	public void setDownloadQueue(ArrayList<EBook> downloadQueue) {
		mDownloadQueue = downloadQueue;
	}

}
