/*
 * Shows a month's report totals next to per-field averages on a card, and offers share, export and
 * month-locking actions. setReport or setReportData fills the card: showDetail binds the total row
 * first, and showSummary then copies the visibility of the views that bind set, so that order must
 * hold. The share options reach onShareOption and the options menu reaches the popup handler. From
 * there the builders either produce HTML text for sharing or build an xlsx Workbook on a
 * background Thread and pass it to FileExportUtils. Most actions read the MonthReports in report,
 * so setReport must run first; setMonthClosed writes to ReportDatabase and then refreshes the lock
 * icon.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.export2.CellVisitor;
import app.export2.CursorRow;
import app.export2.Workbook;
import app.export2.Workbook.CellAlignment;
import app.export2.Workbook.CellAlignment.HorizontalAlignment;
import app.export2.Workbook.CellFormat;
import app.export2.Workbook.Sheet;
import app.export2.Workbook.Sheet.Row;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.CommonHelper.ListItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.HtmlReportBuilder;
import com.service.common.PopupMenuHelper;
import com.service.common.db.SectionAdapter;
import com.service.common.file.FileExportUtils;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.reports.ReportDatabase.GroupRow;
import com.service.reports.ReportDatabase.MonthReports;
import com.service.reports.ReportDatabase.ReportResult;
import com.service.reports.ReportDatabase.ReportRow;
import com.service.reports.ReportDatabase.ReportSums;
import com.service.reports.preferences.ExportPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Relies on fields inherited from ReportCardView (context, activity, item, settings, the share and
 * options buttons and the per-field total views), which this class reads but never assigns.
 */
public class CardReportTotal extends ReportCardView {

    /**
     * Stays null until setReport runs, yet onOptions, onShare, setHasAdjustments, getBaseDate and
     * the share builders all dereference it, so those paths need setReport first.
     */
    private MonthReports report = null;
    /**
     * Kept only to be passed as the groupId of the table export started by startCsvExport.
     */
    private long reportId;
    /**
     * Holds the last button id handed to onShareOption, so applySelection can repeat that action
     * later; it is 0 until the first choice.
     */
    private int selectedAction;

    private TextView totalText;
    private TextView reportsText;
    private TextView publishersText;
    private ImageView lockIcon;
    private TextView adjustmentsText;
    private TextView averageText;

    /**
     * Each average view sits beside the matching total view of the base card and shows its value
     * behind the "  |  " separator from formatValue.
     */
    private TextView reportsAvgText;
    private TextView publishersAvgText;
    private TextView placementsAvgText;
    private TextView videoAvgText;
    private TextView booksAvgText;
    private TextView tractsAvgText;
    private TextView magazinesAvgText;
    private TextView timeAvgText;
    private TextView returnVisitsAvgText;
    private TextView bibleStudiesAvgText;
    private TextView milesAvgText;
    private TextView timeLdcAvgText;

    public CardReportTotal(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout must be inflated before the findViewById lookups below, because they search
        // the card's own view tree.
        initViews(R.layout.card_report_total);

        totalText = (TextView) findViewById(R.id.txtTotal);
        totalText.setText(2131624846);
        reportsText = (TextView) findViewById(R.id.txtReports);
        publishersText = (TextView) findViewById(R.id.txtPublishersActive);

        lockIcon = (ImageView) findViewById(R.id.imageLocked);

        adjustmentsText = (TextView) findViewById(R.id.txtAdjustments);
        // Tapping the adjustments label opens the same screen as the adjustments entry in the
        // options menu.
        adjustmentsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdjustments();
            }
        });
        averageText = (TextView) findViewById(R.id.txtAverage);
        // The heading gets the same separator prefix as the averages so that it lines up with
        // them, plus a trailing " *" marker.
        averageText.setText(formatValue(context.getString(2131624848) + " *"));
        reportsAvgText = (TextView) findViewById(R.id.txtReportsAvg);
        publishersAvgText = (TextView) findViewById(R.id.txtPublishersActiveAvg);
        placementsAvgText = (TextView) findViewById(R.id.txtPlacementsAvg);
        videoAvgText = (TextView) findViewById(R.id.txtVideoAvg);
        booksAvgText = (TextView) findViewById(R.id.txtBooksAvg);
        tractsAvgText = (TextView) findViewById(R.id.txtTractsAvg);
        magazinesAvgText = (TextView) findViewById(R.id.txtMagazinesAvg);
        timeAvgText = (TextView) findViewById(R.id.txtTimeAvg);
        returnVisitsAvgText = (TextView) findViewById(R.id.txtReturnVisitsAvg);
        bibleStudiesAvgText = (TextView) findViewById(R.id.txtBibleStudiesAvg);
        milesAvgText = (TextView) findViewById(R.id.txtMilesAvg);
        timeLdcAvgText = (TextView) findViewById(R.id.txtTimeLDCAvg);

        // A click anywhere on the card is passed to onCardClick from the base class.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClick();
            }
        });
    }

    /**
     * The separator, share button and options button are always shown or hidden together.
     */
    public void setButtonVisible(boolean visible) {
        buttonSeparator.setVisibility(visible ? VISIBLE : GONE);
        shareButton.setVisibility(visible ? VISIBLE : GONE);
        optionsButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Opens a ReportDatabase only to ask hasData and closes it in finally. On any exception the
     * error goes to ErrorHandler.handleError and the result stays false, so showExportDialog then
     * leaves out its optional fourth entry.
     */
    private boolean hasReports() {
        boolean result = false;
        ReportDatabase db = null;

        try {
            db = new ReportDatabase(context, true);
            db.open();
            result = db.hasData();
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, context);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    private void openAdjustments() {
        // The card's date is written into the intent as extras, so the adjustments screen opens on
        // the same month; it starts for a result with request code 8.
        Intent intent = new Intent(activity, AdjustmentsDetailSave.class);
        item.date.putExtras(intent);
        activity.startActivityForResult(intent, 8);
    }

    /**
     * Records the flag on the held report and refreshes the adjustments label, so report must
     * already be set.
     */
    public void setHasAdjustments(boolean hasAdjustments) {
        report.hasAdjustments = hasAdjustments;
        updateAdjustmentsVisibility();
    }

    private void startExport(
            ShareAction shareAction,
            Activity activity,
            CalendarDate date,
            final String groupName,
            final int groupTextId) {
        // The chart export queries the database and writes a file, so it runs on a new Thread
        // rather than on the caller's thread.
        Runnable runnable = createChartRunnable(shareAction, activity, date, groupName, groupTextId);
        new Thread(runnable).start();
    }

    private void showPioneerDialog() {
        final List<GroupFilter> items = new ArrayList<>();
        // findSelectedIndex fills the empty items list and returns the entry to preselect. The
        // loop below reads twelve entries, so the list must hold at least twelve after the call.
        int index = ServiceDetailSave.findSelectedIndex(context, getBaseDate(), items);
        String[] months = new String[12];
        for (int i = 0; i < months.length; i++) {
            months[i] = items.get(i).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // No click listener is given for the choices: the choice is read only when OK is pressed.
        builder.setTitle(2131624556).setSingleChoiceItems(months, index, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int v) {
                AlertDialog alert = (AlertDialog) dialog;
                // The checked position is turned into the first day of the matching month, which
                // then starts a multi-selection publisher list.
                int position = alert.getListView().getCheckedItemPosition();
                CalendarDate date = getDateForIndex(position);
                PublisherListActivity.startMultiSelectionFor(activity, 0xD, date, 0x4);
            }
        })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Maps a position in the twelve-entry list to the first of a month within the base date's
     * academic year. Positions 0 to 3 stay in that year with month index+8, so 2 gives (year, 10,
     * 1). Later positions move to the next year with month index-4, so 5 gives (year+1, 1, 1).
     */
    private CalendarDate getDateForIndex(int index) {
        CalendarDate start = getBaseDate();
        int year = start.getAcademicYear();
        if (index < 4) {
            return new CalendarDate(year, index + 8, 1);
        }

        return new CalendarDate(year + 1, index - 4, 1);
    }

    private CalendarDate getBaseDate() {
        // Returns a copy, so callers can shift the date without moving the report's own month row.
        return report.monthRow.date.copy();
    }

    /**
     * Stores the report and its id, then fills the card: the month row gives the totals and the
     * total row gives the averages. After that it sets the publisher line, the lock icon and the
     * adjustments label from the report's flags.
     */
    public void setReport(MonthReports report, long reportId) {
        this.report = report;
        this.reportId = reportId;

        // showDetail must run before showSummary, because showSummary copies visibility from the
        // total views that bind sets.
        showDetail(report.monthRow);
        showSummary(report.totalRow);

        // With no publisher count, the publisher line and both the total and average headings are
        // hidden, leaving only the bare figures.
        if (report.publisherCount == null) {
            publishersText.setVisibility(GONE);
            totalText.setVisibility(GONE);
            averageText.setVisibility(GONE);
        } else {
            publishersText.setVisibility(VISIBLE);
            publishersText.setText(getLabeledCount(2131624569, report.publisherCount.intValue()));
            int color = context.getResources().getColor(R.color.loc_publisherName);
            publisherView.setTextColor(color);
            totalText.setVisibility(VISIBLE);
            averageText.setVisibility(VISIBLE);
        }

        // The publisher average follows the publisher total, so both are either shown or hidden.
        publishersAvgText.setVisibility(publishersText.getVisibility());

        updateLockIcon();
        updateAdjustmentsVisibility();
    }

    /**
     * A second way to fill the card, from a GroupRow total and an optional ReportRow average
     * instead of a MonthReports. It does not set report, so actions that need report still depend
     * on setReport.
     */
    public void setReportData(GroupRow total, ReportRow average) {
        // && binds tighter than ||, so the card hides when total is null, or when its time is zero
        // and there is no average with reports. For example, a zero-time total with an average
        // whose reportCount is 2 stays visible.
        if (total == null || total.time.toTotalMinutes() == 0 && (average == null || average.reportCount == 0)) {
            setVisibility(GONE);
            return;
        }

        showDetail(total);
        if (average != null) {
            showSummary(average);
        }
    }

    /**
     * Repeats the stored share action unless it is the id that onShare uses when
     * ExportPreference.GetS21Enabled is on. With no prior choice it passes 0, which matches no
     * case and only stores 0 again.
     */
    public void applySelection() {
        if (selectedAction != 2131624594) {
            onShareOption(selectedAction);
        }
    }

    /**
     * The reports and publishers averages get only the separator, with no number. Each other field
     * shows its average to one decimal, or time via format3.
     */
    private void showSummary(ReportRow row) {
        reportsAvgText.setText(formatValue(""));
        publishersAvgText.setText(formatValue(""));
        placementsAvgText.setText(formatAverage(row.placements));
        videoAvgText.setText(formatAverage(row.video));
        booksAvgText.setText(formatAverage(row.books));
        tractsAvgText.setText(formatAverage(row.tracts));
        magazinesAvgText.setText(formatAverage(row.magazines));

        // Each average copies the visibility of its total view, so a field that bind hid on the
        // total side is hidden on the average side as well.
        placementsAvgText.setVisibility(placementsView.getVisibility());
        videoAvgText.setVisibility(videoView.getVisibility());
        booksAvgText.setVisibility(booksView.getVisibility());
        tractsAvgText.setVisibility(tractsView.getVisibility());
        magazinesAvgText.setVisibility(magazinesView.getVisibility());

        timeAvgText.setText(formatTime(row.time));
        returnVisitsAvgText.setText(formatAverage(row.returnVisits));
        bibleStudiesAvgText.setText(formatAverage(row.bibleStudies));

        // The LDC average follows the LDC total's visibility; its text is written only when the
        // average time is non-zero.
        timeLdcAvgText.setVisibility(timeLdcView.getVisibility());
        if (!row.ldcTime.isZero()) {
            timeLdcAvgText.setText(formatTime(row.ldcTime));
        }
        milesAvgText.setVisibility(milesView.getVisibility());
        milesAvgText.setText(formatAverage(row.miles));
    }

    /**
     * Makes the card visible again, which undoes a GONE from setReportData. It then sets the
     * report count and time labels and lets the base bind fill the rest, using settings.extraInfo
     * and whether settings.periodType is non-zero.
     */
    private void showDetail(GroupRow row) {
        setVisibility(VISIBLE);

        reportsText.setText(getLabeledCount(2131624576, row.reports));
        timeView.setText(formatWithValue(context.getString(2131624349), row.time));

        bind(row, settings.extraInfo, settings.periodType != 0);
    }

    /**
     * Shows the lock only for a closed month. The drawable is loaded the first time it is needed
     * and then reused.
     */
    private void updateLockIcon() {
        if (report.closed) {
            lockIcon.setVisibility(VISIBLE);
            if (lockIcon.getDrawable() == null) {
                Drawable d = getContext().getResources().getDrawable(R.drawable.ic_lock_outline_grey600_24dp);
                // mutate gives this view its own drawable state, so setting alpha 40 does not fade
                // other users of the same resource.
                d.mutate().setAlpha(40);
                lockIcon.setImageDrawable(d);
            }
        } else {
            lockIcon.setVisibility(GONE);
        }
    }

    private void updateAdjustmentsVisibility() {
        adjustmentsText.setVisibility(report.hasAdjustments ? VISIBLE : GONE);
    }

    /**
     * Writes an integer as a labeled text line through addText.
     */
    private void addIntRow(HtmlReportBuilder sb, int labelId, int value) {
        addText(sb, labelId, String.valueOf(value));
    }

    /**
     * One-decimal formatting comes from CardAverage.formatOneDecimal; the separator is then put in
     * front of it.
     */
    private String formatAverage(float average) {
        return formatValue(CardAverage.formatOneDecimal(average));
    }

    private String formatTime(TimeSpan time) {
        return formatValue(time.format3(context));
    }

    /**
     * Every average passes through here, so each one starts with "  |  " after the total on the
     * same line.
     */
    private String formatValue(String value) {
        return "  |  " + value;
    }

    /**
     * Builds the popup from R.menu.total_options. Only one of close and open month is made
     * visible, depending on report.closed, and the adjustments entry is shown only for a secondary
     * profile.
     */
    @Override
    protected void onOptions() {
        PopupMenuHelper menu = new PopupMenuHelper(context, optionsButton, R.menu.total_options, Gravity.END);

        if (!report.closed) {
            menu.getMenu().findItem(R.id.menu_month_close).setVisible(true);
        }
        if (report.closed) {
            menu.getMenu().findItem(R.id.menu_month_open).setVisible(true);
        }
        if (ReportHelper.isSecondaryProfile(context)) {
            menu.getMenu().findItem(R.id.menu_adjustments).setVisible(true);
        }

        menu.setOnMenuItemClickListener(new PopupMenuHelper.MenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_pioneers_aux:
                        showPioneerDialog();
                        return true;
                    case R.id.menu_reminder:
                        openReminders();
                        return true;
                    case R.id.menu_month_close:
                        setMonthClosed(true);
                        return true;
                    case R.id.menu_month_open:
                        setMonthClosed(false);
                        return true;
                    case R.id.menu_adjustments:
                        openAdjustments();
                        return true;
                }
                // Ids not handled above are still reported as consumed.
                return true;
            }
        });

        menu.show();
    }

    /**
     * Collects up to four share choices for showShareDialog. The first is null when
     * ExportPreference.GetS1Enabled is off and the profile is not a secondary one, and the last is
     * null when the report has no s10 data.
     */
    @Override
    protected void onShare() {
        ListItem s1 = null;
        String profileName = ReportHelper.getProfileName(context);
        // Both variants share the same label text but carry different ids, and onShareOption sends
        // those ids to exportFile or to startDocumentExport.
        if (ExportPreference.GetS1Enabled(context)) {
            s1 = new ListItem(2131624590, context.getString(2131624738));
        } else if (ReportHelper.isSecondaryProfileName(context, profileName)) {
            s1 = new ListItem(2131624593, context.getString(2131624738));
        }
        ListItem s21;
        // These two ids both open showExportDialog, with share21 set to true or false.
        if (ExportPreference.GetS21Enabled(context)) {
            s21 = new ListItem(2131624594, context.getString(2131624597));
        } else {
            s21 = new ListItem(2131624595, context.getString(2131624597));
        }
        ListItem s2 = new ListItem(2131624559, context.getString(2131624625));
        ListItem s10 = report.s10 != null ? new ListItem(2131624592, context.getString(2131624651)) : null;

        showShareDialog(s1, s21, s2, s10);
    }

    /**
     * Dispatches one share choice by its id. Ids not listed are ignored, but they are still stored
     * as the selected action.
     */
    @Override
    protected void onShareOption(int buttonId) {
        // Stored before dispatch, so applySelection can replay the same choice later.
        selectedAction = buttonId;
        switch (buttonId) {
            case 2131624594:
                showExportDialog(true);
                break;
            case 2131624595:
                showExportDialog(false);
                break;
            case 2131624670:
                startShare();
                break;
            case 2131624842:
                ErrorHandler.shareText(context, getSubjectShare(), getBodyReportShare());
                break;
            case 2131624559:
                startCsvExport();
                break;
            case 2131624592:
                ErrorHandler.shareText(context, context.getString(2131624592), getReportS10Share());
                break;
            case 2131624590:
                exportFile();
                break;
            case 2131624593:
                startDocumentExport();
                break;
        }
    }

    private void startShare() {
        // Builds the per-group summary workbook off the calling thread; the runnable checks the
        // storage permission itself.
        Runnable runnable = createSummaryRunnable(activity, item, report);
        new Thread(runnable).start();
    }

    private void startCsvExport() {
        // reportId serves as the group filter and item.date picks the year for the per-person
        // hours table.
        Runnable runnable = createTableRunnable(ShareAction.Export, reportId, item.date);
        new Thread(runnable).start();
    }

    private void exportFile() {
        // Runs on the caller's thread with ShareAction.Export; exportFallback is the way back in
        // when the chosen form is not recognized.
        ReportExporter.startS1Export(ShareAction.Export, activity, item, report);
    }

    private void startDocumentExport() {
        // Builds the totals document on a new Thread, as startDocumentShare does for callers
        // outside the card.
        Runnable runnable = createDocumentRunnable(activity, item, report);
        new Thread(runnable).start();
    }

    /**
     * Lists the group choices for the table export: three fixed entries with ids 0, 1 and 4, plus
     * id 5 only when hasReports finds data. Each entry carries the same subtitle, chosen by
     * share21.
     */
    private void showExportDialog(final boolean share21) {
        int groupTextId = share21 ? 2131624594 : 2131624595;

        final List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(0, context.getString(2131624828), context.getString(groupTextId)));
        items.add(new ListItem(1, context.getString(2131624556), context.getString(groupTextId)));
        items.add(new ListItem(4, context.getString(2131624557), context.getString(groupTextId)));
        if (hasReports()) {
            items.add(new ListItem(5, context.getString(2131624657), context.getString(groupTextId)));
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(2131624597)
                .setIcon(R.drawable.ic_share_grey400_24dp)
                .setAdapter(createAdapter(items), null)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null).show();
        // The list click listener is set after show, and the tapped position indexes straight into
        // items, so the list and the adapter built from it must stay in the same order.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem li = items.get(position);
                // share21 sends the chosen title and getTitleRes to ReportExporter. Otherwise they
                // go to startExport, where getTitleRes becomes the groupTextId that selects the
                // report cursor.
                if (share21) {
                    ReportExporter.startS21SummaryExport(ShareAction.Export, activity, item.date, li.getTitle(), li.getTitleRes());
                } else {
                    startExport(ShareAction.Export, activity, item.date, li.getTitle(), li.getTitleRes());
                }
            }
        });
        dialog.show();
    }

    private void openReminders() {
        // Opens the publisher list in reminder-sending mode with multi-selection and option 11,
        // for the card's month.
        Intent intent = new Intent(activity, PublisherListActivity.class);
        intent.putExtra(PublisherListFragment.MODE_KEY, PublisherListFragment.ListMode.ForSendingRemind.getCode());
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra(ReportHelper.optionKey, 11);
        item.date.putExtras(intent);
        activity.startActivity(intent);
    }

    /**
     * Locks or unlocks item.date, shows a confirmation message, and only then records the new
     * state on report and updates the icon. If anything throws, the error is passed to
     * ErrorHandler and report.closed keeps its old value.
     */
    private void setMonthClosed(boolean closed) {
        ReportDatabase db = new ReportDatabase(context, false);
        try {
            db.open();
            if (closed) {
                db.lockMonth(item.date);
                // ReportSums is computed from the held report after lockMonth, and its adjusted
                // flag decides whether the carry-over below runs.
                ReportSums sums = new ReportSums(report, context);
                if (sums.adjusted) {
                    // Reverse the adjustments in this month and carry them into the next one
                    CalendarDate currentMonth = item.date;
                    ReportSums adj = sums.carry;
                    // Saving the negated carry in the current month and the same carry in the next
                    // month moves the figures without changing their two-month sum. For example, a
                    // carried reportCount of 3 becomes -3 here and +3 next month.
                    db.saveMonthlyReport(
                            currentMonth,
                            -adj.reportCount,
                            -adj.placements,
                            -adj.video,
                            -adj.hours,
                            -adj.minutes,
                            -adj.returnVisits,
                            -adj.bibleStudies,
                            -adj.reportCountPA,
                            -adj.placementsPA,
                            -adj.videoPA,
                            -adj.hoursPA,
                            -adj.returnVisitsPA,
                            -adj.bibleStudiesPA,
                            -adj.reportCountPR,
                            -adj.placementsPR,
                            -adj.videoPR,
                            -adj.hoursPR,
                            -adj.returnVisitsPR,
                            -adj.bibleStudiesPR,
                            null,
                            report);

                    // Re-applies report.hasAdjustments to the label after the save above, which is
                    // given the report object.
                    setHasAdjustments(report.hasAdjustments);
                    // copy keeps item.date on the current month while the copy is moved forward
                    // one month.
                    CalendarDate nextMonth = item.date.copy();
                    nextMonth.addMonths(1);
                    db.saveMonthlyReport(
                            nextMonth,
                            sums.carry.reportCount,
                            sums.carry.placements,
                            sums.carry.video,
                            sums.carry.hours,
                            sums.carry.minutes,
                            sums.carry.returnVisits,
                            sums.carry.bibleStudies,
                            sums.carry.reportCountPA,
                            sums.carry.placementsPA,
                            sums.carry.videoPA,
                            sums.carry.hoursPA,
                            sums.carry.returnVisitsPA,
                            sums.carry.bibleStudiesPA,
                            sums.carry.reportCountPR,
                            sums.carry.placementsPR,
                            sums.carry.videoPR,
                            sums.carry.hoursPR,
                            sums.carry.returnVisitsPR,
                            sums.carry.bibleStudiesPR,
                            context.getString(2131624714),
                            null);
                }
                ErrorHandler.showMessage(context, 2131624711);
            } else {
                // Reopening calls lockMonths on the card's date instead of lockMonth.
                db.lockMonths(item.date);
                ErrorHandler.showMessage(context, 2131624713);
            }
            report.closed = closed;
            updateLockIcon();
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, context);
        } finally {
            db.close();
        }
    }

    /**
     * The S-1 export when the chosen S-1 form is not recognized: the card's own totals document,
     * made on the calling (background) thread.
     */
    public static void exportFallback(Activity activity, ReportDatabase.ReportRequest request, MonthReports report) {
        // Runs the document builder directly, so the file is written on whatever thread calls
        // this; request.row is the source of the period date and report type.
        createDocumentRunnable(activity, request.row, report).run();
    }

    /**
     * Static so that startDocumentShare and exportFallback can use it without a card. It lays out
     * one sheet with a header, the location lines, a seven-column table of three category rows and
     * a total row, and a count line. The workbook is then saved and passed to exportXlsx.
     */
    private static Runnable createDocumentRunnable(final Activity activity, final GroupRow item,
                                                   final MonthReports monthReport) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Without the storage permission the runnable returns before anything is
                    // built.
                    if (!CommonHelper.checkPermissions(activity, 6429, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        return;
                    }

                    String title = activity.getString(2131624738);

                    Workbook workbook = new Workbook();
                    Sheet sheet = workbook.addSheet();
                    sheet.addHeaderRow(title);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                    String confName = pref.getString("prefExportS1ConfCongregationName", "");
                    String confNumber = pref.getString("prefExportS1ConfCongregationNumber", "");
                    String city = pref.getString("prefExportS1ConfCongregationCity", "");
                    String province = pref.getString("prefExportS1ConfCongregationProvince", "");
                    // The province is appended to the city only when it is not blank, giving
                    // "city, province".
                    if (!StringUtils.isBlank(province)) {
                        city = city.concat(", ").concat(province);
                    }

                    String periodTitle = ReportHelper.buildStatusLabel(item.date, item.reportType, activity).toString();
                    Row row;
                    // When both name and city are blank, the period row is the first titled row.
                    // Otherwise a name and city row comes first and the period row's number is
                    // raised by two, which pushes every later insertRow two rows further down.
                    if (StringUtils.isBlank(confName) && StringUtils.isBlank(city)) {
                        String prefix = StringUtils.formatString(activity, 2131624303, confNumber);
                        row = sheet.addTitledRow(periodTitle, prefix, 6);
                    } else {
                        sheet.addTitledRow(confName, city, 6);
                        String prefix = StringUtils.formatString(activity, 2131624303, confNumber);
                        row = sheet.addTitledRow(periodTitle, prefix, 6);
                        row.number += 2;
                    }

                    // One wide label column and six data columns, which match cell indexes 0 to 6
                    // used below.
                    float serviceWidth = 19.2f;
                    float colWidth = 11.2f;
                    sheet.addColumn(serviceWidth);
                    for (int i = 1; i <= 6; i++) {
                        sheet.addColumn(colWidth);
                    }

                    CellFormat headerFormat = sheet.getCenteredStyle();
                    CellFormat totalFormat = sheet.getBorderedStyle();

                    // The header is inserted two rows below the period row, leaving one empty row
                    // between them.
                    Row headerRow = sheet.insertRow(row.number + 2);
                    headerRow.addCell(0).setStyle(headerFormat);
                    headerRow.addSharedString(1, activity.getString(2131624576)).setStyle(headerFormat);
                    headerRow.addSharedString(2, activity.getString(2131624565)).setStyle(headerFormat);
                    headerRow.addSharedString(3, activity.getString(2131624621)).setStyle(headerFormat);
                    headerRow.addSharedString(4, activity.getString(2131624349)).setStyle(headerFormat);
                    headerRow.addSharedString(5, activity.getString(2131624584)).setStyle(headerFormat);
                    headerRow.addSharedString(6, activity.getString(2131624523)).setStyle(headerFormat);

                    // ReportSums turns the month report into the per-category totals written into
                    // the next three rows.
                    ReportSums sums = new ReportSums(monthReport, activity);

                    row = sheet.insertRow(headerRow.number + 1);
                    row.addSharedString(0, activity.getString(2131624828));
                    row.addInteger(1, sums.reportCount);
                    row.addInteger(2, sums.placements);
                    row.addInteger(3, sums.video);
                    row.addInteger(4, sums.hours);
                    row.addInteger(5, sums.returnVisits);
                    row.addInteger(6, sums.bibleStudies);

                    row = sheet.insertRow(row.number + 1);
                    row.addSharedString(0, activity.getString(2131624556));
                    row.addInteger(1, sums.reportCountPA);
                    row.addInteger(2, sums.placementsPA);
                    row.addInteger(3, sums.videoPA);
                    row.addInteger(4, sums.hoursPA);
                    row.addInteger(5, sums.returnVisitsPA);
                    row.addInteger(6, sums.bibleStudiesPA);

                    row = sheet.insertRow(row.number + 1);
                    row.addSharedString(0, activity.getString(2131624559));
                    row.addInteger(1, sums.reportCountPR);
                    row.addInteger(2, sums.placementsPR);
                    row.addInteger(3, sums.videoPR);
                    row.addInteger(4, sums.hoursPR);
                    row.addInteger(5, sums.returnVisitsPR);
                    row.addInteger(6, sums.bibleStudiesPR);

                    row = sheet.insertRow(row.number + 1);
                    row.addSharedString(0, activity.getString(2131624846)).setStyle(totalFormat);
                    // The sum covers the three category rows between the header and this total
                    // row. For example, with the header at 5 the data rows are 6 to 8, the total
                    // is row 9 and each formula sums rows 6 to 8.
                    row.addSumFormula(1, headerRow.number + 1, row.number - 1).setStyle(totalFormat);
                    row.addSumFormula(2, headerRow.number + 1, row.number - 1).setStyle(totalFormat);
                    row.addSumFormula(3, headerRow.number + 1, row.number - 1).setStyle(totalFormat);
                    row.addSumFormula(4, headerRow.number + 1, row.number - 1).setStyle(totalFormat);
                    row.addSumFormula(5, headerRow.number + 1, row.number - 1).setStyle(totalFormat);
                    row.addSumFormula(6, headerRow.number + 1, row.number - 1).setStyle(totalFormat);

                    // The active count line comes two rows below the totals, and the optional
                    // figure below is written into column 6 of this same row.
                    row = sheet.insertRow(row.number + 2);
                    row.addSharedString(0, StringUtils.formatString(activity, 2131624569, String.valueOf(sums.rowCount)));

                    // Periods from the cutoff date on also show the group result count
                    CalendarDate cutoffDate = new CalendarDate(2019, 8, 1);
                    // Only periods on or after the cutoff get the extra count. It is read from
                    // buildChartData with a filter of id 0 and an empty name. A failure here is
                    // only logged, so the sheet is still saved without that cell.
                    if (item.date.isAfterOrEqual(cutoffDate)) {
                        ReportDatabase db = null;
                        try {
                            db = new ReportDatabase(activity, true);
                            db.open();
                            SectionAdapter.SectionItem filter = new SectionAdapter.SectionItem(0, "");
                            ReportResult reportResult = db.buildChartData(filter, item.date, item.reportType);

                            // A separate right-aligned format, so the text sits at the right edge
                            // of the last column.
                            CellFormat numFormat = sheet.newCellFormat();
                            numFormat.alignment = new CellAlignment(HorizontalAlignment.Right);
                            row.addSharedString(6, StringUtils.formatString(activity, 2131624705, String.valueOf(reportResult.weekEnd.getAttendance())))
                                    .setStyle(numFormat);
                        } catch (Exception ex) {
                            ErrorHandler.logException(ex, activity);
                        } finally {
                            if (db != null) {
                                db.close();
                            }
                        }
                    }

                    File file = FileExportUtils.buildXlsxFile(activity, title);
                    // The file is passed to exportXlsx only when save reports success; otherwise
                    // nothing is shared.
                    if (workbook.save(file)) {
                        String subject = activity.getString(2131624593);
                        int columnTitle = ReportHelper.encodeYearMonth(item.date);
                        FileExportUtils.exportXlsx(ShareAction.Export, file, activity, subject, periodTitle, columnTitle, R.drawable.ic_group_white_24px);
                    }
                } catch (Error err) {
                    ErrorHandler.logException(err, activity);
                } catch (Exception ex) {
                    ErrorHandler.logException(ex, activity);
                }
            }
        };
    }

    /**
     * Builds and shares a month-by-month table for one service year from getReportCursor. The
     * columns depend on the academic year of date. The permission check runs before the database
     * is opened, and the database is closed in finally.
     */
    private static Runnable createChartRunnable(
            final ShareAction shareAction,
            final Activity activity,
            final CalendarDate date,
            final String groupName,
            final int groupTextId) {
        return new Runnable() {
            @Override
            public void run() {
                if (!CommonHelper.checkPermissions(activity, 6429, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    return;
                }

                ReportDatabase db = new ReportDatabase(activity, true);

                try {
                    db.open();
                    // groupTextId picks which report rows the cursor returns; the same value is
                    // encoded with the date into the export id below.
                    Cursor cursor = db.getReportCursor(date, groupTextId, true, false);

                    String subtile = StringUtils.formatString(activity, 2131624597, date.getYearRange());

                    CursorRow row = new CursorRow(activity, cursor);
                    row.addCursorCell("Month", 2131624279, 1.7f);
                    // From the threshold academic year on, the table has placements, video and
                    // hours; earlier years get books, brochures, hours and magazines. The columns
                    // that follow are the same for both.
                    if (date.getAcademicYear() >= 2015) {
                        row.addCursorCell("Placements", 2131624565, 1.2f);
                        row.addCursorCell("Video", 2131624621, 1.2f);
                        row.addCursorCell("Hours", 2131624349, 1.1f);
                    } else {
                        row.addCursorCell("Books", 2131624532, 1.2f);
                        row.addCursorCell("Brochures", 2131624619, 1.2f);
                        row.addCursorCell("Hours", 2131624349, 1.1f);
                        row.addCursorCell("Magazines", 2131624548, 1.2f);
                    }
                    row.addCursorCell("ReturnVisits", 2131624584, 1.2f);
                    row.addCursorCell("BibleStudies", 2131624523, 1.2f);
                    row.addCursorCell("ReportCount", 2131624765, 1.2f);
                    row.addCursorCell("Minutes", 2131624848, 1.1f);

                    // createTableListener handles the cells while the cursor is shared under
                    // groupName, with the year range as subtitle.
                    FileExportUtils.shareCursorWithCallback(
                            shareAction,
                            cursor,
                            row,
                            null,
                            ServiceReportFragment2.createTableListener(activity, null, row, 5),
                            activity,
                            groupName,
                            subtile,
                            ReportHelper.encodeServiceYearId(groupTextId, date),
                            R.drawable.ic_person_white_24px,
                            null);
                } catch (Exception ex) {
                    ErrorHandler.logException(ex, activity);
                } finally {
                    db.close();
                }
            }
        };
    }

    /**
     * An instance method because it reads the card's context and activity. It builds a per-person
     * hours table for the year of date, with optional LDC and credit columns and a progress column
     * during the current year. A CellVisitor turns raw cursor values into rounded hours and
     * spreadsheet formulas.
     */
    private Runnable createTableRunnable(
            final ShareAction shareAction,
            final long groupId,
            final CalendarDate date) {
        return new Runnable() {
            @Override
            public void run() {
                if (!CommonHelper.checkPermissions(activity, 6429, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    return;
                }

                ReportDatabase db = new ReportDatabase(context, true);

                try {
                    // Today's month is moved into a count of months since the service year began.
                    // For example, d.month 8 gives position 1 and so 0 completed months, while
                    // d.month 3 gives 8 and so 7 completed months.
                    CalendarDate d = DateUtils.today();
                    int month = d.month;
                    // Position of the current month within the service year
                    if (month >= 8) {
                        month -= 7;
                    } else {
                        month += 5;
                    }
                    // Completed months of the service year
                    month--;
                    // The closing parenthesis here matches the "-(" that the _id column adds in
                    // front of the goal reference.
                    String basicFormula = "/12 * " + String.valueOf(month) + ")";
                    // The progress column exists only when the export year is the current academic
                    // year and at least one month has been completed.
                    boolean additionalFormula = date.getAcademicYear() == d.getAcademicYear() && month > 0;

                    db.open();
                    Cursor cursor = db.queryServiceReport(groupId, date);

                    // Scans every row first, so the LDC and credit columns are added only when
                    // some person has LDC hours or minutes above zero.
                    boolean hasLdc = false;
                    if (cursor != null && cursor.moveToFirst()) {
                        int indexHoursLdc = cursor.getColumnIndex("HoursLDC");
                        int indexMinutesLdc = cursor.getColumnIndex("MinutesLDC");

                        do {
                            if (!cursor.isNull(indexHoursLdc) && cursor.getInt(indexHoursLdc) > 0
                                    || !cursor.isNull(indexMinutesLdc) && cursor.getInt(indexMinutesLdc) > 0) {
                                hasLdc = true;
                            }
                        } while (cursor.moveToNext());
                    }

                    CursorRow row = new CursorRow(activity, cursor);
                    row.addCursorCell("FullName", 2131624288, 2.7f);
                    row.addCursorCell("Hours", 2131624349, 1.1f);
                    int formulaIndex = -1;
                    if (hasLdc) {
                        String otherText = ReportHelper.getUserLabel(activity, true);
                        row.addTextCell("HoursLDC", otherText, 1.1f);
                        // formulaIndex is the size before Credit is added, so ldcColumn is the
                        // index of the Credit cell. It stays -1 without LDC, which is why the
                        // formulas test ldcColumn > 0.
                        formulaIndex = row.size();
                        row.addCursorCell("Credit", 2131624653, 1.1f);
                    }
                    row.addCursorCell("Goal", 2131624676, 1.1f);
                    row.addCursorCell("Minutes", 2131624668, 1.1f);
                    if (additionalFormula) {
                        row.addCursorCell("_id", 2131624781, 1.1f);
                    }
                    row.addCursorCell("Notes", 2131624302, 5f);

                    final int ldcColumn = formulaIndex;
                    // matches returns true once it has filled a cell itself, or left it blank on
                    // purpose, and false for columns it does not handle. visitCell and visitRow do
                    // nothing.
                    CellVisitor visitor = new CellVisitor() {
                        @Override
                        public void visitCell(Sheet sheet, Cursor cursor, int cursorIndex, Sheet.Cell cell, Row row) {

                        }

                        @Override
                        public boolean matches(Sheet sheet, Cursor cursor, int cursorIndex, int cellIndex, Row row) {
                            // Hours and minutes become a single rounded-hours number in the Hours
                            // cell. For example, 10 hours and 30 minutes go through
                            // TimeSpan.toRoundedHours.
                            int index = cursor.getColumnIndex("Hours");
                            if (cursorIndex == index) {
                                int indexMin = cursor.getColumnIndex("Minutes");

                                // If both parts are null the cell is left empty instead of showing
                                // zero.
                                if (cursor.isNull(index) && cursor.isNull(indexMin)) {
                                    return true;
                                }
                                int hours = cursor.getInt(index);
                                int minutes = cursor.getInt(indexMin);
                                TimeSpan time = new TimeSpan(hours, minutes);
                                row.addNumber(cellIndex, time.toRoundedHours());

                                return true;
                            }

                            index = cursor.getColumnIndex("HoursLDC");
                            if (cursorIndex == index) {
                                int indexMin = cursor.getColumnIndex("MinutesLDC");

                                if (cursor.isNull(index) && cursor.isNull(indexMin)) {
                                    return true;
                                }
                                int hours = cursor.getInt(index);
                                int minutes = cursor.getInt(indexMin);
                                TimeSpan time = new TimeSpan(hours, minutes);
                                row.addNumber(cellIndex, time.toRoundedHours());

                                return true;
                            }

                            index = cursor.getColumnIndex("Credit");
                            if (cursorIndex == index) {
                                // A separate database connection is opened and closed for every
                                // row's Credit cell. The credit minutes from getRange for that
                                // person's _id are written as rounded hours.
                                ReportDatabase db = new ReportDatabase(context, true);
                                try {
                                    db.open();
                                    long serviceRef = cursor.getLong(cursor.getColumnIndex("_id"));
                                    int credit = db.getRange(date, true, serviceRef).minutes;

                                    row.addNumber(cellIndex, new TimeSpan(0, credit).toRoundedHours());
                                } finally {
                                    db.close();
                                }

                                return true;
                            }

                            index = cursor.getColumnIndex("Goal");
                            if (cursorIndex == index) {
                                // A missing goal is written as the fixed value 840. A stored goal
                                // falls through to return false.
                                if (cursor.isNull(index)) {
                                    row.addInteger(cellIndex, 840);

                                    return true;
                                }
                            } else {
                                index = cursor.getColumnIndex("Minutes");
                                if (cursorIndex == index) {
                                    // Remaining hours, never below zero
                                    int offset = row.number;
                                    // The Minutes cell holds goal minus hours, since Goal is the
                                    // cell just before it and Hours is in column B. Credit is
                                    // subtracted as well when present.
                                    String remaining = sheet.cellRef(cellIndex - 1, offset)
                                            .concat("-").concat(sheet.cellRef("B", offset));

                                    if (ldcColumn > 0) {
                                        String dColumnName = sheet.cellRef(ldcColumn, offset);
                                        remaining = remaining.concat("-").concat(dColumnName);
                                    }

                                    // Negative remainders show as 0. For example, a goal of 840
                                    // and 900 hours gives IF(x<0, 0, x) = 0, while 100 hours gives
                                    // 740.
                                    String formula = "IF(" + remaining + "<0, 0 ," + remaining + ")";
                                    row.addFormula(cellIndex, formula);

                                    return true;
                                }

                                index = cursor.getColumnIndex("_id");
                                if (cursorIndex == index) {
                                    // Hours done compared with the goal share of the completed months
                                    int offset = row.number;
                                    String totalHours = sheet.cellRef("B", offset);
                                    if (ldcColumn > 0) {
                                        String dColumnName = sheet.cellRef(ldcColumn, offset);
                                        totalHours = totalHours.concat("+").concat(dColumnName);
                                    }

                                    // The _id cell is two cells after Goal. The result is hours
                                    // plus credit minus the goal's share of the completed months:
                                    // 300 hours, a goal of 840 and 4 months give 300-(840/12*4) =
                                    // 20.
                                    String sub = "-(" + sheet.cellRef(cellIndex - 2, offset) + basicFormula;

                                    String formula = totalHours + sub;

                                    row.addFormula(cellIndex, formula);

                                    return true;
                                }
                            }

                            return false;
                        }

                        @Override
                        public void visitRow(Sheet sheet, Cursor cursor, int cursorIndex, int cellIndex, Row row) {

                        }
                    };

                    String title = activity.getString(2131624625);
                    String congName;
                    GroupFilter filter = new GroupFilter(groupId);

                    // When all groups are selected, the title uses the name from preferences;
                    // otherwise it uses the group filter's own text.
                    if (filter.isAllGroups()) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                        congName = pref.getString("prefExportS1ConfCongregationName", "");
                    } else {
                        congName = filter.toString();
                    }

                    String subtitle = StringUtils.joinWithLabel(activity, congName, date.getYearRange());

                    FileExportUtils.shareCursorWithCallback(
                            shareAction,
                            cursor, row,
                            null,
                            visitor,
                            activity,
                            title,
                            subtitle,
                            ReportHelper.CODE_MINUS_12,
                            R.drawable.ic_table_search_24px,
                            null);
                } catch (Exception ex) {
                    ErrorHandler.logException(ex, activity);
                } finally {
                    db.close();
                }
            }
        };
    }

    /**
     * Builds a summary workbook with one row per group of the month, a totals row, a count line
     * and a block of per-row averages, and exports it. Columns follow one of two layouts chosen by
     * the report year.
     */
    private Runnable createSummaryRunnable(
            final Activity activity,
            final GroupRow item,
            final MonthReports monthReport) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (!CommonHelper.checkPermissions(activity, 6429, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        return;
                    }

                    String subject = ReportHelper.buildStatusLabel(item.date, item.reportType, activity).toString();

                    Workbook workbook = new Workbook();
                    Sheet sheet = workbook.addSheet();
                    sheet.addHeaderRow(subject);

                    // From the threshold year on there are seven columns with placements and
                    // video; earlier years get eight, with books, brochures and a magazines column
                    // before return visits.
                    boolean newLayout = item.date.year >= 2016;

                    Row row;

                    String[] labels;
                    float[] widths;
                    if (newLayout) {
                        labels = new String[]{"",
                                activity.getString(2131624577),
                                activity.getString(2131624565),
                                activity.getString(2131624621),
                                activity.getString(2131624349),
                                activity.getString(2131624584),
                                activity.getString(2131624523)};
                        // Each widths array has exactly one entry per label, because both are
                        // indexed by the same loop.
                        widths = new float[]{19.2f, 6.4f, 10.4f, 10.4f, 8.8f, 10.4f, 10.4f};
                    } else {
                        labels = new String[]{"",
                                activity.getString(2131624577),
                                activity.getString(2131624532),
                                activity.getString(2131624619),
                                activity.getString(2131624349),
                                activity.getString(2131624548),
                                activity.getString(2131624584),
                                activity.getString(2131624523)};
                        widths = new float[]{19.2f, 6.4f, 10.4f, 10.4f, 8.8f, 10.4f, 10.4f, 10.4f};
                    }

                    CellFormat headerFormat = sheet.getCenteredStyle();
                    // The header sits in row 3, so the first group row is row 4, and the total
                    // formulas below count from row 4.
                    row = sheet.insertRow(3);
                    for (int i = 0; i < labels.length; i++) {
                        sheet.addColumn(widths[i]);
                        row.addSharedString(i, labels[i]).setStyle(headerFormat);
                    }

                    final GroupRow[] groups = new GroupRow[]{
                            monthReport.groupOne,
                            monthReport.groupTwo,
                            monthReport.groupThree,
                            monthReport.groupFour,
                            monthReport.groupFive};

                    for (GroupRow group : groups) {
                        if (group != null) {
                            // groupOne is always written, even with no reports; the other groups
                            // only when they have reports.
                            if (group.reports > 0 || group == monthReport.groupOne) {
                                row = sheet.insertRow(row.number + 1);
                                row.addSharedString(0, group.title);
                                row.addInteger(1, group.reports);
                                if (newLayout) {
                                    row.addInteger(2, group.placements);
                                    row.addInteger(3, group.video);
                                } else {
                                    row.addInteger(2, group.books);
                                    row.addInteger(3, group.tracts);
                                }
                                // Time is written as formatted text, which a sum formula cannot
                                // add, so the totals row takes item.time instead.
                                row.addSharedString(4, group.time.format3(activity));
                                int column = 5;
                                if (!newLayout) {
                                    row.addInteger(column++, group.magazines);
                                }
                                row.addInteger(column++, group.returnVisits);
                                row.addInteger(column++, group.bibleStudies);
                            }
                        }
                    }

                    CellFormat totalFormat = sheet.getBorderedStyle();
                    row = sheet.insertRow(row.number + 1);
                    row.addSharedString(0, activity.getString(2131624846)).setStyle(totalFormat);
                    // The sums run from row 4 to the row above the totals. For example, two group
                    // rows at 4 and 5 put the totals in row 6 with ranges 4 to 5.
                    row.addSumFormula(1, 4, row.number - 1).setStyle(totalFormat);
                    row.addSumFormula(2, 4, row.number - 1).setStyle(totalFormat);
                    row.addSumFormula(3, 4, row.number - 1).setStyle(totalFormat);
                    row.addSharedString(4, item.time.format3(activity)).setStyle(totalFormat);
                    int column = 5;
                    if (!newLayout) {
                        row.addSumFormula(column++, 4, row.number - 1).setStyle(totalFormat);
                    }
                    row.addSumFormula(column++, 4, row.number - 1).setStyle(totalFormat);
                    row.addSumFormula(column++, 4, row.number - 1).setStyle(totalFormat);

                    row = sheet.insertRow(row.number + 2);
                    row.addSharedString(0, activity.getString(2131624569));
                    // The label is always written; the number only when a publisher count exists.
                    if (monthReport.publisherCount != null) {
                        row.addInteger(1, monthReport.publisherCount);
                    }

                    // The header labels are reused for the averages block: the first label is
                    // replaced and column 1 is blanked, because averages have no report-count
                    // column.
                    labels[0] = context.getString(2131624643);
                    labels[1] = "";
                    row = sheet.insertRow(row.number + 3);
                    for (int i = 0; i < labels.length; i++) {
                        row.addSharedString(i, labels[i]).setStyle(headerFormat);
                    }

                    CellFormat numFormat = sheet.newCellFormat();
                    // Averages use a one-decimal number format; the totals above are integers.
                    numFormat.numFormat = sheet.newNumFormat("0.0");

                    final ReportRow[] reportGroups = new ReportRow[]{
                            monthReport.firstRow,
                            monthReport.secondRow,
                            monthReport.thirdRow,
                            monthReport.fourthRow,
                            monthReport.fifthRow,
                            monthReport.totalRow};
                    for (ReportRow reportRow : reportGroups) {
                        if (reportRow != null) {
                            // Only rows with reports get an average line, and totalRow comes last.
                            if (reportRow.reportCount > 0) {
                                row = sheet.insertRow(row.number + 1);
                                row.addSharedString(0, reportRow.title);
                                if (newLayout) {
                                    row.addNumber(2, reportRow.placements).setStyle(numFormat);
                                    row.addNumber(3, reportRow.video).setStyle(numFormat);
                                } else {
                                    row.addNumber(2, reportRow.books).setStyle(numFormat);
                                    row.addNumber(3, reportRow.tracts).setStyle(numFormat);
                                }
                                row.addSharedString(4, reportRow.time.format3(activity));
                                int cell = 5;
                                if (!newLayout) {
                                    row.addNumber(cell++, reportRow.magazines).setStyle(numFormat);
                                }
                                row.addNumber(cell++, reportRow.returnVisits).setStyle(numFormat);
                                row.addNumber(cell++, reportRow.bibleStudies).setStyle(numFormat);
                            }
                        }
                    }

                    File file = FileExportUtils.buildXlsxFile(activity, subject);
                    if (workbook.save(file)) {
                        // The summary is exported under the fixed CODE_MINUS_2 id; the per-person
                        // table uses CODE_MINUS_12.
                        int columnTitle = ReportHelper.CODE_MINUS_2;
                        FileExportUtils.exportXlsx(ShareAction.Export, file, activity, activity.getString(2131624846), subject, columnTitle, R.drawable.ic_group_white_24px);
                    }
                } catch (Error err) {
                    ErrorHandler.logException(err, activity);
                } catch (Exception ex) {
                    ErrorHandler.logException(ex, activity);
                }
            }
        };
    }

    /**
     * Builds the HTML text for the s10 share and needs report.s10 to be non-null, which onShare
     * ensures by offering that option only then. The two attendance lines and the territory lines
     * are optional; the five status counts are always written.
     */
    private String getReportS10Share() {
        HtmlReportBuilder sb = new HtmlReportBuilder(context);
        sb.addBoldLine(context.getString(2131624651));
        sb.appendLineIfFilled(report.s10.getTitle());
        sb.addLineBreak();

        boolean addBreak = false;
        if (report.s10.weekEnd != null) {
            addIntRow(sb, 2131624701, report.s10.weekEnd);
            addBreak = true;
        }
        if (report.s10.midWeek != null) {
            addIntRow(sb, 2131624700, report.s10.midWeek);
            addBreak = true;
        }
        // The blank line after the attendance figures is added only when at least one of them was
        // written.
        if (addBreak) {
            sb.addLineBreak();
        }
        addIntRow(sb, 2131624569, report.s10.active);
        addIntRow(sb, 2131624572, report.s10.inactive);
        addIntRow(sb, 2131624574, report.s10.reactivated);
        addIntRow(sb, 2131624571, report.s10.deaf);
        addIntRow(sb, 2131624570, report.s10.blind);

        sb.addLineBreak();
        if (report.s10.territoriesTotal != null) {
            addIntRow(sb, 2131624780, report.s10.territoriesTotal);
        }
        if (report.s10.territoriesNotWorked != null) {
            addIntRow(sb, 2131624779, report.s10.territoriesNotWorked);
        }

        return sb.toString();
    }

    /**
     * Builds the HTML body of the month report. It lists each group that has hours, then the
     * publisher count and three blank lines, then a heading with the total report count and each
     * row's averages.
     */
    private String getBodyReportShare() {
        HtmlReportBuilder sb = new HtmlReportBuilder(context);

        String monthName = item.date.getMonthYearLabel(context);
        sb.addBoldLine(StringUtils.formatString(context, 2131624765, monthName));
        sb.addLineBreak();

        addDetailRows(sb, report.groupOne);
        addDetailRows(sb, report.groupTwo);
        addDetailRows(sb, report.groupThree);
        addDetailRows(sb, report.groupFour);
        addDetailRows(sb, report.groupFive);

        sb.addLineBreak();
        addPositiveCount(sb, 2131624569, report.publisherCount);
        sb.addLineBreak();
        sb.addLineBreak();
        sb.addLineBreak();

        sb.addBoldLine(StringUtils.formatString(context, 2131624643, report.totalRow.reportCount));

        addReportRows(sb, report.firstRow);
        addReportRows(sb, report.secondRow);
        addReportRows(sb, report.thirdRow);
        addReportRows(sb, report.fourthRow);
        addReportRows(sb, report.fifthRow);

        return sb.toString();
    }

    /**
     * Uses the same string format as the body's first line, so the subject and the heading match.
     */
    private String getSubjectShare() {
        String periodText = item.date.getMonthYearLabel(context);
        return StringUtils.formatString(context, 2131624765, periodText);
    }

    /**
     * Groups that are null or have no hours are skipped. Counts go through addCount, and time is
     * written as a formatted bullet line.
     */
    private void addDetailRows(HtmlReportBuilder builder, GroupRow item) {
        if (item != null && item.hasHours()) {
            builder.addSectionTitle(item.title);

            addCount(builder, 2131624576, item.reports);
            addCount(builder, 2131624564, item.placements);
            addCount(builder, 2131624620, item.video);
            addCount(builder, 2131624531, item.books);
            addCount(builder, 2131624618, item.tracts);
            builder.addBullet(StringUtils.formatString(context, 2131624349, item.time.format3(context)));
            addCount(builder, 2131624547, item.magazines);
            addCount(builder, 2131624583, item.returnVisits);
            addCount(builder, 2131624527, item.bibleStudies);
        }
    }

    /**
     * Same layout as addDetailRows, but for averages, and a row is written only when its
     * reportCount is above zero.
     */
    private void addReportRows(HtmlReportBuilder builder, ReportRow item) {
        if (item != null && item.reportCount > 0) {
            builder.addSectionTitle(item.title);

            addAverage(builder, 2131624564, item.placements);
            addAverage(builder, 2131624620, item.video);
            addAverage(builder, 2131624531, item.books);
            addAverage(builder, 2131624618, item.tracts);
            builder.addBullet(StringUtils.formatString(context, 2131624349, item.time.format3(context)));
            addAverage(builder, 2131624547, item.magazines);
            addAverage(builder, 2131624583, item.returnVisits);
            addAverage(builder, 2131624527, item.bibleStudies);
        }
    }

    /**
     * Lets other screens create the same totals document without a card; it runs on a new Thread.
     */
    public static void startDocumentShare(
            Activity activity, final GroupRow _item, final MonthReports monthReport) {
        final Runnable runnable = createDocumentRunnable(activity, _item, monthReport);
        new Thread(runnable).start();
    }
}
