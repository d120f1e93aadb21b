package kr.co.mellevan.mobileams.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers the screens share: alert dialogs, network state, app version, device type and size,
 * handler messages, the current date as text, the photo watermark and saving a bitmap.
 */
public class Utility {

	/**
	 * Shows a dialog with an OK button and, unless cancelText is empty, a cancel button. OK
	 * finishes the activity when finishActivity is set, and ends the app's process when
	 * finishApplication is set. Callers on other threads get the dialog posted to the main thread.
	 */
	public static void showAlertDialog(final Context c, final String title, final String msg, final String okText,
			final String cancelText, final boolean finishActivity, final boolean finishApplication) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showAlertDialog(c, title, msg, okText, cancelText, finishActivity, finishApplication);
				}
			});
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(c);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishActivity) {
					((Activity) c).finish();
				}
				if (finishApplication) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
		if (cancelText != null && cancelText.length() > 0) {
			dialog.setNegativeButton(cancelText, null);
		}
		dialog.show();
	}

	public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The app's versionName, or "" when the package is not found. */
	public static String getAppVersion(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** A large or extra-large screen counts as a tablet. */
	public static boolean isTablet(Context c) {
		int size = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getDisplayWidth(Context c) {
		return c.getResources().getDisplayMetrics().widthPixels;
	}

	/** A message of the handler with the code in arg1 and the dialog or text in obj. */
	public static Message getHandleMessage(Handler h, int arg1, int arg2, Object obj) {
		return h.obtainMessage(0, arg1, arg2, obj);
	}

	/**
	 * The current date formatted with fmt, which takes year, month and day, then hour and minute
	 * (time), then seconds, then milliseconds, each part only when its flag is set.
	 */
	public static String getCurrentDate(boolean date, boolean time, boolean seconds, boolean millis, String fmt) {
		Calendar cal = Calendar.getInstance();
		ArrayList<Object> values = new ArrayList<Object>();
		if (date) {
			values.add(cal.get(Calendar.YEAR));
			values.add(cal.get(Calendar.MONTH) + 1);
			values.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (time) {
			values.add(cal.get(Calendar.HOUR_OF_DAY));
			values.add(cal.get(Calendar.MINUTE));
		}
		if (seconds) {
			values.add(cal.get(Calendar.SECOND));
		}
		if (millis) {
			values.add(cal.get(Calendar.MILLISECOND));
		}
		return String.format(Locale.getDefault(), fmt, values.toArray());
	}

	/** A copy of the bitmap with the text drawn at (x, y), turned by angle degrees about the centre. */
	public static Bitmap overlayWarterMark(Bitmap src, int color, String text, int textSize, float x, float y,
			int angle) {
		Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		canvas.rotate(angle, result.getWidth() / 2f, result.getHeight() / 2f);
		canvas.drawText(text, x, y, paint);
		return result;
	}

	/** Writes the bitmap as JPEG to dirPath/fileName. */
	public static void saveBitmapFile(Context c, Bitmap bitmap, String fileName, String dirPath)
			throws FileNotFoundException, IOException {
		new File(dirPath).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dirPath, fileName));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}
}
