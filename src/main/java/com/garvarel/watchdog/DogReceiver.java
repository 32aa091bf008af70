/*
 * Routes screen-on, screen-off and minute-tick broadcasts to the matching DogService method;
 * DogService registers it with itself as the context.
 */
package com.garvarel.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DogReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The instanceof check makes a delivery with any other context do nothing, and actions are
		// compared case-insensitively.
		if (context != null && context instanceof DogService) {
			DogService service = (DogService) context;

			if ("android.intent.action.SCREEN_ON".equalsIgnoreCase(intent.getAction())) {
				service.ActionWhenScreenOn();
			}
			else if ("android.intent.action.SCREEN_OFF".equalsIgnoreCase(intent
					.getAction())) {
				service.ActionWhenScreenOff();
			}
			else if ("android.intent.action.TIME_TICK".equalsIgnoreCase(intent.getAction())) {
				service.CheckTimeForService();
			}
		}
	}
}
