/*
 * Card that shows a report's average figures: time, optional LDC time, placements or the book,
 * tract and magazine split, video, return visits, Bible studies and a period note. The constructor
 * inflates the layout and caches its text views. bind either hides the card when there is no
 * average or fills every field. The public stats field must be set before bind, since bind reads
 * its period type and period label.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DateUtils;

import java.util.Locale;

public class CardAverage extends LinearLayout {

    /**
     * Assigned by the owner before bind; bind dereferences it without a null check.
     */
    public ReportCardView.ReportSettings stats;
    private TextView timeText;
    private TextView timeLdcText;
    private TextView milesText;
    private TextView booksText;
    private TextView tractsText;
    private TextView magazinesText;
    private TextView videoText;
    private TextView placementsText;
    private TextView returnVisitsText;
    private TextView bibleStudiesText;
    private TextView notesText;

    private Context context;

    public CardAverage(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.card_average, this, true);

        this.context = context;

        timeText = (TextView) findViewById(R.id.txtTime);
        timeLdcText = (TextView) findViewById(R.id.txtTimeLDC);
        milesText = (TextView) findViewById(R.id.txtMiles);
        placementsText = (TextView) findViewById(R.id.txtPlacements);
        videoText = (TextView) findViewById(R.id.txtVideo);
        booksText = (TextView) findViewById(R.id.txtBooks);
        tractsText = (TextView) findViewById(R.id.txtTracts);
        magazinesText = (TextView) findViewById(R.id.txtMagazines);
        returnVisitsText = (TextView) findViewById(R.id.txtReturnVisits);
        bibleStudiesText = (TextView) findViewById(R.id.txtBibleStudies);
        notesText = (TextView) findViewById(R.id.txtNotes);
    }

    /**
     * Uses the device locale, so 3.46f shows as 3.5, or as 3,5 where the locale uses a decimal
     * comma.
     */
    public static String formatOneDecimal(float value) {
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * Joins the resource label, a separator string resource, a space and the value with one
     * decimal.
     */
    private String formatLabelValue(int resId, float value) {
        return context.getString(resId) +
                context.getString(2131624335) +
                " " +
                formatOneDecimal(value);
    }

    /**
     * Same shape as formatLabelValue, but the label is a plain string and the value a time span
     * formatted by format3.
     */
    private String formatLabelWithUnit(String label, DateUtils.TimeSpan value) {
        return label +
                context.getString(2131624335) +
                " " +
                value.format3(context);
    }

    public void bind(ReportDatabase.ChartData reportData, String ldcLabel) {

        // A null average hides the whole card and leaves the fields as they were.
        if (reportData.average == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            timeText.setText(reportData.average.time.format3(context));
            // The LDC row shows only for a non-zero time, labelled with the text the caller passes
            // in.
            if (!reportData.average.ldcTime.isZero()) {
                timeLdcText.setText(formatLabelWithUnit(ldcLabel, reportData.average.ldcTime));
                timeLdcText.setVisibility(VISIBLE);
            } else {
                timeLdcText.setVisibility(GONE);
            }

            if (stats.periodType == 0)
                milesText.setVisibility(View.GONE);
            else {
                milesText.setVisibility(View.VISIBLE);
                milesText.setText(formatLabelValue(stats.getPeriod(), reportData.average.miles));
            }

            // The total adds books, tracts and magazines to placements, so the split figures still
            // count; e.g. 1 + 2 + 3 + 4 shows as 10.0.
            placementsText.setText(formatLabelValue(2131624564, reportData.average.placements + reportData.average.books + reportData.average.tracts + reportData.average.magazines));
            videoText.setText(formatLabelValue(2131624620, reportData.average.video));
            booksText.setText(formatLabelValue(2131624531, reportData.average.books));
            tractsText.setText(formatLabelValue(2131624618, reportData.average.tracts));
            magazinesText.setText(formatLabelValue(2131624547, reportData.average.magazines));

            int visonType, visWT;
            if (reportData.average.date.year < 2016) {          // reports before 2016 list books, tracts and magazines
                visonType = View.GONE;
                visWT = View.VISIBLE;
            } else {
                visonType = View.VISIBLE;
                visWT = View.GONE;
            }
            // Both visibility values come from the same year test, so exactly one of the two
            // groups is shown.
            placementsText.setVisibility(visonType);
            videoText.setVisibility(visonType);

            booksText.setVisibility(visWT);
            tractsText.setVisibility(visWT);
            magazinesText.setVisibility(visWT);

            milesText.setVisibility(View.GONE);       //  always hidden
            returnVisitsText.setText(formatLabelValue(2131624583, reportData.average.returnVisits));
            bibleStudiesText.setText(formatLabelValue(2131624527, reportData.average.bibleStudies));
            // The note is set even when empty; its view keeps the layout's visibility.
            notesText.setText(reportData.average.periodLabel);
        }
    }

}
