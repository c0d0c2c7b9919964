/*
 * Formats a monthly service report sheet while a cursor is exported, and adds a totals row and an
 * optional average row. The exporter calls visitCell, whose column-0 calls rebuild the three
 * number styles. It calls matches, which returns true when it has handled a data cell itself, and
 * visitRow, which writes sum formulas and label cells. hourCount and hasMinutes are gathered in
 * matches and read in visitRow, so the totals and averages depend on the data rows being visited
 * first. ReportTableRunnable supplies the activity and fragment used for strings.
 */
package com.service.reports;

import android.database.Cursor;

import app.export2.CellVisitor;
import app.export2.Workbook.CellFormat;
import app.export2.Workbook.Sheet;
import com.service.common.DateUtils;

class ReportCellCallback implements CellVisitor {

    private CellFormat totalStyle;
    private CellFormat labelStyle;
    private CellFormat dataStyle;
    private Sheet.Row footerRow;
    final ReportTableRunnable table;

    /**
     * Set once any Hours cell carries minutes; it switches the Hours total to the two-decimal
     * bordered style.
     */
    private boolean hasMinutes = false;
    /**
     * Passed to every addSumFormula call together with row.number - 1.
     */
    private int spanWidth = 6;
    /**
     * Counts rows with non-null Hours or Minutes; it decides whether an average row is added and
     * is the divisor in its formulas.
     */
    private int hourCount = 0;

    ReportCellCallback(ReportTableRunnable table) {
        this.table = table;
    }

    @Override
    public void visitCell(Sheet worksheet, Cursor cursor, int cursorColumn, Sheet.Cell cell, Sheet.Row row) {
        // Only column-0 cells rebuild the three styles; calls for other columns return at once.
        if (cell.column != 0) return;

        dataStyle = worksheet.copyCellFormat(worksheet.getBorderedStyle());
        // The two-decimal format is shared by all three styles.
        dataStyle.numFormat = worksheet.newNumFormat("0.00");

        labelStyle = worksheet.newCellFormat();
        labelStyle.numFormat = dataStyle.numFormat;

        totalStyle = worksheet.newCellFormat();
        totalStyle.font =  worksheet.workbook.getBoldFont();
        totalStyle.numFormat = dataStyle.numFormat;
    }

    @Override
    public boolean matches(Sheet worksheet, Cursor cursor, int cursorColumn, int sheetColumn, Sheet.Row row) {
        // A zero in these count columns is claimed without writing anything, leaving the cell
        // blank; non-zero values reach the final return false.
        if (cursorColumn == cursor.getColumnIndex("Video") ||
                cursorColumn == cursor.getColumnIndex("ReturnVisits") ||
                cursorColumn == cursor.getColumnIndex("BibleStudies") ||
                cursorColumn == cursor.getColumnIndex("Books") ||
                cursorColumn == cursor.getColumnIndex("Brochures") ||
                cursorColumn == cursor.getColumnIndex("Magazines")) {
            if (cursor.getInt(cursorColumn) == 0) return true;
        } else
        if (cursorColumn == cursor.getColumnIndex("Placements")) {
            // A non-zero Placements value is not handled here; a zero is replaced by Books +
            // Brochures + Magazines, so 2 + 0 + 3 writes 5, and a sum of 0 leaves the cell blank.
            if (cursor.getInt(cursorColumn) != 0) return false;
            int nTotal = cursor.getInt(cursor.getColumnIndex("Books")) +
                    cursor.getInt(cursor.getColumnIndex("Brochures")) +
                    cursor.getInt(cursor.getColumnIndex("Magazines"));
            if (nTotal > 0) row.addNumber(sheetColumn, nTotal);
            return true;
        } else
        if (cursorColumn == cursor.getColumnIndex("Hours")) {
            int columnMinutes = cursor.getColumnIndex("Minutes");
            // Rows with both Hours and Minutes null are claimed blank and not counted; when only
            // one is null, Android's getInt reads it as 0.
            if (cursor.isNull(cursorColumn) && cursor.isNull(columnMinutes)) return true;
            int hours = cursor.getInt(cursorColumn);
            int minutes = cursor.getInt(columnMinutes);
            hourCount++;
            DateUtils.TimeSpan value = new DateUtils.TimeSpan(hours, minutes);
            // write fractional hours when minutes are present
            if (value.minutes != 0) {
                row.addNumber(sheetColumn, value.toHours()).setStyle(labelStyle);
                hasMinutes = true;
            } else {
                row.addNumber(sheetColumn, value.hours);
            }
            return true;
        } else
        if (cursorColumn == cursor.getColumnIndex("PioneerReport")) {
            // The numeric report type is turned into a label using the fragment's context.
            String value = ReportHelper.getTypeLabel(cursor.getInt(cursorColumn), table.fragment.context);
            row.addSharedString(sheetColumn, value);
            return true;
        } else return false;
        return false;
    }

    @Override
    public void visitRow(Sheet worksheet, Cursor cursor, int cursorColumn, int sheetColumn, Sheet.Row row) {
        // The name column gets a label; when more than one row had hours, a new row is inserted
        // just below for averages.
        if (cursorColumn == cursor.getColumnIndex("FullName")) {
            row.addSharedString(sheetColumn, table.activity.getString(2131624846)).setStyle(worksheet.getBorderedStyle());
            // add an average row below the totals
            if (hourCount > 1) {
                footerRow = worksheet.insertRow(row.number + 1);
                footerRow.setStyle(totalStyle);
                footerRow.addSharedString(sheetColumn, table.activity.getString(2131624848));
            }
        } else if (cursorColumn == cursor.getColumnIndex("Video") ||
                cursorColumn == cursor.getColumnIndex("Placements") ||
                cursorColumn == cursor.getColumnIndex("ReturnVisits") ||
                cursorColumn == cursor.getColumnIndex("BibleStudies") ||
                cursorColumn == cursor.getColumnIndex("Books") ||
                cursorColumn == cursor.getColumnIndex("Brochures") ||
                cursorColumn == cursor.getColumnIndex("Magazines")) {
            // Each total sums spanWidth up to the row above; with an average row, its cell divides
            // this total by hourCount, so 40 over 4 rows gives 10.
            row.addSumFormula(sheetColumn, spanWidth, row.number - 1).setStyle(worksheet.getBorderedStyle());
            if (footerRow == null) return;
            footerRow.addFormula(sheetColumn, worksheet.cellRef(sheetColumn, row.number).concat("/").concat(String.valueOf(hourCount)));
        } else if (cursorColumn == cursor.getColumnIndex("Hours")) {
            // The Hours total takes the two-decimal style only when some row had fractional hours.
            row.addSumFormula(sheetColumn, spanWidth, row.number - 1).setStyle(hasMinutes ? dataStyle : worksheet.getBorderedStyle());
            if (footerRow == null) return;
            footerRow.addFormula(sheetColumn, worksheet.cellRef(sheetColumn, row.number).concat("/").concat(String.valueOf(hourCount)));
        } else {
            // Every other column gets an empty bordered cell so the totals row stays framed.
            row.addCell(sheetColumn).setStyle(worksheet.getBorderedStyle());
        }
    }
}
