/*
 * Static slots that screens share: the bookshelf activity, a current book, an app key and a coin
 * field; none are filled here.
 */
package com.norrelio.manhwabangtwo;

import android.widget.EditText;

import com.androidquery.AQuery;
import com.norrelio.manhwabangtwo.data.EBook;

public class CApp {
	public static AQuery m_CAPPaq = null;
	public static boolean Isshow = false;
	/**
	 * 책장 Actvity
	 */
	public static  BookShelfActivity m_pActivityBookShelf = null;
	public static  EBook m_CAPPdata = null;
	public static  String m_app_key;
	public static  EditText m_CoinReflesh = null;
}
