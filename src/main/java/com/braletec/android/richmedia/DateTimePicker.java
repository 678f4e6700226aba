/*
 * Shows a native date or time picker dialog for the mode chosen at construction and reports the
 * outcome once through a Listener. show() parses the date, minDate and maxDate strings on the
 * calling thread, then posts a task to the activity's UI thread that builds the dialog and stores
 * it in dialog. A positive click marks the task confirmed, and the set callback formats the picked
 * value. The dismiss callback then copies that value into date and calls onConfirmed, or calls
 * onCancelled when the task was not confirmed. In time mode the same three fields hold "HH:mm"
 * strings instead of "yyyy-MM-dd" ones.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePicker {
	/**
	 * At most one of onConfirmed or onCancelled fires per shown dialog, because the dismiss
	 * handlers clear listener right after calling it. For the same reason, a later show() on this
	 * object reports nothing. onModeUnset comes from show() when the mode was neither DATE nor
	 * TIME.
	 */
	public static interface Listener {
		public void onConfirmed(DateTimePicker who);

		public void onCancelled(DateTimePicker who);

		public void onModeUnset(DateTimePicker who);
	}

	Listener listener;
	/**
	 * Holds the picker from its creation on the UI thread until it is dismissed or cancel() runs.
	 */
	AlertDialog dialog;
	/**
	 * Serves as both the initial value and, after a confirmation, the result: "yyyy-MM-dd" in date
	 * mode and "HH:mm" in time mode.
	 */
	String date;
	private String minDate;
	private String maxDate;
	/**
	 * 0 means unset, 1 date and 2 time, as set by the constructor and read by show().
	 */
	private int mode = 0;
	Activity activity;

	public DateTimePicker(Activity activity, String mode, Listener listener) {
		this.activity = activity;
		this.listener = listener;
		// A null or unknown mode string leaves mode at 0.
		if ("DATE".equals(mode)) {
			this.mode = 1;
		} else if ("TIME".equals(mode)) {
			this.mode = 2;
		}
	}

	/**
	 * Parses "yyyy-MM-dd". A null or unparseable s yields the current date when allowCurrent is set,
	 * otherwise null. SimpleDateFormat is lenient by default, so out-of-range fields roll over
	 * instead of failing.
	 */
	private Calendar parseCalendar(String s, boolean allowCurrent) {
		Calendar ret;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			ret = Calendar.getInstance();
			ret.setTime(simpleDateFormat.parse(s));
		} catch (ParseException | NullPointerException exc) {
			if (allowCurrent) {
				ret = Calendar.getInstance();
				ret.setTime(new Date());
			} else {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Tries "HH:mm" first and then "HH:mm:ss". The returned Date carries the time of day on the
	 * formatter's base date, and callers read it only through getHours and getMinutes. A null or
	 * unparseable s gives the current time when allowCurrent is set and null otherwise, so an
	 * unreadable bound is simply dropped.
	 */
	private Date parseTime(String s, boolean allowCurrent) {
		Date ret;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
			ret = simpleDateFormat.parse(s);
		} catch (ParseException | NullPointerException exc) {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"HH:mm:ss");
				ret = simpleDateFormat.parse(s);
			} catch (ParseException | NullPointerException exc2) {
				ret = allowCurrent ? new Date() : null;
			}
		}
		return ret;
	}

	/**
	 * The initial date falls back to today, but a bound that fails to parse becomes null and is
	 * then not enforced. Only the dialog work is posted to the UI thread; the parsing happens here
	 * on the caller's thread.
	 */
	private void showDatePicker() {
		Calendar initial = parseCalendar(this.date, true);
		Calendar minCal = this.minDate != null ? parseCalendar(this.minDate,
				false) : null;
		Calendar maxCal = this.maxDate != null ? parseCalendar(this.maxDate,
				false) : null;
		activity.runOnUiThread(new DatePickerTask(this, initial, minCal, maxCal));
	}

	/**
	 * Holds the per-dialog state shared by its nested listener and dialog classes: the parsed
	 * calendars, whether the positive button was pressed, and the date string from the set
	 * callback. A fresh task is built on every show, so confirmed starts false each time.
	 */
	class DatePickerTask implements Runnable {
		final DateTimePicker owner;
		final Calendar initial, minCal, maxCal;
		boolean confirmed;
		String selectedDate;

		DatePickerTask(DateTimePicker owner, final Calendar initial, Calendar minCal,
				Calendar maxCal) {
			this.owner = owner;
			this.initial = initial;
			this.minCal = minCal;
			this.maxCal = maxCal;
			this.confirmed = false;
			this.selectedDate = null;
		}

		@Override
		public void run() {
			OnDateSetListener listener = new DatePickerSetListener(this);
			OnDismissListener dismissListener = new DatePickerDismissListener(this);
			owner.dialog = new BoundedDatePickerDialog(this, activity, listener,
					initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
					initial.get(Calendar.DATE));
			owner.dialog.setOnDismissListener(dismissListener);
			owner.dialog.show();
			// From API 11 the bounds go into the platform picker itself through setMinDate and
			// setMaxDate, which are looked up by reflection. Below API 11,
			// BoundedDatePickerDialog.onDateChanged enforces them by hand instead. Any reflection
			// failure is swallowed and leaves the picker unbounded.
			if (AppContext.sdkVersion >= 11) {
				try {
					// apply the bounds to the native picker through reflection
					Class dialogClass = Class
							.forName("android.app.DatePickerDialog");
					Method getDatePicker = dialogClass.getMethod(
							"getDatePicker", (Class[]) null);
					DatePicker picker = (DatePicker) getDatePicker
							.invoke(owner.dialog);
					Class pickerClass = Class
							.forName("android.widget.DatePicker");
					Method setMinDatePicker = pickerClass.getMethod(
							"setMinDate", new Class[] { long.class });
					Method setMaxDatePicker = pickerClass.getMethod(
							"setMaxDate", new Class[] { long.class });
					if (this.minCal != null) {
						setMinDatePicker.invoke(picker, this.minCal
								.getTimeInMillis());
					}
					if (this.maxCal != null) {
						setMaxDatePicker.invoke(picker, this.maxCal
								.getTimeInMillis());
					}
				} catch (Exception e) {
				}
			}
		}

		class DatePickerSetListener implements OnDateSetListener {
			final DatePickerTask task;

			DatePickerSetListener(DatePickerTask task) {
				this.task = task;
			}

			@Override
			public void onDateSet(DatePicker view, int year, int month,
					int dayOfMonth) {
				// The picker's month is zero-based, matching Calendar.MONTH, so it passes straight
				// to set. For example, year 2024, month 1 and day 29 format as "2024-02-29".
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, dayOfMonth);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				this.task.selectedDate = sdf.format(calendar.getTime());
			}
		}

		class DatePickerDismissListener implements OnDismissListener {
			final DatePickerTask task;

			DatePickerDismissListener(DatePickerTask task) {
				this.task = task;
			}

			@Override
			public void onDismiss(DialogInterface dialog) {
				// dialog is cleared first so that a later cancel() does not dismiss it again.
				// cancel() nulls listener before it dismisses, so a picker closed that way reports
				// neither outcome.
				this.task.owner.dialog = null;
				if (this.task.owner.listener != null) {
					if (this.task.confirmed) {
						this.task.owner.date = this.task.selectedDate;
						this.task.owner.listener
								.onConfirmed(this.task.owner);
					} else {
						this.task.owner.listener
								.onCancelled(this.task.owner);
					}
					this.task.owner.listener = null;
				}
			}
		}

		/**
		 * The min fields default to -1 and the max fields to Integer.MAX_VALUE when a bound is
		 * absent. The current fields track the last accepted date, starting at the initial value,
		 * and an out-of-range move snaps back to them.
		 */
		class BoundedDatePickerDialog extends DatePickerDialog {
			final DatePickerTask task;
			int minYear, minMonth, minDay, maxYear, maxMonth, maxDay,
					currentYear, currentMonth, currentDay;

			BoundedDatePickerDialog(DatePickerTask task, Context context,
					OnDateSetListener callBack, int year, int monthOfYear,
					int dayOfMonth) {
				super(context, callBack, year, monthOfYear, dayOfMonth);
				this.task = task;
				this.minYear = this.task.minCal != null ? this.task.minCal
						.get(Calendar.YEAR) : -1;
				this.minMonth = this.task.minCal != null ? this.task.minCal
						.get(Calendar.MONTH) : -1;
				this.minDay = this.task.minCal != null ? this.task.minCal
						.get(Calendar.DATE) : -1;
				this.maxYear = this.task.maxCal != null ? this.task.maxCal
						.get(Calendar.YEAR) : Integer.MAX_VALUE;
				this.maxMonth = this.task.maxCal != null ? this.task.maxCal
						.get(Calendar.MONTH) : Integer.MAX_VALUE;
				this.maxDay = this.task.maxCal != null ? this.task.maxCal
						.get(Calendar.DATE) : Integer.MAX_VALUE;
				this.currentYear = this.task.initial.get(Calendar.YEAR);
				this.currentMonth = this.task.initial.get(Calendar.MONTH);
				this.currentDay = this.task.initial.get(Calendar.DATE);
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// confirmed is set before the superclass handles the click, so it is already true
				// by the time the dismiss listener reads it.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					this.task.confirmed = true;
				}
				super.onClick(dialog, which);
			}

			@Override
			public void onDateChanged(DatePicker view, int year, int month,
					int day) {
				// This clamping runs only below API 11, where the picker has no native bounds, and
				// it replaces any move outside the range with the last accepted date. Example:
				// with min 2020-03-10 and current 2020-03-15, scrolling to 2020-03-05 matches the
				// minimum's year and month with day 5 < 10, so the picker is reset to 2020-03-15.
				// Months compare zero-based, as Calendar.MONTH gives them.
				if (AppContext.sdkVersion < 11) {
					if (this.task.minCal != null) {
						if (year < this.minYear
								|| (year == this.minYear && (month < this.minMonth || (month == this.minMonth && day < this.minDay)))) {
							year = this.currentYear;
							month = this.currentMonth;
							day = this.currentDay;
						}
					}
					if (this.task.maxCal != null) {
						if (year > this.maxYear
								|| (year == this.maxYear && (month > this.maxMonth || (month == this.maxMonth && day > this.maxDay)))) {
							year = this.currentYear;
							month = this.currentMonth;
							day = this.currentDay;
						}
					}
					// The accepted value, clamped or not, becomes the new fallback and is written
					// back to the view so the display matches it.
					this.currentYear = year;
					this.currentMonth = month;
					this.currentDay = day;
					view.updateDate(year, month, day);
					super.onDateChanged(view, year, month, day);
				} else {
					super.onDateChanged(view, year, month, day);
				}
			}

		};
	}

	/**
	 * Reuses date, minDate and maxDate as time strings. An absent or unparseable bound is not
	 * enforced, while the initial time falls back to now.
	 */
	private void showTimePicker() {
		Date initial = parseTime(this.date, true);
		Date minTime = this.minDate != null ? parseTime(this.minDate, false)
				: null;
		Date maxTime = this.maxDate != null ? parseTime(this.maxDate, false)
				: null;
		activity.runOnUiThread(new TimePickerTask(this, initial, minTime, maxTime));
	}

	/**
	 * Has the same shape as DatePickerTask, with Date values read only for their hour and minute.
	 */
	class TimePickerTask implements Runnable {
		final DateTimePicker owner;
		final Date initial, minTime, maxTime;
		boolean confirmed;
		String selectedTime;

		TimePickerTask(DateTimePicker owner, final Date initial, Date minTime, Date maxTime) {
			this.owner = owner;
			this.initial = initial;
			this.minTime = minTime;
			this.maxTime = maxTime;
			this.confirmed = false;
			this.selectedTime = null;
		}

		@Override
		public void run() {
			OnTimeSetListener listener = new TimePickerSetListener(this);
			OnDismissListener dismissListener = new TimePickerDismissListener(this);
			// The 12- or 24-hour layout follows the device setting.
			owner.dialog = new BoundedTimePickerDialog(this, activity, listener, 
					initial.getHours(), initial.getMinutes(), DateFormat.is24HourFormat(activity));
			owner.dialog.setOnDismissListener(dismissListener);
			owner.dialog.show();
		}

		class TimePickerSetListener implements OnTimeSetListener {
			final TimePickerTask task;

			TimePickerSetListener(TimePickerTask task) {
				this.task = task;
			}

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Only the hour and minute are formatted, so today's date and seconds left in the
				// Date never reach selectedTime. For example, hour 9 and minute 5 give "09:05".
				Date date = new Date();
				date.setHours(hourOfDay);
				date.setMinutes(minute);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				this.task.selectedTime = sdf.format(date);
			}
		}

		class TimePickerDismissListener implements OnDismissListener {
			final TimePickerTask task;

			TimePickerDismissListener(TimePickerTask task) {
				this.task = task;
			}

			@Override
			public void onDismiss(DialogInterface dialog) {
				this.task.owner.dialog = null;
				if (this.task.owner.listener != null) {
					if (this.task.confirmed) {
						this.task.owner.date = this.task.selectedTime;
						this.task.owner.listener
								.onConfirmed(this.task.owner);
					} else {
						this.task.owner.listener
								.onCancelled(this.task.owner);
					}
					this.task.owner.listener = null;
				}
			}
		}
		
		class BoundedTimePickerDialog extends TimePickerDialog {
			final TimePickerTask task;
			private int minHour, minMinute, maxHour, maxMinute, currentHour, currentMinute;
			/**
			 * Guards against re-entry, because the setCurrentHour and setCurrentMinute calls below
			 * can fire onTimeChanged again. While changing is true, those nested calls skip the
			 * clamping and go straight to the superclass.
			 */
			private boolean changing = false;
			
			BoundedTimePickerDialog(TimePickerTask task, Context context, OnTimeSetListener callBack,
					int hourOfDay, int minute, boolean is24HourView) {
				super(context, callBack, hourOfDay, minute, is24HourView);
				this.task = task;
				this.minHour = this.task.minTime != null ? this.task.minTime.getHours() : -1;
				this.minMinute = this.task.minTime != null ? this.task.minTime.getMinutes() : -1;
				this.maxHour = this.task.maxTime != null ? this.task.maxTime.getHours() : Integer.MAX_VALUE;
				this.maxMinute = this.task.maxTime != null ? this.task.maxTime.getMinutes() : Integer.MAX_VALUE;
				this.currentHour = this.task.initial.getHours();
				this.currentMinute = this.task.initial.getMinutes();
			}
			
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					this.task.confirmed = true;
				}
				super.onClick(dialog, which);
			}

			@Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Example: with min 09:30 and current 10:00, moving to 09:15 matches hour 9 with
				// minute 15 < 30, so the view is set back to 10:00. Unlike the date dialog, this
				// clamping runs on every API level.
				if (!changing) {
					if (this.task.minTime != null) {
						if (hourOfDay < this.minHour || (hourOfDay == this.minHour && minute < this.minMinute)) {
							hourOfDay = this.currentHour;
							minute = this.currentMinute;
							this.changing = true;
						}
					}
					if (this.task.maxTime != null) {
						if (hourOfDay > this.maxHour || (hourOfDay == this.maxHour && minute > this.maxMinute)) {
							hourOfDay = this.currentHour;
							minute = this.currentMinute;
							this.changing = true;
						}
					}
					this.currentHour = hourOfDay;
					this.currentMinute = minute;
					this.changing = true;
					view.setCurrentHour(hourOfDay);
					view.setCurrentMinute(minute);
					this.changing = false;
				}
	            super.onTimeChanged(view, hourOfDay, minute);
            }
		}
	}

	/**
	 * listener is cleared before dismissing so the dismiss handler reports neither outcome. When
	 * no dialog is up, only the listener is cleared.
	 */
	public void cancel() {
		this.listener = null;
		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return this.date;
	}

	public void setMinDate(String minDate) {
		this.minDate = minDate;
	}

	/**
	 * Mode 0 shows nothing and reports onModeUnset when a listener is still set.
	 */
	public void show() {
		switch (this.mode) {
		case 1:
			this.showDatePicker();
			break;
		case 2:
			this.showTimePicker();
			break;
		default:
			if (listener != null) {
				this.listener.onModeUnset(this);
			}
			break;
		}
	}

	public void setMaxDate(String maxDate) {
	    this.maxDate = maxDate;
    }
}
