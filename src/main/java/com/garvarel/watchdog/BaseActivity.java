/*
 * Base activity that reports each resume and pause to MobclickAgent and, on every resume, asks
 * AppConnect for the current points balance. The getUpdatePoints callback stores the total through
 * Tools.setPoints, which DogService.onCreate later reads.
 */
package com.garvarel.watchdog;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

public class BaseActivity extends Activity implements UpdatePointsNotifier{
	
    @Override
	protected void onResume() {
    	super.onResume();
		MobclickAgent.onResume(this);
	    
		// Any exception from the points request is only printed, so a failed lookup never blocks
		// the resume.
		try {
			AppConnect.getInstance("WAPS_APP_ID_PLACEHOLDER", ((WatchDog)getApplication()).getWAPS_PID(), this).getPoints(this);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getUpdatePoints(String currencyName, int pointTotal) {
		Tools.setPoints(this, pointTotal);
	}

	/**
	 * A failed lookup is ignored, and the stored points keep their last value.
	 */
	public void getUpdatePointsFailed(String error) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	}
	
}
