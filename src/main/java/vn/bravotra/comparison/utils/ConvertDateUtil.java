/*
 * Converts between Date values and text in fixed day/month/year patterns and counts the days of a
 * month. Each method builds its own SimpleDateFormat, because that class keeps mutable parse state
 * and cannot be shared across threads.
 */
package vn.bravotra.comparison.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ConvertDateUtil {
    public static final String[] tsDefaultFormats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss", "HH:mm", "yyyy-MM"};

    /**
     * Number of days in the given month (1-based) of the given year;
     * a negative argument keeps the current value.
     */
    public static final int getlastDateofThisMonth(int month ,int year ){
        Calendar calendar = Calendar.getInstance();
        // The day is set to 1 first so that, when today is the 31st, switching to a shorter month
        // cannot roll over into the month after it before the maximum is read; a leap-year
        // February then yields 29.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if(year > -1){
            calendar.set(Calendar.YEAR, year);
        }
        if(month > -1){
            month = month -1;
            calendar.set(Calendar.MONTH, month);

        }
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static long convertStringToLong(String date_s) {
        // Parses in the default time zone, so the result is local midnight in epoch milliseconds;
        // a parse failure prints the trace and returns 0.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date date_f = df.parse(date_s);
            return date_f.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Date convertStringToDate(String date_s) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        try {
            return df.parse(date_s);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toDate(Date input) {
        String result = "";
        String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        result = sdf.format(input);
        return result;
    }

    public static String toDateVN(Date input) {
        String result = "";
        String DATE_FORMAT = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        result = sdf.format(input);
        return result;
    }

    public static String getDDMMYYYY(Date input, String type) {
        String result = "";
        // The pattern comes from type, so any SimpleDateFormat pattern works here; an invalid
        // pattern throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        result = sdf.format(input);
        return result;
    }
}
