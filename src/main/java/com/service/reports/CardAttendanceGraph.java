/*
 * Bar-chart card that plots attendance per month for midweek and weekend meetings and turns a
 * tapped bar back into a date request. renderBars stores the report's start date and display type,
 * which the selection listener later uses to rebuild the tapped month. It then builds the chart
 * data and hides the card when there is nothing to draw. renderBars must run before a bar can be
 * selected, because the listener copies the stored start date.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.mpandroidchart.BarChartCard;
import com.service.mpandroidchart.ChartCard;

import java.util.ArrayList;
import java.util.List;

import lib.common.util.ErrorHandler;

public class CardAttendanceGraph extends BarChartCard {

    /**
     * Start date of the plotted range; each bar's x position is a month offset from it.
     */
    private DateUtils.CalendarDate reportData;
    private int meetingType;

    public CardAttendanceGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                DateUtils.CalendarDate tagDate = reportData.copy();
                // With the grouping set in renderBars, a month's two bars sit either side of its
                // whole number, for example 1.79 and 2.21 for month 2. Rounding to 0 digits brings
                // both back to month 2, where a plain int cast would send 1.79 to month 1.
                int index = (int) CommonHelper.roundFloat(e.getX(), 0);
                tagDate.addMonths(index);
                // The data set index tells the receiver which series was tapped; when both are
                // present, 0 is midweek and 1 is weekend.
                dispatchDataClick(new DateUtils.DisplayRequest(tagDate, meetingType), h.getDataSetIndex());
            }

            @Override
            public void onNothingSelected() {
                Log.e("TAG", "onValueSelected: ");
            }

        });
    }

    public void renderBars(ReportDatabase.ReportResult attendanceData) {
        reportData = attendanceData.startDate;
        meetingType = attendanceData.displayType;
        try {
            // Clearing the highlight first keeps an old selection from pointing at a bar in the
            // new data.
            chart.highlightValues(null);
            // Starts hidden, and only a successful data build switches it to VISIBLE, so a report
            // with no entries hides the whole card.
            int visibility = GONE;
            if (attendanceData.midWeekEntries != null && attendanceData.midWeekEntries.size() > 1) {
                BarDataSet dataSet = new BarDataSet(attendanceData.midWeekEntries, context.getString(2131624700));
                dataSet.setColor(CommonHelper.getBackgroundColor(context));
                dataSet.setValueTextColor(CommonHelper.getColorCompat(context, R.color.com_secundary_text_dark));
                dataSet.setValueFormatter(new AttendanceValueFormatter());
                int size = attendanceData.midWeekEntries.size();
                // Longer series get smaller value text: under 10 bars uses 7, under 20 uses 6,
                // otherwise 5.
                if (size < 10) dataSet.setValueTextSize(7f);
                else if (size < 20) dataSet.setValueTextSize(6f);
                else dataSet.setValueTextSize(5f);
                BarData bars2 = new BarData(dataSet);
                chart.setData(bars2);
                chart.getXAxis().setValueFormatter(new ChartCard.AxisLabelFormatter(context, reportData, hasOverflowingLabels()));
                chart.invalidate();
                visibility = VISIBLE;
            }

            // Each non-empty series becomes one data set, midweek first, so the data set index
            // seen by the selection listener follows this order.
            List<IBarDataSet> stackData = new ArrayList<>();
            if (attendanceData.midWeekEntries != null && attendanceData.midWeekEntries.size() > 0) {
                BarDataSet dataset = new BarDataSet(attendanceData.midWeekEntries, context.getString(2131624700));
                dataset.setColor(CommonHelper.getColorCompat(context, R.color.loc_meeting_midweek));
                dataset.setValueTextColor(CommonHelper.getColorCompat(context, R.color.com_secundary_text_dark));
                dataset.setValueFormatter(new AttendanceValueFormatter());
                if (attendanceData.midWeekEntries.size() < 10) dataset.setValueTextSize(7f);
                else dataset.setValueTextSize(6f);
                stackData.add(dataset);
            }

            if (attendanceData.weekEndEntries != null && attendanceData.weekEndEntries.size() > 0) {
                BarDataSet dataset = new BarDataSet(attendanceData.weekEndEntries, context.getString(2131624701));
                dataset.setColor(CommonHelper.getColorCompat(context, R.color.loc_meeting_weekend));
                dataset.setValueTextColor(CommonHelper.getColorCompat(context, R.color.com_secundary_text_dark));
                dataset.setValueFormatter(new AttendanceValueFormatter());
                if (attendanceData.weekEndEntries.size() < 10) dataset.setValueTextSize(7f);
                else dataset.setValueTextSize(6f);
                stackData.add(dataset);
            }

            if (stackData.size() > 0) {
                BarData dta = new BarData(stackData);
                // Two series are grouped side by side. Two bars of 0.42 plus a group space of 0.16
                // fill exactly 1.0 per month, and starting at -0.5 centres each month's pair on
                // its whole x value.
                if (stackData.size() > 1) {
                    float barWidth = 0.42f;
                    float barSpace = 0.0f;
                    float groupSpace = 0.16f;
                    dta.setBarWidth(barWidth);
                    dta.groupBars(-0.5f, groupSpace, barSpace);
                }
                chart.setData(dta);
                // The axis formatter gets the start date so each x value can be labelled as a
                // month counted from it.
                chart.getXAxis().setValueFormatter(new ChartCard.AxisLabelFormatter(context, reportData, hasOverflowingLabels()));
                chart.invalidate();
                visibility = VISIBLE;
            }

            setVisibility(visibility);
            // Resets any zoom or pan so the new data is shown whole.
            chart.fitScreen();
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, context);
        }
    }

    public class AttendanceValueFormatter implements IValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Zero bars carry no label, and other values show as whole counts with the fraction
            // cut off, e.g. 57.9 shows as 57.
            if (value == 0) return "";
            else {
                int count = (int)value;
                return String.valueOf(count);
            }
        }
    }

}
