package org.solnerel.archetype.rules.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** Date rules. */
public class DateRules {

    /** Returns the start of tomorrow. */
    public static Date getTomorrow() {
        return Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Adds an interval to a date.
     *
     * @param date     the date
     * @param interval the interval. May be negative
     * @param units    the interval units
     * @return the new date
     */
    public static Date getDate(Date date, int interval, DateUnits units) {
        return Date.from(date.toInstant().plus(interval, units.unit));
    }
}
