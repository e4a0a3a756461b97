package com.melvonix.android.framework.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    // ------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------

    // Create date from string formatted with pattern and supply timezone as parameter then parse it to date.
    // Return null if fail
    public static @Nullable
    Date dateFromString(@NonNull String str, @NonNull String pattern, @Nullable TimeZone timezone) {
        // Without a timezone the device default applies. The formatter also uses the default
        // locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        if (timezone != null) {
            simpleDateFormat.setTimeZone(timezone);
        }

        try {
            // parse() needs a match only at the start, so trailing text after a valid date is
            // ignored.
            return simpleDateFormat.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String stringFromDate(@NonNull Date date, @NonNull String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String stringFromDate(@NonNull Date date, @NonNull String pattern, @NonNull TimeZone timezone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(timezone);
        return simpleDateFormat.format(date);
    }

    /**
     * Return months from date1 to date2
     * i.e. if date1 is 2015-01-01 and date2 is 2015-02-01, the method will return 1
     *
     * @param date1 start date
     * @param date2 end date
     * @return return number of months between date1 and date 2
     */
    public static int monthsBetween(@NonNull Date date1, @NonNull Date date2) {
        // Create calendar instances for the two dates
        Calendar minCal = Calendar.getInstance();
        minCal.setTime(date1.getTime() < date2.getTime() ? date1 : date2); // Set to the earliest date

        Calendar maxCal = Calendar.getInstance();
        maxCal.setTime(date1.getTime() > date2.getTime() ? date1 : date2); // Set to the latest date

        // Counts month boundaries, not elapsed time: 31 Jan to 1 Feb gives 1, 1 Jan to 31 Jan
        // gives 0. Argument order does not matter.
        return (maxCal.get(Calendar.YEAR) - minCal.get(Calendar.YEAR)) * 12 + (maxCal.get(Calendar.MONTH) - minCal.get(Calendar.MONTH));
    }

    public static @Nullable
    String timeStringWithDateRange(@NonNull Date startDate, @NonNull Date endDate, @Nullable String pattern) {
        pattern = pattern == null ? "h:mm a" : pattern; // Use hour:minutes AM/PM if pattern is not given

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return String.format("%s - %s",
                simpleDateFormat.format(startDate),
                simpleDateFormat.format(endDate));
    }

    // Return date of Day - n from the given date
    public static Date relativeDateFrom(@NonNull Date date, int day) {
        Date output = null;

        // Subtracts exact 24-hour blocks, so across a daylight-saving change the wall-clock time
        // shifts by an hour. A negative day moves forward.
        long dayMilliSec = TimeUnit.DAYS.toMillis(day);
        long longDate = date.getTime();
        long longOutput = longDate - dayMilliSec;
        output = new Date(longOutput);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(output);
        output = calendar.getTime();

        return output;
    }

    // Return date of Day + n from the given date
    public static Date relativeDateAfter(@NonNull Date date, int day) {
        Date output = null;

        // Same 24-hour arithmetic as relativeDateFrom, in the other direction.
        long dayMilliSec = TimeUnit.DAYS.toMillis(day);
        long longDate = date.getTime();
        long longOutput = longDate + dayMilliSec;
        output = new Date(longOutput);

        return output;
    }

    public static Date relativeDateFromHours(@NonNull Date date, int hour) {
        Date output = null;

        long hourMillis = TimeUnit.HOURS.toMillis(hour);
        long longDate = date.getTime();
        long longOutput = longDate - hourMillis;
        output = new Date(longOutput);
        return output;

    }

    public static Date dateWithTime(@NonNull Date date, int hr, int min, int second) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar is lenient by default, so out-of-range values roll over, e.g. hour 25 lands at
        // 01:00 the next day.
        cal.set(Calendar.HOUR_OF_DAY, hr);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0); // Remove the milliseconds component
        return cal.getTime();
    }

    public static List<Date> datesAfter(@NonNull Date date, int numberOfDays) {
        List<Date> dates = new ArrayList<>();

        // The first element is the given date itself. numberOfDays 3 gives offsets 0, 1 and 2.
        // Zero or negative gives an empty list.
        for (int i = 0; i < numberOfDays; i++) {
            long dayMilliSec = TimeUnit.DAYS.toMillis(i);
            long longDate = date.getTime();
            long longOutput = longDate + dayMilliSec;
            Date output = new Date(longOutput);

            dates.add(output);
        }

        return dates;
    }

    /**
     * Return true if the date is the same day
     */
    public static boolean isSameDayWith(@NonNull Date date, Date otherDate) {
        // Compared in the device timezone, so two instants on the same UTC day can differ here.
        final String pattern = "ddMMyyyy";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String date1 = simpleDateFormat.format(date);
        String date2 = simpleDateFormat.format(otherDate);

        return (date1.equals(date2));
    }

    /**
     * Compare with other Date object by comparing date and month only
     */
    public static boolean isSameDayAndMonthWith(@NonNull Date date, Date otherDate) {
        // The year is ignored: 5 March of any two years match.
        final String pattern = "ddMM";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String date1 = simpleDateFormat.format(date);
        String date2 = simpleDateFormat.format(otherDate);

        return (date1.equals(date2));
    }

    /**
     * Takes the time of day from timeDate and the calendar date from dateSource. Milliseconds stay
     * those of dateSource. If either is null, timeDate is returned unchanged.
     */
    public static Date syncDate(Date timeDate, Date dateSource) {
        if (timeDate != null && dateSource != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateSource);
            calendar.set(Calendar.HOUR_OF_DAY, timeDate.getHours());
            calendar.set(Calendar.MINUTE, timeDate.getMinutes());
            calendar.set(Calendar.SECOND, timeDate.getSeconds());
            return calendar.getTime();
        }
        return timeDate;
    }

    public static boolean isBetweenPeriodTime(Date start, Date end, Date target) {
        boolean isBetween;

        // Compared as text at minute precision. The zero-padded pattern makes string order follow
        // time order. Both ends are exclusive, so a target in the same minute as start or end is
        // not between.
        String dateStart = DateUtils.stringFromDate(start, "yyyy-MM-dd HH:mm");
        String dateEnd = DateUtils.stringFromDate(end, "yyyy-MM-dd HH:mm");
        String dateTarget = DateUtils.stringFromDate(target , "yyyy-MM-dd HH:mm");

        isBetween = (dateTarget.compareTo(dateStart) > 0) && (dateTarget.compareTo(dateEnd) < 0);

        return isBetween;
    }
}
