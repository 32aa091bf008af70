/*
 * Drives the bucket list (TimeBucket) and the bucket editor (EditTime) through their views and
 * checks what the WatchDog application stores. Rows go in through app.insertData or the editor's
 * save button. They are read back with rows(), so the checks see the stored table and not just the
 * screen. Day masks use one hex digit per weekday, and times come from Tools.EncodeTime. The first
 * test covers the points gate that Main puts in front of the bucket screen.
 */
package com.garvarel.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BucketTest {
	/**
	 * Monday is the lowest hex digit and Sunday the seventh, so MON | WED is 0x101.
	 */
	static final int MON = 0x1, TUE = 0x10, WED = 0x100, FRI = 0x10000, SAT = 0x100000, SUN = 0x1000000;
	final WatchDog app = (WatchDog) RuntimeEnvironment.getApplication();

	/**
	 * queryTime refills the list it is given, so this returns the application's own list, freshly
	 * read. In the list test, index 0 is the 08:00 bucket, which matches the screen's first row.
	 */
	List<TimeItem> rows() {
		app.getHelper().queryTime(app.getTimeList());
		return app.getTimeList();
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void bucketButtonStaysBehindThePointsGate() {
		WatchDog.auditing = true;
		Main main = MainTest.launchMain(app); // the online config turns the gate on
		// With the gate on, the button shows the points dialog and starts no activity.
		main.findViewById(R.id.btn_bucket).performClick();
		AlertDialog gate = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(gate.isShowing());
		assertEquals(app.getString(R.string.msg_points1) + 1 + app.getString(R.string.msg_points2) + 0
				+ app.getString(R.string.msg_points3), shadowOf(gate).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void listShowsBucketsSortedWithWeekdaysAndToggles() {
		ActivityController<TimeBucket> screen = Robolectric.buildActivity(TimeBucket.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.list_exclude);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tv_noexclude).getVisibility());

		// The 20:00 bucket goes in first, yet the list shows the 08:00 one at position 0.
		app.insertData(Tools.EncodeTime(20, 0), Tools.EncodeTime(22, 0), 1, SAT | SUN);
		app.insertData(Tools.EncodeTime(8, 0), Tools.EncodeTime(9, 50), 0, MON | TUE | WED | FRI | SUN);
		screen.pause().resume(); // coming back reloads the list
		assertEquals(2, list.getCount());
		View first = list.getAdapter().getView(0, null, list);
		// Runs of consecutive days are joined with "--": Monday to Wednesday form one range, and
		// Friday and Sunday follow singly. Saturday and Sunday, only two days, still form a range.
		assertEquals("周一 -- 周三 周五 周日", text(first, R.id.tv_day));
		assertEquals("08:00 - 09:50", text(first, R.id.tv_time));
		assertEquals(app.getString(R.string.type_normal), text(first, R.id.tv_type));
		assertEquals(app.getString(R.string.cron_enabled), text(first, R.id.btn_enabled));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("周六 -- 周日", text(second, R.id.tv_day));
		assertEquals(app.getString(R.string.type_danger), text(second, R.id.tv_type));
		assertEquals(app.getResources().getColor(R.color.cl_textdeep), ((TextView) second.findViewById(R.id.tv_type)).getCurrentTextColor());

		// The toggle writes to the table at once. getView is then called again with the old view
		// to read the redrawn label and the off signal.
		first.findViewById(R.id.btn_enabled).performClick();
		assertFalse(rows().get(0).isEnabled());
		first = list.getAdapter().getView(0, first, list);
		assertEquals(app.getString(R.string.cron_disabled), text(first, R.id.btn_enabled));
		assertEquals(R.drawable.cron_signal_off, shadowOf(((android.widget.ImageView) first.findViewById(R.id.iv_signal)).getDrawable()).getCreatedFromResId());

		// The row whose index equals the run index shows the running label instead of the enabled
		// one.
		app.setRunIndex(rows().get(1).getIndex());
		assertEquals(app.getString(R.string.cron_running), text(list.getAdapter().getView(1, null, list), R.id.btn_enabled));
	}

	@Test
	public void addAndRowClickOpenTheEditor() {
		app.insertData(Tools.EncodeTime(9, 50), Tools.EncodeTime(10, 0), 1, TUE);
		TimeBucket screen = Robolectric.buildActivity(TimeBucket.class).setup().get();
		screen.findViewById(R.id.btn_add).performClick();
		Intent add = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditTime.class.getName(), add.getComponent().getClassName());
		// Add sends no index extra, which the editor takes as a new bucket.
		assertFalse(add.hasExtra("index"));

		ListView list = (ListView) screen.findViewById(R.id.list_exclude);
		// A row click passes the row's index, begin time, type and day mask as extras.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(rows().get(0).getIndex(), edit.getIntExtra("index", -1));
		assertEquals(Tools.EncodeTime(9, 50), edit.getFloatExtra("start", 0), 0);
		assertEquals(1, edit.getIntExtra("type", 0));
		assertEquals(TUE, edit.getIntExtra("day", 0));
	}

	EditTime newEditor() {
		return Robolectric.buildActivity(EditTime.class).setup().get();
	}

	void click(EditTime editor, int id) {
		editor.findViewById(id).performClick();
	}

	@Test
	public void newBucketIsCheckedAndInserted() {
		EditTime editor = newEditor();
		assertEquals(View.GONE, editor.findViewById(R.id.btn_delete).getVisibility());
		// A new bucket starts at 08:00 to 09:00, and moving the end-minute wheel to item 50
		// updates the label to 09:50 at once.
		assertEquals("开始 08:00", text(editor.getWindow().getDecorView(), R.id.tv_start_text));
		assertEquals("结束 09:00", text(editor.getWindow().getDecorView(), R.id.tv_end_text));
		WheelView endMin = (WheelView) editor.findViewById(R.id.wheel_endmin);
		assertEquals("00分", ((TextView) endMin.getChildAt(1)).getText().toString());
		endMin.setCurrentItem(50, false);
		assertEquals("结束 09:50", text(editor.getWindow().getDecorView(), R.id.tv_end_text));

		click(editor, R.id.btn_save);
		// Saving with no day selected is refused with a toast.
		assertEquals(app.getString(R.string.toast_need_day), ShadowToast.getTextOfLatestToast());

		CheckBox all = (CheckBox) editor.findViewById(R.id.cb_all);
		// The all box and the day buttons stay in step: unticking one day clears all, ticking it
		// back restores all, and unticking all drops every day. Clicking day1 and day3 then gives
		// MON | WED.
		click(editor, R.id.cb_all);
		assertTrue(all.isChecked());
		click(editor, R.id.btn_day2);
		assertFalse(all.isChecked());
		click(editor, R.id.btn_day2);
		assertTrue(all.isChecked());
		click(editor, R.id.cb_all);
		assertFalse(all.isChecked());
		click(editor, R.id.btn_day1);
		click(editor, R.id.btn_day3);

		CheckBox normal = (CheckBox) editor.findViewById(R.id.cb_normal);
		CheckBox danger = (CheckBox) editor.findViewById(R.id.cb_danger);
		assertTrue(normal.isChecked());
		// Normal and danger exclude each other, so the bucket is saved with type 1.
		danger.setChecked(true);
		assertFalse(normal.isChecked());

		((WheelView) editor.findViewById(R.id.wheel_endhour)).setCurrentItem(7, false);
		// End hour 7 gives 07:50, which is before the 08:00 begin, so the save is refused and the
		// editor stays open.
		click(editor, R.id.btn_save);
		assertEquals(app.getString(R.string.toast_begintime_error), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		((WheelView) editor.findViewById(R.id.wheel_endhour)).setCurrentItem(9, false);
		click(editor, R.id.btn_save);
		assertTrue(editor.isFinishing());
		TimeItem row = rows().get(0);
		assertEquals("08:00", Tools.FormatTime(row.getBeginTime()));
		assertEquals("09:50", Tools.FormatTime(row.getEndTime()));
		assertEquals(1, row.getTimeType());
		assertEquals(MON | WED, row.getDay());
	}

	@Test
	public void newBucketConflictsOnlyWithSameTypeOnASharedDay() {
		// Stored: 08:30 to 10:00, normal, Monday and Wednesday. The editor's default 08:00 to
		// 09:00 normal bucket on Wednesday overlaps it, so the save is refused.
		app.insertData(Tools.EncodeTime(8, 30), Tools.EncodeTime(10, 0), 0, MON | WED);
		EditTime editor = newEditor();
		click(editor, R.id.btn_day3);
		click(editor, R.id.btn_save);
		assertEquals(app.getString(R.string.toast_writedata_conflict), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows().size());

		// A clash needs the same type, a shared day bit, and spans that overlap or meet: 10:00
		// meeting the stored end counts, 10:01 does not.
		float begin = Tools.EncodeTime(8, 0), end = Tools.EncodeTime(9, 0);
		assertTrue(app.isConflict(Tools.EncodeTime(10, 0), Tools.EncodeTime(11, 0), 0, WED)); // touching counts
		assertTrue(app.isConflict(Tools.EncodeTime(8, 0), Tools.EncodeTime(11, 0), 0, MON)); // around it
		assertFalse(app.isConflict(begin, end, 1, MON | WED));
		assertFalse(app.isConflict(begin, end, 0, TUE | SUN));
		assertFalse(app.isConflict(Tools.EncodeTime(10, 1), Tools.EncodeTime(11, 0), 0, MON));
	}

	@Test
	public void existingBucketIsShownUpdatedAndDeleted() {
		app.insertData(Tools.EncodeTime(9, 50), Tools.EncodeTime(18, 5), 1, TUE | SAT);
		TimeItem stored = rows().get(0);
		// The extras mirror a row click, so the editor opens on the stored bucket with the delete
		// button shown.
		Intent intent = new Intent(app, EditTime.class).putExtra("index", stored.getIndex())
				.putExtra("start", stored.getBeginTime()).putExtra("end", stored.getEndTime())
				.putExtra("type", stored.getTimeType()).putExtra("day", stored.getDay());
		EditTime editor = Robolectric.buildActivity(EditTime.class, intent).setup().get();
		assertEquals("开始 09:50", text(editor.getWindow().getDecorView(), R.id.tv_start_text));
		assertEquals("结束 18:05", text(editor.getWindow().getDecorView(), R.id.tv_end_text));
		assertTrue(((CheckBox) editor.findViewById(R.id.cb_danger)).isChecked());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_delete).getVisibility());

		// Day buttons toggle: day2 clears Tuesday and day5 adds Friday, so TUE | SAT becomes FRI |
		// SAT. Save then updates the one row instead of adding another.
		click(editor, R.id.btn_day2);
		click(editor, R.id.btn_day5);
		((CheckBox) editor.findViewById(R.id.cb_normal)).setChecked(true);
		click(editor, R.id.btn_save);
		assertTrue(editor.isFinishing());
		assertEquals(1, rows().size());
		assertEquals(FRI | SAT, rows().get(0).getDay());
		assertEquals(0, rows().get(0).getTimeType());

		// Delete asks first: the row stays until the dialog's positive button is clicked.
		editor = Robolectric.buildActivity(EditTime.class, intent).setup().get();
		click(editor, R.id.btn_delete);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, rows().size());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work queued by the click run before the row count and finishing are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows().size());
		assertTrue(editor.isFinishing());
	}
}
