/*
 * Checks the home screen Main under Robolectric: its buttons, the service it starts and binds, the
 * ad strip, the safe number dialog and the points answer read at launch. launchMain is shared with
 * the bucket and guard tests.
 */
package com.garvarel.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.adview.AdViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	final WatchDog app = (WatchDog) RuntimeEnvironment.getApplication();

	/** Opens Main as the launcher does, with the real DogService handed to its bind. */
	static Main launchMain(WatchDog app) {
		// The service's binder is registered for the DogService component before Main is built, so
		// Main's bind returns this service; idling then delivers the connection.
		DogService service = Robolectric.buildService(DogService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DogService.class),
				service.onBind(null));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void homeScreenShowsButtonsStartsAndBindsServiceAndAd() {
		Main main = launchMain(app);
		for (int id : new int[] { R.id.btn_safe, R.id.btn_bucket, R.id.btn_help, R.id.btn_switch, R.id.btn_setting })
			assertTrue(main.findViewById(id).isShown());
		// The service is started by its action alone, not by class.
		assertEquals(DogService.DOGSERVICENAME, shadowOf(app).getNextStartedService().getAction());
		assertNotNull(app.getBoundService());
		LinearLayout ad = (LinearLayout) main.findViewById(R.id.adLayout);
		// With no points and no removal, an ad view is the strip's first child.
		assertTrue(ad.getChildAt(0) instanceof AdViewLayout);
	}

	@Test
	public void noAdAboveSixtyPointsOrWhenRemoved() {
		// 61 points is enough to drop the ad. After resetting to 0, the removal flag alone also
		// drops it.
		Tools.setPoints(app, 61);
		assertEquals(0, ((LinearLayout) launchMain(app).findViewById(R.id.adLayout)).getChildCount());
		Tools.setPoints(app, 0);
		Tools.setRemoveAd(app);
		assertEquals(0, ((LinearLayout) launchMain(app).findViewById(R.id.adLayout)).getChildCount());
	}

	@Test
	public void safeNumberIsCheckedSavedAndTexted() {
		Main main = launchMain(app);
		main.findViewById(R.id.btn_safe).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText number = (EditText) dialog.findViewById(R.id.et_safenumber);

		// A number with spaces and only five digits is refused: an error toast shows, nothing is
		// saved, and the dialog stays open.
		number.setText(" 12345 ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.hit_numbersetting_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("", Tools.getSafeNumber(app));

		// A valid number is saved, acknowledged with a toast and texted with the setting message,
		// and the dialog then closes.
		number.setText("13800138000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13800138000", Tools.getSafeNumber(app));
		assertEquals(app.getString(R.string.hit_numbersetting), ShadowToast.getTextOfLatestToast());
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals(app.getString(R.string.hit_safesetting), sms.getText());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pointsAnswerIsStoredAndOnlineConfigTurnsGateOn() {
		Tools.setPoints(app, 5);
		// Launching with auditing on answers the points query: points drop from 5 to 0, auditing
		// turns off, and the purchase gate turns on.
		WatchDog.auditing = true;
		launchMain(app);
		assertEquals(0, Tools.getPoints(app));
		assertFalse(WatchDog.auditing);
		assertTrue(Setting.IsNeedBuy(app));
	}
}
