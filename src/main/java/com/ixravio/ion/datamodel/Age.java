package com.ixravio.ion.datamodel;

import android.content.Context;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.common.R;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

/**
 * Data model for age information, with basic calculation of age based on a birth date.
 */
public class Age implements Serializable {
    /**
     * The serial version
     */
    private static final long serialVersionUID = 6827138768638899797L;

    /**
     * Enumeration to use as a flag when creating a {@link Age} object if a birth date has lesser precision than a full date. Effects {@link #buildAgeString(Context, boolean, BirthPrecision)}
     */
    public enum BirthPrecision {
        /**
         * Use when birth date is only known to the year.
         */
        YEAR,
        /**
         * Use when birth date is only known to the month.
         */
        MONTH,
        /**
         * Use when birth date is only known to the day.
         */
        DAY,
        /**
         * Use when birth date is known to the fullest degree.
         */
        FULL
    }

    /**
     * Only the units chosen by the constructor are nonzero. buildAgeString renders every nonzero
     * field and skips the zeros.
     */
    public Long year = 0L;
    public Long month = 0L;
    public Long week = 0L;
    public Long day = 0L;
    public Long hour = 0L;
    public Long minute = 0L;

    /**
     * Calculates the age of the patient based on a birth date and the specified {@link BirthPrecision}. This will calculate the age to the extent possible using the precision flag which is helpful when birth date is incomplete.
     *
     * @param birthDate          The birth date.
     * @param birthDatePrecision The desired birth date precision.
     * @param endRange           The range of time to restrict age calculation.
     */
    public Age(DateTime birthDate, BirthPrecision birthDatePrecision, DateTime endRange) {
        // A null birth date leaves every field at 0, so buildAgeString falls through to its
        // empty-value handling. A null endRange is not handled here.
        if (birthDate != null) {
            int daysSpan = Days.daysBetween(birthDate, endRange).getDays();
            // Covers births less than one whole day before endRange, including births after
            // endRange, where the counts come out zero or negative.
            if (daysSpan < 1) {
                // If less than one day, display age in minutes or hours.
                if (birthDatePrecision == null || birthDatePrecision == BirthPrecision.DAY) {
                    this.day = 0L;
                } else {
                    long hours = Hours.hoursBetween(birthDate, endRange).getHours();
                    if (hours > 0) {
                        this.hour = hours;
                    } else {
                        this.minute = (long) Minutes.minutesBetween(birthDate, endRange).getMinutes();
                    }
                }
            } else {
                // YEAR precision reports whole years only. A birth within the current year yields
                // 0 and falls back to the zero text.
                if (birthDatePrecision == BirthPrecision.YEAR) {
                    //Normalize to January 1st 12 a.m.
                    DateTime adjustedBirthDate = new DateTime(birthDate.getYear(), 1, 1, 0, 0, 0, 0);

                    this.year = (long) Years.yearsBetween(adjustedBirthDate, endRange).getYears();
                } else if (birthDatePrecision == BirthPrecision.MONTH) {
                    //Normalize to 1st day of the birth month.
                    DateTime adjustedBirthDate = new DateTime(birthDate.getYear(), birthDate.getMonthOfYear(), 1, 0, 0, 0, 0);

                    long years = Years.yearsBetween(adjustedBirthDate, endRange).getYears();
                    if (years >= 2) {
                        this.year = years;
                    } else {
                        long months = Months.monthsBetween(adjustedBirthDate, endRange).getMonths();
                        // Under two years, the age is shown in months. For example, a birth in
                        // March of last year measured in May of this year gives 14 months. The
                        // remaining branch is reached only when years is negative.
                        if (years == 1 || years == 0) {
                            this.month = months;
                        } else {
                            normalizeBirthDateToBirthDate(birthDate, endRange);
                        }
                    }
                } else {
                    normalizeBirthDateToBirthDate(birthDate, endRange);
                }
            }
        }
    }

    /**
     * Normalize birth date to the normalized birth date and compute difference
     *
     * @param birthDate The birth date.
     * @param endRange The range of time to restrict age calculation.
     */
    private void normalizeBirthDateToBirthDate(DateTime birthDate, DateTime endRange) {
        //Normalize to midnight of the birth day.
        DateTime adjustedBirthDate = new DateTime(birthDate.getYear(), birthDate.getMonthOfYear(), birthDate.getDayOfMonth(), 0, 0, 0, 0);

        long years = Years.yearsBetween(adjustedBirthDate, endRange).getYears();
        // Ages of two years or more show years only. One year shows total months, for example 18.
        // Two to eleven months show months plus leftover weeks.
        if (years >= 2) {
            this.year = years;
        } else {
            long months = Months.monthsBetween(adjustedBirthDate, endRange).getMonths();
            if (years == 1) {
                this.month = months;
            } else if (months >= 2) {
                this.month = months;
                // Weeks are counted from the birth date plus whole months. For example, 3 months
                // and 16 days gives 3 months and 2 weeks.
                this.week = (long) Weeks.weeksBetween(adjustedBirthDate.plusMonths((int)months), endRange).getWeeks();
            } else {
                long days = Days.daysBetween(adjustedBirthDate, endRange).getDays();
                // For 29 days up to the second month, the age is shown as weeks plus leftover
                // days. For example, 40 days gives 5 weeks and 5 days.
                if (days >= 29) {
                    this.week = (long) Weeks.weeksBetween(adjustedBirthDate, endRange).getWeeks();
                    this.day = (long) Days.daysBetween(adjustedBirthDate.plusWeeks(this.week.intValue()), endRange).getDays();
                } else {
                    // With zero days every field stays 0, and the caller's empty-string handling
                    // takes over.
                    if (days > 0) {
                        this.day = days;
                    }
                }
            }
        }
    }

    /**
     * Calculates the age of the patient in years, months, weeks, days, hours or minutes. This will calculate
     * the age to the exact time if the birth date and time is provided, otherwise it will calculate the age to the
     * fullest extent possible within minutes, if possible.
     *
     * @param birthDate The birth date.
     * @param endRange The range of time to restrict age calculation.
     */
    public Age(DateTime birthDate, DateTime endRange) {
        if (birthDate != null) {
            int daysSpan = Days.daysBetween(birthDate, endRange).getDays();
            if (daysSpan < 1) {
                // If less than one day, display age in minutes or hours.
                long hours = Hours.hoursBetween(birthDate, endRange).getHours();
                if (hours > 0) {
                    this.hour = hours;
                } else {
                    this.minute = (long) Minutes.minutesBetween(birthDate, endRange).getMinutes();
                }
            } else {
                normalizeBirthDateToBirthDate(birthDate, endRange);
            }
        }
    }

    public Age() {

    }

    /**
     * Generates an age string based on existing values within the instance of {@link Age}.
     * <p/>
     * This implementation considers if a birth date has lesser precision.
     *
     * @param context                The Android context the method is calling from. Used for resources.
     * @param boldNumbers            Whether or not the numbers in the output should be bolded for HTML display.
     * @param birthPrecisionSpecified The desired precision that should be applied when formatting the age. i.e. when the birth date is only known to the month, what or when is it desirable for the age to show months in the returned string.
     * @return Formatted age.
     * @throws IllegalArgumentException thrown if an unsupported value is supplied as part of birthPrecisionSpecified parameter.
     */
    public String buildAgeString(Context context, boolean boldNumbers, BirthPrecision birthPrecisionSpecified) throws IllegalArgumentException {

        String value = "";
        // Boxed so that the ternaries below can pass either this or a bolded String as a format
        // argument.
        Object zero = 0;
        String yearString = "";
        String monthString = "";
        String weekString = "";
        String dayString = "";
        String hourString = "";
        String minuteString = "";

        int num = 0;

        if (year != 0)
            num += 1;
        if (month != 0)
            num += 1;
        if (week != 0)
            num += 1;
        if (day != 0)
            num += 1;
        if (hour != 0)
            num += 1;
        if (minute != 0)
            num += 1;

        // Abbreviated units are used when more than one unit of time is shown.
        boolean abbreviateUnits = num >= 2;

        if (year != 0) {
            String numString = boldNumbers ? context.getString(R.string.bolds_forhtml, Long.toString(year)) : String.valueOf(year);
            if (abbreviateUnits) {
                yearString = context.getString(R.string.ageformat, numString, context.getString(R.string.years_abbreviation));
            } else if (year > 1) {
                yearString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.years));
            } else {
                yearString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.year));
            }
        }

        if (month != 0) {
            String numString = boldNumbers ? context.getString(R.string.bolds_forhtml, Long.toString(month)) : String.valueOf(month);
            if (abbreviateUnits) {
                monthString = context.getString(R.string.ageformat, numString, context.getString(R.string.months_abbreviation));
            } else if (month > 1) {
                monthString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.months));
            } else {
                monthString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.month));
            }
        }

        if (week != 0) {
            String numString = boldNumbers ? context.getString(R.string.bolds_forhtml, Long.toString(week)) : String.valueOf(week);
            if (abbreviateUnits) {
                weekString = context.getString(R.string.ageformat, numString,
                        context.getString(R.string.weeks_abbreviation));
            } else if (week > 1) {
                weekString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.weeks));
            } else {
                weekString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.week));
            }
        }

        if (day != 0) {
            String numString = boldNumbers ? context.getString(R.string.bolds_forhtml, Long.toString(day)) : String.valueOf(day);
            if (abbreviateUnits) {
                dayString = context.getString(R.string.ageformat, numString, context.getString(R.string.days_abbreviation));
            } else if (day > 1) {
                dayString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.days));
            } else {
                dayString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.day));
            }
        }

        if (hour != 0) {
            String numString = boldNumbers ? context.getString(R.string.bolds_forhtml,Long.toString(hour)) : String.valueOf(hour);
            if (abbreviateUnits) {
                hourString = context.getString(R.string.ageformat, numString, context.getString(R.string.hours_abbreviation));
            } else if (hour > 1) {
                hourString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.hours));
            } else {
                hourString = context.getString(R.string.ageformat_spaced, numString, context.getString(R.string.hour));
            }

        }

        if (minute != 0) {
            String numString = boldNumbers ? context.getString(R.string.bolds_forhtml, Long.toString(minute)) : String.valueOf(minute);
            if (abbreviateUnits) {
                if (minute > 1) {
                    minuteString = context.getString(R.string.ageformat,
                        				numString, context.getString(R.string.minutes_abbreviation));
                } else {
                    minuteString = context.getString(R.string.ageformat, numString,
                            context.getString(R.string.minute_abbreviation));
                }
            } else {
                if (minute > 1) {
                    minuteString = context.getString(R.string.ageformat_spaced, numString,
                            context.getString(R.string.minutes));
                } else {
                    minuteString = context.getString(R.string.ageformat_spaced, numString,
                            context.getString(R.string.minute));
                }
            }
        }

        // Empty unit strings still fill their slots, and the trim removes the resulting edge
        // spacing. All six values are always passed, in fixed order.
        value = context.getString(R.string.agedisplay, yearString,
                monthString, weekString, dayString, hourString, minuteString).trim();

        // Reached only when every unit is zero. With a null precision, the switch throws
        // NullPointerException rather than IllegalArgumentException.
        if (value.isEmpty()) {
            switch (birthPrecisionSpecified) {
                case YEAR:
                    value = context.getString(
                            R.string.ageformat_spaced,
                            boldNumbers ? context.getString(R.string.bolds_forhtml,
                                    Integer.toString(0)) : zero, context.getString(R.string.years));
                    break;
                case MONTH:
                    value = context.getString(
                            R.string.ageformat_spaced,
                            boldNumbers ? context.getString(R.string.bolds_forhtml,
                                    Integer.toString(0)) : zero, context.getString(R.string.months));
                    break;
                case DAY:
                    value = context.getString(
                            R.string.ageformat_spaced,
                            boldNumbers ? context.getString(R.string.bolds_forhtml,
                                    Integer.toString(0)) : zero, context.getString(R.string.days));
                    value = boldNumbers ? context.getString(R.string.agedisplay_approximate, value) :
                            context.getString(R.string.agedisplay_approximate_notbold, value);
                    // Returns here so that the DAY result is not wrapped as approximate a second
                    // time below.
                    return value;
                case FULL:
                    // With full precision, a zero age is shown as the default placeholder rather
                    // than "0".
                    return AppUtils.defaultField(context, null).toString();
                default:
                    throw new IllegalArgumentException(
                            "Birth date precision flag is set to an unsupported value.");
            }
        }

        // Month or year precision always marks the age as approximate, including the zero
        // fallbacks built above.
        if (birthPrecisionSpecified == BirthPrecision.MONTH || birthPrecisionSpecified == BirthPrecision.YEAR) {
            return boldNumbers ? context.getString(R.string.agedisplay_approximate, value) :
                    context.getString(R.string.agedisplay_approximate_notbold, value);
        }

        return value;
    }
}
