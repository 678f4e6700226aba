package com.braletec.android.rmengineport.basics;

import com.braletec.shared.ScriptExposed;

import java.util.Calendar;
import java.util.TimeZone;

@ScriptExposed
public class AndroidDate
{
    /**
     * One Calendar and one result array are shared by every call without a lock.
     * getLocaleDateFromTimeSinceEpoch returns the same array each time, so the next call
     * overwrites the earlier result.
     */
    static private Calendar calendar = Calendar.getInstance();
    static private int[] localeDate = new int[7];
    static private int YEAR = 0;
    static private int MONTH = 1;
    static private int DAY = 2;
    static private int HOUR = 3;
    static private int MINUTE = 4;
    static private int SECOND = 5;
    
    /**
     * Gets a value indicating the day name corresponding to current date.
     *
     * @param bShortNamesOnly <span class="string">true</span> if the method have to return a short version of the name,<br />
     * <span class="string">false</span> if the method have to return the full name
     * @return the day name to current date
     */
    @ScriptExposed
    public static String getDayName(boolean bShortNamesOnly)
    {
        // The default time zone is read on each call, so a change of zone takes effect on the next
        // call. %ta gives the short day name in the default locale and %tA the full name.
        TimeZone def = TimeZone.getDefault();
        calendar.setTimeZone(def);
        calendar.setTimeInMillis(System.currentTimeMillis());
        if(bShortNamesOnly)
            return String.format("%ta", calendar);
        else
            return String.format("%tA", calendar);
    }


    /**
     * Gets the time offset in seconds between Universal Time Coordinates (UTC) and local time at a given date.
     *
     * @param span_since_epoch number of seconds elapsed since epoch
     *
     * @return the difference between local time and UTC expressed in seconds.
     */
    @ScriptExposed
    public static int getLocalTimeOffset(int span_since_epoch)
    {
        int offset;
        TimeZone timezone;

        timezone = TimeZone.getDefault();
        // The multiplication is done in long, because seconds times 1000 overflows int:
        // 1,000,000,000 s gives 10^12 ms. The offset includes daylight saving at that instant,
        // e.g. 3,600,000 ms becomes 3600 s.
        offset = timezone.getOffset(span_since_epoch * 1000L);
        return offset / 1000;
    }
    

    /**
     * Gets a table containing the values associated to a given date and time expressed in seconds since epoch.<br />
     * <br />
     * The returned table must contain 7 values organized in the following order:
     *
     * <ul>
     * <li><span class="value">0 (int)</span> :  year</li>
     * <li><span class="value">1 (int)</span> : month [0; 11]</li>
     * <li><span class="value">2 (int)</span> : day [1; 31]</li>
     * <li><span class="value">3 (int)</span> : hour [0; 23]</li>
     * <li><span class="value">4 (int)</span> : minute [0; 59]</li>
     * <li><span class="value">5 (int)</span> : seconds [0; 59]</li>
     * <li><span class="value">6 (int)</span> : UNUSED [0; 0]</li>
     * </ul>
     *
     * @param span_since_epoch number of seconds elapsed since epoch
     * @return return a table containing values associated to the given date and time in the local time zone.<br />
     * The size of the table must be equal to 7, unused values must be set to 0
     *
     * @see #getTimeSinceEpochFromLocaleDate
     */
    @ScriptExposed
    public static int[] getLocaleDateFromTimeSinceEpoch(long span_since_epoch)
    {
        TimeZone timezone = TimeZone.getDefault();
        calendar.setTimeZone(timezone);
        // Month follows Calendar.MONTH and is 0-based. Index 6 is never written and stays 0.
        calendar.setTimeInMillis(span_since_epoch * 1000L);

        localeDate[YEAR] = calendar.get(Calendar.YEAR);
        localeDate[MONTH] = calendar.get(Calendar.MONTH);
        localeDate[DAY] = calendar.get(Calendar.DAY_OF_MONTH);
        localeDate[HOUR] = calendar.get(Calendar.HOUR_OF_DAY);
        localeDate[MINUTE] = calendar.get(Calendar.MINUTE);
        localeDate[SECOND] = calendar.get(Calendar.SECOND);

        return localeDate;
    }


    /**
     * Gets a value indicating the month name corresponding to current date.
     *
     * @param bShortNamesOnly  <span class="string">true</span> if the method have to return a short version of the name,<br />
     * <span class="string">false</span> if the method have to return the full name
     * @return the month name to current date
     */
    @ScriptExposed
    public static String getMonthName(boolean bShortNamesOnly)
    {
        TimeZone def = TimeZone.getDefault();
        calendar.setTimeZone(def);
        calendar.setTimeInMillis(System.currentTimeMillis());
        if(bShortNamesOnly)
            return String.format("%tb", calendar);
        else
            return String.format("%tB", calendar);
    }


    /**
     * Gets the current number of seconds elapsed since epoch
     *
     * @return the current number of seconds elapsed since epoch.
     */
    @ScriptExposed
    public static int getTimeSinceEpoch()
    {
        long current_time;

        current_time = System.currentTimeMillis();
        current_time /= 1000L;

        // Seconds are truncated, not rounded.
        return (int)(current_time);
    }

    /**
     * Returns the date corresponding to the given local date values
     * @param localValues a table containing values associated to a date and time in the local time zone. <br />
     * The size of the table must be equal to 7, unused values must be set to 0.<br /><br />
     *
     * The table must contain 7 values arranged in the following order:<br />
     * <br />
     * <ul>
     * <li><span class="value">0 (int)</span> :  year</li>
     * <li><span class="value">1 (int)</span> : month [0; 11]</li>
     * <li><span class="value">2 (int)</span> : day [1; 31]</li>
     * <li><span class="value">3 (int)</span> : hour [0; 23]</li>
     * <li><span class="value">4 (int)</span> : minute [0; 59]</li>
     * <li><span class="value">5 (int)</span> : seconds [0; 59]</li>
     * <li><span class="value">6 (int)</span> : UNUSED [0; 0]</li>
     * </ul>
     *
     * @return number of seconds elapsed since epoch for the given local date and time.
     * @see #getLocaleDateFromTimeSinceEpoch
     */
    @ScriptExposed
    public static long getTimeSinceEpochFromLocaleDate(int[] localValues)
    {
        long result;

        TimeZone timezone = TimeZone.getDefault();
        calendar.setTimeZone(timezone);
        // Calendar is lenient by default, so out-of-range fields roll over: month 12 becomes
        // January of the next year. Index 6 is ignored.
        calendar.set(localValues[YEAR], localValues[MONTH], localValues[DAY], localValues[HOUR], localValues[MINUTE], localValues[SECOND]);
        // set() leaves the millisecond field from the previous use, and the division below drops
        // it.
        result = calendar.getTimeInMillis();
        return (result / 1000L);
    }

}
