/*
 * Holds app-wide constants (log tag, book direction codes, counts, screen density values, storage
 * paths and build switches) plus the content home directory, which is set at run time.
 */
package com.norrelio.manhwabangtwo.util;

public class Common {

	// Booknbook
	public static final String TAG = "booknbook";
	
	// Costant
	public static final String BOOK_DIRECTION_L = "L";
	public static final String BOOK_DIRECTION_R = "R";
	public static final String BOOK_DIRECTION_V = "V";
	public static final int COUNTINLINE = 3;
	public static final int SHELF = 7;

	/**
	 * These are densityDpi bucket values, so they compare directly with what EbookUtil.getDPI
	 * returns.
	 */
	public static final int DENSITY_HDPI = 240;
	public static final int DENSITY_XHDPI = 320;
	public static final int DENSITY_XXHDPI = 480;
	public static final int DENSITY_XXXHDPI = 640;
	
	
	/**
	 * Null until setContentHomeDir is called; for example, a path of /sdcard/app gives
	 * /sdcard/app/ContentHome.
	 */
	public static String CONTENT_HOME_DIR = null;
	
	// Content file directory
	public static String FILE_DIR = "/storage/emulated/0/Android/data/com.norrelio.manhwabangtwo/files/ContentHome/books/";	
	
	// E-mail
	public static final String MAIL_RECEIVER = "support@mail.example";
	public static final boolean TEST_MODE = true;
	public static final boolean DEBUG_FILELOG = true;
	public static final boolean DEBUG_ABLE = true;

	public static void setContentHomeDir(String path)
	{
		CONTENT_HOME_DIR = path + "/" + "ContentHome";
	}

	public static String getContentHomeDir()
	{
		return CONTENT_HOME_DIR;
	}
	
}
