/*
 * Shows the application's stored time buckets in a list and opens EditTime either to add one or to
 * edit a tapped one. The adapter wraps the same list object that WatchDog hands out. queryData
 * refills that list from the database and notifies the adapter, once in onCreate and again in
 * every onResume, so changes made in EditTime appear on return.
 */
package com.garvarel.watchdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

public class TimeBucket extends BaseActivity implements OnClickListener,
		OnItemClickListener {
	private ListView list_time = null;
	private View btn_add = null;
	private TextView tv_noexclude = null;
	private WatchDog application = null;
	private TimeAdapter adapter = null;
	final Calendar cal = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timebucket);
		application = (WatchDog) getApplication();
		// 初始化控件
		list_time = (ListView) findViewById(R.id.list_exclude);
		btn_add = findViewById(R.id.btn_add);
		tv_noexclude = (TextView) findViewById(R.id.tv_noexclude);

		// The adapter and queryData share the list from getTimeList, so replacing it through
		// setTimeList would leave this adapter showing the old one.
		adapter = new TimeAdapter(application, getLayoutInflater(),
				application.getTimeList());
		list_time.setEmptyView(tv_noexclude);
		list_time.setAdapter(adapter);
		list_time.setSelection(0);

		// 监听
		list_time.setOnItemClickListener(this);
		application.queryData(adapter);
		btn_add.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null)
			application.queryData(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add) { // 如果点击添加按钮
			Intent intent = new Intent();
			intent.setClass(this, EditTime.class);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is used as an index into the application's list, so rows must appear in list
		// order. The extras copy this entry's index, times, type and day for EditTime, while the
		// add button sends none of them.
		TimeItem ti = application.getTimeList().get(position);
		Intent intent = new Intent();
		intent.setClass(this, EditTime.class);
		intent.putExtra("index", ti.getIndex());
		intent.putExtra("start", ti.getBeginTime());
		intent.putExtra("end", ti.getEndTime());
		intent.putExtra("type", ti.getTimeType());
		intent.putExtra("day", ti.getDay());
		startActivity(intent);
	}
}
