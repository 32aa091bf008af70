/*
 * Runs a screen for creating or editing one time-range entry, made of a start and an end time, a
 * set of weekdays and a normal or danger type. onCreate builds four numeric wheels and seven day
 * toggle buttons, then fills them from the launching intent's extras. An index above 0 loads the
 * given values and shows Delete; any other index starts from 08:00–09:00. Each day's selection is
 * kept as a Boolean tag on its button, so SetButtonByVal must run before any code reads those
 * tags. Save encodes both times with Tools.EncodeTime, checks them, and hands the entry to the
 * WatchDog application object to edit or insert.
 */
package com.garvarel.watchdog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class EditTime
    extends BaseActivity
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    OnWheelChangedListener {

  /**
   * Each wheel's current item index equals the hour or minute it shows, because every adapter
   * starts at 0.
   */
  private WheelView wheel_starthour = null;

  private WheelView wheel_startmin = null;
  private WheelView wheel_endhour = null;
  private WheelView wheel_endmin = null;
  private NumericWheelAdapter adapter_starthour = null;

  private NumericWheelAdapter adapter_startmin = null;
  private NumericWheelAdapter adapter_endhour = null;
  private NumericWheelAdapter adapter_endmin = null;
  private View btn_save = null;

  private View btn_delete = null;
  /**
   * The selection state is not in the button itself but in its tag, written only by SetDay.
   * Casting a tag that was never set to Boolean and unboxing it would throw.
   */
  private Button btn_day1 = null;
  private Button btn_day2 = null;
  private Button btn_day3 = null;
  private Button btn_day4 = null;
  private Button btn_day5 = null;
  private Button btn_day6 = null;
  private Button btn_day7 = null;
  /**
   * The all-days box is wired with a click listener and not a checked-change listener, so calling
   * setChecked on it from code never triggers SetAllDay.
   */
  private CheckBox cb_all = null;
  /**
   * The normal and danger boxes are kept mutually exclusive by onCheckedChanged.
   */
  private CheckBox cb_normal = null;
  private CheckBox cb_danger = null;
  private TextView tv_start = null;
  private TextView tv_end = null;

  private WatchDog application = null;
  /**
   * Read from the "index" extra, defaulting to -1. Values above 0 mean edit mode for both loading
   * and saving.
   */
  private int iIndex = -1;
  /**
   * Times arrive as fractional hours and are split into a whole hour and minutes in onCreate.
   */
  private float fStart = 0F;
  private float fEnd = 0F;
  /**
   * 0 means normal and any value above 0 means danger. On save this becomes 1 or 0 from the danger
   * box.
   */
  private int iType = 0;
  /**
   * Day bitmask with one hex digit per day. See SetButtonByVal.
   */
  private int iDay = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_time);

    application = (WatchDog) getApplication();
    btn_save = findViewById(R.id.btn_save);
    btn_save.setOnClickListener(this);
    btn_delete = findViewById(R.id.btn_delete);
    btn_delete.setOnClickListener(this);
    tv_start = (TextView) findViewById(R.id.tv_start_text);
    tv_end = (TextView) findViewById(R.id.tv_end_text);

    btn_day1 = (Button) findViewById(R.id.btn_day1);
    btn_day1.setOnClickListener(this);
    btn_day2 = (Button) findViewById(R.id.btn_day2);
    btn_day2.setOnClickListener(this);
    btn_day3 = (Button) findViewById(R.id.btn_day3);
    btn_day3.setOnClickListener(this);
    btn_day4 = (Button) findViewById(R.id.btn_day4);
    btn_day4.setOnClickListener(this);
    btn_day5 = (Button) findViewById(R.id.btn_day5);
    btn_day5.setOnClickListener(this);
    btn_day6 = (Button) findViewById(R.id.btn_day6);
    btn_day6.setOnClickListener(this);
    btn_day7 = (Button) findViewById(R.id.btn_day7);
    btn_day7.setOnClickListener(this);

    cb_all = (CheckBox) findViewById(R.id.cb_all);
    cb_all.setOnClickListener(this);

    cb_normal = (CheckBox) findViewById(R.id.cb_normal);
    cb_normal.setOnCheckedChangeListener(this);
    cb_danger = (CheckBox) findViewById(R.id.cb_danger);
    cb_danger.setOnCheckedChangeListener(this);

    wheel_starthour = (WheelView) findViewById(R.id.wheel_starthour);
    wheel_startmin = (WheelView) findViewById(R.id.wheel_startmin);
    wheel_endhour = (WheelView) findViewById(R.id.wheel_endhour);
    wheel_endmin = (WheelView) findViewById(R.id.wheel_endmin);

    // The format zero-pads to two digits (5 becomes "05") and appends the localized hour or minute
    // suffix.
    adapter_starthour = new NumericWheelAdapter(this, 0, 23,
                                                "%1$,02d" +
                                                getApplication()
                                                .getResources()
                                                .getString(R.string.time_hour));
    adapter_starthour.setItemResource(R.layout.cron_picker_item);
    wheel_starthour.setViewAdapter(adapter_starthour);
    wheel_starthour.addChangingListener(this);
    wheel_starthour.setVisibleItems(3);
    // Cyclic wheels wrap around, so scrolling past 23 continues at 0.
    wheel_starthour.setCyclic(true);

    adapter_startmin = new NumericWheelAdapter(this, 0, 59,
                                               "%1$,02d" +
                                               getApplication()
                                               .getResources()
                                               .getString(R.string.
        time_minitues));
    adapter_startmin.setItemResource(R.layout.cron_picker_item);
    wheel_startmin.setViewAdapter(adapter_startmin);
    wheel_startmin.addChangingListener(this);
    wheel_startmin.setVisibleItems(3);
    wheel_startmin.setCyclic(true);

    adapter_endhour = new NumericWheelAdapter(this, 0, 23,
                                              "%1$,02d" +
                                              getApplication()
                                              .getResources()
                                              .getString(R.string.time_hour));
    adapter_endhour.setItemResource(R.layout.cron_picker_item);
    wheel_endhour.setViewAdapter(adapter_endhour);
    wheel_endhour.addChangingListener(this);
    wheel_endhour.setVisibleItems(3);
    wheel_endhour.setCyclic(true);

    adapter_endmin = new NumericWheelAdapter(this, 0, 59,
                                             "%1$,02d" +
                                             getApplication()
                                             .getResources()
                                             .getString(R.string.
        time_minitues));
    adapter_endmin.setItemResource(R.layout.cron_picker_item);
    wheel_endmin.setViewAdapter(adapter_endmin);
    wheel_endmin.addChangingListener(this);
    wheel_endmin.setVisibleItems(3);
    wheel_endmin.setCyclic(true);

    //bind data
    iIndex = getIntent().getIntExtra("index", -1);
    fStart = getIntent().getFloatExtra("start", 0F);
    fEnd = getIntent().getFloatExtra("end", 0F);
    iType = getIntent().getIntExtra("type", 0);
    iDay = getIntent().getIntExtra("day", 0);
    // The whole part is the hour. The fraction times 60 gives the minutes, and the added 0.1 keeps
    // a value such as 29.999 from truncating to 29. For example, 8.5 gives (0.5*60+0.1)=30.1,
    // which becomes 30.
    int iStartHour = Float.valueOf(fStart).intValue();
    int iStartMin = Float.valueOf( (fStart - iStartHour) * 60 + 0.1F).
        intValue();
    int iEndHour = Float.valueOf(fEnd).intValue();
    int iEndMin = Float.valueOf( (fEnd - iEndHour) * 60 + 0.1F).intValue();

    // Only a positive index counts as an existing entry, so index 0 is treated like a new one here
    // and on save.
    if (iIndex > 0) {
      wheel_starthour.setCurrentItem(iStartHour, false);
      wheel_startmin.setCurrentItem(iStartMin, false);
      wheel_endhour.setCurrentItem(iEndHour, false);
      wheel_endmin.setCurrentItem(iEndMin, false);
      btn_delete.setVisibility(View.VISIBLE);
    }
    else {
      // New entries default to 08:00–09:00, and their stored-time extras are ignored.
      wheel_starthour.setCurrentItem(8, false);
      wheel_startmin.setCurrentItem(0, false);
      wheel_endhour.setCurrentItem(9, false);
      wheel_endmin.setCurrentItem(0, false);
      btn_delete.setVisibility(View.GONE);
    }

    // This must come before isAllSelect because it sets every day tag that isAllSelect unboxes.
    SetButtonByVal(iDay);
    // The box is only checked here and never cleared, so when not every day is on it keeps its
    // layout default.
    if (isAllSelect())
      cb_all.setChecked(true);
    // Setting normal fires onCheckedChanged, which already sets danger to the opposite. The next
    // line writes the same value again.
    cb_normal.setChecked(iType == 0);
    cb_danger.setChecked(iType > 0);

    // The wheel listeners may not have fired for these initial positions, so the labels are filled
    // once explicitly.
    refreshTime();
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_day1:
        // Flips this day's tag and background, then syncs the all-days box. Setting that box from
        // code does not re-enter this handler.
        SetDay(btn_day1, !(Boolean) btn_day1.getTag());
        cb_all.setChecked(isAllSelect());
        break;

      case R.id.btn_day2:
        SetDay(btn_day2, !(Boolean) btn_day2.getTag());
        cb_all.setChecked(isAllSelect());
        break;

      case R.id.btn_day3:
        SetDay(btn_day3, !(Boolean) btn_day3.getTag());
        cb_all.setChecked(isAllSelect());
        break;

      case R.id.btn_day4:
        SetDay(btn_day4, !(Boolean) btn_day4.getTag());
        cb_all.setChecked(isAllSelect());
        break;

      case R.id.btn_day5:
        SetDay(btn_day5, !(Boolean) btn_day5.getTag());
        cb_all.setChecked(isAllSelect());
        break;

      case R.id.btn_day6:
        SetDay(btn_day6, !(Boolean) btn_day6.getTag());
        cb_all.setChecked(isAllSelect());
        break;

      case R.id.btn_day7:
        SetDay(btn_day7, !(Boolean) btn_day7.getTag());
        cb_all.setChecked(isAllSelect());
        break;

      // By the time this runs, the click has already toggled the box. Clearing all days when every
      // day was on, and selecting all otherwise, therefore leaves the box matching the days.
      case R.id.cb_all:
        if (isAllSelect())
          SetAllDay(false);
        else
          SetAllDay(true);
        break;

      case R.id.btn_save:
        // Wheel items equal hour and minute values, so they go straight into EncodeTime.
        float sTime = Tools.EncodeTime(wheel_starthour.getCurrentItem(),
                                       wheel_startmin.getCurrentItem());
        float eTime = Tools.EncodeTime(wheel_endhour.getCurrentItem(),
                                       wheel_endmin.getCurrentItem());

        // Checks run in order: at least one day, then an end strictly after the start by encoded
        // value. Only then is data written.
        if (isAllUnSelect())
          Toast.makeText(this, R.string.toast_need_day, Toast.LENGTH_LONG).
              show();
        else if (eTime <= sTime)
          Toast.makeText(this, R.string.toast_begintime_error, Toast.LENGTH_LONG).
              show();
        else
          if (iIndex > 0){
          // Editing skips the conflict check that new entries get. The screen closes only when the
          // write reports success, and otherwise stays open with a failure toast.
          if (application.editData(iIndex, sTime, eTime,
                                   (cb_danger.isChecked() ? 1 : 0),
                                   getButtonVal()))
            finish();
          else
            Toast.makeText(this, R.string.toast_writedata_fail, Toast.LENGTH_LONG).
                show();
        }
        else {
          // A new entry is checked for overlap first. The insert runs only when there is no
          // conflict, and the screen closes only when the insert succeeds.
          if (application.isConflict(sTime, eTime,
                                     (cb_danger.isChecked() ? 1 : 0),
                                     getButtonVal()))
            Toast.makeText(this, R.string.toast_writedata_conflict,
                           Toast.LENGTH_LONG).
                show();
          else
            if (application.insertData(sTime, eTime,
                                       (cb_danger.isChecked() ? 1 : 0),
                                       getButtonVal()))
              finish();
            else
              Toast.makeText(this, R.string.toast_writedata_fail, Toast.LENGTH_LONG).
                  show();
        }
        break;

      case R.id.btn_delete:
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.confirm)
            .setMessage(R.string.confirm_delete)
            .setPositiveButton(R.string.confirm,
                               new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // The delete runs only for a non-negative index. In practice the button is visible
                // only when the index is above 0.
                if (iIndex >= 0) {
                  application.deleteData(iIndex);
                  finish();
                }
              }
            }
            ).
            setNegativeButton(R.string.cancel,
                              new DialogInterface.OnClickListener() {
              // Cancel does nothing beyond the dialog dismissing itself.
              public void onClick(DialogInterface dialog, int whichButton) {
                ;
              }
            }
            );
        builder.create().show();

        break;
    }
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
      case R.id.cb_normal:
        // When one box changes, the other is set to its opposite. Recursion stops because
        // setChecked with an unchanged value does not notify the listener again.
        cb_danger.setChecked(!cb_normal.isChecked());
        break;

      case R.id.cb_danger:
        cb_normal.setChecked(!cb_danger.isChecked());
        break;
    }

  }

  /**
   * Rebuilds both labels from the wheels' current positions by passing them through EncodeTime and
   * then FormatTime. It runs on every wheel change.
   */
  private void refreshTime() {
    String sStart = getApplicationContext().getResources().getString(R.string.
        text_start);
    sStart = sStart.concat(" " +
                           Tools.FormatTime(Tools.EncodeTime(wheel_starthour.
        getCurrentItem(), wheel_startmin.getCurrentItem())));
    tv_start.setText(sStart);

    String sEnd = getApplicationContext().getResources().getString(R.string.
        text_end);
    sEnd = sEnd.concat(" " +
                       Tools.FormatTime(Tools.EncodeTime(wheel_endhour.
        getCurrentItem(), wheel_endmin.getCurrentItem())));
    tv_end.setText(sEnd);
  }

  /**
   * True only if all seven tags are true. It throws if any tag is still unset.
   */
  private boolean isAllSelect() {
    return (
        ( (Boolean) btn_day1.getTag()) &&
        ( (Boolean) btn_day2.getTag()) &&
        ( (Boolean) btn_day3.getTag()) &&
        ( (Boolean) btn_day4.getTag()) &&
        ( (Boolean) btn_day5.getTag()) &&
        ( (Boolean) btn_day6.getTag()) &&
        ( (Boolean) btn_day7.getTag())
        );
  }

  /**
   * True only if all seven tags are false. Save uses it to demand at least one day.
   */
  private boolean isAllUnSelect() {
    return (
        ! ( (Boolean) btn_day1.getTag()) &&
        ! ( (Boolean) btn_day2.getTag()) &&
        ! ( (Boolean) btn_day3.getTag()) &&
        ! ( (Boolean) btn_day4.getTag()) &&
        ! ( (Boolean) btn_day5.getTag()) &&
        ! ( (Boolean) btn_day6.getTag()) &&
        ! ( (Boolean) btn_day7.getTag())
        );
  }

  /**
   * Keeps the tag and the background image in step. A null button is ignored.
   */
  private void SetDay(Button btn, boolean flag) {
    if (btn != null) {
      btn.setTag(flag);
      if (flag)
        btn.setBackgroundResource(R.drawable.cron_week_on);
      else
        btn.setBackgroundResource(R.drawable.cron_week_off);
    }
  }

  private void SetAllDay(boolean flag) {
    SetDay(btn_day1, flag);
    SetDay(btn_day2, flag);
    SetDay(btn_day3, flag);
    SetDay(btn_day4, flag);
    SetDay(btn_day5, flag);
    SetDay(btn_day6, flag);
    SetDay(btn_day7, flag);
  }

  /**
   * Each day tests its own hex digit, from 0x1 for day1 up to 0x1000000 for day7. For example, val
   * 0x000101 turns on day1 and day3 and turns the rest off, so every tag is set.
   */
  private void SetButtonByVal(int val) {
    SetDay(btn_day1, (val & 0x000001) > 0);
    SetDay(btn_day2, (val & 0x000010) > 0);
    SetDay(btn_day3, (val & 0x000100) > 0);
    SetDay(btn_day4, (val & 0x001000) > 0);
    SetDay(btn_day5, (val & 0x010000) > 0);
    SetDay(btn_day6, (val & 0x100000) > 0);
    SetDay(btn_day7, (val & 0x1000000) > 0);
  }

  /**
   * This is the inverse of SetButtonByVal. For example, day2 and day7 selected give 0x1000010.
   */
  private int getButtonVal() {
    int val = 0;
    if ( (Boolean) btn_day1.getTag())
      val = val | 0x000001;
    if ( (Boolean) btn_day2.getTag())
      val = val | 0x000010;
    if ( (Boolean) btn_day3.getTag())
      val = val | 0x000100;
    if ( (Boolean) btn_day4.getTag())
      val = val | 0x001000;
    if ( (Boolean) btn_day5.getTag())
      val = val | 0x010000;
    if ( (Boolean) btn_day6.getTag())
      val = val | 0x100000;
    if ( (Boolean) btn_day7.getTag())
      val = val | 0x1000000;

    return val;
  }

  //OnWheelChangedListener
  public void onChanged(WheelView wheel, int oldValue, int newValue) {
    // Any change on any of the four wheels refreshes both labels.
    refreshTime();
  }

}
