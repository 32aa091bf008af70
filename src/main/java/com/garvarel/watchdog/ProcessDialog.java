package com.garvarel.watchdog;

import android.app.AlertDialog;
import android.os.Handler;

import java.lang.reflect.Field;

/**
 * Keeps an AlertDialog open when one of its buttons is clicked: the button's listener still runs,
 * but the dismiss that the dialog queues after it is dropped. The listener closes the dialog itself
 * with dialog.cancel(). Call it after create() and before show().
 */
public class ProcessDialog {
	public void processDialog(AlertDialog dialog) {
		try {
			// The button messages keep their own target, so only the queued dismiss reaches the
			// plain handler, which ignores it.
			Field alert = AlertDialog.class.getDeclaredField("mAlert");
			alert.setAccessible(true);
			Object controller = alert.get(dialog);
			Field handler = controller.getClass().getDeclaredField("mHandler");
			handler.setAccessible(true);
			handler.set(controller, new Handler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
