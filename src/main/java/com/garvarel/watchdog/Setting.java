/*
 * Preference screen for the app's settings, with custom seek-bar dialogs for the light degree and
 * the shake delay. onCreate loads one of two preference files depending on WatchDog.auditing and
 * fills the ring and cancel-type lists at run time. It then registers this activity as the change
 * listener and disables options that the device's light and proximity sensors cannot support.
 * onPreferenceChange checks each change and returns false to reject it. Choosing the pattern
 * option may start the system lock-pattern screen, whose outcome onActivityResult checks. Ring
 * previews started here are stopped on pause and on every preference click.
 */
package com.garvarel.watchdog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.waps.AppConnect;

import java.util.ArrayList;
import java.util.List;

public class Setting extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	private CheckBoxPreference cp_hold=null;
	private ListPreference lp_sensor_type=null;
	private ListPreference lp_ring=null;
	private ListPreference lp_lock_delay=null;
	private ListPreference lp_lock_notice=null;
	private ListPreference lp_alerm_delay=null;
	private ListPreference lp_cancel_type=null;
	private Preference lp_lig=null;
	private Preference lp_acc=null;
	private Sensor sensor_Light=null;
	private Sensor sensor_Proximity=null;
	
	/**
	 * Request code that links the lock-pattern screen started in onPreferenceChange to the check
	 * in onActivityResult.
	 */
	private static final int SETTING_LOCK=5;
	
	protected WatchDog application=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application=(WatchDog)getApplication();
		// Both preference files must define every key looked up below. findPreference returns null
		// for a missing key, and the setter call that follows would then throw.
		if(WatchDog.auditing){
			addPreferencesFromResource(R.xml.setting_audit);
		}else{
			addPreferencesFromResource(R.xml.setting);
		}

		cp_hold=(CheckBoxPreference)findPreference("hold");
		cp_hold.setOnPreferenceChangeListener(this);
		
		lp_sensor_type=(ListPreference)findPreference("sensor_type");
		lp_sensor_type.setOnPreferenceChangeListener(this);
		
		lp_ring=(ListPreference)findPreference("ring");
		// Values and titles come from two passes over the same ring list, so title i pairs with
		// index i. onPreferenceChange later uses the chosen value as a position in that list.
		List<String> list_id=new ArrayList<String>();
		for(int i=0; i<application.getRingList().size(); i++){
			 list_id.add(application.getRingList().get(i).getIndex()+"");
		}
		String[] ringid=list_id.toArray(new String[0]);
		
		List<String> list_title=new ArrayList<String>();
		for(int i=0; i<application.getRingList().size(); i++){
			list_title.add(application.getRingList().get(i).getTitle());
		}
		String[] ringtitle=list_title.toArray(new String[0]);
		
		lp_ring.setEntries(ringtitle);
		lp_ring.setEntryValues(ringid);
		// Written as text because ListPreference entry values are strings.
		lp_ring.setDefaultValue(R.raw.dog_3+"");
		lp_ring.setOnPreferenceChangeListener(this);
		
		lp_lock_delay=(ListPreference)findPreference("lock_delay");
		lp_lock_delay.setOnPreferenceChangeListener(this);
		
		lp_lock_notice=(ListPreference)findPreference("lock_notice");
		lp_lock_notice.setOnPreferenceChangeListener(this);
		
		lp_alerm_delay=(ListPreference)findPreference("alerm_delay");
		lp_alerm_delay.setOnPreferenceChangeListener(this);
		
		lp_cancel_type=(ListPreference)findPreference("cancel_type");
		// API level 8 and above offer only unlock ("0") and proximity ("1"). Older levels add the
		// pattern option "2", which onPreferenceChange sends to the system lock-pattern setup.
		if (android.os.Build.VERSION.SDK_INT >= 8){
			lp_cancel_type.setEntries(new String[]{application.getResources().getString(R.string.setting_unlock), 
					application.getResources().getString(R.string.touch_proximity)});
			lp_cancel_type.setEntryValues(new String[]{"0", "1"});
		}else{
			lp_cancel_type.setEntries(new String[]{application.getResources().getString(R.string.setting_unlock), 
					application.getResources().getString(R.string.touch_proximity), 
					application.getResources().getString(R.string.type_pattern)});
			lp_cancel_type.setEntryValues(new String[]{"0", "1", "2"});
		}
		lp_cancel_type.setOnPreferenceChangeListener(this);

		lp_lig=findPreference("light_degree");
		// The summary shows the saved value. The dialogs in onPreferenceTreeClick rewrite it after
		// Confirm.
		lp_lig.setSummary(getResources().getString(R.string.current_light)+Tools.getLightDegree(this));
		
		lp_acc=findPreference("shake_delay");
		lp_acc.setSummary(getResources().getString(R.string.current_shake)+Tools.getShakeDelay(this)+"%");
		
		cp_hold.setChecked(Tools.isHold(this));
		
		// Runs last because it disables preferences fetched above, and it fills the sensor fields
		// that onPreferenceChange checks later.
		CheckSensor();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any ring preview started by picking a ring, so it does not keep playing after the
		// screen is left.
		application.stopPlay();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Keeps the light and proximity sensors in fields for onPreferenceChange. A missing light
	 * sensor disables only the light-degree entry. With neither sensor, every sensor-dependent
	 * option is disabled and a toast says so. If the query throws, any field not yet set stays
	 * null and counts as an absent sensor.
	 */
	private void CheckSensor(){
		try{
			SensorManager Mgr=(SensorManager)getSystemService(SENSOR_SERVICE);
			sensor_Light=Mgr.getDefaultSensor(Sensor.TYPE_LIGHT);
			sensor_Proximity=Mgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			
			if(sensor_Light==null){
				lp_lig.setEnabled(false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(sensor_Light==null && sensor_Proximity==null){
			cp_hold.setEnabled(false);
			lp_sensor_type.setEnabled(false);
			lp_ring.setEnabled(false);
			lp_lock_delay.setEnabled(false);
			lp_lock_notice.setEnabled(false);
			lp_alerm_delay.setEnabled(false);
			lp_cancel_type.setEnabled(false);
			lp_lig.setEnabled(false);

			Toast.makeText(this, R.string.toast_sensor_unspport, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Any click on an entry silences a running ring preview first.
		application.stopPlay();
		if("light_degree".equals(preference.getKey())){
			// The seek bar starts at the saved degree, and the label follows it live. Only Confirm
			// saves the value through Tools.setLightDegree and refreshes the summary, while Cancel
			// discards the change.
			View view_light=LayoutInflater.from(this).inflate(R.layout.light_degree, null);
			final TextView tv_light=(TextView)view_light.findViewById(R.id.tv_light);
			tv_light.setText(String.valueOf(Tools.getLightDegree(this)));
			final SeekBar sb_light=(SeekBar)view_light.findViewById(R.id.sb_light);
			sb_light.setProgress(Tools.getLightDegree(this));
			sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					tv_light.setText(String.valueOf(progress));
				}
			});
			new AlertDialog.Builder(this)
			.setTitle(R.string.light_degree)
			.setView(view_light)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Tools.setLightDegree(Setting.this, sb_light.getProgress());
					lp_lig.setSummary(getResources().getString(R.string.current_light)+Tools.getLightDegree(Setting.this));
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.create().show();
		}else if("shake_delay".equals(preference.getKey())){
			// Same flow as the light dialog, with the value shown and saved as a percentage.
			View view_delay=LayoutInflater.from(this).inflate(R.layout.shake_delay, null);
			final TextView tv_delay=(TextView)view_delay.findViewById(R.id.tv_delay);
			tv_delay.setText(Tools.getShakeDelay(this)+"%");
			final SeekBar sb_shake=(SeekBar)view_delay.findViewById(R.id.sb_shake);
			sb_shake.setProgress(Tools.getShakeDelay(this));
			sb_shake.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					tv_delay.setText(progress+"%");
				}
			});
			new AlertDialog.Builder(this)
			.setTitle(R.string.shake_delay)
			.setView(view_delay)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Tools.setShakeDelay(Setting.this, sb_shake.getProgress());
					lp_acc.setSummary(getResources().getString(R.string.current_shake)+Tools.getShakeDelay(Setting.this)+"%");
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.create().show();
		}else if("sensor".equals(preference.getKey())){
			Intent intent=new Intent();
			intent.setClass(this, SensorCheck.class);
			startActivity(intent);
		}else if("point".equals(preference.getKey())){
			try{
				// Any exception while opening the offers shows a toast instead of propagating.
				AppConnect.getInstance("YOUR_WAPS_APP_ID", application.getWAPS_PID(), this).showOffers(this);
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(this, R.string.toast_openad_fail, Toast.LENGTH_SHORT).show();
			}
		}else if("about".equals(preference.getKey())){
			AlertDialog.Builder dialog=new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(R.string.about_message)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int whichButton) {}
					});
			dialog.create().show();
		}
		// Always hands off to the superclass, so the default click handling still runs after the
		// custom branches.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false keeps the old value, because the framework saves newValue only when this
		// listener returns true.
		boolean res=true;
		
		if("hold".equals(preference.getKey())){
			if((Boolean)newValue){
				// Turning hold on is refused when IsNeedBuy is true. The dialog text joins
				// msg_points1, the literal 1, msg_points2, the current points and msg_points3, and
				// its Confirm button opens the offers.
				if(IsNeedBuy(this)){
					AlertDialog.Builder dialog=new AlertDialog.Builder(this).setIcon(R.drawable.icon)
							.setTitle(R.string.app_name)
							.setMessage(application.getResources().getString(R.string.msg_points1)+1
									+application.getResources().getString(R.string.msg_points2)+Tools.getPoints(this)
									+application.getResources().getString(R.string.msg_points3))
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							     public void onClick(DialogInterface dialog, int whichButton) {
							    	 try{
							    		 AppConnect.getInstance("YOUR_WAPS_APP_ID", application.getWAPS_PID(), Setting.this).showOffers(Setting.this);
							    	 }catch(Exception e){
							    		 e.printStackTrace();
							    		 Toast.makeText(Setting.this, R.string.toast_openad_fail, Toast.LENGTH_SHORT).show();
							    	 }
							     }
							});
					dialog.create().show();
					res=false;
				}
			}else{
				// Turning hold off stops a running dog only if the service is bound. The run index
				// is set to -1 before StopDogAuto, and TimeAdapter compares that index to mark the
				// running row.
				if(application.isDogRunning()){
					if(application.getBoundService()!=null){
						application.setRunIndex(-1);
						application.getBoundService().StopDogAuto();
					}
				}
			}
		}else if("sensor_type".equals(preference.getKey())){
			// Value "1" needs the light sensor and "0" needs the proximity sensor. If the needed
			// sensor is missing, the choice is rejected with a toast.
			if((sensor_Light==null &&"1".equals(newValue)) || (sensor_Proximity==null &&"0".equals(newValue))){
				if(sensor_Light==null){
					lp_lig.setEnabled(false);
				}
				Toast.makeText(this, R.string.toast_light_unspport, Toast.LENGTH_LONG).show();
				res=false;
			}
		}else if("ring".equals(preference.getKey())){
			// The chosen value is parsed to a ring index and then also used as a position in
			// getRingList, so a ring's index must equal its list position. Indexes above 3 save
			// that ring's path, so "5" saves getRingList().get(5).getPath(). A failed save shows a
			// toast, but the choice and the preview still go ahead.
			int index=Integer.parseInt((String)newValue);
			if(index>3){
				try{
					Tools.setRingFileName(this, application.getRingList().get(index).getPath());
				}catch(Exception e){
					Toast.makeText(this, R.string.toast_savering_fail, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			application.playSound(application.getRingList().get(index), false);
		}else if("cancel_type".equals(preference.getKey())){
			// Choosing the pattern option is accepted at once. If no lock pattern exists, the
			// system tutorial is started, and onActivityResult falls back to "0" if the user
			// returns without one. If that activity cannot be started, the exception is only
			// printed.
			if("2".equals(newValue)){
				if(!Tools.getLockPatternStatus(this)){
					try{
						Intent intent=new Intent(Intent.ACTION_VIEW);
						ComponentName cn=new ComponentName("com.android.settings","com.android.settings.ChooseLockPatternTutorial");
						intent.setComponent(cn);
						startActivityForResult(intent, SETTING_LOCK);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}else if("1".equals(newValue)){
				if(sensor_Proximity==null){
					Toast.makeText(this, R.string.toast_proximity_unspport, Toast.LENGTH_LONG).show();
					res=false;
				}
			}
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored here. Whether a lock pattern now exists decides the outcome.
		if(requestCode==SETTING_LOCK){
			if(!Tools.getLockPatternStatus(this)){
				Tools.setCancelType(this, "0");
				Toast.makeText(this, R.string.toast_setpattern_fail, Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True only when hold is not bought, points are at most 1 and audit mode is off. For example,
	 * 1 point with no purchase gives true, while 2 points give false.
	 */
	public static boolean IsNeedBuy(Context context){
		return !Tools.isBuyHold(context) && Tools.getPoints(context)<=1 && !WatchDog.auditing;
	}

}
