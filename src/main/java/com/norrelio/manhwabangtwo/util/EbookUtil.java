/*
 * Static helpers for Android UI and device work: dialogs, overlay messages, screen metrics and
 * unit conversions, bitmap decoding, version checks, a device identifier, file deletion, and
 * expiry and network checks. Several helpers cast the Context to Activity, so callers must pass an
 * Activity. The static field is the only shared state, and it lets separate callers show and
 * dismiss the same wait dialog.
 */
package com.norrelio.manhwabangtwo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrelio.manhwabangtwo.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class EbookUtil {

	/**
	 * This is the one wait dialog shared by every createWaitDialog call. It stays referenced after
	 * dismissal, and because isShowing then reports false, the next show call builds a new dialog.
	 */
	public static ProgressDialog dialog = null;

	/**
	 * Builds and shows a confirm/cancel dialog titled with the app name; a null listener just
	 * closes the dialog on that button. The builder comes back already shown, so calling show on
	 * it again opens a second dialog.
	 */
	public static AlertDialog.Builder createDialog(Context mContext, String contents, DialogInterface.OnClickListener confirmClick, DialogInterface.OnClickListener cancelClick) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(mContext.getString(R.string.app_name));
		dialog.setMessage(contents);
		dialog.setCancelable(true);
		dialog.setPositiveButton(R.string.common_confirm, confirmClick);
		dialog.setNegativeButton(R.string.common_cancel, cancelClick);
		dialog.show();

		return dialog;		
	}

	// Show Loading Process
	public static void createWaitDialog(Context mContext, String contents, boolean isdismiss) {

		// With isdismiss true, contents is ignored and only the shared dialog is closed. Otherwise
		// a new dialog appears only when none is showing, so repeated show calls do not stack.
		if(isdismiss)
		{
			if(dialog != null)
				dialog.dismiss();
		}
		else
		{
			if(dialog == null || !dialog.isShowing())
			{
				dialog = ProgressDialog.show(mContext, "", contents, true);
				dialog.setCancelable(true);
			}
		}		
	}	
	
	// Create Shortcut
	public static void addShortcut(Context mContext) {

		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The shortcut launches the class of the passed context, so this must be called with the
		// Activity the shortcut should open.
		shortcutIntent.setClassName(mContext, mContext.getClass().getName());
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "나만의 BookCase");
		Parcelable icon = Intent.ShortcutIconResource.fromContext(mContext, R.drawable.ic_launcher);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		intent.putExtra("duplicate", false);
		// Sent as a broadcast, so there is no result or error to check here.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		mContext.sendBroadcast(intent);
	}
	

	// Custom Toast UI
	public static void showToast(final Context mContext, String contents) {

		// An overlay is added only when no view with the toast message id is in the content. This
		// means at most one shows at a time, and calls made meanwhile are dropped.
		if(((Activity) mContext).findViewById(R.id.toast_message) == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.item_toastmessage, null);

			TextView myMsg = (TextView)view.findViewById(R.id.toast_message);	
			myMsg.setText(contents);

	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);	

	        ((Activity) mContext).addContentView(view, params);

			final Animation in = AnimationUtils.loadAnimation(mContext, R.anim.toast_in);
			final Animation out = AnimationUtils.loadAnimation(mContext, R.anim.toast_out);
			out.setFillAfter(true);
			// The view is removed after 5000 ms plus the out animation's duration. setFillAfter
			// keeps it faded until then, and once it is removed the id check above passes again.
			view.startAnimation(in);

			// The overlay stays for 5000 ms, fades out and is then detached from its parent.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				public void run() {
					view.startAnimation(out);
					handler.postDelayed(new Runnable(){
						public void run() {
							((ViewManager)view.getParent()).removeView(view);
						}
					}, out.getDuration());
				}
			}, 5000);
		}        
	}

	// Custom Toast UI
	public static void showCustomToast(final Context mContext, String contents) {

		// Uses the same guard as showToast, but the inflated view goes to a system Toast rather
		// than the layout, so the guard only blocks this while a showToast overlay is up.
		if(((Activity) mContext).findViewById(R.id.toast_message) == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.item_toastmessage, null);

			TextView message = (TextView)view.findViewById(R.id.toast_message);	
			message.setText(contents);

	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);	

			// No duration is set, so the Toast uses its default short duration.
			Toast toast = new Toast(mContext);
			toast.setView(view);
			toast.show();
		}        
	}

	// Share exist Application between Android and Android
	public static void share(Context mContext, String subject, String text, String title) {

		Intent msg = new Intent(Intent.ACTION_SEND);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(Intent.EXTRA_SUBJECT, subject);
		msg.putExtra(Intent.EXTRA_TEXT, text);
		msg.putExtra(Intent.EXTRA_TITLE, title);
		msg.setType("text/plain");
		// The chooser always appears, even when only one app handles plain text.
		mContext.startActivity(Intent.createChooser(msg, "공유하기"));
	}	

	public static int getDPI(Context mContext) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(metrics);

		float dpi = metrics.density;
		// densityDpi is the bucket value, such as 480 on an xxhdpi screen; density, the scale (3.0
		// there), is only logged.
		int density = metrics.densityDpi;
		Logger.p("density : " +density+ ", dpi : " + dpi);

		return density;
	}

	public static int getPixelToDp(Context mContext, int dp){

		float px = 0;
		try {
			Resources r = mContext.getResources();
			DisplayMetrics metrics = r.getDisplayMetrics();
			// Divides by the density scale: at 480 dpi the scale is 480 / 160 = 3, so 90 gives 30.
			// The cast truncates, so 100 gives 33, and any exception leaves 0.
			px = dp / (metrics.densityDpi / 160f);
		} catch (Exception e) {

		}
		return (int) px;
	}

	public static float getPixelsToSp(Context mContext , float px){

		float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
		// For example, 48 px at a scaledDensity of 3.0 gives 16; scaledDensity includes the user's
		// font size setting.
		return px/scaledDensity;		
	}

	public static BitmapFactory.Options getBitmapSize(Context mContext, int id) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so no pixels are allocated and the returned options carry
		// outWidth, outHeight and outMimeType.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mContext.getResources(), id, options);
		return options;
	}

	public static Bitmap createBitmapFromLayoutWithText(Context mContext , android.view.View view) {

		// The view must already be measured and laid out; a measured width or height of 0 makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		view.draw(c);
		return bitmap;
	}

	public static int getCurrentOrientation(Activity mContext) {
		
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		WindowManager wManager = mContext.getWindowManager();		
        Display d = wManager.getDefaultDisplay();
        // Rotations of 0 and 180 degrees both map to portrait, 90 to landscape and 270 to reverse
        // landscape; any other value stays unspecified.
        switch(d.getRotation()){
            case Surface.ROTATION_0: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
            case Surface.ROTATION_90: orientation =  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
            case Surface.ROTATION_180: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
            case Surface.ROTATION_270: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
        }
		return orientation;
	}

	public static int getGlobalBrightness(Context mContext){
		// 200 is the value used when the setting cannot be read.
		int golobalBrightness = 200;
		try {
			golobalBrightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Maps the 0 to 255 setting to a percentage that is truncated on return, so 200 gives
		// 78.4, returned as 78.
		float brightness = (golobalBrightness / 255.0f) * 100;
		Log.v(Common.TAG, "getGlobalBrightness!! golobalBrightness == "+ golobalBrightness +" | brightness == "+ brightness);
		return (int)brightness;
	}

	// OOM(out of memory) 개선 코드
	public static Bitmap readImageWithSampling(String imagePath, int basisLength, Bitmap.Config bmConfig) {
		// Decodes an image file shrunk by a whole-number factor so its width lands near
		// basisLength with the aspect ratio kept. Returns null when the file cannot be decoded.
		Bitmap resultImage	= null;
		BitmapFactory.Options bmOptions = null;
		int photoWidth = 0;
		int photoHeight = 0;
		int scaleFactor = 0;
		float targetWidth = 0;
		float targetHeight = 0;

		// 이미지 사이즈 Return을 위한 설정
		bmOptions = new BitmapFactory.Options();
		// 비트맵의 Width, Height 정보만 가져오기 위한 설정
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, bmOptions);

		photoWidth 	= bmOptions.outWidth;
		photoHeight = bmOptions.outHeight;
		// A missing or undecodable file has no size.
		if (photoWidth <= 0 || photoHeight <= 0)
			return null;

		// 기준 길이에 맞춰 비율대로 변경될 길이를 구한다.
		targetWidth = basisLength;
		targetHeight = photoHeight * (targetWidth / photoWidth);
		
		//        Scale 변수 설정
		scaleFactor = Math.min(photoWidth / (int) targetWidth, photoHeight / (int) targetHeight);

		// Config 설정
		// 이미지 Decoding을 위한 설정
		bmOptions.inPreferredConfig = bmConfig;		
		// 비트맵의 Width, Height 정보가 아닌 이미지 전체를 가져오기 위한 설정
		bmOptions.inJustDecodeBounds = false;
		// 실제로 이미지의 설정 값을 변경하기 위한 설정
		bmOptions.inSampleSize = scaleFactor;
		// 이미지 일시 불러오기를 위한 Cache 사용 설정
		bmOptions.inPurgeable  = true;

		resultImage = BitmapFactory.decodeFile(imagePath, bmOptions);

		return resultImage;
	}

	
	// Show version
	public static String getVersionName(Context mContext, String pPackageName) {
		// Returns null when the package is not installed, where getVersionCode returns "0"
		// instead.
		PackageInfo pi = null;
		try {
			Logger.p(pPackageName);
			pi = mContext.getPackageManager().getPackageInfo(pPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		return pi.versionName;
	}

	public static String getVersionCode(Context mContext, String pPackageName) {
		PackageInfo pi = null;
		try {
			pi = mContext.getPackageManager().getPackageInfo(pPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "0";
		}
		
		// versionCode is an int, returned as its decimal text.
		return String.valueOf(pi.versionCode);
	}

	// 네비게이션 바 숨김 차폐를 위한 Method
	public static void hideNavigationBar(Context mContext){
		View decorView = ((Activity) mContext).getWindow().getDecorView();
		// Hides both bars until the user touches the screen, when the system clears these flags.
		// The whole visibility mask is replaced, dropping any flags set before.
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}
	
	/**
	 * 기기의 고유번호를 획득한다.
	 * @param context
	 * @return
	 */
	public static String GetPhoneIdentification(Context context) {

		// Builds a UUID from hashes of the Android ID, the device ID and, when present, the SIM
		// serial, so the same inputs always give the same string. Any exception, such as a
		// SecurityException for a missing phone permission, yields the empty string.
		String strResult = "";
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	        final String tmDevice = tm.getDeviceId();
	        final String tmSerial = tm.getSimSerialNumber();
	        final String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	        UUID deviceUuid;

	        if (TextUtils.isEmpty(tmSerial)) {
	            
	        	// The high 64 bits come from the Android ID hash. The device ID hash fills the
	        	// upper half of the low 64 bits, and without a SIM serial the lower half stays
	        	// zero.
	        	deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32));			
	        } else {
	        	deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	        }

			strResult = deviceUuid.toString();
	        
		} 
		catch (Exception err)
		{
			strResult = "";
			Logger.p("GetPhoneIdentification!! Exception err =  "+err.getMessage());
		} 
        
		return strResult;
	}
	
	
	/**
	 * 이름을 변경한 후 지운다.
	 */
	public static boolean removeFiles(String mPath){
		// Renames to the path plus the current millis, then deletes the renamed file. Returns true
		// only when that delete succeeds, so a missing path, a failed rename or a non-empty
		// directory all give false.
		boolean isDelete = false;
		
		File f = new File(mPath);
		File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
        if(f.exists()) {
        	f.renameTo(to);
        	isDelete = to.delete();
        }
        
        return isDelete;
	}
	
	
	/**
	 * 지정한 폴더 하위의 모든 파일 폴더 지우기
	 * 이름변경후 지우기
	 * @param path
	 */
	public static void DeleteDir(String path)
	{
		File file = new File(path);
		// listFiles returns null for a plain file, a missing path or an unreadable directory; in
		// that case only the path itself is deleted.
		File[] childFileList = file.listFiles();
		
		if(childFileList == null) {
				
			if(file.exists()) {
		       	File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
		       	file.renameTo(to);
		        to.delete();
		    }
			return;
		}
		
		// Children are removed first, subdirectories by recursion, because File.delete fails on a
		// directory that still has entries.
		for( File childFile : childFileList)
		{
			if(childFile.isDirectory()) {
				DeleteDir(childFile.getAbsolutePath());
			}
			else {
				if(file.exists()) {
			        	File to = new File(childFile.getAbsolutePath() + System.currentTimeMillis());
			        	childFile.renameTo(to);
			        	to.delete();
			    }
			}
		}
		// The directory itself goes last, renamed and then deleted in the same way as each child.
		if(file.exists()) {
	       	File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
	       	file.renameTo(to);
	        to.delete();
	    }
	}
	

	
	public static boolean isExpired(String strContentEndDate) 
	{
		boolean expired = false; 
		Logger.p("isExpired!! strContentEndDate == "+strContentEndDate);
		
		// Parsed in the default time zone. strContentEndDate is expected as yyyy-MM-dd, and the
		// appended time keeps the content valid through that whole day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			
			Date dtContentEndDate = dateFormat.parse(strContentEndDate+" 23:59:59");
			
			Logger.p("String to date dtContentEndDate = "+dtContentEndDate);

			long utcTime = System.currentTimeMillis();
			
			Logger.p("String to date System.currentTimeMillis() = "+utcTime);
			
			Logger.p("String to date dtUtcTime = "+utcTime);

			TimeZone tz = TimeZone.getDefault();
			tz.getOffset(utcTime);

			long localTime = utcTime;
			
			Logger.p("String to date localTime = "+localTime);
			
			Date dtLocalTime = new Date(localTime);
			
			Logger.p("String to date dtLocalTime = "+dtLocalTime);

			// Expired only once the current moment is past 23:59:59 of the end date. A string that
			// cannot be parsed, including null, leaves expired false.
			expired = dtLocalTime.after(dtContentEndDate);
			
		} catch (ParseException e) {
			
			Logger.p(e.getMessage());
		}
		
		return expired;
	}	
	
	public static boolean isVersionUpdate(Context context , String serverVersionName) 
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		// Stays false when the installed name is empty, when the versions are equal or when the
		// package lookup fails.
		boolean updateable = false;
		
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			String installedAppVersionName = pi.versionName;
			Logger.p("isVersionUpdate installedAppVersionName = "+installedAppVersionName);
			
			if(!TextUtils.isEmpty(installedAppVersionName))
			{
				// Compared part by part as whole numbers, a missing part counting as 0, so "1.10"
				// is newer than "1.9" and "1.0.1" than "1.0". Each part must parse as an int, and
				// NumberFormatException is not caught.
				String[] installed = installedAppVersionName.split("\\.");
				String[] server = serverVersionName.split("\\.");
				for (int i = 0; i < Math.max(installed.length, server.length); i++) {
					int installedPart = i < installed.length ? Integer.parseInt(installed[i]) : 0;
					int serverPart = i < server.length ? Integer.parseInt(server[i]) : 0;
					if (installedPart != serverPart) {
						updateable = installedPart < serverPart;
						break;
					}
				}
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			Logger.p("isVersionUpdate exception msg = "+e.getMessage());
		}
		 return updateable;
	}
	
	public static boolean isNetworkConnected(Context cntx) 
	{
	    ConnectivityManager mConnectivityManager = (ConnectivityManager)cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mMobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	    // Counts as connected when either mobile or Wi-Fi reports connected. Otherwise an error
	    // dialog is shown on the passed context before returning false, so the context must be
	    // able to host a dialog, such as an Activity.
	    boolean isConnected = true;
	    // 기기에 없는 네트워크 유형은 null로 반환된다.
	    if((mMobile == null || !mMobile.isConnected()) && (mWifi == null || !mWifi.isConnected()))
	    {
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(cntx).setTitle(cntx.getResources().getString(R.string.dialog_network_error_title))
				.setMessage(cntx.getResources().getString(R.string.dialog_network_error_msg))
				.setCancelable(true)
				.setPositiveButton(cntx.getResources().getString(R.string.common_confirm), null);
		    dialog.show();
		    
	    	isConnected = false;
	    }
	    
	    return isConnected;
	}
	
}
