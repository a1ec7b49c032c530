/*
 * Static Android helpers, each independent and holding no shared state: a Wi-Fi enabled check, a
 * short toast near the bottom, OK/Cancel and OK-only alert dialogs built from a string resource
 * and shown at once, dialog window tweaks, and a version-code lookup. The dialog builders return
 * the already shown Dialog, so a caller can pass it on to setDialogAlwaysShow or
 * setDialogShowInCenter.
 */
package util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.reflect.Field;

public class Util {

	public static boolean isWifiOpened(WifiManager wifiManager) {
		// Only WIFI_STATE_ENABLED counts, so the enabling, disabling and unknown states all give
		// false.
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	public static void showToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		// The y offset of 130 is in pixels, measured up from the bottom edge.
		toast.setGravity(Gravity.BOTTOM, 0, 130);
		toast.show();
	}

	public static Dialog showOkCancelDialog(Context context, String title, int msgStrId,
			DialogInterface.OnClickListener pListener,
			DialogInterface.OnClickListener nListener) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(context.getString(msgStrId))
				.setPositiveButton("确定", pListener)
				.setNegativeButton("取消", nListener).create();
		dialog.show();
		return dialog;
	}
	public static Dialog showMessageDialog(Context context,String title,int msgStrId,DialogInterface.OnClickListener pListener){
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(context.getString(msgStrId))
				.setPositiveButton("确定", pListener).create();
		dialog.show();
		return dialog;
	}
	public static void setDialogAlwaysShow(Dialog dialog, boolean alwaysShow) {
		  // Clearing Dialog's private mShowing flag keeps a button click from dismissing the dialog
		  try {  
		   // Looks only in the dialog's direct superclass. If the field isn't there, the exception
		   // is caught and printed, and nothing changes.
		   Field field = dialog.getClass().getSuperclass()  
		     .getDeclaredField("mShowing");  
		   field.setAccessible(true);  
		   // The flag is stored inverted, so alwaysShow true writes false and alwaysShow false
		   // writes true.
		   field.set(dialog, !alwaysShow);  
		  } catch (Exception e) {  
		   e.printStackTrace();  
		  }  
	}
	public static void setDialogShowInCenter(Dialog dialog) {
		dialog.getWindow().setGravity(Gravity.CENTER);
	}
	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException{
		PackageManager pm = context.getPackageManager();
		
		// Flags 0 asks for no extra package data. An unknown package name throws
		// NameNotFoundException up to the caller.
		return pm.getPackageInfo(context.getPackageName(), 0).versionCode;
	}
}
