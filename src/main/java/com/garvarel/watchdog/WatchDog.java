/*
 * Holds app-wide state in the Application object: the database helper, the time-bucket list, the
 * ring list, run flags, points and the bound service, reached through getApplication as TimeBucket
 * does. Two MediaPlayer fields, one for bundled raw sounds and one for files, share one saved
 * music volume. The first sound to start saves the level and raises the stream to maximum, and
 * onCompletion releases the players and restores it. A Handler created with this object drives a
 * repeating vibration until stopVibrate is called. The time-bucket data methods pass straight to
 * SQLHelper, and queryData refreshes the shared list and then the given adapter.
 */
package com.garvarel.watchdog;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.waps.AppConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WatchDog extends Application implements OnCompletionListener {
	public static final String WAPS_ID = "YOUR_WAPS_APP_ID";
	public static boolean auditing = true;
	private int Points = 0;
	private boolean DogRunning = false;
	private int RunIndex = -1;
	private MediaPlayer player;
	private MediaPlayer filePlayer;
	private SQLHelper helper = null;
	private Handler mainHandler = null;
	/**
	 * The Application is constructed on the main thread, so this Handler and rPlayVibrate run on
	 * the main looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * This is the music-stream level that onCompletion puts back. It is first read in onCreate and
	 * read again only when neither player exists.
	 */
	private int OldVolume;
	private List<RingInfo> RingList = new ArrayList<RingInfo>();

	// 传感器列表
	List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	private List<TimeItem> TimeList = new ArrayList<TimeItem>();
	private DogService BoundService = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registers AppConnect with the fixed id and the channel string from getWAPS_PID before
		// any other setup.
		AppConnect.getInstance(WAPS_ID, getWAPS_PID(), this);
		helper = new SQLHelper(this, "DB.db", null, 2);
		AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saves the starting music level so an early onCompletion has a value to restore.
		OldVolume = audiomgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		refreshRingList();
	}

	/**
	 * 取出所有可用的传感器
	 */
	public List<HashMap<String, Object>> getAllSensor() {
		// Returns the cached list once it has entries. Otherwise it builds three entries in fixed
		// order (accelerometer, light, proximity), each with name, sensor, usage and help.
		// getDefaultSensor gives null for a type the device lacks, so an entry's "sensor" may be
		// null. If SensorManager is unavailable, the list stays empty and the next call tries
		// again.
		if (list != null && list.size() > 0)
			return list;
		SensorManager Mgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (Mgr != null) {
			HashMap<String, Object> objSensor = new HashMap<String, Object>();
			objSensor.put("name", getResources().getString(
					R.string.sensor_accelerometer));
			objSensor.put("sensor", Mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			objSensor.put("usage", getResources().getString(
					R.string.sensor_usage_accelerometer));
			objSensor.put("help", getResources().getString(
					R.string.sensor_help_accelerometer));
			list.add(objSensor);

			objSensor = new HashMap<String, Object>();
			objSensor.put("name", getResources().getString(R.string.sensor_light));
			objSensor.put("sensor", Mgr.getDefaultSensor(Sensor.TYPE_LIGHT));
			objSensor.put("usage", getResources()
					.getString(R.string.sensor_usage_light));
			objSensor.put("help",
					getResources().getString(R.string.sensor_help_light));
			list.add(objSensor);

			objSensor = new HashMap<String, Object>();
			objSensor.put("name", getResources().getString(
					R.string.sensor_proximity));
			objSensor.put("sensor",
					Mgr.getDefaultSensor(Sensor.TYPE_PROXIMITY));
			objSensor.put("usage", getResources().getString(
					R.string.sensor_usage_proximity));
			objSensor
					.put("help",
							getResources()
									.getString(R.string.sensor_help_proximity));
			list.add(objSensor);
		}
		return list;
	}

	public void refreshRingList() {
		// Clears and refills in place, so the object returned by getRingList stays the same. The
		// first four entries are bundled raw sounds with indices 0 to 3, titled from the first
		// four items of R.array.ring, which must have at least four. Each entry's index equals its
		// position in RingList.
		RingList.clear();
		String[] rings = getResources().getStringArray(R.array.ring);
		RingInfo rinfo = new RingInfo();
		rinfo.setId(R.raw.dog_0);
		rinfo.setInraw(true);
		rinfo.setTitle(rings[0]);
		rinfo.setIndex(0);
		RingList.add(rinfo);
		rinfo = new RingInfo();
		rinfo.setId(R.raw.dog_1);
		rinfo.setInraw(true);
		rinfo.setTitle(rings[1]);
		rinfo.setIndex(1);
		RingList.add(rinfo);
		rinfo = new RingInfo();
		rinfo.setId(R.raw.dog_2);
		rinfo.setInraw(true);
		rinfo.setTitle(rings[2]);
		rinfo.setIndex(2);
		RingList.add(rinfo);
		rinfo = new RingInfo();
		rinfo.setId(R.raw.dog_3);
		rinfo.setInraw(true);
		rinfo.setTitle(rings[3]);
		rinfo.setIndex(3);
		RingList.add(rinfo);
		ContentResolver resolver = getContentResolver();
		// Adds every external audio row flagged as music, taking its title and file path and
		// numbering from 4 in cursor order; two songs become indices 4 and 5. A null or empty
		// cursor leaves only the four bundled sounds.
		Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DATA }, "is_music=1", null, null);
		if (cur != null && cur.getCount() > 0) {
			int index = 4;
			cur.moveToFirst();
			RingInfo ringInfo;
			while (!cur.isAfterLast()) {
				ringInfo = new RingInfo();
				ringInfo.setInraw(false);
				ringInfo.setTitle(cur.getString(0));
				ringInfo.setPath(cur.getString(1));
				ringInfo.setIndex(index++);
				RingList.add(ringInfo);
				cur.moveToNext();
			}
		}
		if (cur != null)
			cur.close();
	}

	public List<RingInfo> getRingList() {
		return RingList;
	}

	public void setRingList(List<RingInfo> rList) {
		// This swaps the list object, and a later refreshRingList clears and refills the new list
		// rather than the old.
		this.RingList = rList;
	}

	public boolean isDogRunning() {
		return DogRunning;
	}

	public void setDogRunning(boolean bRunning) {
		this.DogRunning = bRunning;
	}

	public SQLHelper getHelper() {
		return helper;
	}

	public List<TimeItem> getTimeList() {
		return TimeList;
	}

	public void setTimeList(List<TimeItem> timelist) {
		this.TimeList = timelist;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player that finished is released, and so is any other that is still playing. The music
		// volume then goes back to the level saved before the first of these sounds began.
		if (player != null && (player == mp || player.isPlaying())) {
			player.stop();
			player.release();
			player = null;
		}
		if (filePlayer != null && (filePlayer == mp || filePlayer.isPlaying())) {
			filePlayer.stop();
			filePlayer.release();
			filePlayer = null;
		}
		AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC, OldVolume,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	public void playRawSound(int iResId, boolean bLoop) {
		try {
			AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Saves the current level unless one of these sounds already raised it, unmutes the
			// stream and raises it to maximum so the sound is heard. onCompletion restores the saved
			// level.
			if (player == null && filePlayer == null)
				OldVolume = audiomgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			// 恢复静音的状态
			audiomgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
			audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC, audiomgr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			// create returns null on failure. The exception that follows is caught here, and
			// nothing plays. A player from an earlier call is released first.
			if (player != null)
				player.release();
			player = MediaPlayer.create(this, iResId);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// With bLoop true the player repeats, and MediaPlayer reports no completion for a
			// looping player. onCompletion then never runs for it, and only stopPlay ends it.
			player.setLooping(bLoop);
			player.setOnCompletionListener(this);
			player.start();
		} catch (Exception e) {
			// 播放失败
			e.printStackTrace();
		}
	}

	public void playFileSound(String filePathString, boolean bLoop) {
		try {
			AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (player == null && filePlayer == null)
				OldVolume = audiomgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			// 恢复静音的状态
			audiomgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
			audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC, audiomgr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			if (filePlayer != null)
				filePlayer.release();
			filePlayer = new MediaPlayer();
			filePlayer.setOnCompletionListener(this);
			filePlayer.reset();
			filePlayer.setDataSource(filePathString);
			filePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			filePlayer.setLooping(bLoop);
			// prepare blocks the calling thread until the file is ready. A missing or unreadable
			// path throws here or in setDataSource and goes to the catch.
			filePlayer.prepare();
			filePlayer.start();
		} catch (Exception e) {
			// 播放失败，循环播放时改用内置铃声
			e.printStackTrace();
			// A looping request falls back to the bundled dog_3 sound, while a one-shot request
			// only shows the playerror toast.
			if (bLoop)
				playRawSound(R.raw.dog_3, bLoop);
			else
				Toast.makeText(this, R.string.playerror, Toast.LENGTH_SHORT)
						.show();
			// The failed player is released only now, so the fallback keeps the saved volume.
			if (filePlayer != null) {
				filePlayer.release();
				filePlayer = null;
			}
		}
	}

	public void playSound(RingInfo ri, boolean bLoop) {
		// Chooses the player by isInraw: bundled sounds play from the resource id, others from the
		// stored file path.
		if (ri.isInraw()) {
			playRawSound(ri.getId(), bLoop);
		} else {
			playFileSound(ri.getPath(), bLoop);
		}
	}

	public void pauseSound() {
		try {
			// Pauses only players that are playing. A paused player stays in its field so
			// resumeSound can start it again.
			if (player != null && player.isPlaying()) {
				player.pause();
			}
			if (filePlayer != null && filePlayer.isPlaying()) {
				filePlayer.pause();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void resumeSound() {
		try {
			// Calls start on every player still held, whether or not pauseSound paused it. State
			// errors are printed and skipped.
			if (player != null) {
				player.start();
			}
			if (filePlayer != null) {
				filePlayer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void stopPlay() {
		try {
			// Stopping does not restore the saved volume; only onCompletion does that. A paused player
			// is stopped and released too.
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
			if (filePlayer != null) {
				filePlayer.stop();
				filePlayer.release();
				filePlayer = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void playVibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A single 300 ms pulse, separate from the repeating pattern below.
		vibrator.vibrate(300);
	}

	/**
	 * Vibrates for 1000 ms and reposts itself 1500 ms later, giving about 1 s on and 0.5 s off
	 * until stopVibrate. Calling startVibrate twice starts two chains, and removeCallbacks drops
	 * every pending post of this Runnable, which ends both.
	 */
	private Runnable rPlayVibrate = new Runnable() {
		@Override
		public void run() {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
			mHandler.postDelayed(rPlayVibrate, 1500);
		}
	};

	public void startVibrate() {
		mHandler.post(rPlayVibrate);
	}

	public void stopVibrate() {
		mHandler.removeCallbacks(rPlayVibrate);
	}

	public void playLockSound() {
		playRawSound(R.raw.lock, false);
	}

	public void playUnLockSound() {
		playRawSound(R.raw.unlock, false);
	}

	public void sendSMS(String number, String text) {
		SmsManager manage = SmsManager.getDefault();
		// Sends one message with no sent or delivery PendingIntent, so nothing reports back
		// whether it went out.
		manage.sendTextMessage(number, null, text, null, null);
	}

	public void queryData(BaseAdapter adapter) {
		// The query runs on the caller's thread before the adapter is notified. The adapter must
		// be bound to this same TimeList to show the result.
		helper.queryTime(TimeList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 添加新的时间段
	 * 
	 * @param beginTime
	 *            开始时间
	 * @param endTime
	 *            结束时间
	 * @param type
	 *            类型
	 * @param day
	 *            适用天
	 */
	public boolean insertData(float beginTime, float endTime, int type, int day) {
		// insertData, editData, isConflict, deleteData and getCurrentTimeBucket hand their
		// arguments straight to SQLHelper and leave TimeList alone, so call queryData afterwards
		// to refresh it.
		return helper.insertTime(beginTime, endTime, type, day);
	}

	/**
	 * 更新时间段
	 */
	public boolean editData(int index, float beginTime, float endTime,
			int type, int day) {
		return helper.editTime(index, beginTime, endTime, type, day);
	}
	
	/**
	 * 检查所选时间段是否跟其他时间段有冲突
	 */
	public boolean isConflict(float beginTime, float endTime, int type, int day) {
        return helper.isConflict(beginTime, endTime, type, day);
    }
	
	/**
	 * 删除时间段
	 */
	public void deleteData(int index) {
		helper.deleteTime(index);
	}
	/**
	 * 获取当前时间所在的时间段
	 */
	public TimeItem getCurrentTimeBucket() {
		return helper.getCurrentTimeBucket();
	}
	

	public Handler getMainHandler() {
		// Null until setMainHandler stores one.
		return mainHandler;
	}

	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}

	public int getRunIndex() {
		return RunIndex;
	}

	public void setRunIndex(int runIndex) {
		RunIndex = runIndex;
	}

	public int getPoints() {
		// Held in memory only; Tools.getPoints and setPoints keep a separate stored count.
		return Points;
	}

	public void setPoints(int points) {
		Points = points;
	}

	public DogService getBoundService() {
		// Null until setBoundService stores one.
		return BoundService;
	}

	public void setBoundService(DogService boundService) {
		BoundService = boundService;
	}
	/**
	 * 获取渠道id
	 */
	public String getWAPS_PID() {
		// Reads the channel meta-data entry from the manifest. A null or empty value becomes
		// "other", since "".endsWith(x) is true only for an empty x. Without a meta-data bundle
		// the call throws, and this or any other lookup failure returns "".
		String PID_VALUE = "";
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			PID_VALUE = appInfo.metaData.getString("UMENG_CHANNEL");
			if (PID_VALUE == null || "".endsWith(PID_VALUE)) {
				PID_VALUE = "other";
			}
		} catch (Exception e) {
			PID_VALUE = "";
			e.printStackTrace();
		}
		return PID_VALUE;
	}
}
