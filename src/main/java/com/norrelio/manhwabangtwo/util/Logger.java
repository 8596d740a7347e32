/*
 * Static helpers that write to android.util.Log at a level chosen by an int code. The public p
 * overloads log at debug for plain messages and at error when an exception is passed, then print
 * that exception's stack trace separately. Overloads that take a Class prefix the message with the
 * class name and its enclosing method name.
 */
package com.norrelio.manhwabangtwo.util;

import android.util.Log;

public class Logger {
	/**
	 * Level codes that pick which Log method the private writers call; a code matching no case
	 * logs nothing.
	 */
	public static final int I = 0;
	public static final int D = 1;
	public static final int E = 2;
	public static final int V = 3;
	public static final int W = 4;

	/**
	 * Tag for every overload that takes no tag; writeClassLog and writeMessageLog always use it.
	 */
	public static final String TAG = "BOOKNBOOK";
	public static final String IDENTIFIER = " =====> ";

	/**
	 * x must be non-null because toString is called on it; p(5) logs " =====> 5" at debug.
	 */
	public static void p(Object x) {
		writeMessageLog(D, IDENTIFIER + x.toString());
	}

	/**
	 * The message is logged at error without IDENTIFIER, and the stack trace goes through
	 * printStackTrace rather than under a tag.
	 */
	public static void p(Object x, Exception e) {
		writeMessageLog(E, x.toString());
		e.printStackTrace();
	}

	public static void p(Class<?> clz) {
		writeClassLog(D, clz);
	}

	public static void p(Class<?> clz, Object x) {
		writeTaggedClassLog(D, TAG, x.toString(), clz);
	}

	public static void p(String tag, Class<?> clz, Object x) {
		writeTaggedClassLog(D, tag, x.toString(), clz);
	}

	public static void p(Class<?> clz, Exception e) {
		// A null message makes the log line the class and method name alone.
		writeTaggedClassLog(E, TAG, null, clz);
		e.printStackTrace();
	}

	public static void p(Class<?> clz, Object x, Exception e) {
		writeTaggedClassLog(E, TAG, x.toString(), clz);
		e.printStackTrace();
	}

	public static void p(String tag, Class<?> clz, Object x, Exception e) {
		writeTaggedClassLog(E, tag, x.toString(), clz);
		e.printStackTrace();
	}

	private static void writeClassLog(int type, Class<?> clz) {
		String strMsg = null;
		if (clz != null) {
			String className = clz.getName();
			String methodName;

			// getEnclosingMethod is non-null only for a class declared inside a method; the name
			// is appended with no separator, so "a.Foo$1" plus "run" gives "a.Foo$1run".
			if (clz.getEnclosingMethod() != null)
				methodName = clz.getEnclosingMethod().getName();
			else
				methodName = "$null";

			strMsg = className + methodName;
		}

		switch (type) {
		case D:
			Log.d(TAG, strMsg);
			break;
		case I:
			Log.i(TAG, strMsg);
			break;
		case E:
			Log.e(TAG, strMsg);
			break;
		case V:
			Log.v(TAG, strMsg);
			break;
		case W:
			Log.w(TAG, strMsg);
			break;
		}
	}

	private static void writeMessageLog(int type, Object x) {
		switch (type) {
		case D:
			Log.d(TAG, x.toString());
			break;
		case I:
			Log.i(TAG, x.toString());
			break;
		case E:
			Log.e(TAG, x.toString());
			break;
		case V:
			Log.v(TAG, x.toString());
			break;
		case W:
			Log.w(TAG, x.toString());
			break;
		}
	}

	/**
	 * Builds "className + methodName : x", or only x when clz is null, or a null message when both
	 * are null.
	 */
	private static void writeTaggedClassLog(int type, String tag, Object x, Class<?> clz) {
		String strMsg = null;
		if (clz != null) {
			String className = clz.getName();
			String methodName;

			if (clz.getEnclosingMethod() != null)
				methodName = clz.getEnclosingMethod().getName();
			else
				methodName = "$null";

			strMsg = className + methodName;
			if (x != null)
				strMsg += " : " + x.toString();
		} else {
			if (x != null)
				strMsg = x.toString();
		}

		switch (type) {
		case D:
			Log.d(tag, strMsg);
			break;
		case I:
			Log.i(tag, strMsg);
			break;
		case E:
			Log.e(tag, strMsg);
			break;
		case V:
			Log.v(tag, strMsg);
			break;
		case W:
			Log.w(tag, strMsg);
			break;
		}
	}
}
