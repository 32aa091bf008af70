package com.kuguo.ad;

import android.content.Context;

/**
 * Stand-in for the Kuguo push-ad manager, an ad service that is not rebuilt here: it takes the
 * calls and shows no ads.
 */
public class KuguoAdsManager {
	private static KuguoAdsManager instance;

	public static KuguoAdsManager getInstance() {
		if (instance == null)
			instance = new KuguoAdsManager();
		return instance;
	}

	public void setCooId(Context context, String cooId) {
	}

	public void receivePushMessage(Context context, boolean resident) {
	}
}
