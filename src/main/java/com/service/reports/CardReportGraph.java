/*
 * Bar-chart card that plots one report series per month and turns a tapped bar into a date request
 * for that month. renderBars keeps the series' start date and the group's report type for the
 * selection listener. It builds a single data set when there are at least two entries and hides
 * the card otherwise. renderBars must run before any bar can be tapped, since the listener copies
 * the stored start date.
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
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.mpandroidchart.BarChartCard;
import com.service.mpandroidchart.ChartCard;

import lib.common.util.ErrorHandler;

public class CardReportGraph extends BarChartCard {

    private DateUtils.CalendarDate selection;
    private int reportPeriod;

    public CardReportGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                DateUtils.CalendarDate tagDate = selection.copy();
                // Bars here are not grouped, so each x value is already a whole month offset; e.g.
                // x 3 gives the start date plus three months.
                tagDate.addMonths((int) e.getX());
                dispatchDataClick(new DateUtils.DisplayRequest(tagDate, reportPeriod), h.getDataSetIndex());
            }

            @Override
            public void onNothingSelected() {
                Log.e("TAG", "onValueSelected: ");
            }

        });
    }

    public void renderBars(ReportDatabase.ChartData publisherMinutes) {
        selection = publisherMinutes.startDate;
        reportPeriod = publisherMinutes.group.reportType;
        try {
            chart.highlightValues(null);
            int visibility = GONE;
            // At least two entries are needed; with one or none the card is hidden and the chart
            // keeps its previous data.
            if (publisherMinutes.entries != null && publisherMinutes.entries.size() > 1) {
                BarDataSet dataSet = new BarDataSet(publisherMinutes.entries, context.getString(2131624349));
                dataSet.setColor(CommonHelper.getBackgroundColor(context));
                dataSet.setValueTextColor(CommonHelper.getColorCompat(context, R.color.com_secundary_text_dark));
                dataSet.setValueFormatter(new ReportValueFormatter());
                int size = publisherMinutes.entries.size();
                // Longer series get smaller value text: under 10 bars uses 7, under 20 uses 6,
                // otherwise 5.
                if (size < 10) dataSet.setValueTextSize(7f);
                else if (size < 20) dataSet.setValueTextSize(6f);
                else dataSet.setValueTextSize(5f);
                BarData bars = new BarData(dataSet);
                chart.setData(bars);
                chart.getXAxis().setValueFormatter(new ChartCard.AxisLabelFormatter(context, selection, hasOverflowingLabels()));
                chart.invalidate();
                visibility = VISIBLE;
            }

            setVisibility(visibility);
            chart.fitScreen();
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, context);
        }
    }

    public class ReportValueFormatter implements IValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Whole values show without decimals and others with two digits in the default locale,
            // e.g. 12.0 shows as 12 and 1.5 as 1.50.
            if (value % 1 == 0) {
                int count = (int)value;
                return String.valueOf(count);
            } else {
                return String.format("%.2f", value);
            }
        }
    }

}
