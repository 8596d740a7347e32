/*
 * Keeps a few app values (the account user number and id, the most recent ebook number and a setup
 * flag) in one private SharedPreferences file, reached through a static instance. init must run
 * before getInstance, which otherwise returns null. Each setter writes through the one shared
 * editor and commits at once. Getters return null, or false for the flag, when nothing was stored.
 */
package com.norrelio.manhwabangtwo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationPreference
{
	public static final String PREF_NAME = "pstore.pref";
	public static final String PREF_ACCOUNT_USERNO = "pref.account_userno";
	public static final String PREF_ACCOUNT_USERID = "pref.account_userid";
	public static final String PREF_ACCOUNT_USERCOIN= "pref.account_usercoin";
	public static final String PREF_RECENT_EBOOK_NO = "pref.recent_ebook_no";
	public static final String PREF_APPLICATION_SETUP = "pref.application_setup";
	
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	public static ApplicationPreference applicationPref;
	public static boolean isInitilized = false;
	
	public ApplicationPreference(Context context)
	{
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// One editor is created here and reused by every setter, so each setter's commit also
		// writes anything else put into this editor.
		editor = pref.edit();
		isInitilized = true;
	}
	
	public static void init(Context context)
	{
		applicationPref = new ApplicationPreference(context);
	}
	
	public static ApplicationPreference getInstance()
	{
		return applicationPref;
	}
	
	public void setPrefAccountUserNo(String data)
	{
		editor.putString(PREF_ACCOUNT_USERNO, data);
		editor.commit();
	}
	
	public String getPrefAccountUserNo()
	{
		return pref.getString(PREF_ACCOUNT_USERNO, null);
	}
	
	public void setPrefAccountUserId(String data)
	{
		editor.putString(PREF_ACCOUNT_USERID, data);
		editor.commit();
	}
	
	public String getPrefAccountUserId()
	{
		return pref.getString(PREF_ACCOUNT_USERID, null);
	}
	
	public Boolean getPrefLoginState()
	{
		// Logged in means a user number is stored and is not empty, so an empty string counts as
		// logged out.
		return getPrefAccountUserNo() != null && !getPrefAccountUserNo().equals("");
	}
	
	public void setPrefRecentEbookNo(String ebookNo)
	{
		editor.putString(PREF_RECENT_EBOOK_NO, ebookNo);
		editor.commit();
	}
	
	public String getPrefRecentEbookNo()
	{
		return pref.getString(PREF_RECENT_EBOOK_NO, null);
	}
	
	public void setPrefApplicationSetupCheck()
	{
		editor.putBoolean(PREF_APPLICATION_SETUP, true);
		editor.commit();
	}
	
	public boolean getApplicationSetupCheck()
	{
		// Stays false until setPrefApplicationSetupCheck runs, and nothing in this class sets it
		// back.
		return pref.getBoolean(PREF_APPLICATION_SETUP, false);
	}
	
}
