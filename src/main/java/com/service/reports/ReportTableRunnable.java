/*
 * Exports the monthly report table for a group or an id list, run on whatever thread executes this
 * runnable. run() opens the database and queries through a group filter when query is null, or by
 * ids otherwise. It lays out the columns by service year and passes the cursor with a
 * ReportCellCallback to the sharing helper. The callback reads fragment and activity through this
 * object for its strings. Errors go to the error handler, and the database is closed in every
 * case.
 */
package com.service.reports;

import android.app.Activity;
import android.database.Cursor;

import app.export2.CursorRow;
import lib.common.util.ErrorHandler;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.file.FileExportUtils;

class ReportTableRunnable implements Runnable {
    final FileExportUtils.ShareAction action;
    final PublisherListFragment fragment;
    final Activity activity;
    final long groupId;
    /**
     * Id list; when non-null, the group filter and sortItem are not used and the report title is
     * null.
     */
    final String query;
    final String sortOrder;
    final int sortItem;
    final DateUtils.CalendarDate date;
    final String allGroupsTitle;
    final String groupTitle;

    ReportTableRunnable(PublisherListFragment fragment, Activity activity, long groupId, String query, String sortOrder, int sortItem, DateUtils.CalendarDate date, String allGroupsTitle, String groupTitle, FileExportUtils.ShareAction action) {
        this.fragment = fragment;
        this.activity = activity;
        this.groupId = groupId;
        this.query = query;
        this.sortOrder = sortOrder;
        this.sortItem = sortItem;
        this.date = date;
        this.allGroupsTitle = allGroupsTitle;
        this.groupTitle = groupTitle;
        this.action = action;
    }

    @Override
    public void run() {
        // prepare database resources
        ReportDatabase database = new ReportDatabase(fragment.context, true);
        try {
            // formats report cells and the totals rows
            ReportCellCallback cellCallback = new ReportCellCallback(this);

            // query data
            CommonHelper.GroupFilter groupFilter = new CommonHelper.GroupFilter(groupId);
            database.open();
            Cursor cursor = query == null ? database.queryPublishers(sortOrder, "", groupFilter, sortItem, date) :
                    database.queryPublishersByIds(sortOrder, query, date);

            // build the table layout based on service year
            CursorRow row = new CursorRow(activity, cursor);
            row.addCursorCell("FullName", 2131624828, 2.7f);
            row.addCursorCell("Number", 2131624303, 0f);
            // From 2016 on, Placements and Video are columns; earlier years use Books, Brochures
            // and Magazines with Hours between them. ReportCellCallback fills a zero Placements
            // cell from those three columns.
            if (date.year >= 2016) {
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
            row.addCursorCell("PioneerReport", 2131624562, 0.8f);

            // Notes are added last, after the per-month figures.
            row.addCursorCell("Notes", 2131624302, 5f);

            // build title line
            String sheetTitle = ReportHelper.buildStatusLabel(date, 1, fragment.context).toString();
            // An id list gets no report title; otherwise groupId -2 picks allGroupsTitle and any
            // other id picks groupTitle.
            String reportTitle = query != null ? null : groupId == -2 ? allGroupsTitle : groupTitle;

            // export the cursor with the configured columns
            FileExportUtils.shareCursorWithCallback(action, cursor, row, null, cellCallback,
                    activity, sheetTitle, reportTitle, ReportHelper.CODE_MINUS_5, R.drawable.ic_group_white_24px, null);
        } catch (Exception ex) {
            // Failures are reported through the activity rather than thrown to the running thread.
            ErrorHandler.handleError(ex, activity);
        } finally {
            // close database
            database.close();
        }
    }
}
