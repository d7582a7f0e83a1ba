/*
 * Static helpers that turn dates and millisecond times into display text for timeline headers,
 * quick-scroll labels and share ranges. They use Commons Lang patterns, or Android DateUtils with
 * the application context. Output follows the device's default locale, and the month label
 * switches to a number for four East Asian locales.
 */
package com.linecorp.toss.ui.common;

import android.text.format.DateUtils;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateFormatUtils;

public class TossDateFormatter
{
    private TossDateFormatter()
    {
    }

    public static String extractDayForQuickScroll(Date date)
    {
        // The pattern "d" gives the day without a leading zero, for example 5 rather than 05.
        String result = DateFormatUtils.format(date, "d");
        return result;
    }

    public static String extractMonthForQuickScroll(Date date)
    {
        String result = null;
        if (isCJK())
        {
            // 동양권 국가는 월 숫자만 사용한다. 10월인 경우 10만 보인다.
            result = DateFormatUtils.format(date, "M");
        }
        else
        {
            Locale locale = Locale.getDefault();
            // 서양권은 짧은 3개 글자 월만 대문자로 사용한다. October인 경우 OCT만 보인다.
            result = DateFormatUtils.format(date, "MMM", locale).toUpperCase(locale);
        }
        return result;
    }

    public static String extractYearForQuickScroll(Date date)
    {
        String result = DateFormatUtils.format(date, "yyyy");
        return result;
    }

    /**
     * Compares the whole default locale, so both language and country must match: ko_KR, ja_JP,
     * zh_CN or zh_TW. A locale with only the language "ko" returns false.
     */
    public static boolean isCJK()
    {
        Locale locale = Locale.getDefault();
        return Locale.KOREA.equals(locale) || Locale.JAPAN.equals(locale)
                || Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale);

    }

    /**
     * The checks run from the narrowest range outward, because today and yesterday also pass the
     * week test. Six days back shows the weekday name, and seven days back falls through to
     * formatDateTime with flag 0. A later date on another day also passes the week test.
     */
    public static String createTimeLineDate(Date targetDate)
    {
        Date now = new Date();
        String result = null;

        if (isSameDay(targetDate, now))
        {
            result = getToday();
        }
        else if (isYesterday(targetDate, now))
        {
            result = getYesterday();
        }
        else if (isAweekAgo(targetDate, now))
        {
            result = DateFormatUtils.format(targetDate, "EEEE");
        }
        else
        {
            result = formatDateTime(targetDate.getTime(), 0);
        }

        return result;

    }

    public static String createLocationLineDate(long startDateTimeInMs, long endDateTimeInMs)
    {
        return formatDateRange(startDateTimeInMs, endDateTimeInMs, 0);
    }

    public static String createShareDate(long startDateTimeInMs, long endDateTimeInMs)
    {
        Date startDate = new Date(startDateTimeInMs);
        Date endDate = new Date(endDateTimeInMs);

        // A range within one day shows the full date with the year. Otherwise FORMAT_NO_MONTH_DAY
        // drops the day, so the range reads as months and year.
        int flag = DateUtils.FORMAT_SHOW_YEAR;

        if (!isSameDay(startDate, endDate))
        {
            flag |= DateUtils.FORMAT_NO_MONTH_DAY;
        }

        return formatDateRange(startDateTimeInMs, endDateTimeInMs, flag);
    }

    public static String formatDateRange(long startDateTimeInMs, long endDateTimeInMs, int flag)
    {
        // TossApplication's instance must already exist, as it must for every helper here that
        // formats through Android DateUtils or reads a string resource.
        String result = DateUtils.formatDateRange(TossApplication.getInstance().getApplicationContext(),
                startDateTimeInMs, endDateTimeInMs, flag);
        return result;
    }

    public static String formatDateTime(long timeInMs, int flag)
    {
        String result = DateUtils.formatDateTime(TossApplication.getInstance().getApplicationContext(), timeInMs, flag);

        return result;
    }

    private static boolean isSameDay(Date date1, Date date2)
    {
        return org.apache.commons.lang3.time.DateUtils.isSameDay(date1, date2);
    }

    private static boolean isYesterday(Date targetDate, Date now)
    {
        return org.apache.commons.lang3.time.DateUtils.isSameDay(
                org.apache.commons.lang3.time.DateUtils.addDays(now, -1), targetDate);
    }

    private static boolean isAweekAgo(Date targetDate, Date now)
    {
        // Truncating to the day makes the time of day irrelevant: any moment on or after the
        // calendar day six days back counts, so the window is today plus the six days before it.
        Date aWeekAgo = org.apache.commons.lang3.time.DateUtils.addDays(now, -6);
        return org.apache.commons.lang3.time.DateUtils.truncatedCompareTo(targetDate, aWeekAgo,
                java.util.Calendar.DATE) >= 0;
    }

    private static String getToday()
    {
        return TossApplication.getInstance().getApplicationContext().getResources().getString(R.string.today);
    }

    private static String getYesterday()
    {
        return TossApplication.getInstance().getApplicationContext().getResources().getString(R.string.yesterday);
    }

}
