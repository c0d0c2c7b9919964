package com.service.reports;

import com.service.common.DateUtils;

/**
 * Rules applied to a publisher's monthly figures.
 */
public class ReportRules {

    /**
     * Returns 1 when the month ending on period was granted credit, that is when it holds
     * theocratic-project (LDC) hours, otherwise 0. The S-21 sums it over the months of a service
     * year for its "credit" note.
     */
    public static int checkHours(DateUtils.CalendarDate period, int hours, int minutes, int ldcHours) {
        return ldcHours > 0 ? 1 : 0;
    }
}
