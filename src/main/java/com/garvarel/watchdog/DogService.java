/*
 * Background service that arms an alarm while the phone is locked and sounds it when the phone is
 * handled. DogReceiver feeds it screen broadcasts: screen-off posts rDelayLock after the lock
 * delay, which arms and registers the proximity, light and accelerometer listeners.
 * onSensorChanged then posts rAlerm, which plays the chosen ring and vibrates through WatchDog.
 * Screen-on polls DelayScreenOnCheck every 100 ms for up to 30 s to see whether the keyguard was
 * lifted, which disarms or, for cancel type "0", ends the alarm. CheckTimeForService starts and
 * stops the dog each minute from WatchDog's time buckets, and a call listener disarms on incoming
 * calls.
 */
package com.garvarel.watchdog;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.kuguo.ad.KuguoAdsManager;
import com.waps.AppConnect;

public class DogService extends Service implements SensorEventListener {

	/**
	 * Intent action that BootCompleted uses to start this service.
	 */
	public static final String DOGSERVICENAME = "com.garvarel.DogService";
	
	public static final String COOLID = "KUGUO_COO_ID_PLACEHOLDER";

	private final IBinder mBinder = new DogBinder();

	private DogReceiver receiver;

	private SensorManager sensorMgr;
	/**
	 * In sensor type "2", a proximity trigger sets this flag, and accelerometer readings are only
	 * compared while it is true; rRestoreSensorFlag clears it 10 s later.
	 */
	private boolean proximity_flag = false;

	/**
	 * Baseline accelerometer sample. A start_time of 0 means no baseline has been taken yet, and
	 * rDelayLock and rRestoreSensorFlag reset it to 0.
	 */
	private float start_x, start_y, start_z;
	private long start_time = 0L;

	/**
	 * Copied from the current time bucket: 0 delays the alarm by Tools.getAlermDelay, and any
	 * other value rings at once.
	 */
	private int type_mode = 0;

	private static final int UNLOCK_CHECK_INTERVAL = 100;// 解锁检测间隔

	/**
	 * True only when CheckTimeForService started the dog, so leaving a bucket stops an
	 * auto-started dog but not one started by hand.
	 */
	private boolean bAutoStart = false;

	private Sensor sensor_Light = null;
	private Sensor sensor_Proximity = null;
	private Sensor sensor_Accelerometer = null;

	/**
	 * Caps DelayScreenOnCheck polling at 30 s after the screen turned on.
	 */
	private long screen_on_time;// 亮屏时间
	/**
	 * Proximity changes within 1500 ms of arming are ignored.
	 */
	private long iLockTime = 0;// 锁机时间

	/**
	 * IsLock means armed and IsInAlerm means the alarm is sounding; rAlerm sets the second and
	 * clears the first.
	 */
	private boolean IsScreenOn = true;
	private boolean IsInAlerm = false;
	private boolean IsPhoneCall = false;
	private boolean IsLock = false;

	private static final int NOTIFY_ID = 1; // 状态栏通知ID

	/**
	 * Proximity changes counted during alarm; ProximityUnlockResume resets the count 1.5 s after
	 * the first one.
	 */
	private int proximity_change_count = 0;

	private WakeLock keeprunning = null; // 防止CPU休眠
	private WakeLock wakelock = null;// 屏幕唤醒
	/**
	 * Set by StartDog, and fetched by StopDog if StartDog never ran.
	 */
	private NotificationManager notify = null;
	
	protected WatchDog application = null;

	Handler mHandler = new Handler();

	// One listener for the service's life, so repeated starts do not add more.
	private final PhoneStateListener callListener = new CallStateListener();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class DogBinder extends Binder {
		public DogService getService() {
			return DogService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = (WatchDog)getApplication();
		
		try {
			AppConnect.getInstance("WAPS_APP_ID_PLACEHOLDER", application.getWAPS_PID(), this).setAdViewClassName("com.garvarel.watchdog.CustomView");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		//开启第三方广告
		if(!Tools.isRemoveAd(this) && Tools.getPoints(this)<61){
			KuguoAdsManager kuguo =KuguoAdsManager.getInstance();
			kuguo.setCooId(this, COOLID);
			kuguo.receivePushMessage(this, true);//开启常驻推送弹窗
		}
		
		// Registered for the service's whole life and paired with unregisterBroadcast in
		// onDestroy.
		registerBroadcast();

		// Partial wake lock that keeps the CPU running so tick and sensor events keep arriving;
		// onDestroy releases it.
		if (keeprunning == null) {
			PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE);
			keeprunning = powermanager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
							.getCanonicalName());
			keeprunning.acquire();
		}
	}

	@Override
	public void onDestroy() {
		unregisterBroadcast();

		if (keeprunning != null && keeprunning.isHeld()) {
			try {
				keeprunning.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			keeprunning = null;
		}

		// Stopping cancels the notification and any alarm sound that is still playing, and
		// disarms. Then pending callbacks and the call listener go.
		if (application.isDogRunning())
			StopDog();
		mHandler.removeCallbacksAndMessages(null);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Marks the dog running, informs Main and the widget, shows the ongoing notification and
	 * starts call listening. It does not arm: the sensors are only looked up here and are
	 * registered by rDelayLock after the next screen-off.
	 */
	public void StartDog() {
		application.setDogRunning(true);
		
		if (application.getMainHandler() !=null) 
		{
			application.getMainHandler().sendEmptyMessage(Main.MSG_SERVICE_STARTED);
		}
		
		notify = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.icon = R.drawable.icon;
		n.tickerText = getApplication().getResources().getString(R.string.notify_title);
		n.when = System.currentTimeMillis();
		n.flags = Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent(this, Main.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		// setLatestEventInfo is gone from the SDK: the builder carries the same fields.
		n = new Notification.Builder(this).setSmallIcon(n.icon).setTicker(n.tickerText).setWhen(n.when).setOngoing(true)
				.setContentTitle(getApplication().getResources().getString(R.string.app_name)).setContentText(getApplication().getResources().getString(R.string.notify_message)).setContentIntent(pi).build();
		notify.notify(NOTIFY_ID, n);

		// A missing sensor stays null, and registerSensor skips null ones.
		try {
			SensorManager Mgr = (SensorManager) this
					.getSystemService(Context.SENSOR_SERVICE);
			sensor_Light = Mgr.getDefaultSensor(Sensor.TYPE_LIGHT);
			sensor_Proximity = Mgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			sensor_Accelerometer = Mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TelephonyManager TelMgr = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		TelMgr.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		//发广播给widget刷新UI
		Intent intent_widget = new Intent("com.garvarel.watchdog.action.UPDATE_WATCHDOG_WIDGET");
		sendBroadcast(intent_widget);
	}

	/**
	 * Undoes StartDog, stops any sounding alarm and disarms.
	 */
	public void StopDog() {
		application.setDogRunning(false);
		
		if (application.getMainHandler() !=null) 
		{
			application.getMainHandler().sendEmptyMessage(Main.MSG_SERVICE_STOP);
		}
		
		if (notify == null)
			notify = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notify.cancel(NOTIFY_ID);
		
		//发广播给widget刷新UI
		Intent intent_widget = new Intent("com.garvarel.watchdog.action.UPDATE_WATCHDOG_WIDGET");
		sendBroadcast(intent_widget);
			
		if (IsInAlerm) {
			IsInAlerm = false;
			application.stopPlay();
			application.stopVibrate();
		}
		// Disarms: no sensor, pending lock delay or armed state outlives the stop.
		IsLock = false;
		unregisterSensor();
		mHandler.removeCallbacks(rDelayLock);
	}

	/**
	 * If the screen is already off, no screen-off broadcast will follow, so arming is posted at
	 * once instead of after the lock delay.
	 */
	public void StartDogAuto() {
		bAutoStart = true;
		StartDog();
		if (!IsScreenOn) {
			mHandler.removeCallbacks(rDelayLock);
			mHandler.post(rDelayLock);
		}
	}

	public void StopDogAuto() {
		bAutoStart = false;
		type_mode = 0;
		StopDog();
	}

	private void registerBroadcast() {
		IntentFilter filteron = new IntentFilter(Intent.ACTION_SCREEN_ON);
		IntentFilter filteroff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		IntentFilter filtertime = new IntentFilter(Intent.ACTION_TIME_TICK);
		// One receiver instance serves all three filters, so the single unregisterReceiver call
		// removes all of them.
		receiver = new DogReceiver();
		registerReceiver(receiver, filteron);
		registerReceiver(receiver, filteroff);
		registerReceiver(receiver, filtertime);
	}

	private void unregisterBroadcast() {
		unregisterReceiver(receiver);
	}

	private void registerSensor() {
		if (sensorMgr == null) {
			sensorMgr = (SensorManager) this
					.getSystemService(Context.SENSOR_SERVICE);
		}

		if (sensor_Proximity != null)
			sensorMgr.registerListener(this, sensor_Proximity,
					SensorManager.SENSOR_DELAY_NORMAL);

		if (sensor_Light != null)
			sensorMgr.registerListener(this, sensor_Light,
					SensorManager.SENSOR_DELAY_NORMAL);

		if (sensor_Accelerometer != null)
			sensorMgr.registerListener(this, sensor_Accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void unregisterSensor() {
		if (sensorMgr != null)
			sensorMgr.unregisterListener(this); // 注销传感器侦听
	}

	/**
	 * Ringing disarms and drops the sensors. Idle only resumes a paused alarm sound; re-arming
	 * waits for the next screen-off. Off-hook only marks the call.
	 */
	private class CallStateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: // 通话结束或者等待
				IsPhoneCall = false;
				if (IsInAlerm) {
					application.resumeSound();// 恢复播放
				}
				break;

			case TelephonyManager.CALL_STATE_RINGING: // 来电响铃
				IsPhoneCall = true;
				IsLock = false;
				unregisterSensor();
				if (IsInAlerm) {
					application.pauseSound();// 暂停播放
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				IsPhoneCall = true;
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_PROXIMITY: // 接近传感器
			// During an alarm, proximity is used only to cancel it, and only with cancel type "1".
			// The first change opens a 1.5 s window, and the fourth change inside it stops the
			// alarm: counts 1, 2, 3, 4 pass the "> 3" test. If the window ends at a count of 2,
			// the count goes back to 0.
			if (IsInAlerm) {// 若报警中，使用接近传感器变化解除报警
				if ("1".equalsIgnoreCase(Tools.getCancelType(this))) {
					if (proximity_change_count == 0) {
						mHandler.postDelayed(ProximityUnlockResume, 1500);
					}

					proximity_change_count++;
					Log.e("proximity_change_count", "" + proximity_change_count);
					if (proximity_change_count > 3) {
						mHandler.removeCallbacks(ProximityUnlockResume);
						proximity_change_count = 0;

						IsInAlerm = false;
						unregisterSensor();
						application.stopPlay();
						application.stopVibrate();
						break;
					}
				}
				break;
			}

			// The sensor only acts when armed, not in a call, and still behind the keyguard.
			if (System.currentTimeMillis() - iLockTime < 1500 || IsPhoneCall || !IsLock
					|| (!IsKeyguardLock())) {
				break; // 防刚刚锁屏动作触发
			}

			// Type "0" alarms on any proximity change; type "2" wakes the screen and opens a 10 s
			// shake window for the accelerometer.
			if ("0".equals(Tools.getSensorType(this))) {
				// 亮屏 解锁判断
				AquireScreenOn();

				if (type_mode > 0) {
					mHandler.post(rAlerm);
				} else {
					mHandler.postDelayed(rAlerm, Tools.getAlermDelay(this));// 延时报警
				}

			} else if ("2".equals(Tools.getSensorType(this))) {
				// 震动 判断
				AquireScreenOn();// 亮屏
				proximity_flag = true;// 开启震动判断
				mHandler.postDelayed(rRestoreSensorFlag, 10000);// 10秒后退出震动判断状态
			}

			break;
		case Sensor.TYPE_LIGHT:// 光照传感器
			// Light mode "1" alarms when a reading exceeds Tools.getLightDegree while armed,
			// locked and with the screen off.
			if (!"1".equals(Tools.getSensorType(this)) || IsPhoneCall) {
				break;
			}
			if (event.values[0] > Tools.getLightDegree(this)
					&& IsLock && !IsInAlerm && (IsKeyguardLock()) && !IsScreenOn) {
				AquireScreenOn();// 帮助唤醒屏幕
				if (type_mode > 0) {
					mHandler.post(rAlerm);
				} else {
					mHandler.postDelayed(rAlerm, Tools.getAlermDelay(this));// 延时报警
				}
			}
			break;
		case Sensor.TYPE_ACCELEROMETER:
			// 判定手机晃动与否
			if (IsPhoneCall || !IsLock || (!IsKeyguardLock())
					|| !"2".equals(Tools.getSensorType(this))) {
				break;
			}

			try {
				if (event.values.length < 3 || !proximity_flag)
					break;
				
				// The first reading in the window becomes the baseline, and every later reading is
				// measured against it, not against the previous reading.
				if (start_time == 0L) {
					start_x = event.values[SensorManager.DATA_X];
					start_y = event.values[SensorManager.DATA_Y];
					start_z = event.values[SensorManager.DATA_Z];
					start_time = System.currentTimeMillis();
				} else {
					float pX = Math.abs(event.values[SensorManager.DATA_X]
							- start_x);
					float pY = Math.abs(event.values[SensorManager.DATA_Y]
							- start_y);
					float pZ = Math.abs(event.values[SensorManager.DATA_Z]
							- start_z);
					float calc = pX + pY + pZ;
					Log.e("DogService", "calc=" + calc);
					// The summed axis change is scaled by Tools.getShakeDelay. With a factor of
					// 100, a sum of 9 gives 900 and alarms, while 7 gives 700 and does not. Each
					// qualifying reading posts rAlerm again, and every post after the first finds
					// IsInAlerm set.
					if (Tools.getShakeDelay(this) * calc > 800.0f) { // 振动
						if (type_mode > 0)
							mHandler.post(rAlerm);
						else
							mHandler.postDelayed(rAlerm,
									Tools.getAlermDelay(this)); // 延时报警
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	private Runnable ProximityUnlockResume = new Runnable() {
		public void run() {
			proximity_change_count = 0;
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private Runnable rRestoreSensorFlag = new Runnable() {

		@Override
		public void run() {
			proximity_flag = false;
			start_time = 0;
		}
	};

	private Runnable rAlerm = new Runnable() {
		@Override
		public void run() {
			// Rechecks the state because the post may have been delayed; unlocking, a call or an
			// earlier alarm in the meantime cancels it.
			if (!IsInAlerm && IsLock && IsKeyguardLock() && !IsPhoneCall) {// 时序异常容错
				IsInAlerm = true;
				IsLock = false;

				int index = Integer.parseInt(Tools.getRing(DogService.this));
				
				// Indexes above 3 use the custom file from Tools.getRingFileName, and 0 to 3 pick
				// from WatchDog's ring list. An empty name or any exception falls back to
				// R.raw.dog_3.
				if (index >3) 
				{  
				    try {
						String filename = Tools.getRingFileName(DogService.this);
						if (filename != null && filename.length() > 0) {
							application.playFileSound(filename, true);
							application.startVibrate();
						}
						else {//使用默认铃声
							application.playRawSound(R.raw.dog_3, true);
							application.startVibrate();
						}
					}catch (Exception e) {
						application.playRawSound(R.raw.dog_3, true);
						application.startVibrate();
					}
				}
				else  
				{ 
					try {
						application.playSound(application.getRingList().get(index), true);
						application.startVibrate();
					}catch (Exception e) {
						application.playRawSound(R.raw.dog_3, true);
						application.startVibrate();
					}
				}
			}
		}
	};

	private Runnable rDelayLock = new Runnable() {
		@Override
		public void run() {
			// Arms only if the screen is still off and nothing is already sounding, calling or
			// armed. Lock notice "1" rings, "2" vibrates and "3" does both.
			if (IsInAlerm || IsPhoneCall || IsLock)
				return;
			if (!IsScreenOn) {
				IsLock = true;
				proximity_flag = false;
				start_time = 0;
				registerSensor();
				iLockTime = System.currentTimeMillis();
			
				if ("1".equals(Tools.getLockNotice(DogService.this))
						|| "3".equals(Tools.getLockNotice(DogService.this))) {
					application.playLockSound();// 响铃
				}

				if ("2".equals(Tools.getLockNotice(DogService.this))
						|| "3".equals(Tools.getLockNotice(DogService.this))) {
					application.playVibrate();// 振动
				}
			}
		}
	};

	private Runnable DelayScreenOnCheck = new Runnable() {
		@Override
		public void run() {
			// Keyguard gone: with cancel type "0" an alarm stops, and otherwise an armed dog
			// disarms with the unlock notice. With cancel type "1", an alarm keeps sounding.
			if (!IsKeyguardLock()) {
				// 防误锁
				if (IsInAlerm&& "0".equalsIgnoreCase(Tools.getCancelType(DogService.this))) {
					IsInAlerm = false;
					application.stopPlay();
					application.stopVibrate();
					unregisterSensor();
					IsLock = false;
				} else if (!IsInAlerm && IsLock) {
					unregisterSensor();

					if ("1".equals(Tools.getLockNotice(DogService.this))
							|| "3".equals(Tools.getLockNotice(DogService.this))) {
						application.playUnLockSound();// 播放解锁音
					}

					if ("2".equals(Tools.getLockNotice(DogService.this))
							|| "3".equals(Tools.getLockNotice(DogService.this))) {
						application.playVibrate();// 播放解锁振动
					}
					IsLock = false;
				}
			} else {
				// 依然锁屏,解锁检测
				if (System.currentTimeMillis() - screen_on_time < 30000) {
					mHandler.postDelayed(DelayScreenOnCheck,
							UNLOCK_CHECK_INTERVAL);
				}
			}
		}
	};// runnable DelayScreenOnCheck

	private boolean IsKeyguardLock() {
		KeyguardManager keyguardmanager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardmanager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Each call makes a new 10 s screen-waking lock; the field is cleared so the next call builds
	 * a fresh one.
	 */
	private void AquireScreenOn() {
		if (wakelock == null) {
			PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE);
			wakelock = powermanager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "DogWakeScreen");
		}
		wakelock.acquire(10000);
		wakelock = null;
	}

	public void ActionWhenScreenOn() {
		IsScreenOn = true;
		if (application.isDogRunning()) {
			screen_on_time = System.currentTimeMillis();
			mHandler.postDelayed(DelayScreenOnCheck, UNLOCK_CHECK_INTERVAL);
		}
	}

	public void ActionWhenScreenOff() {
		IsScreenOn = false;
		if (application.isDogRunning()) {

			// if the screen off immediately after slide to unlock, avoid the
			// dog get runnable while user doesn't need
			mHandler.removeCallbacks(DelayScreenOnCheck);
			mHandler.removeCallbacks(rDelayLock);
			mHandler.postDelayed(rDelayLock, Tools.getLockDelay(this));
		}
	}

	/**
	 * Runs on every minute tick. With hold off, or outside every bucket, the run index becomes -1
	 * and only an auto-started dog is stopped.
	 */
	public void CheckTimeForService() {
		try {
			if (!Tools.isHold(application)) {
				application.setRunIndex(-1);
				if (bAutoStart && application.isDogRunning())
					StopDogAuto(); // 关闭自动模式
				return;
			}
			TimeItem item = application.getCurrentTimeBucket();
			if(item!=null)
			{
				application.setRunIndex(item.getIndex());
				if (!application.isDogRunning()) {// 开启自动模式
					StartDogAuto();
					// The mode is set only when the dog starts, so a running dog keeps the mode of
					// the bucket that started it.
					type_mode = item.getTimeType();// 0-延时响铃方式， 非0-立即响铃方式
				}	
				
			}
			else {
				application.setRunIndex(-1);
				if (bAutoStart && application.isDogRunning()) 
					StopDogAuto(); // 关闭自动模式
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
