/*
 * Converts between date strings and epoch-millisecond timestamps using the SimpleDateFormat
 * patterns in DateFormat, taking the default time zone unless one is given. The parsing helpers
 * log failures and return 0, and the formatting helpers return "" for a null date or a zero
 * timestamp. getTimeStampYMDHMS reads its input as UTC, so getDelayStringFromDate moves a UTC time
 * back by some minutes and renders it in local time. Each call builds its own formatter, so no
 * formatter is shared between threads.
 */
package com.fw.luvline.utils;

import android.text.format.Time;

import com.fw.luvline.commonUtils.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {
    /**
     * Formatting goes through this English locale so digits and names do not change with the
     * device language; the parse helpers use the default locale instead.
     */
    private static final Locale LOCALE_ENG = Locale.ENGLISH;

    public interface DateFormat {
        public static final String Y_M_D = "yyyy-MM-dd";
        public static final String Y_M_D_H_M_S = "yyyy-MM-dd HH:mm:ss";
        public static final String M_D = "MM-dd";
        public static final String H_M = "HH:mm";
        public static final String H = "HH";
        public static final String M = "mm";
        public static final String M_D_Y = "dd/MM/yyyy";
    }
    
    public static int getCurrentYear(){
        // Time.setToNow uses the device's default time zone, so near midnight on New Year the year
        // follows local time, not UTC.
        Time now = new Time();
        now.setToNow();
        return now.year;
    }

    
    public static long getTimeStamp(String dateString) {
    	return getTimeStamp(dateString , DateFormat.Y_M_D);
    }

    public static long getTimeStamp(String dateString, String mDateFormat) {
    	return getTimeStamp(dateString , TimeZone.getDefault(), mDateFormat);
    }
    
    /**
     * Returns 0 when parsing fails, so a caller cannot tell a failed parse from the epoch itself.
     */
    public static long getTimeStamp(String dateString, TimeZone tz, String mDateFormat) {
        long timestamp = 0;
        SimpleDateFormat formatter = new SimpleDateFormat(mDateFormat);
		formatter.setTimeZone(tz);
        try {
        	Date date = formatter.parse(dateString);
            timestamp = date.getTime();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return timestamp;
    }
    
    public static long getTimeStampYMDHMS(String dateString) {
    	long timestamp = 0;

        // A null string skips parsing and returns 0; other strings are read as "yyyy-MM-dd
        // HH:mm:ss" in UTC.
        if(dateString != null) {
        	SimpleDateFormat formatter = new SimpleDateFormat(DateFormat.Y_M_D_H_M_S);
        	formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        	try {
        		Date date = formatter.parse(dateString);
        		timestamp = date.getTime();
        	}
        	catch(Exception e){
        		AppLog.e("catch dateString exception "+dateString);
        		e.printStackTrace();
        	}
        }
        return timestamp;
    }
    
    
    
    public static String getStringFromDate(java.util.Date date, String dateFormat){
    	return getStringFromDate(date, dateFormat, TimeZone.getDefault());
    }
    
    public static String getStringFromDate(long timestamp, String dateFormat, TimeZone timeZone){
    	String dateString = "";
		// A zero timestamp counts as "no value" and yields "" without formatting.
		if(timestamp == 0) return dateString;
		
		Date date = new Date(timestamp);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, LOCALE_ENG);
		// With a null timeZone the formatter keeps the default zone.
		if(timeZone != null) simpleDateFormat.setTimeZone(timeZone);
		
		dateString = simpleDateFormat.format(date);
		return dateString;
    }
    
    public static String getStringFromDate(java.util.Date date, String dateFormat, TimeZone timeZone){
    	String dateString = "";
    	if(date != null) {
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, LOCALE_ENG);
    		if(timeZone != null) simpleDateFormat.setTimeZone(timeZone);
    		dateString = simpleDateFormat.format(date);
    	}
    	return dateString;
    }

    public static String getDelayStringFromDate(String date, int delayMins){
    	String dateString = "";
    	if(date != null) {
    		
    		// delayMins is turned into milliseconds and subtracted, for example 15 minutes removes
    		// 60000 * 15 = 900000 ms before the local-time format below.
    		long timestamp = DateHelper.getTimeStampYMDHMS(date) - (60000 * delayMins);
    		
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormat.Y_M_D_H_M_S, LOCALE_ENG);
    		simpleDateFormat.setTimeZone(TimeZone.getDefault());
    		dateString = simpleDateFormat.format(new Date(timestamp));
    	}
    	return dateString;
    }
    
    
    public static String getCurrentDateTime(String mDateFormat) {
    	// Uses the default locale and default zone, unlike getStringFromDate, which fixes English.
    	SimpleDateFormat mSimpleDF = new SimpleDateFormat(mDateFormat);
    	mSimpleDF.setTimeZone(TimeZone.getDefault());
    	return mSimpleDF.format(new Date());
    }
    
    /**
     * @param inputDateStr
     * @param compareDateStr
     * @param format
     * @return 0 = no diff, 1 = larger, 2 = smaller
     */
    public static int checkDate(String inputDateStr, String compareDateStr, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date targetDate = null;
        Date inputDate = null;
        try {
            targetDate = sdf.parse(compareDateStr);
            inputDate = sdf.parse(inputDateStr);
        } catch (Exception e) {
        }
        // Equal instants fail both tests and give 0; with format "HH:mm", "10:30" against "09:15"
        // gives 1 and the reverse gives 2.
        return inputDate.after(targetDate) ? 1 : (inputDate.before(targetDate) ? 2 : 0);
    }
    
    public static boolean isInputDateLarger(String inputDateStr, String compareDateStr, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date targetDate = null;
        Date inputDate = null;
        try {
            targetDate = sdf.parse(compareDateStr);
            inputDate = sdf.parse(inputDateStr);
        } catch (Exception e) {
        }
        // True only when strictly later; equal instants return false.
        return inputDate.after(targetDate);
    }

    
    public static Calendar getCalendarFromTimeStamp(long timestamp) {
    	Date d = new Date(timestamp);
    	// The Calendar takes the default time zone and locale, so its fields show local time for
    	// the timestamp.
    	Calendar c = Calendar.getInstance();
    	c.setTime(d);
    	return c;
    }

}
