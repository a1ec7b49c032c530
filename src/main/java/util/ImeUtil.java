/*
 * Hides a window's soft keyboard by handing its decor view's window token to the system
 * InputMethodManager, with no flags.
 */
package util;

import android.content.Context;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class ImeUtil {

	/** 隐藏该窗口的软键盘 */
	public static void hideSoftInput(Context context, Window window) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
	}
}
