/*
 * Builds a date-and-time dialog in code and writes the chosen value as "yyyy-MM-dd HH:mm" into a
 * TextView. dateTimePicKDialog creates the pickers, fills them through init, then shows the
 * dialog. onDateChanged reads both pickers into dateTime and the title. It uses ad, so it may run
 * only after show has assigned it; onTimeChanged forwards to it, and the confirm button calls it
 * once more before writing the text.
 */
package com.evrerix.android.qibutingche.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择对话框，确定后把 "yyyy-MM-dd HH:mm" 写入传入的 TextView
 */
public class DateTimePickDialogUtil implements OnDateChangedListener, OnTimeChangedListener {

	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;
	/**
	 * Latest formatted value, rebuilt from the pickers on every change and on confirm.
	 */
	private String dateTime;
	private String initDateTime;
	private Activity activity;

	/**
	 * @param activity     所在的 Activity
	 * @param initDateTime 初始时间 "yyyy-MM-dd HH:mm"，为空时用当前时间
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 弹出日期时间选择框
	 *
	 * @param inputDate 确定后写入时间的控件
	 */
	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		// 不用布局文件，代码生成日期和时间控件
		LinearLayout dateTimeLayout = new LinearLayout(activity);
		dateTimeLayout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(activity);
		timePicker = new TimePicker(activity);
		dateTimeLayout.addView(datePicker);
		dateTimeLayout.addView(timePicker);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(dateTimeLayout);

		// Fills the pickers before the time listener is attached, so setting the hour and minute
		// cannot reach onDateChanged while ad is still null.
		init();
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);

		// The title starts as the raw initial string and is replaced at once by the formatted
		// value below.
		ad = new AlertDialog.Builder(activity).setTitle(initDateTime).setView(scrollView)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Re-reads the pickers before writing, so the text always matches what is
						// on screen.
						onDateChanged(null, 0, 0, 0);
						inputDate.setText(dateTime);
					}
				}).setNegativeButton("取消", null).show();

		// Safe to call only here, after show has assigned ad.
		onDateChanged(null, 0, 0, 0);
		return ad;
	}

	/**
	 * 用初始时间设置控件
	 */
	private void init() {
		Calendar calendar = Calendar.getInstance();
		// A null or empty initial string leaves the calendar at the current time.
		if (!(null == initDateTime || "".equals(initDateTime))) {
			Date date = TimeUtils.stringToDate(initDateTime, "yyyy-MM-dd HH:mm");
			// An unparseable string also falls back to the current time.
			if (date != null) {
				calendar.setTime(date);
			}
		}
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	/**
	 * The arguments are not used, and the value is rebuilt from both pickers.
	 */
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		onDateChanged(null, 0, 0, 0);
	}

	/**
	 * 读取两个控件的值，更新 dateTime 和对话框标题
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Builds the value from the pickers themselves, not from the arguments, which is why
		// callers pass null and zeros.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		// For 2024-03-05 at 9:07 this gives "2024-03-05 09:07"; the calendar's seconds are dropped
		// by the pattern.
		dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());
		ad.setTitle(dateTime);
	}
}
