/*
 * Checks DateUtil's formatting, day and minute shifts, the eight-hour shift of time-of-day and GPS
 * date strings, and minute differences, each with worked values.
 */
package com.sollanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Date;
import org.junit.Test;

public class DateUtilTest {

    @Test
    public void formatsAndComputesDates() {
        Date date = DateUtil.getDate("2015-03-01 12:20:30", "yyyy-MM-dd HH:mm:ss");
        // The one-argument getDateStr drops the seconds.
        assertEquals("2015-03-01 12:20", DateUtil.getDateStr(date));
        assertEquals("01/03/2015", DateUtil.getDateStr(date, "dd/MM/yyyy"));
        assertEquals("2015-02-27 12:20", DateUtil.getDaysBeforeStr(date, 2));
        // getDaysPlus adds minutes: 12:20 plus 45 gives 13:05.
        assertEquals("2015-03-01 13:05", DateUtil.getDaysPlus(date, 45));
        // The input is hhmmss; hour 02 plus eight gives 10.
        assertEquals("10:30:15", DateUtil.getHHmmss("023015"));
        // Day, month and two-digit year plus hhmmss.sss: 17:20:30 plus eight hours carries into
        // the next day at 01:20:30.
        assertEquals("2015-03-02 01:20:30", DateUtil.getDateStr(DateUtil.getGpsDate("010315", "172030.000"), "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2015-03-01 18:00:00", DateUtil.getDateStr(DateUtil.getGpsDates("010315", "100000.000"), "yyyy-MM-dd HH:mm:ss"));
        // Second minus first: 12:20:40 is 19 min 50 s before 12:40:30, and the partial minute is
        // dropped, giving -19.
        assertEquals(-19, DateUtil.getDiffMinute("2015-2-2 12:40:30:000", "2015-2-2 12:20:40:000"));
        DateUtil.main(new String[0]);
    }

    @Test
    public void wrapsHoursAndRefusesDatesOutOfFormat() {
        // 16 plus eight wraps to 00 without carrying a day.
        assertEquals("00:30:15", DateUtil.getHHmmss("163015"));
        assertNull(DateUtil.getGpsDate("abcdef", "172030.000"));
        try {
            // The first string lacks seconds and milliseconds, so parsing fails with
            // IllegalArgumentException.
            DateUtil.getDiffMinute("2015-2-2 12:40", "2015-2-2 12:20:40:000");
            fail("computed a difference from a date out of format");
        } catch (IllegalArgumentException e) {
            // 日期格式不符
        }
    }
}
