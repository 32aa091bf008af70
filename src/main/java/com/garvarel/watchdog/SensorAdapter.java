/*
 * Feeds a list view with one row per sensor, built from maps whose "name" key holds the label and
 * whose "sensor" key holds an Android Sensor or nothing. Rows with a sensor show a check button
 * that reports the row position back to the SensorCheck owner through setCurrentSensor; rows
 * without one show the unsupported label instead. Row views are recycled and their child views
 * cached in an ItemHolder stored as the view tag.
 */
package com.garvarel.watchdog;

import android.hardware.Sensor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class SensorAdapter extends BaseAdapter {
    SensorCheck mCheck = null;
    List<HashMap<String,Object>> mList = null;
    public SensorAdapter(SensorCheck mCheck,List<HashMap<String,Object>> list) {
        this.mCheck = mCheck;
        mList = list;
    }
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the list give null instead of an exception.
		if(position < mList.size() && position >= 0) {
            return mList.get(position); 
        }
        return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		HashMap<String,Object> map = mList.get(position);
		if(convertView != null) {
            view = convertView;
        }else {
            view = mCheck.getLayoutInflater().inflate(R.layout.sensorcheck_item,parent, false);
        }
		// A recycled view already carries its holder, so findViewById runs once per inflated view.
		ItemHolder holder = (ItemHolder) view.getTag();
		if(holder == null) {
            holder = new ItemHolder();
            holder.tv_sensorname = (TextView) view.findViewById(R.id.tv_sensorname);
            holder.tv_unsupport = (TextView) view.findViewById(R.id.tv_unsupport);
            holder.btn_check = (Button) view.findViewById(R.id.btn_check);
            view.setTag(holder);
		}
		if(map!= null) {
            String sensorname = (String) map.get("name");
            Sensor sensor = null;
            Object objSensor = map.get("sensor");
            if(objSensor != null) {
                 sensor = (Sensor) objSensor;
            }
            holder.tv_sensorname.setText(sensorname);
            // A missing or null "sensor" entry marks the sensor as unsupported.
            if(sensor == null) {
                holder.btn_check.setVisibility(View.GONE);
                holder.tv_unsupport.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) holder.tv_unsupport.getLayoutParams();
                lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                holder.tv_unsupport.setLayoutParams(lay);
            }else {
                holder.tv_unsupport.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) holder.btn_check.getLayoutParams();
                lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                holder.btn_check.setLayoutParams(lay);
                holder.btn_check.setVisibility(View.VISIBLE);
                // A new listener replaces the old one on each bind, so a recycled button always
                // reports the position it now shows.
                holder.btn_check.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCheck.setCurrentSensor(position);
                    }
                });
            }
        }
		return view;
	}
    /**
     * Caches the three child views of one row so rebinding skips the lookups.
     */
    protected class ItemHolder {
        public TextView tv_sensorname = null;
        public TextView tv_unsupport = null;
        public Button btn_check = null;
    }
}
