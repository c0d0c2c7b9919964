/*
 * Defines callbacks for walking sheet rows from a Cursor: one per cell, one per row with the
 * previous row index, and a column-match test.
 */
package app.export2;

import android.database.Cursor;

import app.export2.Workbook.Sheet;
import app.export2.Workbook.Sheet.Cell;
import app.export2.Workbook.Sheet.Row;

public interface CellVisitor {

  void visitCell(Sheet sheet, Cursor cursor, int rowIndex, Cell cell, Row row);
  
  void visitRow(Sheet sheet, Cursor cursor, int rowIndex, int previousRowIndex, Row row);
  
  boolean matches(Sheet sheet, Cursor cursor, int columnIndex, int previousColumnIndex, Row row);

}
