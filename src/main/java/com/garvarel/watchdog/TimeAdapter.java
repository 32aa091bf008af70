/*
 * Binds TimeItem entries to list rows, showing each entry's weekdays, time span, normal or danger
 * type and an on/off button. getView reuses recycled rows through an ItemHolder kept in the view
 * tag. It paints each row from the item's state and the application's run index. Each row's button
 * toggles its item, writes the change through the application's helper and redraws the list. The
 * adapter keeps the caller's list object itself, so toggles change the entries the caller holds.
 */
package com.garvarel.watchdog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class TimeAdapter extends BaseAdapter{

	List<TimeItem> mList=null;
	LayoutInflater mInflater=null;
	WatchDog mApp=null;
	
	public TimeAdapter(WatchDog app, LayoutInflater inflater, List<TimeItem> list){
		mApp=app;
		mInflater=inflater;
		mList=list;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing, unlike getView, which indexes
		// the list directly.
		return position<mList.size() && position>=0 ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder as a tag, so findViewById runs only once per
		// inflated view.
		ItemHolder holder=null;
		final TimeItem mItem=mList.get(position);
		
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.time_item, parent, false);
		}
		holder=(ItemHolder)convertView.getTag();
		if(holder==null){
			holder=new ItemHolder();
			holder.iv_signal=(ImageView)convertView.findViewById(R.id.iv_signal);
			holder.tv_day=(TextView)convertView.findViewById(R.id.tv_day);
			holder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
			holder.tv_type=(TextView)convertView.findViewById(R.id.tv_type);
			holder.btn_enabled=(Button)convertView.findViewById(R.id.btn_enabled);
			convertView.setTag(holder);
		}
		if(mItem!=null){
			holder.tv_day.setText(getWeekString(mItem.getDay()));
			holder.tv_time.setText(Tools.FormatTime(mItem.getBeginTime())+" - "+Tools.FormatTime(mItem.getEndTime()));
			if(mItem.isEnabled()){
				holder.iv_signal.setImageResource(R.drawable.cron_signal_on);
				holder.tv_day.setTextColor(mApp.getResources().getColor(R.color.cl_textlight));
				holder.tv_time.setTextColor(mApp.getResources().getColor(R.color.cl_textlight));
				// A time type above 0 is labelled danger, and 0 or below is labelled normal. When
				// the item is disabled, the same rule applies with white text.
				if(mItem.getTimeType()>0){
					holder.tv_type.setTextColor(mApp.getResources().getColor(R.color.cl_textdeep));
					holder.tv_type.setText(mApp.getResources().getString(R.string.type_danger));
				}else{
					holder.tv_type.setTextColor(mApp.getResources().getColor(R.color.cl_textlight));
					holder.tv_type.setText(mApp.getResources().getString(R.string.type_normal));
				}
				holder.btn_enabled.setBackgroundResource(R.drawable.cron_btn_on);
				// The button reads "running" for the item whose index equals the application's run
				// index. Setting clears that index to -1 when hold is turned off.
				if(mItem.getIndex()==mApp.getRunIndex()){
					holder.btn_enabled.setText(mApp.getResources().getString(R.string.cron_running));
				}else{
					holder.btn_enabled.setText(mApp.getResources().getString(R.string.cron_enabled));
				}
			}else{
				holder.iv_signal.setImageResource(R.drawable.cron_signal_off);
				holder.tv_day.setTextColor(mApp.getResources().getColor(R.color.cl_textwhite));
				holder.tv_time.setTextColor(mApp.getResources().getColor(R.color.cl_textwhite));
				holder.tv_type.setTextColor(mApp.getResources().getColor(R.color.cl_textwhite));
				if(mItem.getTimeType()>0){
					holder.tv_type.setText(mApp.getResources().getString(R.string.type_danger));
				}else{
					holder.tv_type.setText(mApp.getResources().getString(R.string.type_normal));
				}
				holder.btn_enabled.setBackgroundResource(R.drawable.cron_btn_off);
				holder.btn_enabled.setText(mApp.getResources().getString(R.string.cron_disabled));
			}
			// A new listener is attached on every bind, so a recycled button acts on its current
			// position.
			holder.btn_enabled.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The item is read again at click time, and its flag is flipped before the
					// write so the helper receives the new state. A false return is turned into an
					// exception, so both failure paths flip the flag back and show a toast.
					// notifyDataSetChanged repaints the row in either case.
					TimeItem mItem=mList.get(position);
					mItem.setEnabled(!mItem.isEnabled());
					try{
						if(!mApp.getHelper().setTimeEnabled(mItem.getIndex(), mItem.isEnabled())){
							throw new Exception("Write Data Fail!");
						}
					}catch(Exception e){
						mItem.setEnabled(!mItem.isEnabled());
						Toast.makeText(mApp.getApplicationContext(), R.string.toast_writedata_fail, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Maps 0 to 6 to the btn_day1 to btn_day7 strings, and any other value gives an empty string.
	 */
	private String convertDay(int val){
		String res="";
		switch(val){
		case 0:
			res=mApp.getResources().getString(R.string.btn_day1);
			break;
		case 1:
			res=mApp.getResources().getString(R.string.btn_day2);
			break;
		case 2:
			res=mApp.getResources().getString(R.string.btn_day3);
			break;
		case 3:
			res=mApp.getResources().getString(R.string.btn_day4);
			break;
		case 4:
			res=mApp.getResources().getString(R.string.btn_day5);
			break;
		case 5:
			res=mApp.getResources().getString(R.string.btn_day6);
			break;
		case 6:
			res=mApp.getResources().getString(R.string.btn_day7);
			break;
		}
		return res;
	}
	
	// each day occupies one hex digit of val; consecutive selected days are joined into ranges
	private String getWeekString(int val){
		String res="";
		String begin="";
		String end="";
		// Day i is selected when bit 4*i is set, and runs of selected days collapse to "first --
		// last". For 0x111 (days 0 to 2) the result is btn_day1 -- btn_day3. 0x1000101 gives
		// btn_day1, btn_day3 and btn_day7 separated by spaces, and 0 gives an empty string.
		for(int i=0; i<7; i++){
			boolean selected=((int)Math.pow(2, 4*i)&val)>0;
			if(begin.equals("")){
				if(selected){
					begin=convertDay(i);
					end=begin;
					// A run that starts on the last day is written at once, because no later pass
					// would write it out.
					if(i==6){
						res+=" "+end;
					}
				}
			}else{
				if(selected){
					end=convertDay(i);
					if(i==6){
						res+=" "+begin+" -- "+end;
					}
				}else{
					// begin equals end when the run covered a single day, so the day is written
					// alone.
					if(!begin.equals(end)){
						res+=" "+begin+" -- "+end;
					}else{
						res+=" "+end;
					}
					begin="";
					end="";
				}
			}
		}
		// Trimming drops the leading space that each addition to res puts in front.
		return res.trim();
	}
	
	protected class ItemHolder{
		public ImageView iv_signal=null;
		public TextView tv_day=null;
		public TextView tv_time=null;
		public TextView tv_type=null;
		public Button btn_enabled=null;
	}

}
