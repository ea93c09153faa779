/*
 * Formats the current date, the current weekday and a given hour and minute as display strings.
 * Each method reads a fresh default Calendar where it needs the current moment, and none of them
 * keeps any state.
 */
package com.lorvora.appwidget;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;

public class Time {
	public static final int DAY_IN_MILLIS = 86400000;

	/**
	 * Each part is padded to two digits only when it is below 10, so hour 9 and minute 5 give
	 * "09:05".
	 */
	public static String showTime(int hour, int minute) {
		String showHour = hour+"";
		if(hour < 10) {
			showHour = "0"+hour;
		}
		String showMinute = minute+"";
		if(minute < 10) {
			showMinute  = "0"+minute;
		}
		return showHour+":"+showMinute;
	}
	
	public static String getDate() {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(cal.DAY_OF_MONTH);
		String dayString = day+"";
		// Calendar.MONTH is zero-based
		int month = cal.get(cal.MONTH) + 1;
		String monthString = month+"";
		int year = cal.get(cal.YEAR);
		if(day < 10) {
			dayString = "0"+day;
		}
		if(month < 10) {
			monthString = "0"+month;
		}
		// Day 7 in zero-based month 2 gives "07.03." followed by the year as Calendar returns it.
		String date = dayString+"."+monthString+"."+year;
		return date;
	}
		
	public static String getWeekDay(Context ctx) {
		Calendar cal = Calendar.getInstance();
		Resources res = ctx.getResources();
		String weekDay = "";
		// The result stays empty only if DAY_OF_WEEK matches none of the seven cases.
		switch(cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: weekDay = res.getString(R.string.sunday);
				break;
		case Calendar.MONDAY: weekDay = res.getString(R.string.monday);
				break;
		case Calendar.TUESDAY: weekDay = res.getString(R.string.tuesday);
				break;
		case Calendar.WEDNESDAY: weekDay = res.getString(R.string.wednesday);
				break;
		case Calendar.THURSDAY: weekDay = res.getString(R.string.thursday);
				break;
		case Calendar.FRIDAY: weekDay = res.getString(R.string.friday);
				break;
		case Calendar.SATURDAY: weekDay = res.getString(R.string.saturday);
				break;
		}
		return weekDay;
	}

}
