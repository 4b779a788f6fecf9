package com.squareup.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility class providing helpful date and time functions.
 */
public class Times {
    private static final Logger log = Logger.getLogger(Times.class.getName());

    /**
     * ISO8601 date format.
     */
    static SimpleDateFormat ISO_8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * @return The current time in ISO8601 format.
     */
    public static synchronized String nowAsIso8601() {
        return asIso8601(new Date());
    }

    /**
     * Converts date to an ISO 8601 string.
     * 
     * @param date The date to convert.
     * @return A date string in ISO 8601 format.
     */
    public static synchronized String asIso8601(Date date) {
        String result = ISO_8601.format(date);
        // To be RFC 3339 compliant, TIMEZONE should be in the format of HH:MM. (as opposed to HHMM)
        result = result.substring(0, result.length() - 2) + ":" + result.substring(result.length() - 2);
        return result;
    }

    /**
     * @return the current date and time in TimeZoneString format.
     */
    public static String nowAsTimeZoneString() {
        return asTimeZoneString(new Date());
    }

    /**
     * Returns the ISO string of the Date in the TimeZoneString format
     * iso8601(date);;TimeZone.id.
     * 
     * @param date The date to convert.
     * @return A string with extra timezone information
     */
    public static String asTimeZoneString(Date date) {
        // Example: an ISO string followed by ";;" and the default zone id.
        return asIso8601(date) + ";;" + TimeZone.getDefault().getID();
    }

    /**
     * Convert an ISO8601-formatted string representing its date and time into a
     * Java,date object and return it.
     * 
     * @param dateString The ISO8601-formatted date.
     * @return A Java.date object.
     * @throws ParseException
     */
    public static synchronized Date parseIso8601Date(String dateString) throws ParseException {
        // Convert UTC dates. Java.util.Date only supports specifying timezones
        // with the format [-+]abcd (offset from UTC), so convert Z
        dateString = dateString.replace("Z", "-0000");

        // Convert dates with timezones of the format "[-+]dd:dd" to "[-+]dddd",
        // which is what the date format can parse.
        int zoneColonLocation = dateString.length() - (5 - 2);
        // 6 - 4 = 2; shorter strings would make the index negative.
        if ((dateString.length() > (6 - 4)) && (dateString.charAt(zoneColonLocation) == ':')) {
            String zoneTmp1 = dateString.substring(0, zoneColonLocation);
            String zoneTmp2 = dateString.substring(zoneColonLocation + 1, dateString.length());
            dateString = zoneTmp1 + zoneTmp2;
        }
        return ISO_8601.parse(dateString);
    }

    /**
     * Visits the date relative to the current date. <br>
     * Points of interest: <br>
     * 1) "Today" means after midnight at the start of the current day. <br>
     * 2) "Yesterday" means the 24 hour period preceding the start of the
     * current day. <br>
     * 3) "Last week" does not describe the week preceding the current week.
     * However, it does describe anything that has occurred in the week
     * preceding, not including "today" or "yesterday" <br>
     * 4) Anything outside of the above definitions is considered to be older.
     * <br>
     * 5) Anything after the end of the current day is considered to be "in the
     * future" regardless of how far into the future.
     * 
     * @param visitor To actually perform work with the date.
     * @param dateToConvert Should be before current date time.
     * @param currentDate Date to consider current time.
     */
    public static void visitRelativeDate(RelativeTimeVisitor visitor, Date dateToConvert, Date currentDate) {
        Calendar target = Calendar.getInstance();
        target.setTime(dateToConvert);
        // Uses the default time zone, so day boundaries follow the device's zone.
        Calendar nextDay = normalizeToMidnight(currentDate);

        // nextDay is now set to the tomorrow at zero
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        // after is strict, so exactly midnight at the start of tomorrow still counts as today; the
        // same holds for every boundary below.
        if (target.after(nextDay)) {
            visitor.visitFuture(dateToConvert);
            return;
        }

        // The day of next day is now set to today, so this is today at zero.
        nextDay.add(Calendar.DAY_OF_MONTH, -1);

        if (target.after(nextDay)) {
            visitor.visitToday(dateToConvert);
            return;
        }

        // The day of next day is now set to yesterday at zero.
        nextDay.add(Calendar.DAY_OF_MONTH, -1);

        if (target.after(nextDay)) {
            visitor.visitYesterday(dateToConvert);
            return;
        }

        // The day of next day is now set to six days before today
        nextDay.add(Calendar.DAY_OF_MONTH, -5);
        if (target.after(nextDay)) {
            visitor.visitPastWeek(dateToConvert);
            return;
        }

        visitor.visitOlder(dateToConvert);

        return;
    }

    /**
     * Determine the elapsed interval in terms of seconds, minutes, hours,
     * weeks, or years between two dates. For example, if the two dates differed
     * by 7 hours then an ElapsedTime of 7 HOURS is returned.
     * 
     * @param start The earlier of two dates.
     * @param end The latter of two dates.
     * @return An elapsedTime expressed in the appropriate frame of reference.
     */
    public static ElapsedTime getElapsedTime(Date start, Date end) {
        long intervalSeconds;
        ElapsedTime time;
        if ((start != null) && (end != null)) {
            // Integer division truncates toward zero; an end before start gives a negative value,
            // which is reported as SECONDS.
            intervalSeconds = ((end.getTime() - start.getTime()) / 1000);
            long minutes = intervalSeconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            long weeks = days / 7;
            // A year here is 52 weeks, 364 days; 400 days gives 1 YEAR.
            long years = weeks / 52;
            if (intervalSeconds < 60) {
                time = new ElapsedTime(ElapsedTime.Interval.SECONDS, intervalSeconds);
            } else if (minutes < 60) {
                time = new ElapsedTime(ElapsedTime.Interval.MINUTES, minutes);
            } else if (hours < 24) {
                time = new ElapsedTime(ElapsedTime.Interval.HOURS, hours);
            } else if (days < 7) {
                time = new ElapsedTime(ElapsedTime.Interval.DAYS, days);
            } else if (weeks < 52) {
                time = new ElapsedTime(ElapsedTime.Interval.WEEKS, weeks);
            } else {
                time = new ElapsedTime(ElapsedTime.Interval.YEARS, years);
            }
        } else {
            time = new ElapsedTime(ElapsedTime.Interval.UNDEFINED, -1);
        }
        return time;
    }

    /**
     * Normalize supplied time to midnight.
     * 
     * @param time The timestamp in question.
     * @return Midnight at the start of the supplied time.
     */
    private static Calendar normalizeToMidnight(Date time) {
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTime(time);
        // Clearing HOUR_OF_DAY alone is not enough; AM_PM and HOUR are cleared too so the 12-hour
        // fields do not put the time back.
        nextDay.clear(Calendar.HOUR_OF_DAY);
        nextDay.clear(Calendar.AM_PM);
        nextDay.clear(Calendar.HOUR);
        nextDay.clear(Calendar.MINUTE);
        nextDay.clear(Calendar.SECOND);
        nextDay.clear(Calendar.MILLISECOND);
        return nextDay;
    }

    /**
     * @param dateString An ISO8601-formatted date.
     * @return Date parsed from <code>dateString</code>, or null if it is null or unparseable.
     */
    public static Date parseDate(String dateString) {
        Date date = null;
        if (dateString != null) {
            try {
                date = parseIso8601Date(dateString);
            } catch (ParseException ex) {
                // A parse failure is logged and gives null, as does null input.
                log.log(Level.WARNING, "Unable to convert string (" + dateString + ") to date.", ex);
            }
        }
        return date;
    }
}
