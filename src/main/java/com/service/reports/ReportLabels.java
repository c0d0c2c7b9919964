package com.service.reports;

/**
 * Labels used when a report is written out.
 */
public class ReportLabels {

    /**
     * Gives the format (a string resource with one argument) that labels the count of a report
     * in the S-4 remarks.
     */
    public interface CountLabel {
        int getFormatId();
    }
}
