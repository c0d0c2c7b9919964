/*
 * Builds a spreadsheet export of the publisher list, run on whatever thread executes this
 * runnable, and hands it to the file-sharing helper. run() opens a ReportDatabase and picks a
 * sheet title from the sort item, date and label. It then queries either through a group filter or
 * by an explicit id list, and picks the column set from the menu id that started the export. A
 * ServiceRoleCellCallback created with this runnable rewrites the Pioneer column during the
 * export, reading the activity field for its strings. Any exception goes to the error handler, and
 * the database is closed whether or not the export succeeds.
 */
package com.service.reports;

import android.app.Activity;
import android.database.Cursor;

import app.export2.CursorRow;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.file.FileExportUtils;

/**
 * Every field is set once in the constructor, so running the same instance again re-queries with
 * the same arguments.
 */
class ExportListRunnable implements Runnable {
    /**
     * Serves as the context for the database, the cursor row, string lookups and error reporting;
     * ServiceRoleCellCallback also reads it.
     */
    final Activity activity;
    final int sortItem;
    final String label;
    final DateUtils.CalendarDate date;
    final long groupId;
    /**
     * When non-null, the query is limited to these ids, and groupId and sortItem no longer reach
     * the database call.
     */
    final String listIds;
    final String sortOrder;
    /**
     * Selects the column set in run(); any id not matched by a case gets the full default layout.
     */
    final int menuId;
    final FileExportUtils.ShareAction action;
    final String title;

    ExportListRunnable(PublisherListFragment fragment, Activity activity, int sortItem, String label, DateUtils.CalendarDate date, long groupId, String listIds, String sortOrder, int menuId, FileExportUtils.ShareAction action, String title) {
        this.activity = activity;
        this.sortItem = sortItem;
        this.label = label;
        this.date = date;
        this.groupId = groupId;
        this.listIds = listIds;
        this.sortOrder = sortOrder;
        this.menuId = menuId;
        this.action = action;
        this.title = title;
    }

    @Override
    public void run() {
        String sheetTitle = null;
        ReportDatabase database = new ReportDatabase(activity, true);
        try {
            // formats the service roles column
            ServiceRoleCellCallback cellCallback = new ServiceRoleCellCallback(this);

            // sheet title line
            if (!PublisherListActivity.isContactSortItem(sortItem)) {
                // For sort items that are not contact sorts, the label alone is the title.
                sheetTitle = label;
            } else {
                // Contact sorts use the month and year, and append " - " plus the label unless
                // groupId is -2 or the label is empty; for example, label "North" gives the
                // month-year text followed by " - North".
                sheetTitle = date.getMonthYearLabel(activity);
                if (groupId != -2)
                    if (!StringUtils.isEmpty(label))
                        sheetTitle = date.getMonthYearLabel(activity).concat(" - ").concat(label);
            }
            // build filtered cursor
            database.open();
            // A non-null listIds switches to getPublishersByIds, which takes neither the group
            // filter nor sortItem.
            Cursor cursor = (listIds == null) ?
                    database.getPublishersForReport(sortOrder, "",
                            new CommonHelper.GroupFilter(groupId), sortItem, date, Boolean.FALSE) :
                    database.getPublishersByIds(sortOrder, listIds, date, false);

            // The menu id decides which cursor columns go into the sheet, and the order of the
            // addCursorCell calls is the order the columns are added.
            CursorRow row = new CursorRow(activity, cursor);
            switch (menuId) {
                case R.id.menu_export_names:
                case R.id.menu_share_names:
                    row.addCursorCell("FirstName", 2131624283, 3f);
                    row.addCursorCell("LastName", 2131624284, 3f);
                    break;

                // Group exports name the same two columns as the names case but pass 4f instead of
                // 3f.
                case R.id.menu_export_groups:
                case R.id.menu_share_groups:
                    row.addCursorCell("FirstName", 2131624283, 4f);
                    row.addCursorCell("LastName", 2131624284, 4f);
                    break;

                // Contact exports add the phone, email and address columns after the two names.
                case R.id.menu_export_contacts:
                case R.id.menu_share_contacts:
                    row.addCursorCell("FirstName", 2131624283, 3f);
                    row.addCursorCell("LastName", 2131624284, 3f);
                    row.addCursorCell("PhoneMobile", 2131624727, 2f);
                    row.addCursorCell("PhoneHome", 2131624726, 2f);
                    row.addCursorCell("PhoneWork", 2131624729, 2f);
                    row.addCursorCell("Email", 2131624850, 2.5f);
                    row.addCursorCell("Street", 2131624341, 5f);
                    row.addCursorCell("City", 2131624175, 2.5f);
                    break;

                // Only this layout includes the Pioneer column, the one column
                // ServiceRoleCellCallback rewrites, so that callback has an effect only here.
                default:
                    row.addCursorCell("FirstName", 2131624283, 3f);
                    row.addCursorCell("MiddleName", 2131624287, 3f);
                    row.addCursorCell("LastName", 2131624284, 3f);
                    row.addCursorCell(ReportDatabase.BIRTH_YEAR_COLUMN, 2131624530, 1.7f);
                    row.addCursorCell(ReportDatabase.BAPTISM_YEAR_KEY, 2131624522, 1.7f);
                    row.addCursorCell("GroupDesc", 2131624610, 3f);
                    row.addCursorCell("Pioneer", 2131624834, 3.2f);
                    row.addCursorCell("PhoneMobile", 2131624727, 2f);
                    row.addCursorCell("PhoneHome", 2131624726, 2f);
                    row.addCursorCell("PhoneWork", 2131624729, 2f);
                    row.addCursorCell("Email", 2131624850, 2.5f);
                    row.addCursorCell("Street", 2131624341, 5f);
                    row.addCursorCell("City", 2131624175, 2.5f);
                    row.addCursorCell("Notes", 2131624302, 4f);
                    break;
            }
            // export the cursor with the configured columns
            FileExportUtils.shareCursorWithCallback(action, cursor, row, null, cellCallback, activity, title, sheetTitle, ReportHelper.CODE_MINUS_3, R.drawable.ic_group_white_24px, null);
        } catch (Exception ex) {
            // Failures in the query or the export are reported through the activity rather than
            // thrown, so the thread running this never sees them.
            ErrorHandler.handleError(ex, activity);
        } finally {
            // Runs after both success and failure, once the cursor has already been passed to the
            // export helper.
            database.close();
        }
    }
}
