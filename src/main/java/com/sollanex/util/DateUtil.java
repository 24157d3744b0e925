/*
 * Static date helpers built on SimpleDateFormat and Calendar: parsing with a given pattern,
 * formatting, shifting by days or minutes, and turning compact day and time strings into dates
 * moved eight hours forward. Every method that parses or formats creates its own formatter, so no
 * formatter state is shared between callers.
 */
package com.sollanex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {


    public static Date getDate(String rq, String orginformat) {
        Date date;
        // Parsing uses the UK locale, and a failure is rethrown as IllegalArgumentException naming
        // both the input and the pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(orginformat, Locale.UK);
        try {
            date = sdf.parse(rq);
        } catch (ParseException e) {
            throw new IllegalArgumentException("rq:" + rq + "_____" + "orginformat:" + orginformat, e);

        }
        return date;

    }

    public static String getDateStr(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    public static String getDateStr(Date date, String formater) {

        SimpleDateFormat sdf = new SimpleDateFormat(formater);
        return sdf.format(date);
    }

    public static String getDaysBeforeStr(Date date, int day) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        // The lenient Calendar rolls a day below 1 into the previous month, so subtracting 5 from
        // the 3rd gives the 29th of a preceding 31-day month.
        now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(now.getTime());
    }

    public static String getDaysPlus(Date date, int num) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        // Shifts by num minutes, and the lenient Calendar carries overflow into hours and days, so
        // 23:50 plus 20 gives 00:10 of the next day.
        now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) + num);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(now.getTime());
    }

    public static String getHHmmss(String sj) {

        // Adds eight hours to the first two digits and wraps past midnight, so 201510 gives
        // (20+8)%24=4 and the result 04:15:10; the input needs at least six characters.
        int hh = (Integer.parseInt(sj.substring(0, 2)) + 8) % 24;
        String hhstr = String.valueOf(hh);
        if (hhstr.length() == 1) {
            hhstr = "0" + hhstr;
        }
        return hhstr + ":" + sj.substring(2, 4) + ":" + sj.substring(4, 6);

    }

    public static Date getGpsDate(String sjnyr, String sjsfm) {

        try {
            // The ddMMyy day is reformatted to yyyy-MM-dd and joined with a time in HHmmss.SSS
            // form, so 123045.000 parses as 12:30:45.000 on that day and becomes 20:30:45.000
            // after the shift; any failure is printed and null is returned, so callers must check
            // for null.
            Date date = getDate(sjnyr, "ddMMyy");
            String datestr = getDateStr(date, "yyyy-MM-dd");
            date = getDate(datestr + " " + sjsfm, "yyyy-MM-dd HHmmss.SSS");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.HOUR_OF_DAY, 8);

            return cal.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date getGpsDates(String sjnyr, String sjsfm) {

        try {
            // Takes the same steps as getGpsDate and also returns null on failure.
            Date date = getDate(sjnyr, "ddMMyy");
            String datestr = getDateStr(date, "yyyy-MM-dd");
            date = getDate(datestr + " " + sjsfm, "yyyy-MM-dd HHmmss.SSS");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.HOUR_OF_DAY, 8);

            return cal.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long getDiffMinute(String oldsj, String newsj) {

        Date date1 = getDate(oldsj, "yyyy-MM-dd HH:mm:ss:SSS");
        Date date2 = getDate(newsj, "yyyy-MM-dd HH:mm:ss:SSS");
        // Integer division truncates toward zero, so main's pair, whose newer time is 19 minutes
        // 50 seconds earlier, gives -19.
        return (date2.getTime() - date1.getTime()) / 1000 / 60;
    }

    public static void main(String[] args) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        try {
            sdf.parse("2015-2-2 12:20:30:000");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long m = getDiffMinute("2015-2-2 12:40:30:000", "2015-2-2 12:20:40:000");
        System.out.println(m);

    }

}
