/*
 * Boot receiver that compares the current phone ID with the one Tools has stored. On the first
 * boot it only records the ID. A later mismatch texts the saved safe number through
 * WatchDog.sendSMS and records the new ID, and the watch service is started by intent when
 * Tools.isHold is true.
 */
package com.garvarel.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleted extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 检测手机IMEI
		
		String curPhoneID = Tools.getPhoneID(context);
		
		if("".equals(Tools.getMEID(context))){
			Tools.setMEID(context, curPhoneID);
		}
		else{
			// Nothing is sent if the ID reads as null or no safe number is set, and in that case
			// the stored ID stays unchanged.
			if(curPhoneID!=null && !curPhoneID.equals(Tools.getMEID(context))
					&& !"".equals(Tools.getSafeNumber(context))){
				
				WatchDog app = (WatchDog)context.getApplicationContext();
				app.sendSMS(Tools.getSafeNumber(context), context.getResources().getString(R.string.hit_safechange));
				Tools.setMEID(context, curPhoneID);
			}
			
		}
		
		if(Tools.isHold(context)){
			Intent serviceintent = new Intent(DogService.DOGSERVICENAME);
			context.startService(serviceintent);
		}
	}

}
