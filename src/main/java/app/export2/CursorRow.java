/*
 * Collects cell definitions for one output row. Each column name is resolved to its index in the
 * cursor and stored with a width and optional fixed text. The context is only used to look up
 * string resources for text cells.
 */
package app.export2;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorRow {

  private Context context;
  private Cursor cursor;
  public List<Cell> cells;
  public String text;

  public CursorRow(Context context, Cursor cursor) {
    this.cursor  = cursor;
    this.context = context;
    this.cells   = new ArrayList<>();
  }
  
  public void addTextCell(String columnName, String text, float width) {
    // Android returns -1 for a column the cursor lacks, and that index is stored as it is.
    this.cells.add(new Cell(cursor.getColumnIndex(columnName), text, width));
  }  

  public void addCursorCell(String columnName, int stringId, float width) {
    this.addTextCell(columnName, context.getString(stringId), width);
  }

  public void addNumberCell(String columnName, float width) {
    // Number cells keep their text null.
    this.cells.add(new Cell(cursor.getColumnIndex(columnName), width));
  }
  
  public boolean hasText() {
    return (text != null) && (text.length() > 0);  
  }

  /**
   * Gives -1 for a row with no cells.
   */
  public int lastIndex() {
    return this.size() - 1;
  }
  
  public int size() {
    return cells.size();
  }

  public class Cell {

    public Cell(int columnIndex, float width) {
      this.columnIndex = columnIndex;
      this.width       = width;
    }

    public Cell(int columnIndex, String text, float width) {
      this(columnIndex, width);
      this.text = text;
    }

    public String text;
    public int columnIndex;
    public float width;

  }

}
