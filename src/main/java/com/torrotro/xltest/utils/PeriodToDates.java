/*
 * Converts a reporting range into begin and end timestamps. The end is fixed at construction to
 * the last second of the given day, or of today when none is given. getBeginDateOf steps back by
 * an ISO-8601 period such as 7D or P7D, defaulting to two weeks. It then moves forward to the next
 * midnight, so the range covers whole days including the end day.
 */
package com.torrotro.xltest.utils;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.springframework.util.StringUtils;

public class PeriodToDates {

    private final DateTime endDate;

    public PeriodToDates(DateTime endDate) {
        this.endDate = (endDate != null ? endDate : DateTime.now()).plusDays(1).withTimeAtStartOfDay().minusSeconds(1);
    }

    public DateTime getBeginDateOf(String range) {
        if (StringUtils.hasText(range)) {
            Period period = getPeriod(range);
            // With range 7D, the end of day D minus seven days lands at the end of day D-7; adding
            // a day and taking the start of day gives midnight of D-6, seven whole days in total.
            return endDate.minus(period).plusDays(1).withTimeAtStartOfDay();
        } else {
            return endDate.minusWeeks(2).plusDays(1).withTimeAtStartOfDay();
        }
    }

    private Period getPeriod(String range) {
        if (range.startsWith("P")) {
            return ISOPeriodFormat.standard().parsePeriod(range);
        } else {
            return ISOPeriodFormat.standard().parsePeriod("P" + range);
        }
    }

    public DateTime getEndDateWithTimeEndOfDay() {
        return endDate;
    }
}
