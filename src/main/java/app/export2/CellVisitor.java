package app.export2;

import android.database.Cursor;

import app.core.export2.XlsxWorkbook.Sheet;
import app.core.export2.XlsxWorkbook.Sheet.Cell;
import app.core.export2.XlsxWorkbook.Sheet.Row;

/**
 * Callbacks used while filling a sheet from a cursor; each call receives the current and previous
 * index.
 */
public interface CellVisitor {

  void visitCell(Sheet sheet, Cursor cursor, int rowIndex, Cell cell, Row row);
  
  void visitRow(Sheet sheet, Cursor cursor, int rowIndex, int previousRowIndex, Row row);
  
  boolean matches(Sheet sheet, Cursor cursor, int columnIndex, int previousColumnIndex, Row row);

}
