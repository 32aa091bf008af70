/*
 * Robolectric tests for the Setting preference screen. WatchDog.auditing selects which preference
 * set the screen builds, and the two sets differ in the "point" entry. Hold is checked against the
 * points and config given by the AppConnect stub. Entries are refused, with a toast, when their
 * sensor is missing. The tests also cover the ring list with its preview player, the light and
 * shake slider dialogs, and the links to the sensor check and the about message. Helpers tap rows
 * through the list adapter and then drain the main looper, so that dialogs, toasts and stored
 * values are in place before any assertion.
 */
package com.garvarel.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Keys that both preference sets must contain.
	 */
	static final String[] KEYS = { "hold", "sensor_type", "ring", "lock_delay", "lock_notice", "alerm_delay",
			"cancel_type", "light_degree", "shake_delay", "sensor", "about" };
	final WatchDog app = (WatchDog) RuntimeEnvironment.getApplication();
	final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

	/**
	 * Sensors are added before the activity is built, and auditing is set before it is built,
	 * because the screen reads both when it is created. Sensors added by an earlier call in the
	 * same test stay registered.
	 */
	Setting open(boolean auditing, int... sensorTypes) {
		for (int type : sensorTypes)
			GuardTest.addSensor(sensors, type);
		WatchDog.auditing = auditing;
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// Runs any work posted during creation, such as the toast shown when sensors are missing.
		shadowOf(Looper.getMainLooper()).idle();
		return setting;
	}

	/** A tap on the preference's row, as the list hands it on. */
	void click(Setting setting, String key) {
		// Matches the preference by identity against the adapter's items, and clicks its position
		// as the list itself would. An unknown key clicks nothing and gives no error.
		ListAdapter rows = setting.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == setting.findPreference(key))
				setting.getListView().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void choose(Setting setting, String key, int entry) {
		click(setting, key);
		// Selects item number entry in the list dialog that the tap opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses OK on the most recent dialog and returns that dialog.
	 */
	AlertDialog confirm() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void bothPreferenceFilesHoldEveryKey() {
		Setting audit = open(true, Sensor.TYPE_LIGHT);
		for (String key : KEYS)
			assertNotNull(key, audit.findPreference(key));
		// Only the auditing set leaves out the points entry.
		assertNull(audit.findPreference("point"));
		Setting setting = open(false);
		for (String key : KEYS)
			assertNotNull(key, setting.findPreference(key));
		click(setting, "point");
		// The stub's showOffers logs under the tag "AppConnect" instead of opening an offer wall.
		assertTrue(ShadowLog.getLogsForTag("AppConnect").get(0).msg.contains("offer wall"));
	}

	@Test
	public void holdIsRefusedBehindTheGateAndTurningItOffStopsAnAutoDog() {
		Setting setting = open(false, Sensor.TYPE_PROXIMITY);
		// Light degree needs a light sensor, and only proximity was added.
		assertFalse(setting.findPreference("light_degree").isEnabled());
		click(setting, "hold");
		assertFalse(Tools.isHold(app));
		// The message puts the figures 1 and 0 between the three msg_points strings. These match
		// the config "1" and the 0 points that the AppConnect stub answers.
		assertEquals(app.getString(R.string.msg_points1) + 1 + app.getString(R.string.msg_points2) + 0
				+ app.getString(R.string.msg_points3),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Hold is turned on directly, with a bound service running its automatic mode and a run
		// index of 5, so that the tap can turn it off.
		Tools.setHold(app, true);
		DogService service = Robolectric.buildService(DogService.class).create().get();
		app.setBoundService(service);
		service.StartDogAuto();
		app.setRunIndex(5);
		// The proximity sensor added earlier in this test is still registered.
		setting = open(false);
		click(setting, "hold");
		assertFalse(Tools.isHold(app));
		assertFalse(app.isDogRunning());
		assertEquals(-1, app.getRunIndex());
	}

	@Test
	public void missingSensorsAreRefused() {
		Setting setting = open(false, Sensor.TYPE_LIGHT);
		// Entry 1 is accepted and stored as "1".
		choose(setting, "sensor_type", 1);
		assertEquals("1", Tools.getSensorType(app));
		// Entry 0 is refused with the light toast, and the stored value stays "1".
		choose(setting, "sensor_type", 0);
		assertEquals(app.getString(R.string.toast_light_unspport), ShadowToast.getTextOfLatestToast());
		assertEquals("1", Tools.getSensorType(app));
		choose(setting, "cancel_type", 1);
		// Cancel type entry 1 is refused with the proximity toast, and the value stays "0".
		assertEquals(app.getString(R.string.toast_proximity_unspport), ShadowToast.getTextOfLatestToast());
		assertEquals("0", Tools.getCancelType(app));
	}

	@Test
	public void withNeitherLightNorProximityTheEntriesAreOff() {
		Setting setting = open(false, Sensor.TYPE_ACCELEROMETER);
		// With neither light nor proximity, the screen warns once when it opens and disables the
		// eight entries listed below.
		assertEquals(app.getString(R.string.toast_sensor_unspport), ShadowToast.getTextOfLatestToast());
		for (String key : new String[] { "hold", "sensor_type", "ring", "lock_delay", "lock_notice", "alerm_delay", "cancel_type", "light_degree" })
			assertFalse(key, setting.findPreference(key).isEnabled());
	}

	@Test
	public void ringListPlaysAPreviewAndKeepsAFilePath() {
		WatchDogTest.addSong(app);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every data source reports a 600000 ms duration with no preparation delay, so prepare
		// succeeds at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Records each MediaPlayer created, so the test can count one preview per choice.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		Setting setting = open(false, Sensor.TYPE_PROXIMITY);
		ListPreference ring = (ListPreference) setting.findPreference("ring");
		// Four built-in rings plus the added song. The song's entry value is its index, "4".
		assertEquals(5, ring.getEntries().length);
		assertEquals(app.getResources().getStringArray(R.array.ring)[1], ring.getEntries()[1]);
		assertEquals("song", ring.getEntries()[4]);
		assertEquals("4", ring.getEntryValues()[4]);

		choose(setting, "ring", 1);
		assertEquals("1", Tools.getRing(app));
		// A built-in ring stores an empty file name.
		assertEquals("", Tools.getRingFileName(app));
		assertEquals(1, players.size());
		choose(setting, "ring", 4);
		assertEquals(app.getRingList().get(4).getPath(), Tools.getRingFileName(app));
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());

		// a file that cannot be read shows the error, and its player is released
		ShadowMediaPlayer.addException(DataSource.toDataSource(Tools.getRingFileName(app)), new IOException());
		// A third player is created for the same file, and the IOException makes its preview fail.
		choose(setting, "ring", 4);
		assertEquals(app.getString(R.string.playerror), ShadowToast.getTextOfLatestToast());
		// END is the shadow's state for a released player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
	}

	@Test
	public void lightAndShakeDialogsStoreTheirValues() {
		Setting setting = open(false, Sensor.TYPE_LIGHT);
		click(setting, "light_degree");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.sb_light)).setProgress(70);
		assertEquals("70", ((TextView) dialog.findViewById(R.id.tv_light)).getText().toString());
		confirm();
		assertEquals(70, Tools.getLightDegree(app));
		// The summary is the current_light text followed by the stored value.
		assertEquals(app.getString(R.string.current_light) + 70, setting.findPreference("light_degree").getSummary());

		click(setting, "shake_delay");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.sb_shake)).setProgress(40);
		// Shake delay is shown as a percentage, so 40 appears as "40%".
		assertEquals("40%", ((TextView) dialog.findViewById(R.id.tv_delay)).getText().toString());
		confirm();
		assertEquals(40, Tools.getShakeDelay(app));
		assertEquals(app.getString(R.string.current_shake) + "40%", setting.findPreference("shake_delay").getSummary());
	}

	@Test
	public void sensorOpensTheCheckAndAboutShowsItsMessage() {
		Setting setting = open(true, Sensor.TYPE_LIGHT);
		click(setting, "sensor");
		// The tap starts SensorCheck with an intent that names its class.
		assertEquals(SensorCheck.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		click(setting, "about");
		assertEquals(app.getString(R.string.about_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
