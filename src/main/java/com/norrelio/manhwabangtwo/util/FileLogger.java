package com.norrelio.manhwabangtwo.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 파일로 로그를 남기는 Logger 클래스
 *
 */
public class FileLogger
{
	/**
	 * The lowercase names serve as level tags: i for info, e for error.
	 */
	public enum LogType {
		i,
		e
	}

	private static final String LOG_APPNAME = "Pstore";
	private static final String LOG_FOLDERNAME = "log";
	private static final String LOG_FILE_EXT = ".log";
	/**
	 * Ten days in milliseconds: 10 × 86,400,000.
	 */
	private static final long LOG_DELETE_CYCLE = 864000000;
	public static Boolean isDebug = Common.DEBUG_ABLE;
	
	
	// ** [로그에 삽입할 시간을 String형태로 반환한다.] **
	private static String getTimeString()
	{
		// HH is the 24-hour clock, so morning and evening entries tell apart.
		return DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
	}
	
	
	// ** [로그가 저장될 파일 이름을 구성한다.] **
	//  예) Pstore_2014-06-18.log
	public static String getLogFileName() {
		String ymd = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
		
		String fileName = LOG_APPNAME + "_" + ymd + LOG_FILE_EXT;
		
		return fileName;
	}	
	
	
	// 공통 디렉토리에 저장되어 있는 LOG파일 중에서 절정한 주기(현재는 10일)가 지난 로그들을 삭제한다.
	public static void deleteOldLogFile(Context context)
	{
		try {
			File logFolderPath = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + LOG_FOLDERNAME);
			
			if(logFolderPath.exists())
			{
				File[] logFileLists =  logFolderPath.listFiles();				
				if(logFileLists != null)
				{
					for(int i=0 ; i< logFileLists.length ; i++)
					{
						// Directories and files without the Pstore_ date prefix are never deleted.
						if(!logFileLists[i].isDirectory() && isOldLog(logFileLists[i].getName()))
							logFileLists[i].delete();
					}
				}
			}
		} catch (Exception e) {
		    Logger.p("deleteOldLogFile / exception ", e);			
		}
	}	
	
	
	public static boolean isOldLog(String LogFileName)
	{
		boolean isOld = false;
		String prefix = LOG_APPNAME + "_";
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
		if(LogFileName.startsWith(prefix))
		{
			try {
				// The text between "Pstore_" and the last dot must parse as yyyy-MM-dd. Names that
				// fail to parse are kept.
				Date date = format.parse(LogFileName.substring(prefix.length(), LogFileName.lastIndexOf(".")));
				
				// Pstore_2014-06-18.log
				// substring 결과 => 2014-06-18
				isOld = System.currentTimeMillis() - date.getTime() > LOG_DELETE_CYCLE;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	
		return isOld;
	}	
	
	
	// ** [메소드] **
	// <input> field name, 로그값(정수형), 로그유형((i/e))
	// <output> null
	public static void lwLine(Context context, String strField, long nLog, LogType type)
	{
		String strLog = Long.toString(nLog);
		writeLog(context, strField + "=" + strLog, type);
	}
	
	
	// ** [메소드] **
	// <input> field name, 로그값(문자열), 로그유형((i/e))
	// <output> null
	public static void lwLine(Context context, String strField, String strLog, LogType type)
	{
		writeLog(context, strField + "=" + strLog, type);
	}

	
	// ** [메소드] **
	// <input> 로그값(로그값은 long)
	// <output> null
	public static void lwLine(Context context, long nLog, LogType type)
	{
		String strLog = Long.toString(nLog);
		writeLog(context, strLog, type);
	}
	
	
	// ** [메소드] **
	// <input> 로그값(로그값은 String)
	// <output> null
	public static void lwLine(Context context, String strLog, LogType type)
	{
		writeLog(context, strLog, type);
	}
	
	
	// ** [로그 앞에 붙이는 정보 구성 및 로그형태(i/e) 설정] **
	private static void writeLog(Context context, String strLog, LogType type)
	{
		// 호출한 lwLine의 호출자 위치
		int index = 4;
		String strNow = getTimeString();

		String strFileName = getLogFileName();
		
		String strTagName = Thread.currentThread().getStackTrace()[index].getClassName();
		String strStackTraceFuncName = Thread.currentThread().getStackTrace()[index].getMethodName();
		String strLogType;

		switch (type)
		{
			case i:
				strLogType = "[I]";
				break;
			case e:
				strLogType = "[E]";				
				break;
			default:
				strLogType = "[I]";
				break;
		}			
	
		String strMessge = strNow + " " + strLogType + "[" + strTagName + "] " + "[" + strStackTraceFuncName + "] " + strLog;
		
		BufferedWriter bw = null;
		try
		{			
			// Any failure, including a null external files directory, is swallowed and the message
			// is lost.
			String strFilePath = context.getExternalFilesDir(null).getAbsolutePath();				
			
			File file = new File(strFilePath, LOG_FOLDERNAME);
			
			if(!file.exists()) {
				file.mkdirs();
			}
			
			String strFileDesc = file.getAbsolutePath() + "/" + strFileName;
			// Append mode, so all entries of one day collect in the same file, one a line.
			bw = new BufferedWriter(new FileWriter(strFileDesc, true));
			bw.write(strMessge);
			bw.newLine();
			
			// With isDebug false, only errors are sent to logcat.
			if(!isDebug)
			{
				// Release 버전에서는 Error 로그만 logcat에 출력한다.
				if(type == LogType.e)
				{
					Log.e(strStackTraceFuncName, strMessge);
				}				
			}
			else
			{
				Log.i(strStackTraceFuncName, strMessge);
			}
			
			bw.flush();			
		}
		catch (Exception e)
		{
		}
		finally
		{
			try {
				if (bw != null)
					bw.close();
			} catch (Exception e) {
			}
		}
	}
}
