/*
 * Static helpers that turn day-first strings into dates or epoch milliseconds and format dates
 * back to strings. Parse and format failures are swallowed and return a fallback value.
 */
package vn.bravotra.web.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ConvertDateUtil {
	public static final String[] tsDefaultFormats = {
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd",
		"HH:mm:ss",
		"HH:mm",
		"yyyy-MM"
	};
	/*
	 * get last day of the given month (1-based); -1 keeps the current month/year
	 */
	public static final int getlastDateofThisMonth (int month,int year) {
        // The day is set to 1 before the month changes, so a current day such as the 31st cannot
        // roll into the next month. Example: month 4, year -1 gives April of the current year,
        // which is 30.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
       if (year > -1 ) calendar.set(Calendar.YEAR, year);
       if (month > -1) calendar.set(Calendar.MONTH, month-1);

        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
	
	/**
	 * convert string date to long
	 * @param date_s
	 */
	public static long convertStringToLong(String date_s) {
		  // A ParseException leaves the result at 0, the same value as the epoch instant.
		  DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		  long return_date = 0;
		  try {
		    return_date = df.parse(date_s).getTime();
		  } catch (ParseException e) {
		  }
		  return return_date;
	}
	
	public static Date convertStringToDate(String date_s) {
		  DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		  Date returnDate  = null;
		  try {
			  // Input that does not parse returns null. The format is lenient by default, so
			  // out-of-range day or month numbers roll over instead of failing.
			  returnDate = df.parse(date_s);
		  } catch (ParseException e) {
		  }
		  return returnDate;
	}
	public static Date convertStringDateTimeToDate(String date_s) {
		  // Expects day/month/year followed by hours and minutes, with no seconds.
		  DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		  Date returnDate  = null;
		  try {
			  returnDate = df.parse(date_s);
		  } catch (ParseException e) {
		  }
		  return returnDate;
	}
	 
	 /**
		 * convert ngay thang ra dang chuoi --> dd/MM/yyyy HH:mm:ss
		 * @param input
		 * @return result
		 */
		public static String toDate(Date input) {
	        String result = "";
	        try {
	            String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss"; 
	            SimpleDateFormat sdf = 
	            new SimpleDateFormat(DATE_FORMAT);
	           
	            // A null input or any format error is caught, so the method returns "".
	            result= sdf.format(input);
	        } catch (Exception e) {}
	        return result;
	    }
		public static String toDateVN(Date input) {
	        String result = "";
	        try {
	            String DATE_FORMAT = "dd/MM/yyyy"; 
	            SimpleDateFormat sdf = 
	            new SimpleDateFormat(DATE_FORMAT);
	           
	            result= sdf.format(input);
	        } catch (Exception e) {}
	        return result;
	    }
		/**
		 * The caller passes the pattern itself, and an invalid pattern is also caught, giving "".
		 */
		public static String getDDMMYYYY(Date input, String type) {
	        String result = "";
	        try {
	            SimpleDateFormat sdf = 
	            new SimpleDateFormat(type);
	           
	            result= sdf.format(input);
	        } catch (Exception e) {}
	        return result;
	    }

}
