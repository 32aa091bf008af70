package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics agent, a service that is not rebuilt here: every call is
 * accepted and nothing is reported anywhere.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
