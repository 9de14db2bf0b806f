/*
 * Checks, under an en-US Robolectric configuration, the app metadata helpers, the age texts built
 * by Age, the relative and absolute time texts of TimeCalculator and the process-name lookup. Each
 * test calls static helpers directly with the shared application context and compares exact
 * strings, so the expected texts act as a specification of formatting and rounding.
 */
package com.ixravio.ion.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ixravio.ion.datamodel.Age;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.TimeCalculator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * App metadata and the date and age texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class SettingsAndTextsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void appUtilsDescribeTheAppAndFormatFields() {
        assertEquals("Security", AppUtils.getAppName(context));
        assertEquals("1.0", AppUtils.getAppVersionString(context));
        assertEquals(1, AppUtils.getVersionCode(context));
        // A blank value falls back to the "--" placeholder, while HTML markup is rendered so only
        // the text "bold" remains.
        assertEquals("--", AppUtils.defaultField(context, "  ").toString());
        assertEquals("bold", AppUtils.defaultField(context, "<b>bold</b>").toString());
        // Surrounding spaces are trimmed before the HTML is handled, and empty input yields null
        // rather than an empty text.
        assertEquals("<i></i>", AppUtils.formatTextFromHTML(" <i></i> ").toString());
        assertNull(AppUtils.formatTextFromHTML(""));
    }

    @Test
    public void ageTextsPickTheirUnits() {
        // Every age ends at the same fixed instant, so the expected texts do not depend on the
        // real clock.
        DateTime end = new DateTime(2026, 6, 15, 12, 0, DateTimeZone.UTC);
        assertEquals("5 years", new Age(new DateTime(2021, 1, 1, 0, 0, DateTimeZone.UTC), end)
                .buildAgeString(context, false, Age.BirthPrecision.FULL));
        // Three months from 2026-02-28 reach 2026-05-28, and the remaining 18 days give two full
        // weeks; the four leftover days are not shown.
        assertEquals("3M 2W", new Age(new DateTime(2026, 2, 28, 0, 0, DateTimeZone.UTC), end)
                .buildAgeString(context, false, Age.BirthPrecision.FULL));
        // 2026-05-06 to 2026-06-15 is 40 days, printed as five weeks and five days.
        assertEquals("5W 5D", new Age(new DateTime(2026, 5, 6, 0, 0, DateTimeZone.UTC), end)
                .buildAgeString(context, false, Age.BirthPrecision.FULL));
        // Three hours pass from 09:00 to 12:00, and passing true wraps the number in bold tags.
        assertEquals("<b>3</b> hours", new Age(new DateTime(2026, 6, 15, 9, 0, DateTimeZone.UTC), end)
                .buildAgeString(context, true, Age.BirthPrecision.FULL));
        // Month precision gives 14, the count of calendar months from April 2025 to June 2026, one
        // more than the 13 full months elapsed.
        assertEquals("~14 months", new Age(new DateTime(2025, 4, 20, 0, 0, DateTimeZone.UTC), Age.BirthPrecision.MONTH, end)
                .buildAgeString(context, false, Age.BirthPrecision.MONTH));
        // With year precision a birth in March of the same year reads as zero years.
        assertEquals("~0 years", new Age(new DateTime(2026, 3, 1, 0, 0, DateTimeZone.UTC), Age.BirthPrecision.YEAR, end)
                .buildAgeString(context, false, Age.BirthPrecision.YEAR));
        assertEquals("--", new Age().buildAgeString(context, false, Age.BirthPrecision.FULL));
    }

    @Test
    public void timeTextsDescribeThePast() throws Exception {
        // Relative texts are measured from the real clock, so the inputs are offsets from now.
        DateTime now = DateTime.now();
        // One minute past three days still reads as three days, while 26 hours stays in hours
        // instead of becoming a day.
        assertEquals("3 days ago", TimeCalculator.getTimeAgo(context, now.minusDays(3).minusMinutes(1)));
        assertEquals("26 hours ago", TimeCalculator.getTimeAgo(context, now.minusHours(26)));
        assertEquals("", TimeCalculator.getTimeAgo(context, (DateTime) null));
        // The word "Yesterday" is followed by the same text getTimeString produces, so both must
        // agree on format.
        assertEquals("Yesterday " + TimeCalculator.getTimeString(context, now.minusDays(1), false),
                TimeCalculator.getTodayYesterdayDateTimeString(context, now.minusDays(1), false));
        DateTime noon = new DateTime(2026, 1, 10, 14, 30, DateTimeZone.UTC);
        // 14:30 floors to the whole hour and prints as "2 PM", which relies on the device zone
        // being UTC.
        assertEquals("2 PM", TimeCalculator.getDateTimeHourFloor(context, noon));
        assertEquals("2026", TimeCalculator.getDateString(context, noon, 3, false));
        // In the check after this one, 05:30 UTC is 01:30 in New York at UTC−4, the first pass
        // through the repeated hour, and the true flag appends the zone abbreviation.
        assertEquals("1/10/26 2:30 PM", TimeCalculator.getDateTimeString(context, noon, "UTC", false));
        // the hour that repeats when New York leaves daylight saving time, on a device in UTC
        assertEquals("1:30 AM EDT", TimeCalculator.getTimeString(context, new DateTime(2026, 11, 1, 5, 30, DateTimeZone.UTC),
                "America/New_York", true));
        // fail() is reached only if the malformed text parses without throwing.
        try {
            TimeCalculator.parseDateTime("not a date");
            fail();
        } catch (TimeCalculator.DateTimeException expected) {
            // bad text is an exception, blank text is no date
        }
        assertNull(TimeCalculator.parseDateTime(" "));
    }

    @Test
    public void processUtilFindsTheMainProcess() {
        // In the main process the process name equals the package name.
        assertEquals(context.getPackageName(), ProcessUtil.getProcessName(context));
        assertFalse(ProcessUtil.isRemote(context));
    }
}
