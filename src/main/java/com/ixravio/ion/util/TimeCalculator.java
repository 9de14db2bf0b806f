package com.ixravio.ion.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.ixravio.ion.common.R;
import com.ixravio.ion.log.Logger;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Class used to format date times for display, either as the time passed
 * since then or as date and/or time strings.
 *
 */
public final class TimeCalculator {

    private static final String TAG = TimeCalculator.class.getSimpleName();

    /** Date format to be used for generating the string for years only. */
    private static final String smDateFormat_YearOnly = "yyyy";

    private TimeCalculator() {
        // Don't construct
    }

    /**
     * Gets the time ago based on the date time passed in
     *
     * @param context
     * @param dateTime
     *            The date time
     * @return The string used to display in the date taken field
     */
    public static String getTimeAgo(final Context context, final DateTime dateTime) {
        if (dateTime == null) {
            return "";
        }

        // "Now" is taken in UTC; the period is computed between instants, so the zone of the input
        // does not shift the result.
        final DateTime currentDateTime = new DateTime(DateTimeZone.UTC);
        // Create a period between now and the passed in time
        final Period period = new Period(dateTime, currentDateTime);

        // Tiers are checked from largest unit down and the first nonzero one wins. A single unit
        // is shown in the next smaller unit instead, e.g. 1 year 3 months is shown as 15 months.
        if (period.getYears() > 0) {
            if (period.getYears() > 1) {
                // Multiple years ago
                return context.getString(R.string.timeagoformat, period.getYears(),
                        context.getString(R.string.years));
            }
            // Approximately a year ago
            return context.getString(R.string.timeagoformat,
                    Months.monthsBetween(dateTime, currentDateTime).getMonths(),
                    context.getString(R.string.months));
        }
        if (period.getMonths() > 0) {
            if (period.getMonths() > 1) {
                // Multiple months ago
                return context.getString(R.string.timeagoformat, period.getMonths(),
                        context.getString(R.string.months));
            }
            // Approximately a month ago
            return context.getString(R.string.timeagoformat,
                    Weeks.weeksBetween(dateTime, currentDateTime).getWeeks(),
                    context.getString(R.string.weeks));
        }
        if (period.getWeeks() > 0) {
            if (period.getWeeks() > 1) {
                // Multiple weeks ago
                return context.getString(R.string.timeagoformat, period.getWeeks(),
                        context.getString(R.string.weeks));
            }
            // Approximately a week ago
            return context.getString(R.string.timeagoformat,
                    Days.daysBetween(dateTime, currentDateTime).getDays(), context.getString(R.string.days));
        }
        if (period.getDays() > 0) {
            if (period.getDays() > 1) {
                // Multiple days ago
                return context.getString(R.string.timeagoformat, period.getDays(),
                        context.getString(R.string.days));
            }
            // Approximately a day ago
            return context.getString(R.string.timeagoformat,
                    Hours.hoursBetween(dateTime, currentDateTime).getHours(),
                    context.getString(R.string.hours));
        }
        if (period.getHours() > 0) {
            if (period.getHours() > 1) {
                // Multiple hours ago
                return context.getString(R.string.timeagoformat, period.getHours(),
                        context.getString(R.string.hours));
            }
            // Approximately an hour ago
            return context.getString(R.string.timeagoformat,
                    Minutes.minutesBetween(dateTime, currentDateTime).getMinutes(),
                    context.getString(R.string.minutes));
        }
        if (period.getMinutes() > 0) {
            if (period.getMinutes() > 1) {
                // Multiple minutes ago
                return context.getString(R.string.timeagoformat, period.getMinutes(),
                        context.getString(R.string.minutes));
            }
            // Approximately a minute ago
            return context.getString(R.string.timeagoformat,
                    Seconds.secondsBetween(dateTime, currentDateTime).getSeconds(),
                    context.getString(R.string.seconds));
        }
        // A future dateTime gives a negative period, fails every test, and falls through to the
        // default string.
        if (period.getSeconds() > 0) {
            if (period.getSeconds() > 1) {
                // Multiple seconds ago
                return context.getString(R.string.timeagoformat, period.getSeconds(),
                        context.getString(R.string.seconds));
            }
            // Approximately a second ago
            return context.getString(R.string.timeagoformat, period.getSeconds(),
                    context.getString(R.string.second));
        }
        // if all else fails shouldn't ever happen
        return context.getString(R.string.value_default);
    }

    /**
     * Gets the time ago based on the date time string passed in
     *
     * @param context
     * @param allscriptsDateTime
     *            The date time string
     * @return The string used to display in the date taken field
     */
    public static String getTimeAgo(final Context context, final String allscriptsDateTime)
            throws DateTimeException {
        // Null or blank input returns null from the parser, which maps to ""; unparseable text
        // throws DateTimeException rather than returning "".
        final DateTime dateTime = parseDateTime(allscriptsDateTime);
        if (allscriptsDateTime == null || dateTime == null) {
            return "";
        }
        return getTimeAgo(context, dateTime);
    }

    /**
     * Gets String representing the time to be displayed, based on the date.
     *
     * @param context
     * @param dateTime
     *            The dateTime object to convert to time or date
     * @param displayTimeZone
     *          indicates if the time zone should be appended
     * @return The string used to represent the date and/or time
     */
    public static String getTodayYesterdayDateTimeString(final Context context, final DateTime dateTime, final boolean displayTimeZone) {
        if (dateTime == null) {
            return "";
        }

        final DateTime now = DateTime.now();
        // The day comparison is done in the device's default zone, so "today" means the local
        // calendar day, not the day in the input's own zone.
        final DateTime dateToCompare = dateTime.withZone(now.getZone());

        // The date-only comparator ignores time of day, so any instant on the same local date
        // matches.
        if (DateTimeComparator.getDateOnlyInstance().compare(dateToCompare, now) == 0) {
            // We want to display 'Today' at the beginning of the string to
            // indicate today
            return context.getString(R.string.today_yesterday_datetime,
                    context.getString(R.string.today), getTimeString(context,
                            dateTime, displayTimeZone));

        } else if (DateTimeComparator.getDateOnlyInstance().compare(dateToCompare, now.minusDays(1))
                == 0) {
            // We want to display 'Yesterday'
            return context.getString(R.string.today_yesterday_datetime,
                    context.getString(R.string.yesterday), getTimeString(context,
                            dateTime, displayTimeZone));
        } else if (DateTimeComparator.getDateOnlyInstance().compare(dateToCompare, now.plusDays(1))
                == 0) {
            // We want to display 'Tomorrow'
            return context.getString(R.string.today_yesterday_datetime,
                    context.getString(R.string.tomorrow), getTimeString(context,
                            dateTime, displayTimeZone));
        } else {
            // This is neither 'Today', 'Yesterday, or 'Tomorrow'
            return getDateTimeString(context, dateTime, displayTimeZone);
        }
    }

    /**
     * Gets String representing the time to be displayed, based on the date.
     *
     * @param context
     * @param dateTime
     *            The date time string to convert to time or date
     * @param displayTimeZone
     *          indicates if the time zone should be appended
     * @return The string used to represent the date and/or time
     */
    public static String getTodayYesterdayDateTimeString(final Context context,
                                                         final String dateTime, final boolean displayTimeZone)
            throws DateTimeException {
        final DateTime dateTimeRepresentation = parseDateTime(dateTime);
        if (dateTime == null || dateTimeRepresentation == null) {
            return "";
        }
        return getTodayYesterdayDateTimeString(context, dateTimeRepresentation, displayTimeZone);
    }

    /**
     * Gets a date string based on the passed in format string to represent the
     * date from dateTime
     *
     * @param context
     * @param dateTime
     *            The dateTime object to convert to a date string
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTime
     */
    public static String getDateString(final Context context, final DateTime dateTime, final boolean displayTimeZone) {
        // Style 1 keeps the locale's full date pattern; 2 drops the day and 3 gives the year only
        // (see getDateFormat).
        return getDateString(context, dateTime, 1, displayTimeZone);
    }

    /**
     * Gets a date string based on the passed in format string to represent the
     * date from dateTime
     *
     * @param context
     * @param dateTime
     *            The dateTime object to convert to a date string
     *
     * @param displayTimeZone
     *          indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTime
     */
    public static String getDateString(final Context context, final DateTime dateTime, final String targetTimeZoneId, final boolean displayTimeZone) {
        return getDateString(context, dateTime, targetTimeZoneId, 1, displayTimeZone);
    }

    /**
     * Gets a date string based on the passed in format string to represent the
     * date from allscriptsDateTime
     *
     * @param context
     * @param allscriptsDateTime
     *            The dateTime string to convert to a date portion of the string
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTimeString
     * @throws DateTimeException
     */
    public static String getDateString(final Context context, final String allscriptsDateTime, final boolean displayTimeZone) throws DateTimeException {
        return getDateString(context, allscriptsDateTime, 1, displayTimeZone);
    }

    /**
     * Gets a date string based on the passed in format string to represent the
     * date from allscriptsDateTime
     *
     * @param context
     * @param allscriptsDateTime
     *            The dateTime string to convert to a date portion of the string
     *
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTimeString
     * @throws DateTimeException
     */
    public static String getDateString(final Context context, final String allscriptsDateTime,
                                       final String targetTimeZoneId, final boolean displayTimeZone) throws DateTimeException {
        return getDateString(context, allscriptsDateTime, targetTimeZoneId, 1, displayTimeZone);
    }

    /**
     * Gets a date string based on the passed in format style to represent the
     * date from dateTime
     *
     * @param context
     * @param dateTime
     *            The dateTime object to convert to a date portion of the string
     * @param formatStyle
     *            The style of the date format (input value should be a member of
     *            DateFormatStyle)
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTimeString
     */
    public static String getDateString(final Context context, final DateTime dateTime,
                                       final int formatStyle, final boolean displayTimeZone) {
        return getDateString(context, dateTime, null, formatStyle, displayTimeZone);
    }

    /**
     * Gets a date string based on the passed in string to represent the date from
     * allscriptsDateTime
     *
     * @param context
     * @param allscriptsDateTime
     *            The string to convert to a date portion of the string
     * @param formatStyle
     *            The style of the date format (input value should be a member of
     *            DateFormatStyle)
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTimeString
     * @throws DateTimeException
     */
    public static String getDateString(final Context context, final String allscriptsDateTime,
                                       final int formatStyle, final boolean displayTimeZone) throws DateTimeException {
        return getDateString(context, allscriptsDateTime, null, formatStyle, displayTimeZone);
    }

    /**
     * Gets a date string based on the passed in format style to represent the
     * date from dateTime
     *
     * @param context
     * @param dateTime
     *            The dateTime object to convert to a date portion of the string
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param formatStyle
     *            The style of the date format (input value should be a member of
     *            DateFormatStyle)
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTimeString
     */
    public static String getDateString(final Context context, final DateTime dateTime,
                                       final String targetTimeZoneId, int formatStyle, final boolean displayTimeZone) {
        // false marks this as a date, so the ambiguous-hour suffix is never added to dates.
        return formatDateTimeString(context, getDateFormat(context, formatStyle), dateTime, targetTimeZoneId, false, displayTimeZone);
    }

    /**
     * Gets a date string based on the passed in format style to represent the
     * date from allscriptsDateTime
     *
     * @param context
     * @param allscriptsDateTime
     *            The dateTime string to convert to a date portion of the string
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param formatStyle
     *            The style of the date format (input value should be a member of
     *            DateFormatStyle)
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTimeString
     * @throws DateTimeException
     */
    public static String getDateString(final Context context, final String allscriptsDateTime,
                                       final String targetTimeZoneId, int formatStyle, final boolean displayTimeZone)
                                            throws DateTimeException {
        return formatDateTimeString(context, getDateFormat(context, formatStyle), allscriptsDateTime,
                targetTimeZoneId, false, displayTimeZone);
    }

    /**
     * Return the date format string to be used based on the style
     *
     * @param context
     * @param formatStyle
     *            The style of the date format (input value should be a member of
     *            DateFormatStyle)
     * @return Return the date format string to be used
     */
    private static String getDateFormat(final Context context, final int formatStyle) {
        String dateFormat;

        final java.text.DateFormat displayDateFormat = android.text.format.DateFormat
                .getDateFormat(context);

        // Assumes the platform returns a SimpleDateFormat; anything else throws
        // ClassCastException.
        dateFormat = ((SimpleDateFormat) displayDateFormat).toLocalizedPattern();

        // Trim the day if it is not required
        if (formatStyle == 2) {
            // We need to remove the day from the locale's pattern
            int startIndex = dateFormat.lastIndexOf("d");
            final StringBuilder sb = new StringBuilder(dateFormat);
            // Delete the d, then also delete the separator before it
            while (startIndex >= 0) {
                // Stops at the first character that is not a 'd': a separator, or a 'y' or 'm'
                // that the check below keeps.
                if (sb.charAt(startIndex) == 'd') {
                    sb.deleteCharAt(startIndex);
                    startIndex--;
                } else {
                    break;
                }
            }

            // Clamped to 0 so the separator check below stays in range when the day led the
            // pattern.
            if (startIndex < 0) {
                startIndex = 0;
            }

            // The start index should now be a separator so delete it
            if (!(sb.charAt(startIndex) == 'y' || sb.charAt(startIndex) == 'm')) {
                sb.deleteCharAt(startIndex);
            }

            dateFormat = sb.toString();
        } else if (formatStyle == 3) {
            // Any style other than 2 or 3 keeps the locale pattern unchanged.
            dateFormat = smDateFormat_YearOnly;
        }

        return dateFormat;
    }

    /**
     * Get a time string from the allscriptsDateTime based on whether the local
     * is in 24hr format
     *
     * @param context
     * @param allscriptsDateTime
     *            The string to convert to a time portion of the string
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used for the time displayed
     * @throws DateTimeException
     */
    public static String getTimeString(final Context context, final String allscriptsDateTime, final boolean displayTimeZone)
            throws DateTimeException {
        return getTimeString(context, allscriptsDateTime, null, displayTimeZone);
    }

    /**
     * Get a time string from the dateTime based on whether the local is in 24hr
     * format
     *
     * @param context
     * @param dateTime
     *            The dateTime object to convert to a time portion of the string
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used to represent the time portion of dateTimeString
     */
    public static String getTimeString(final Context context, final DateTime dateTime, final boolean displayTimeZone) {
        return getTimeString(context, dateTime, null, displayTimeZone);
    }

    /**
     * Get a time string from the allscriptsDateTime based on whether the local
     * is in 24hr format
     *
     * @param context
     * @param allscriptsDateTime
     *            The string to convert to a time portion of the string
     *
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string used for the time displayed
     * @throws DateTimeException
     */
    public static String getTimeString(final Context context, final String allscriptsDateTime,
                                       final String targetTimeZoneId, final boolean displayTimeZone) throws DateTimeException {
        // Use a different time format string depending on if the user has
        // 24hour time format enabled
        final String timeFormatString = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm"
                : "h:mm a";

        return formatDateTimeString(context, timeFormatString, allscriptsDateTime,
                targetTimeZoneId, true, displayTimeZone);
    }

    /**
     * Get a time string from the dateTime based on whether the local is in 24hr
     * format
     *
     * @param context
     * @param dateTime
     *            The dateTime object to convert to a time portion of the string
     *
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     *
     * @return The string used to represent the time portion of dateTimeString
     */
    public static String getTimeString(final Context context, final DateTime dateTime,
                                       final String targetTimeZoneId, final boolean displayTimeZone) {
        // Use a different time format string depending on if the user has
        // 24hour time format enabled
        final String timeFormatString = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm"
                : "h:mm a";

        return formatDateTimeString(context, timeFormatString, dateTime, targetTimeZoneId, true, displayTimeZone);
    }

    /**
     * Takes in a dateTime string and a format string to return a formatted date
     * time string, the time zone is in local time zone
     *
     * @param context
     * @param formatString
     *            The format string to be used to format to the date time
     * @param dateTimeString
     *            The date time string to be formatted
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param isTime
     *            True if we should care about ambiguous hours, else false
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     *
     * @return The formatted date time string
     * @throws DateTimeException
     */
    private static String formatDateTimeString(final Context context, final String formatString,
                                               final String dateTimeString, final String targetTimeZoneId, final boolean isTime, final boolean displayTimeZone)
                                                    throws DateTimeException {
        // Convert the date time string to a dateTime object
        final DateTime dateTime = TimeCalculator
                .parseDateTime(dateTimeString);
        // The parse happens before this check, so bad text still throws; only null, blank or a
        // null parse result give "".
        if (dateTimeString == null || dateTimeString.trim().isEmpty() || dateTime == null) {
            return "";
        }

        return formatDateTimeString(context, formatString, dateTime, targetTimeZoneId, isTime, displayTimeZone);
    }

    /**
     * Takes in a dateTime string and a format string to return a formatted date
     * time string, the time zone is in local time zone
     *
     * @param context
     * @param formatString
     *            The format string to be used to format to the date time
     * @param dateTime
     *            The date time object to be formatted
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param isTime
     *            True if we should care about ambiguous hours, else false
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     *
     * @return The formatted date time string
     */
    private static String formatDateTimeString(final Context context, final String formatString,
                                               final DateTime dateTime, final String targetTimeZoneId, final boolean isTime, final boolean displayTimeZone) {
        if (dateTime == null) {
            return "";
        }

        // Construct the formatter using the format string and set the time zone
        final DateTimeFormatter formatter;
        // An invalid non-blank zone id makes DateTimeZone.forID throw IllegalArgumentException.
        if (targetTimeZoneId != null && !targetTimeZoneId.trim().isEmpty()) {
            formatter = DateTimeFormat.forPattern(formatString).withZone(
                    DateTimeZone.forID(targetTimeZoneId));
        } else {
            // Get the local time zone
            final DateTimeZone localTimeZone = DateTimeZone.getDefault();
            formatter = DateTimeFormat.forPattern(formatString).withZone(localTimeZone);
        }

        // If this is for a time and this is an ambiguous hour in the zone it is printed in then
        // display the time zone
        final DateTime zoned = dateTime.withZone(formatter.getZone());
        if (isTime && isAmbiguousTime(zoned)) {
            if(displayTimeZone) {
                return context.getString(
                        R.string.ambiguous_hour_timezone,
                        formatter.print(dateTime),
                        zoned.getZone().getShortName(
                                dateTime.getMillis(),
                                context.getResources().getConfiguration().locale));
            } else {
                return context.getString(
                        R.string.ambiguous_hour_indicator,
                        formatter.print(dateTime));
            }
        } else {
            return formatter.print(dateTime);
        }

    }

    /**
     * Returns whether or not the supplied {@link DateTime} has an ambiguous time
     * based on a daylight savings time change.
     *
     * @param dateTime
     *            The {@link DateTime} to check, must not be {@code null}
     *
     * @return Whether or not the supplied {@link DateTime} is has an ambiguous
     *         time based on a daylight savings time change. Returns
     *         {@code false} if it is not or if it is invalid
     */
    public static boolean isAmbiguousTime(final DateTime dateTime) {
        // Null throws ValidateException instead of returning false.
        Validate.notNull(dateTime, "dateTime");

        final DateTimeZone timeZone = dateTime.getZone();
        final long instant = dateTime.getMillis();
        // Look for a transition starting one hour before the instant
        final long nextTransition = timeZone.nextTransition(instant - DateUtils.HOUR_IN_MILLIS);
        // The offsets are read one second before the transition, so they reflect the period before
        // the change.
        final long nextTransitionBeforeInstant = nextTransition - 1000;
        final long offsetMillis = timeZone.getOffset(nextTransitionBeforeInstant);
        final long standardOffsetMillis = timeZone.getStandardOffset(nextTransitionBeforeInstant);

        // When that period is daylight time, this is the shift, e.g. 1 hour. The window is then
        // the transition ±1 hour; a standard-time period gives 0 and an empty window.
        final long offset = Math.abs(standardOffsetMillis - offsetMillis);
        return nextTransition - offset <= instant && instant < nextTransition + offset;
    }

    /**
     * Get a string representing the date and time based on a date time
     * string
     *
     * @param context
     * @param allscriptsDateTime
     *            The date time string to be formatted
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string representing the formatted date and time
     * @throws DateTimeException
     */
    public static String getDateTimeString(final Context context, final String allscriptsDateTime, final boolean displayTimeZone)
            throws DateTimeException {
        return getDateTimeString(context, allscriptsDateTime, null, displayTimeZone);
    }

    /**
     * Get a string representing the date and time based on a date time
     * object
     *
     * @param context
     * @param dateTime
     *            The date time object to be formatted
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string representing the formatted date and time
     */
    public static String getDateTimeString(final Context context, final DateTime dateTime, final boolean displayTimeZone) {
        return getDateTimeString(context, dateTime, null, displayTimeZone);
    }

    /**
     * Get a string representing the date and time based on a date time
     * string
     *
     * @param context
     * @param allscriptsDateTime
     *            The date time string to be formatted
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string representing the formatted date and time
     * @throws DateTimeException
     */
    public static String getDateTimeString(final Context context, final String allscriptsDateTime,
                                           final String targetTimeZoneId, final boolean displayTimeZone) throws DateTimeException {
        // If either part is empty, the trim removes the leftover separator spacing.
        return context.getString(R.string.datetimeformat, getDateString(context, allscriptsDateTime,
                targetTimeZoneId, displayTimeZone), getTimeString(context, allscriptsDateTime,
                targetTimeZoneId, displayTimeZone)).trim();
    }

    /**
     * Get a string representing the date and time based on a date time
     * object
     *
     * @param context
     * @param dateTime
     *            The date time object to be formatted
     *
     * @param targetTimeZoneId
     *            The id of the time zone the time should be in local to the
     *            current locale if this is null or empty
     * @param displayTimeZone
     *            indicates if the time zone should be appended
     * @return The string representing the formatted date and time
     */
    public static String getDateTimeString(final Context context, final DateTime dateTime,
                                           final String targetTimeZoneId, final boolean displayTimeZone) {
        return context.getString(R.string.datetimeformat,
                getDateString(context, dateTime, targetTimeZoneId, displayTimeZone),
                getTimeString(context, dateTime, targetTimeZoneId, displayTimeZone)).trim();
    }

    /**
     * Parses a full ISO-8601 date-time, including time zone.
     *
     * @param dateTime
     *            String to convert to date time
     * @return A valid DateTime object or null
     * @throws DateTimeException
     */
    public static DateTime parseDateTime(final String dateTime) throws DateTimeException {
        if (dateTime == null || dateTime.trim().isEmpty()) {
            Logger.e(TAG, "Datetime is null or empty");
            return null;
        }
        try {
            // The parser accepts ISO-8601 with an optional time and offset; the result is in the
            // parsed offset or the default zone.
            return ISODateTimeFormat.dateTimeParser().parseDateTime(dateTime);
        } catch (final Exception ex) {
            Logger.e(TAG, "Fail to parse date time", ex);
            // Any parse failure is rethrown as the checked DateTimeException with the original
            // cause kept.
            throw new DateTimeException(ex);
        }
    }

    public static String getDateTimeHourFloor(final Context context, final String allscriptsDateTime)
            throws DateTimeException {
        final DateTime dateTime = TimeCalculator.parseDateTime(allscriptsDateTime);
        if (allscriptsDateTime == null || dateTime == null) {
            return "";
        }
        return getDateTimeHourFloor(context, dateTime);
    }

    public static String getDateTimeHourFloor(final Context context, final DateTime dateTime) {
        if (dateTime == null) {
            return "";
        }

        // The hour is read in the dateTime's own zone, not converted to the device zone.
        final int hour = dateTime.hourOfDay().get();
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            return context.getString(R.string.time_section_24hour, hour);
        } else {
            final DateTimeFormatter formatter = DateTimeFormat.forPattern("a");
            return context.getString(R.string.time_section_12hour,
                    hour > 12 ? hour - 12 : hour == 0 ? 12 : hour, formatter.print(dateTime));
        }
    }

    /**
     * Exception class to be thrown when there is an error parsing a date time
     * in this class.
     *
     */
    public static class DateTimeException extends Exception {

        public DateTimeException(String detailMessage) {
            super(detailMessage);
        }

        public DateTimeException(Throwable throwable) {
            super(throwable);
        }

        public DateTimeException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

    }
}
