/*
 * Date helpers that parse day/month/year strings, format Date values with fixed or caller-given
 * SimpleDateFormat patterns, and look up the length of a month through Calendar. Each call builds
 * its own formatter, so no formatter instance is shared between threads.
 */
package vn.bravotra.provider.comparison.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ConvertDateUtil {

	/**
	 * Daterange default and alternate formats
	 */

	public static final String[] tsDefaultFormats = new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss", "HH:mm", "yyyy-MM"  };

	/**
	 * Month is 1-based and year is the full year; a value below zero keeps the current month or
	 * year. For example, month 2 in a leap year gives 29.
	 */
	public static final int getlastDateofThisMonth(int month, int year) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		// Day 1 is set first so that moving to a shorter month cannot roll over into the next
		// month, as day 31 would when the month is set to February.
		calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
		if(year > -1)
		{
			calendar.set(java.util.Calendar.YEAR,year);
		}
		if(month > -1)
		{
			// the month -1 is because the calendar is month 0
			calendar.set(java.util.Calendar.MONTH,month-1);
		}
		return calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);

	}

	public static long convertStringToLong(String date_s)
	{
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

		try {
			// Parsing uses the default time zone, so the result is local midnight in epoch
			// milliseconds. An unparseable string prints the trace and yields 0, not an exception.
			Date d = df.parse(date_s);
			return d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public static Date convertStringToDate(String date_s)
	{
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		try {
			return df.parse(date_s);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Reached only after a ParseException, whose trace has already been printed.
		return null;
	}



	public static String toDate(Date input){
		String result ="";
		String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		result = sdf.format(input);
		return result;
	}
	
	public static String toDateVN(Date input){
		String result ="";
		String DATE_FORMAT = "dd/MM/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		result = sdf.format(input);
		return result;
	}
	
	public static String getDDMMYYYY(Date input, String type){
		String result ="";
		// The type parameter is the pattern itself; an invalid pattern makes the SimpleDateFormat
		// constructor throw IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(type);
		result = sdf.format(input);
		return result;
	}

}
