package com.waps;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Waps offer wall, points and online config, a billing service that is not
 * rebuilt here. It answers unpaid: 0 points, and an online config of "1", which keeps the points
 * gate in force. The offer wall is not available.
 */
public class AppConnect {
	private static AppConnect instance;

	public static AppConnect getInstance(String appId, String pid, Context context) {
		return getInstance(context);
	}

	public static AppConnect getInstance(Context context) {
		if (instance == null)
			instance = new AppConnect();
		return instance;
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints("points", 0);
	}

	public void setAdViewClassName(String className) {
	}

	public String getConfig(String key) {
		return "1";
	}

	public void showOffers(Context context) {
		Log.i("AppConnect", "the offer wall is not available");
	}

	public void finalize() {
	}
}
