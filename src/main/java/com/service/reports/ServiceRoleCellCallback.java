/*
 * Rewrites the Pioneer column of a list export as one comma-separated line of roles. Only matches
 * does any work; visitCell and visitRow are empty. It reads Servant, Elder, Anointed, Irregular
 * and the Last date columns from the same cursor row, and looks up labels through the runnable's
 * activity.
 */
package com.service.reports;

import android.database.Cursor;

import app.export2.CellVisitor;
import app.export2.Workbook.Sheet;
import com.service.common.DateUtils;

class ServiceRoleCellCallback implements CellVisitor {

    final ExportListRunnable runnable;

    ServiceRoleCellCallback(ExportListRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void visitCell(Sheet worksheet, Cursor cursor, int cursorColumn, Sheet.Cell cell, Sheet.Row row) {

    }

    @Override
    public boolean matches(Sheet worksheet, Cursor cursor, int cursorColumn, int sheetColumn, Sheet.Row row) {
        // Every other column is left to the default export.
        if (cursorColumn != cursor.getColumnIndex("Pioneer")) return false;
        StringBuilder value = new StringBuilder();
        // Pioneer values 1 to 3 add a label; any other value adds none.
        switch (cursor.getInt(cursorColumn)) {
            case 3:
                value.append(", ").append(runnable.activity.getString(2131624833));
                break;
            case 2:
                value.append(", ").append(runnable.activity.getString(2131624832));
                break;
            case 1:
                value.append(", ").append(runnable.activity.getString(2131624831));
                break;
        }
        // Elder is checked only when Servant is not 1, so at most one of the two labels appears.
        if (cursor.getInt(cursor.getColumnIndex("Servant")) == 1) {
            value.append(", ").append(runnable.activity.getString(2131624608));
        } else {
            if (cursor.getInt(cursor.getColumnIndex("Elder")) == 1) {
                value.append(", ").append(runnable.activity.getString(2131624535));
            }
        }
        if (cursor.getInt(cursor.getColumnIndex("Anointed")) == 1) {
            value.append(", ").append(runnable.activity.getString(2131624519));
        }
        // An Irregular count of 6 or more adds a label, plus a lower-cased phrase built from the
        // last month's name and year when that date is set.
        if (cursor.getInt(cursor.getColumnIndex("Irregular")) >= 6) {
            value.append(", ").append(runnable.activity.getString(2131624685));
            // append the last reported month when it is set
            DateUtils.CalendarDate lastMonth = new DateUtils.CalendarDate(cursor, "Last");
            if (! lastMonth.isUnset()) {
                String label = DateUtils.getMonthName(runnable.activity, lastMonth.month)
                        .concat(" ").concat(String.valueOf(lastMonth.year));
                value.append(" ").append(runnable.activity.getString(2131624339,
                        label).toLowerCase());
            }
        }
        // strip the leading ", " separator
        if (value.length() > 0) row.addSharedString(sheetColumn, value.toString().substring(2));
        // Returns true even when nothing was written, so a row with no roles leaves the cell
        // empty; for example, Pioneer 2 plus Anointed is written as "P, A".
        return true;
    }

    @Override
    public void visitRow(Sheet worksheet, Cursor cursor, int cursorColumn, int sheetColumn, Sheet.Row row) {

    }
}
