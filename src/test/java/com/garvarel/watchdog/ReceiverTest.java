/*
 * Covers the two receivers outside the service. Boot handling records the SIM subscriber id and
 * reacts when it changes. The home screen widget's click switches the dog through the service
 * bound to the application, or opens Main. Broadcasts are sent for real, and the main looper is
 * idled so they are delivered before each check.
 */
package com.garvarel.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	final WatchDog app = (WatchDog) RuntimeEnvironment.getApplication();

	/**
	 * Sets the subscriber id the device reports, then delivers a boot broadcast.
	 */
	void boot(String subscriberId) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(subscriberId);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootRecordsTheSimAndTextsTheSafeNumberWhenItChanges() {
		Tools.setSafeNumber(app, "13800138000");
		ShadowSmsManager.TextSmsParams before = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The first boot only records the id: no text is sent (the last message object is
		// unchanged) and, with hold off, no service starts.
		boot("460001");
		assertEquals("460001", Tools.getMEID(app));
		assertSame(before, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertNull(shadowOf(app).getNextStartedService());

		// With hold on and a new id, the safe number is texted the change message, the new id is
		// stored, and the service is started by its action.
		Tools.setHold(app, true);
		boot("460002");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals(app.getString(R.string.hit_safechange), sms.getText());
		assertEquals("460002", Tools.getMEID(app));
		assertEquals(DogService.DOGSERVICENAME, shadowOf(app).getNextStartedService().getAction());
	}

	int icon(ShadowAppWidgetManager widgets, int id) {
		// The widget's root view is cast to an ImageView, and the icon is read as its drawable's
		// resource id.
		ImageView view = (ImageView) widgets.getViewFor(id);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetSwitchesTheDogThroughTheBoundService() {
		// A proximity sensor alone lets the widget switch the dog.
		GuardTest.addSensor((SensorManager) app.getSystemService(Context.SENSOR_SERVICE), Sensor.TYPE_PROXIMITY);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WatchDogProvider.class, R.layout.widget);
		assertEquals(R.drawable.unlock, icon(widgets, id));

		// no bound service: the click opens Main
		widgets.getViewFor(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click goes out as the switch broadcast. With no bound service, the receiver opens
		// Main and leaves the dog off.
		assertEquals("com.garvarel.watchdog.action.SWITCH_WATCHDOG_WIDGET", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.isDogRunning());

		// Once a service is bound, the same click starts the dog and the icon turns to the lock.
		app.setBoundService(Robolectric.buildService(DogService.class).create().get());
		widgets.getViewFor(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isDogRunning());
		assertEquals(R.drawable.lock, icon(widgets, id));

		// A run index other than -1 means a bucket started the dog, so the widget only shows the
		// toast.
		app.setRunIndex(3);
		widgets.getViewFor(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.toast_holdrunning), ShadowToast.getTextOfLatestToast());
		assertTrue(app.isDogRunning());

		// At -1, the click stops the dog and the icon returns to unlock.
		app.setRunIndex(-1);
		widgets.getViewFor(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isDogRunning());
		assertEquals(R.drawable.unlock, icon(widgets, id));
	}

	@Test
	public void olderAndRedrawnWidgetsKeepTheirClick() {
		GuardTest.addSensor((SensorManager) app.getSystemService(Context.SENSOR_SERVICE), Sensor.TYPE_LIGHT);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int older = widgets.createWidget(WatchDogProvider.class, R.layout.widget);
		// A second widget is made after the first, and the first must still switch the dog.
		widgets.createWidget(WatchDogProvider.class, R.layout.widget);
		app.setBoundService(Robolectric.buildService(DogService.class).create().get());
		widgets.getViewFor(older).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isDogRunning());

		app.sendBroadcast(new Intent("com.garvarel.watchdog.action.UPDATE_WATCHDOG_WIDGET"));
		shadowOf(Looper.getMainLooper()).idle();
		// After an update broadcast and a rebuild of its view, the older widget's click still
		// stops the dog.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(older);
		widgets.getViewFor(older).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isDogRunning());
	}

	@Test
	public void widgetWithoutLightOrProximityOpensMain() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WatchDogProvider.class, R.layout.widget);
		// With no light or proximity sensor, the click opens Main directly and sends no broadcast
		// at all.
		widgets.getViewFor(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void updateBroadcastRefreshesEveryWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int[] ids = widgets.createWidgets(WatchDogProvider.class, R.layout.widget, 2);
		// The update broadcast redraws every widget: both show the lock once the dog is marked
		// running.
		app.setDogRunning(true);
		app.sendBroadcast(new Intent("com.garvarel.watchdog.action.UPDATE_WATCHDOG_WIDGET"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.lock, icon(widgets, ids[0]));
		assertEquals(R.drawable.lock, icon(widgets, ids[1]));
	}
}
