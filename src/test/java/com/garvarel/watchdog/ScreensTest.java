/*
 * Robolectric tests for two screens. SensorCheck lists the accelerometer, light and proximity rows
 * and shows the name and live values of the sensor being checked. Help shows four pictures in a
 * pager, with a row of four dots that follows the current page. Sensors are added through
 * GuardTest.addSensor before the activity is built, so that the screen finds them when it starts,
 * and the shadow SensorManager then feeds events to whatever listeners the screen registered.
 */
package com.garvarel.watchdog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Robolectric creates a fresh application for each test, so sensors added in one test are not
	 * seen by another.
	 */
	final WatchDog app = (WatchDog) RuntimeEnvironment.getApplication();

	/**
	 * Fails with a ClassCastException if the id names a view that is not a TextView, and with a
	 * NullPointerException if no view under parent has that id.
	 */
	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void sensorCheckListsSensorsAndShowsTheCheckedOnesValues() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = GuardTest.addSensor(sensors, Sensor.TYPE_ACCELEROMETER);
		Sensor proximity = GuardTest.addSensor(sensors, Sensor.TYPE_PROXIMITY);
		// setup() runs the lifecycle through resume, so the screen has already registered its
		// listeners by the time events are sent.
		SensorCheck check = Robolectric.buildActivity(SensorCheck.class).setup().get();
		View screen = check.getWindow().getDecorView();
		assertEquals(app.getString(R.string.sensor_accelerometer), text(screen, R.id.tv_sensorname));
		// Before any event arrives, the accelerometer is shown with its three labels and empty
		// values.
		assertEquals("X: \nY: \nZ: ", text(screen, R.id.tv_sensordata));
		// Each float is printed with Java's default formatting, so 1 becomes "1.0".
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
		assertEquals("X: 1.0\nY: 2.0\nZ: 3.0", text(screen, R.id.tv_sensordata));

		ListView list = (ListView) check.findViewById(R.id.list_sensor);
		String[] names = { app.getString(R.string.sensor_accelerometer), app.getString(R.string.sensor_light),
				app.getString(R.string.sensor_proximity) };
		// The rows always follow the order accelerometer, light, proximity, whichever of these
		// sensors exist.
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], text(list.getAdapter().getView(i, null, list), R.id.tv_sensorname));
		// No light sensor was added, so its row shows the unsupported label in place of the check
		// button.
		View light = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, light.findViewById(R.id.tv_unsupport).getVisibility());
		assertEquals(View.GONE, light.findViewById(R.id.btn_check).getVisibility());

		View row = list.getAdapter().getView(2, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.tv_unsupport).getVisibility());
		row.findViewById(R.id.btn_check).performClick();
		assertEquals(names[2], text(screen, R.id.tv_sensorname));
		// This overload delivers the event only to listeners registered for the accelerometer. The
		// text stays at the empty single-value label, which shows that the switch to proximity
		// also moved the screen's listener.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9, 9, 9 }).build(), accelerometer);
		assertEquals("\u503c: ", text(screen, R.id.tv_sensordata));
		// Proximity has one value, so it is shown on one label rather than as X, Y and Z.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 3 }).build());
		assertEquals("\u503c: 3.0", text(screen, R.id.tv_sensordata));
	}

	@Test
	public void sensorCheckOpensWithoutAnAccelerometer() {
		GuardTest.addSensor((SensorManager) app.getSystemService(Context.SENSOR_SERVICE), Sensor.TYPE_PROXIMITY);
		SensorCheck check = Robolectric.buildActivity(SensorCheck.class).setup().get();
		ListView list = (ListView) check.findViewById(R.id.list_sensor);
		// Row 2 is proximity. Checking it must work even though the screen could not start on the
		// accelerometer.
		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_check).performClick();
		assertEquals(app.getString(R.string.sensor_proximity), text(check.getWindow().getDecorView(), R.id.tv_sensorname));
	}

	/**
	 * Returns the resource id that the drawable of the ImageView was created from, as recorded by
	 * the shadow.
	 */
	int image(Help help, int id) {
		return shadowOf(((ImageView) help.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void helpShowsFourPagesAndTheDotFollowsThePage() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.vp_adv);
		MainPagerAdapter pages = (MainPagerAdapter) pager.getAdapter();
		assertEquals(4, pages.getCount());
		int[] art = { R.drawable.help1, R.drawable.help2, R.drawable.help3, R.drawable.help4 };
		int[] dots = { R.id.iv_index1, R.id.iv_index2, R.id.iv_index3, R.id.iv_index4 };
		for (int page = 0; page < 4; page++) {
			assertEquals(art[page], shadowOf(((ImageView) pages.getViewByPosition(page)).getDrawable()).getCreatedFromResId());
		}
		// Before any page change, only the first dot is filled.
		assertEquals(R.drawable.dot, image(help, R.id.iv_index1));
		// The order 2, 3, 0, 1 jumps forward, then steps on, then goes back to the start, so each
		// step changes which dot is filled. Exactly one dot must be filled after each step.
		for (int page : new int[] { 2, 3, 0, 1 }) {
			pager.setCurrentItem(page);
			for (int dot = 0; dot < 4; dot++)
				assertEquals(dot == page ? R.drawable.dot : R.drawable.dot_trans, image(help, dots[dot]));
		}
	}
}
