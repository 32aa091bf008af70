/*
 * Shows a live reading for one sensor picked from the list that application.getAllSensor()
 * supplies. The list entries are maps that hold a "sensor" object and a "name". onCreate fills the
 * ListView from that list and selects the first entry. setCurrentSensor moves this activity's
 * single registration to the new sensor and writes placeholder labels. onSensorChanged then
 * rewrites the labels with each event's values until another sensor is chosen or the activity is
 * destroyed.
 */
package com.garvarel.watchdog;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class SensorCheck extends BaseActivity implements SensorEventListener{
	
	private ListView listview=null;
	private List<HashMap<String, Object>> mList=null;
	
	private SensorManager sensorMgr=null;
	
	private TextView tv_sensorname=null;
	private TextView tv_sensordata=null;
	
	protected WatchDog application=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application=(WatchDog)getApplication();
		setContentView(R.layout.sensorcheck);
		
		sensorMgr=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
		
		tv_sensorname=(TextView)findViewById(R.id.tv_sensorname);
		tv_sensordata=(TextView)findViewById(R.id.tv_sensordata);
		
		// The same list backs the adapter below, so an index passed to setCurrentSensor is a row
		// position. With an empty list nothing is selected, and the labels keep their layout
		// defaults.
		mList=application.getAllSensor();
		if(mList.size()>0){
			setCurrentSensor(0);
		}
		
		listview=(ListView)findViewById(R.id.list_sensor);
		SensorAdapter adapter=new SensorAdapter(this, mList);
		listview.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// Drops the registration so the sensor service stops calling back into an activity that is
		// going away.
		sensorMgr.unregisterListener(this);
		super.onDestroy();
	}

	public void setCurrentSensor(int currentSensor) {
		// A sensor the device lacks has nothing to register or read.
		if (mList.get(currentSensor).get("sensor") == null)
			return;
		// Removing every earlier registration of this listener first means only the newly chosen
		// sensor updates the labels. Without it, events from the previous sensor would keep
		// overwriting the text.
		sensorMgr.unregisterListener(this);
		sensorMgr.registerListener(this, (Sensor)mList.get(currentSensor).get("sensor"), SensorManager.SENSOR_DELAY_NORMAL);
		tv_sensorname.setText((String)mList.get(currentSensor).get("name"));
		
		// Only accelerometer, light and proximity get a placeholder. Any other type leaves the
		// data label as it was, both here and in onSensorChanged.
		switch(((Sensor)mList.get(currentSensor).get("sensor")).getType()){
		case Sensor.TYPE_ACCELEROMETER:
			tv_sensordata.setText("X: \nY: \nZ: ");
			break;
        case Sensor.TYPE_LIGHT:
        case Sensor.TYPE_PROXIMITY:
        	tv_sensordata.setText("\u503c: ");
        	break;
		}
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			try{
				tv_sensordata.setText("X: " + event.values[SensorManager.DATA_X] + "\nY: " + event.values[SensorManager.DATA_Y]
						 + "\nZ: "+ event.values[SensorManager.DATA_Z]);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
        case Sensor.TYPE_LIGHT:
        case Sensor.TYPE_PROXIMITY:
        	try{
        		tv_sensordata.setText("\u503c: "+ event.values[0]);
        	}catch(Exception e){
				e.printStackTrace();
			}
        	break;
		}
	}
}
