/*
 * Exercises DogService's guarding cycle under Robolectric: arming after the screen locks, alarms
 * from proximity, light or shake, the ways an alarm stops, and starting by time bucket. Broadcasts
 * go straight to the DogReceiver the service registered, and sensor readings come from the shadow
 * sensor manager. Time moves only when idle() advances the main looper, so each delay is checked
 * to the millisecond. Every MediaPlayer created is collected in players, in order. alarming()
 * reads the newest one together with the vibrator's last length to tell the looping alarm from the
 * one-shot lock and unlock notices.
 */
package com.garvarel.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {
	final WatchDog app = (WatchDog) RuntimeEnvironment.getApplication();
	final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	Sensor proximity, light, accelerometer;
	DogService service;

	@Before
	public void setUp() {
		// the device's decoder: every sound lasts ten minutes
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Every player the code creates is recorded, so players.size() counts sounds and the last
		// entry is the newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Static so the receiver test can give the device a sensor too; the switch refuses to arm
	 * without a light or proximity sensor.
	 */
	static Sensor addSensor(SensorManager sensors, int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors).addSensor(sensor);
		return sensor;
	}

	/**
	 * Sensors are added before the service is created; each test then starts the dog itself, with
	 * StartDog or through a bucket.
	 */
	void startService() {
		proximity = addSensor(sensors, Sensor.TYPE_PROXIMITY);
		light = addSensor(sensors, Sensor.TYPE_LIGHT);
		accelerometer = addSensor(sensors, Sensor.TYPE_ACCELEROMETER);
		service = Robolectric.buildService(DogService.class).create().get();
	}

	/** The device's part: screen and time broadcasts reach the receiver DogService registered, in its context. */
	void broadcast(String action) {
		// Receivers of other types, or whose filter lacks the action, are skipped; if none match,
		// nothing happens.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.getBroadcastReceiver() instanceof DogReceiver && w.getIntentFilter().hasAction(action))
				w.getBroadcastReceiver().onReceive(service, new Intent(action));
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void keyguard(boolean on) {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(on);
	}

	void sense(Sensor sensor, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/** Screen off with the keyguard on, past the lock delay and the 1.5 s guard after locking. */
	void lock() {
		keyguard(true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		idle(Tools.getLockDelay(app) + 1500);
		// Drops the lock notice's player, so later checks see only sounds made after arming.
		players.clear();
	}

	boolean alarming() {
		// The newest player must loop and be started, and the last vibration must last 1000 ms.
		// The lock notice plays once with a 300 ms vibration, so it never passes.
		MediaPlayer ring = players.isEmpty() ? null : players.get(players.size() - 1);
		return ring != null && ring.isLooping() && state(ring) == ShadowMediaPlayer.State.STARTED
				&& shadowOf(vibrator).getMilliseconds() == 1000;
	}

	static ShadowMediaPlayer.State state(MediaPlayer player) {
		return shadowOf(player).getState();
	}

	void raiseAlarm() {
		// Arms, locks and triggers proximity, then waits the full alarm delay, so callers start
		// from a ringing alarm.
		service.StartDog();
		lock();
		sense(proximity, 0);
		idle(Tools.getAlermDelay(app));
		assertTrue(alarming());
	}

	@Test
	public void switchButtonArmsAndDisarmsThroughTheBoundService() {
		addSensor(sensors, Sensor.TYPE_LIGHT);
		Main main = MainTest.launchMain(app);
		View button = main.findViewById(R.id.btn_switch);
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Only a light sensor is added, and that is enough for the switch to arm.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isDogRunning());
		// The running dog posts an ongoing notification with id 1 that reopens Main, and its last
		// broadcast asks the widgets to update.
		Notification note = shadowOf(notes).getNotification(1);
		assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app.getString(R.string.app_name), shadowOf(note).getContentTitle());
		assertEquals(app.getString(R.string.notify_message), shadowOf(note).getContentText());
		assertEquals(Main.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(R.drawable.btn_on_bg, shadowOf(button.getBackground()).getCreatedFromResId());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.garvarel.watchdog.action.UPDATE_WATCHDOG_WIDGET", sent.get(sent.size() - 1).getAction());

		// A run index other than -1 marks a dog started by a bucket, which the button will not
		// stop by hand.
		app.setRunIndex(2);
		button.performClick();
		assertEquals(app.getString(R.string.toast_holdrunning), ShadowToast.getTextOfLatestToast());
		assertTrue(app.isDogRunning());

		// Back at -1, the click stops the dog, clears the notification and shows the off
		// background.
		app.setRunIndex(-1);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isDogRunning());
		assertEquals(null, shadowOf(notes).getNotification(1));
		assertEquals(R.drawable.btn_off_bg, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void switchButtonRefusesWithoutLightOrProximity() {
		MainTest.launchMain(app).findViewById(R.id.btn_switch).performClick();
		assertEquals(app.getString(R.string.toast_sensor_unspport), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isDogRunning());
	}

	@Test
	public void screenOffArmsAfterTheLockDelayWithTheLockNotice() {
		startService();
		service.StartDog();
		keyguard(true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		// One millisecond before the lock delay nothing has sounded; at the delay, the lock notice
		// plays once with a 300 ms vibration.
		idle(Tools.getLockDelay(app) - 1);
		assertTrue(players.isEmpty());
		assertFalse(shadowOf(vibrator).isVibrating());
		idle(1);
		assertEquals(1, players.size());
		assertFalse(players.get(0).isLooping());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		// armed: the guard against the locking motion over, proximity now counts
		idle(1500);
		sense(proximity, 0);
		idle(Tools.getAlermDelay(app));
		assertTrue(alarming());
	}

	@Test
	public void lockAndUnlockSoundsReleaseTheirPlayersAndRestoreTheVolume() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		startService();
		service.StartDog();
		keyguard(true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		idle(Tools.getLockDelay(app) + 1500);
		// the unlock sound starts while the lock sound still plays at full volume
		broadcast(Intent.ACTION_SCREEN_ON);
		keyguard(false);
		idle(100);
		// The unlock notice is the second player, and the lock notice is already released 100 ms
		// after the unlock.
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, state(players.get(0)));
		// 600000 ms is the length setUp gives every sound, so by then the unlock notice has ended
		// and been released.
		idle(600000);
		assertEquals(ShadowMediaPlayer.State.END, state(players.get(1)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void stoppingTheDogDisarmsIt() {
		startService();
		service.StartDog();
		lock();
		// Stopping after arming unregisters the sensor listener, so the proximity reading raises
		// nothing.
		service.StopDog();
		sense(proximity, 0);
		idle(Tools.getAlermDelay(app));
		assertFalse(alarming());
		assertFalse(shadowOf(sensors).hasListener(service));

		// stopped within the lock delay, it never arms
		service.StartDog();
		// The keyguard is still up from lock(). The stop comes before the lock delay ends, so
		// neither the lock notice nor the listener appears.
		broadcast(Intent.ACTION_SCREEN_OFF);
		service.StopDog();
		idle(Tools.getLockDelay(app) + 1500);
		assertTrue(players.isEmpty());
		assertFalse(shadowOf(sensors).hasListener(service));
	}

	@Test
	public void proximityAlarmsAfterTheAlarmDelayAndVibratesEvery1500ms() {
		startService();
		service.StartDog();
		lock();
		sense(proximity, 0);
		// The alarm waits exactly the alarm delay: one millisecond short there is nothing, and at
		// the delay come the looping ring and the 1000 ms vibration.
		idle(Tools.getAlermDelay(app) - 1);
		assertFalse(alarming());
		idle(1);
		assertTrue(alarming());
		idle(1500);
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void proximityIsIgnoredRightAfterLocking() {
		startService();
		service.StartDog();
		keyguard(true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		// 1000 ms past the lock delay is still inside the 1.5 s guard. The reading is dropped, not
		// held, so no alarm follows even after the alarm delay.
		idle(Tools.getLockDelay(app) + 1000);
		sense(proximity, 0);
		idle(Tools.getAlermDelay(app));
		assertFalse(alarming());
	}

	@Test
	public void lightAlarmsOnlyAboveTheThreshold() {
		// With sensor type "1", proximity alone raises nothing. A light reading equal to the
		// threshold is not enough; one above it is.
		Tools.setSensorType(app, "1");
		startService();
		service.StartDog();
		lock();
		sense(proximity, 0);
		sense(light, Tools.getLightDegree(app));
		idle(Tools.getAlermDelay(app));
		assertFalse(alarming());
		sense(light, Tools.getLightDegree(app) + 1);
		idle(Tools.getAlermDelay(app));
		assertTrue(alarming());
	}

	@Test
	public void shakeAlarmsOnlyAfterProximityOpensTheWindow() {
		// With type "2", shaking counts only after a proximity reading; a shake before it raises
		// nothing.
		Tools.setSensorType(app, "2");
		startService();
		service.StartDog();
		lock();
		sense(accelerometer, 0, 0, 0);
		sense(accelerometer, 20, 20, 20);
		idle(Tools.getAlermDelay(app));
		assertFalse(alarming());

		sense(proximity, 0);
		sense(accelerometer, 0, 0, 0);
		sense(accelerometer, 3, 3, 3); // 80 * 9 = 720, not above 800
		idle(Tools.getAlermDelay(app));
		assertFalse(alarming());
		sense(accelerometer, 4, 4, 3); // 80 * 11 = 880
		idle(Tools.getAlermDelay(app));
		assertTrue(alarming());
	}

	@Test
	public void unlockWithin30sStopsTheAlarmOrDisarmsQuietly() {
		startService();
		raiseAlarm();
		// The screen comes on, and one second later the keyguard drops; that is inside the 30 s
		// window, so the alarm stops.
		broadcast(Intent.ACTION_SCREEN_ON);
		idle(1000);
		keyguard(false);
		idle(100);
		assertFalse(alarming());
		assertFalse(state(players.get(players.size() - 1)) == ShadowMediaPlayer.State.STARTED);

		// armed, no alarm: unlocking disarms with the unlock notice, and proximity no longer counts
		keyguard(true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		idle(Tools.getLockDelay(app) + 1500);
		int before = players.size();
		broadcast(Intent.ACTION_SCREEN_ON);
		keyguard(false);
		idle(100);
		assertEquals(before + 1, players.size());
		// No screen-off follows the unlock, so the dog is not re-armed when the keyguard comes
		// back up.
		keyguard(true);
		sense(proximity, 0);
		idle(Tools.getAlermDelay(app));
		assertFalse(alarming());
	}

	@Test
	public void unlockAfter30sDoesNotStopTheAlarm() {
		startService();
		raiseAlarm();
		broadcast(Intent.ACTION_SCREEN_ON);
		// 30100 ms after the screen comes on is just past the 30 s window, so unlocking leaves the
		// ring playing.
		idle(30100);
		keyguard(false);
		idle(1000);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(players.get(players.size() - 1)));
	}

	@Test
	public void fourProximityChangesWithin1500msStopTheAlarmWithCancelType1() {
		// raiseAlarm leaves proximity at 0. Three changes, a 1500 ms pause, then three more keep
		// the alarm ringing; the fourth change within one window stops it.
		Tools.setCancelType(app, "1");
		startService();
		raiseAlarm();
		sense(proximity, 5);
		sense(proximity, 0);
		sense(proximity, 5);
		idle(1500); // the count starts again
		sense(proximity, 0);
		sense(proximity, 5);
		sense(proximity, 0);
		assertTrue(alarming());
		sense(proximity, 5);
		assertFalse(alarming());
	}

	@Test
	public void ringingCallPausesTheAlarmAndIdleResumesIt() {
		startService();
		raiseAlarm();
		MediaPlayer ring = players.get(players.size() - 1);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses the alarm player, and an idle call state starts the same player
		// again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(ring));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(ring));
		// the dog stopped during a call releases the paused ring
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		service.StopDog();
		assertEquals(ShadowMediaPlayer.State.END, state(ring));
	}

	/** A bucket for today's weekday bit only, or for every other day, covering the whole day. */
	int insertBucket(boolean today, int type) {
		// Weekday bits are indexed by Calendar.DAY_OF_WEEK - 1: Sunday (1) maps to 1 << 24 and
		// Monday (2) to 1 << 0, matching the mask layout. 0x1111111 & ~bit keeps the other six
		// days.
		int[] bits = { 1 << 24, 1 << 0, 1 << 4, 1 << 8, 1 << 12, 1 << 16, 1 << 20 };
		int bit = bits[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
		app.insertData(0f, Tools.EncodeTime(23, 59), type, today ? bit : 0x1111111 & ~bit);
		app.getHelper().queryTime(app.getTimeList());
		// The tests take the last row read back as the bucket just inserted.
		return app.getTimeList().get(app.getTimeList().size() - 1).getIndex();
	}

	@Test
	public void holdStartsTheDogInTodaysBucketAndStopsItOutside() {
		startService();
		Tools.setHold(app, true);
		insertBucket(false, 0);
		broadcast(Intent.ACTION_TIME_TICK);
		assertFalse(app.isDogRunning());

		// Today's bucket makes the next tick start the dog and record that bucket's index as the
		// run index.
		int index = insertBucket(true, 0);
		broadcast(Intent.ACTION_TIME_TICK);
		assertTrue(app.isDogRunning());
		assertEquals(index, app.getRunIndex());

		// Disabling the bucket makes the next tick stop the dog and reset the run index to -1.
		app.getHelper().setTimeEnabled(index, false);
		broadcast(Intent.ACTION_TIME_TICK);
		assertFalse(app.isDogRunning());
		assertEquals(-1, app.getRunIndex());

		// a dog started by hand stays on outside every bucket, and with hold off
		service.StartDog();
		broadcast(Intent.ACTION_TIME_TICK);
		Tools.setHold(app, false);
		broadcast(Intent.ACTION_TIME_TICK);
		assertTrue(app.isDogRunning());
	}

	@Test
	public void holdOffStopsAnAutoStartedDog() {
		startService();
		Tools.setHold(app, true);
		insertBucket(true, 0);
		broadcast(Intent.ACTION_TIME_TICK);
		assertTrue(app.isDogRunning());
		Tools.setHold(app, false);
		broadcast(Intent.ACTION_TIME_TICK);
		assertFalse(app.isDogRunning());
		assertEquals(-1, app.getRunIndex());
	}

	@Test
	public void dangerBucketAlarmsAtOnce() {
		startService();
		Tools.setHold(app, true);
		insertBucket(true, 1);
		broadcast(Intent.ACTION_TIME_TICK);
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		lock();
		sense(proximity, 0);
		// idle(0) runs only what is already due, so the danger bucket alarms with no alarm delay.
		idle(0);
		assertTrue(alarming());
	}
}
