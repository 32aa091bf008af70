/*
 * Static helpers keep the app's settings in the context's default SharedPreferences, and a few
 * others read system values or convert times. Each setter and getter pair shares one key. The
 * getter's default is what callers see until the setter runs, so a key renamed on one side quietly
 * falls back to that default. Every setter uses commit, which writes before returning, and its
 * boolean result is ignored. Delays are stored as strings and parsed into long on each read. Times
 * of day move between hour and minute pairs and fractional-hour floats through EncodeTime and
 * FormatTime.
 */
package com.garvarel.watchdog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Tools {

	public static final int TIMEBUCKET_POINT = 1;
	public static final int REMOVEAD_POINT = 61;

	/**
	 * 获取手机的IMSI码作为手机唯一标识
	 */
	public static String getPhoneID(Context context) {
		// Looks the service up on every call and returns getSubscriberId unchanged; nothing here
		// stores it in preferences.
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getSubscriberId();
	}

	public static void setFirstRun(Context context, int flag) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putInt("firstrun", flag).commit();
	}

	public static int getFirstRun(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns 0 when setFirstRun has never stored a flag.
		return preferences.getInt("firstrun", 0);
	}

	public static void setSafeNumber(Context context, String str) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString("safe_number", str).commit();
	}

	public static String getSafeNumber(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Falls back to an empty default when nothing is stored, the same as getMEID below.
		return preferences.getString("safe_number", "");
	}

	public static void setMEID(Context context, String str) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString("safe_meid", str).commit();
	}

	public static String getMEID(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString("safe_meid", "");
	}

	public static void setSensor(Context context, int iType) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Key "sensor" holds an int and is separate from the "sensor_type" string key further
		// down; nothing here keeps the two in step.
		preferences.edit().putInt("sensor", iType).commit();
	}

	public static int getSensor(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getInt("sensor", 0);
	}

	public static void setPoints(Context context, int points) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// This stored count is separate from the in-memory Points field in WatchDog, and no code
		// here syncs them.
		preferences.edit().putInt("points", points).commit();
	}

	public static int getPoints(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getInt("points", 0);
	}

	public static boolean isHold(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getBoolean("hold", false);
	}

	public static void setHold(Context context, boolean bhold) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean("hold", bhold).commit();
	}

	public static boolean isRemoveAd(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getBoolean("adremove", false);
	}

	public static void setRemoveAd(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Only ever writes true, and no helper here clears "adremove", so once set it stays until
		// the preferences are wiped.
		preferences.edit().putBoolean("adremove", true).commit();
	}

	public static boolean isBuyHold(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getBoolean("buyhold", false);
	}

	public static void setBuyHold(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Like setRemoveAd, this writes only true; no method here resets "buyhold".
		preferences.edit().putBoolean("buyhold", true).commit();
	}

	public static int getHoldDelay(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored as an int with default 3, unlike the lock and alarm delays, which are strings.
		return preferences.getInt("hold_delay", 3);
	}

	public static void setHoldDelay(Context context, int iValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putInt("hold_delay", iValue).commit();
	}
	/**
     * 是否提示重要通知
     */
    public static boolean getImportantNotice(Context context){
    	SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true, so the notice counts as enabled until setImportantNotice(false) is
		// stored.
		return preferences.getBoolean("importantnotice", true);
    }
    /**
     * 设置是否提示重要通知
     */
    public static void setImportantNotice(Context context,boolean isNotice){
    	SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean("importantnotice", isNotice).commit();
    }
	/**
	 * 系统设置里是否启用图案锁屏
	 */
	public static boolean getLockPatternStatus(Context context) {
		int status = 0;
		try {
			// Reads a system-wide setting, not app preferences. An exception is printed and leaves
			// status at 0, and only the exact value 1 counts as enabled.
			status = Settings.System.getInt(context.getContentResolver(),
					Settings.System.LOCK_PATTERN_ENABLED, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status == 1;
	}

	/**
	 * 获取系统设置里是否启用通知栏
	 */
	public static boolean getNotify(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true when setNotify has never run.
		return preferences.getBoolean("notify", true);
	}

	/**
	 * 设置是否启用通知栏
	 */
	public static void setNotify(Context context, boolean bshow) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean("notify", bshow).commit();
	}

	/**
	 * 获取系统设置里的启用传感器列表项目
	 */
	public static String getSensorType(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The type is a string with default "0", so callers must compare it as a string, not as a
		// number.
		return preferences.getString("sensor_type", "0");
	}

	/**
	 * 设置使用哪种传感器
	 */
	public static void setSensorType(Context context, String iType) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString("sensor_type", iType).commit();
	}

	/**
	 * 获取使用哪种报警音样
	 */
	public static String getRing(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Also a string, with default "3", written by setRing under the same key.
		return preferences.getString("ring", "3");
	}

	/**
	 * 设置使用哪种报警音样
	 */
	public static void setRing(Context context, String iType) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString("ring", iType).commit();
	}

	/**
	 * 获取报警音文件名
	 */
	public static String getRingFileName(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Empty default when no file name has been saved with setRingFileName.
		return preferences.getString("ringfile", "");
	}

	/**
	 * 设置报警音文件名
	 */
	public static void setRingFileName(Context context, String iType) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString("ringfile", iType).commit();
	}

	/**
	 * 获取锁定启动的延时时间
	 */
	public static long getLockDelay(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Parsed on every read. With nothing stored, "3000" becomes 3000L. A stored value that is
		// not a whole number makes Long.parseLong throw NumberFormatException to the caller.
		String str = preferences.getString("lock_delay", "3000");
		return Long.parseLong(str);
	}

	/**
	 * 设置锁定启动延时时间
	 */
	public static void setLockDelay(Context context, String iDelay) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The value is kept as text, so only digits should be passed for getLockDelay to parse it
		// back.
		preferences.edit().putString("lock_delay", iDelay).commit();
	}

	/**
	 * 获取锁定启动时的提示方式
	 */
	public static String getLockNotice(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString("lock_notice", "3");
	}

	/**
	 * 设置锁定启动的提示方式
	 */
	public static void setLockNotice(Context context, String iNoticeType) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString("lock_notice", iNoticeType).commit();
	}

	/**
	 * 获取触发报警时的报警延时时间
	 */
	public static long getAlermDelay(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Same string-to-long rule as getLockDelay, under the key "alerm_delay" with the same
		// "3000" default.
		String str = preferences.getString("alerm_delay", "3000");
		return Long.parseLong(str);
	}

	/**
	 * 设置触发报警的时间
	 */
	public static void setAlermDelay(Context context, String iDelay) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Pass only digits, or getAlermDelay will throw when it parses the stored value.
		preferences.edit().putString("alerm_delay", iDelay).commit();
	}

	/**
	 * 获取系统设置里的取消方式
	 */
	public static String getCancelType(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// String default "0", read back as text like the other list-style settings here.
		return preferences.getString("cancel_type", "0");
	}

	/**
	 * 设置报警取消方式
	 */
	public static void setCancelType(Context context, String iType) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString("cancel_type", iType).commit();
	}
	/**
	 * 获取光线门限值
	 */
	public static int getLightDegree(Context context){
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored as an int with default 50, under the same key that setLightDegree writes.
		return preferences.getInt("light_degree", 50);
	}
	/**
	 * 获取摇晃撤防的门限值
	 */
	public static int getShakeDelay(Context context){
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored as an int with default 80, under the same key that setShakeDelay writes.
		return preferences.getInt("shake_delay", 80);
	}
	/**
	 * 设置摇晃撤防的门限值
	 */
	public static void setShakeDelay(Context context,int shakedelay){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putInt("shake_delay", shakedelay).commit();
	}
	/**
	 * 设置光线门限值
	 */
	public static void setLightDegree(Context context,int lightdegree){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putInt("light_degree", lightdegree).commit();
	}

	public static String FormatTime(float f) {
        // Splits fractional hours into whole hours and minutes. For example, 8.5 gives hour 8 and
        // 0.5 × 60 + 0.1 = 30.1, truncated to 30, so the result is "08:30". The added 0.1 stops
        // float error from dropping a minute. EncodeTime(8, 35) is about 8.58333, and (f − 8) × 60
        // can land just under 35, which would truncate to 34 without it.
        int iHour = Float.valueOf(f).intValue();
        int iMin = Float.valueOf((f - iHour) *60+0.1f).intValue();
        // Pads values below 10 with a leading zero. Nothing caps the hour, so 25.0 prints as
        // "25:00".
        String h = iHour < 10 ? "0" + iHour : String.valueOf(iHour);
        String m = iMin < 10 ? "0" + iMin : String.valueOf(iMin);
        return h + ":" + m;
    }

    public static float EncodeTime(int iHour, int iMin) {
        // Packs a time as hours plus minutes/60: (8, 30) gives 8.5 and (23, 45) gives 23.75. No
        // range check is made on either argument.
        return iHour + iMin / 60.0f;
    }
}
