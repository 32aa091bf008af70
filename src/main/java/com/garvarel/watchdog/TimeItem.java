package com.garvarel.watchdog;

/**
 * One row of the TimeBucket table: begin and end are hours with the minutes as a fraction, day is
 * the weekday mask (one hex digit a day).
 */
public class TimeItem {
	private int Index;
	private float BeginTime;
	private float EndTime;
	private int TimeType;
	private int Day;
	private boolean Enabled;

	public int getIndex() {
		return Index;
	}

	public void setIndex(int index) {
		Index = index;
	}

	public float getBeginTime() {
		return BeginTime;
	}

	public void setBeginTime(float beginTime) {
		BeginTime = beginTime;
	}

	public float getEndTime() {
		return EndTime;
	}

	public void setEndTime(float endTime) {
		EndTime = endTime;
	}

	public int getTimeType() {
		return TimeType;
	}

	public void setTimeType(int timeType) {
		TimeType = timeType;
	}

	public int getDay() {
		return Day;
	}

	public void setDay(int day) {
		Day = day;
	}

	public boolean isEnabled() {
		return Enabled;
	}

	public void setEnabled(boolean enabled) {
		Enabled = enabled;
	}
}
