/*
 * Card view that shows a hall's midweek and weekend meeting counts, attendance totals and
 * averages, plus an optional second attendance figure, and offers export actions. The constructor
 * inflates the layout, caches the text views and reads two preferences: one sets the second
 * figure's title and the other decides whether that figure is always shown. It also wires the hall
 * title to the card click listener and the share button to a choice dialog. bind stores the report
 * in meetingData and fills every text. The share handlers read meetingData later, so exports act
 * on the report bound last and do nothing until a non-null report has been bound.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.file.FileExportUtils;

import java.util.ArrayList;
import java.util.List;

public class CardAttendance extends LinearLayout {

    /**
     * Report last passed to bind; read by the export handlers, which return early while it is
     * null.
     */
    public ReportDatabase.ReportResult meetingData;
    private Button shareButton;
    /**
     * Optional listener set by setOnClickCardListener; tapping the hall title forwards to it with
     * this card as the view.
     */
    private OnClickListener clickListener = null;

    private TextView meetingsMidWeekText;
    private TextView attendanceMidWeekText;
    private TextView averageMidWeekText;
    private TextView meetingsWeekEndText;
    private TextView attendanceWeekEndText;
    private TextView averageWeekEndText;
    private TextView attendance2WeekEndText;
    private TextView average2WeekEndText;
    private TextView attendance2MidWeekText;
    private TextView average2MidWeekText;
    private TextView hallMeetingText;

    private Context context;
    private Activity activity;

    /**
     * Read once in the constructor; when true the second-attendance rows stay visible whatever
     * their values, otherwise bind shows them only for a positive count.
     */
    private boolean secretaryAttendance;
    /**
     * Label for the second attendance figure, taken from preferences with a string resource as
     * fallback, and reused by every bind.
     */
    private String attendanceTitle;

    public CardAttendance(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The cast requires the card to be inflated with an Activity context; the Activity is
        // needed later to launch the export tasks.
        activity = (Activity)context;

        LayoutInflater.from(context).inflate(R.layout.card_attendance, this, true);

        hallMeetingText = (TextView) findViewById(R.id.txtHallMeeting);
        hallMeetingText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fireCardClick();
            }
        });

        meetingsMidWeekText = (TextView) findViewById(R.id.txtMeetingsMidWeek);
        attendanceMidWeekText = (TextView) findViewById(R.id.txtAttendanceMidWeek);
        averageMidWeekText = (TextView) findViewById(R.id.txtAverageMidWeek);
        attendance2MidWeekText = (TextView) findViewById(R.id.txtAttendance2MidWeek);
        average2MidWeekText = (TextView) findViewById(R.id.txtAverage2MidWeek);

        meetingsWeekEndText = (TextView) findViewById(R.id.txtMeetingsWeekEnd);
        attendanceWeekEndText = (TextView) findViewById(R.id.txtAttendanceWeekEnd);
        averageWeekEndText = (TextView) findViewById(R.id.txtAverageWeekEnd);
        attendance2WeekEndText = (TextView) findViewById(R.id.txtAttendance2WeekEnd);
        average2WeekEndText = (TextView) findViewById(R.id.txtAverage2WeekEnd);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        secretaryAttendance = prefs.getBoolean("prefSecretaryAttendance2", false);
        attendanceTitle = prefs.getString("prefTitleAttendance2", context.getString(2131624697));
        // Setting the title here lets the rows read correctly before the first bind; bind then
        // replaces it with title plus value.
        attendance2WeekEndText.setText(attendanceTitle);
        attendance2MidWeekText.setText(attendanceTitle);
        // Only the forced case is handled here; otherwise the layout's own visibility stands until
        // bind decides per count.
        if (secretaryAttendance) {
            setAttendanceWeekEndVisible(VISIBLE);
            setAttendanceMidWeekVisible(VISIBLE);
        }

        shareButton = (Button) findViewById(R.id.btnShare);
        // The button text is a string resource with any three-dot ellipsis removed, and the same
        // text becomes the dialog title.
        shareButton.setText(context.getString(2131624273).replace("...", ""));
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showShareDialog();
            }
        });
    }

    private String formatInt(int label_id, int value) {
        return ReportCardView.formatLabeledCount(context, label_id, value);
    }

    /**
     * A null average keeps the label but puts two spaces where the number would be, so the row
     * keeps its shape.
     */
    private String formatAverage(int label_id, Integer value) {
        return value == null ? ReportCardView.formatLabel(context, label_id, "  ") : ReportCardView.formatLabeledCount(context, label_id, value);
    }

    /**
     * Unlike the other rows, the label here is the user-set preference title rather than a string
     * resource.
     */
    private String formatAttendance2(String prefTitle, int value) {
        return ReportCardView.joinLabel(context, prefTitle, String.valueOf(value));
    }

    /**
     * Starts the S88 export for the bound hall and period; it is reached only through
     * handleShareChoice after its null check, because meetingData is dereferenced directly.
     */
    private void exportReport() {
        FileExportUtils.ShareAction action = FileExportUtils.ShareAction.Export;
        ReportExporter.startS88Export(action, activity, meetingData.hall, meetingData.period);
    }

    /**
     * Builds the two export choices keyed by menu ids and shows them in a cancellable list dialog;
     * handleShareChoice receives each item's getTitleRes value and matches it against those same
     * ids.
     */
    private void showShareDialog() {
        final List<CommonHelper.ListItem> items = new ArrayList<>();
        CommonHelper.ListItem item = new CommonHelper.ListItem(R.id.menuExportAttendance, context.getString(2131624671));
        items.add(item);
        item = new CommonHelper.ListItem(R.id.menuExportS88, context.getString(2131624725));
        items.add(item);

        if (items.size() == 1) {
            handleShareChoice(items.get(0).getTitleRes());
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(shareButton.getText())
                    .setIcon(R.drawable.ic_share_grey400_24dp)
                    .setAdapter(CommonHelper.createCategoryAdapter(context, items), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's position, so it indexes the same list the
                            // adapter was built from.
                            handleShareChoice(items.get(which).getTitleRes());
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * Matches the chosen menu id; an id that matches neither case falls through and does nothing.
     */
    private void handleShareChoice(int optionMenuId) {
        if (meetingData == null) return;
        switch (optionMenuId) {
            case R.id.menuExportAttendance:
                // displayType 1 goes through the report task; every other display type uses the
                // export task with its final flag set to true.
                if (meetingData.displayType == 1) {
                    AttendanceReportFragment.runReportTask(FileExportUtils.ShareAction.Export, activity,
                            meetingData.hall, meetingData.period, meetingData.displayType);
                } else {
                    AttendanceReportFragment.runExportTask(FileExportUtils.ShareAction.Export,
                            activity, meetingData.hall, meetingData.period, meetingData.displayType, true);
                }
                break;
            case R.id.menuExportS88:
                exportReport();
                break;
        }
    }

    private void setAttendanceMidWeekVisible(int visibility) {
        attendance2MidWeekText.setVisibility(visibility);
        average2MidWeekText.setVisibility(visibility);
    }

    private void setAttendanceWeekEndVisible(int visibility) {
        attendance2WeekEndText.setVisibility(visibility);
        average2WeekEndText.setVisibility(visibility);
    }

    /**
     * Protected so subclasses can raise the same card click.
     */
    protected void fireCardClick() {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    /**
     * The card is made visible even for a null report; in that case the fields keep whatever they
     * last showed and the share actions do nothing.
     */
    public void bind(ReportDatabase.ReportResult reportResult) {

        meetingData = reportResult;
        setVisibility(VISIBLE);
        if (reportResult == null) return;

        // A group id of 0 hides the hall title line; any other id shows the hall's title.
        if (reportResult.hall.getGroupId() == 0) {
            hallMeetingText.setVisibility(GONE);
        } else {
            hallMeetingText.setText(reportResult.hall.getTitle());
            hallMeetingText.setVisibility(VISIBLE);
        }

        meetingsMidWeekText.setText(formatInt(2131624702, reportResult.midWeek.meetingCount));
        attendanceMidWeekText.setText(formatInt(2131624641, reportResult.midWeek.getAttendance()));
        // Averages arrive as Integer objects and may be null, which formatAverage turns into a
        // blank value.
        averageMidWeekText.setText(formatAverage(2131624848, reportResult.midWeek.getAverage()));

        meetingsWeekEndText.setText(formatInt(2131624702, reportResult.weekEnd.meetingCount));
        attendanceWeekEndText.setText(formatInt(2131624641, reportResult.weekEnd.getAttendance()));
        averageWeekEndText.setText(formatAverage(2131624848, reportResult.weekEnd.getAverage()));

        // Second-attendance texts are filled before the visibility decision below, so a row that
        // becomes visible already holds the current numbers.
        attendance2WeekEndText.setText(formatAttendance2(attendanceTitle, reportResult.weekEnd.getAttendance2()));
        average2WeekEndText.setText(formatAverage(2131624848, reportResult.weekEnd.getAverage2()));
        attendance2MidWeekText.setText(formatAttendance2(attendanceTitle, reportResult.midWeek.getAttendance2()));
        average2MidWeekText.setText(formatAverage(2131624848, reportResult.midWeek.getAverage2()));
        // Without the preference, each meeting half shows its second-attendance pair only when its
        // count is above zero. For example, weekend 12 and midweek 0 shows only the weekend pair.
        if (!secretaryAttendance) {

            if (reportResult.weekEnd.getAttendance2() > 0)
                setAttendanceWeekEndVisible(VISIBLE);
            else
                setAttendanceWeekEndVisible(GONE);

            if (reportResult.midWeek.getAttendance2() > 0)
                setAttendanceMidWeekVisible(VISIBLE);
            else
                setAttendanceMidWeekVisible(GONE);

        }

    }

    /**
     * Replaces any earlier listener; passing null makes a tap on the hall title do nothing.
     */
    public void setOnClickCardListener(OnClickListener listener) {
        clickListener = listener;
    }


}
