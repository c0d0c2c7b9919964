/*
 * Builds spreadsheet workbooks in memory, reads sheets and shared strings back from zipped
 * SpreadsheetML files, and writes the model out as the XML parts of such a package. Fonts, fills,
 * borders, number formats, cell formats and shared strings are kept in workbook-level lists, and
 * each entry's index is its list position. Cells, rows and columns write that index, so an entry's
 * position in its list and the table written by save must agree. load walks the zip entries with a
 * pull parser and fills shared strings and sheets; cells of type s keep only the string index and
 * getters resolve it later, so the strings may come before or after the sheets. save builds every
 * part into an in-memory zip, then copies it to the file, and the relationship ids in the root,
 * workbook and resource parts must match each sheet's relId.
 */
package app.export2;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The constructor seeds entry 0 of the font, fill, border and cell format tables, which default
 * styles and the single cellStyleXfs entry refer to.
 */
public class Workbook {

    /**
     * Zero-based tab number written as the activeTab attribute of the single workbookView.
     */
    int activeTab = 0;
    /**
     * Lazily created caches: each getter adds its font or format to the workbook lists once and
     * returns the same object afterwards.
     */
    private Font boldFont;
    private CellFormat borderedStyle;
    private CellFormat centeredStyle;

    // Lists used to build a workbook.
    private List<Sheet> sheets = new ArrayList<>();

    /**
     * Index 0 is always defaultFont, added first by the constructor; addFont appends after it.
     */
    private List<Font> fonts = new ArrayList<>();

    // Style combinations, refer to a font, fill and border.
    private List<CellFormat> cellFormats = new ArrayList<>();

    /**
     * Index 0 holds the none pattern and index 1 the lightGray pattern, both added by the
     * constructor, so the first fill a caller adds gets index 2.
     */
    private List<Fill> fills = new ArrayList<>();
    private List<Border> borders = new ArrayList<>();
    /**
     * Each NumberFormat derives its written id from its position in this list.
     */
    private List<NumberFormat> numFormats = new ArrayList<>();
    /**
     * Distinct strings in first-use order; every item's index is its position, and that index is
     * what cells of type s store as their value.
     */
    private List<SharedStringItem> sharedStrings = new ArrayList<>();
    /**
     * Counts every use passed to sharedStringIndex, repeats included, and is written as the
     * table's count while the list size gives uniqueCount; loading replaces it with the file's
     * count attribute.
     */
    private int sharedStringCount = 0;

    // Tracked document properties.
    private String creator;
    /**
     * creator and appName are written as dc:creator and Application only when they are non-null.
     */
    private String appName;

    /**
     * Built on first use by Row.getString and then shared by every sheet of this workbook.
     */
    private DecimalFormat decimalFormat = null;
    
    /**
     * Seeds the tables in a fixed order so the defaults land at index 0: font 0, fill 0, border 0
     * and cell format 0. The extra lightGray fill takes fill index 1.
     */
    public Workbook() {
        // The font is added before its properties are set; the list holds the same object, so the
        // assignments below still show up when the font is written.
        fonts.add(defaultFont);
        defaultFont.size = 10;
        defaultFont.color = new Color(Color.IndexedColor.Black);
        defaultFont.name = "Arial";
        defaultFont.family = 2;
        defaultFont.scheme = "minor";

        defaultFill = addFill(Fill.PatternType.none);
        addFill(Fill.PatternType.lightGray);

        // defaultBorder has no styled sides, so it writes an empty border element.
        defaultBorder = addBorder();
        // The returned format is not kept in a field; it is still written as the first cellXfs
        // entry.
        defaultCellFormat();
    }

    /**
     * & is replaced first so the & inside a later "&lt;" is not escaped again: "a<b&c" becomes
     * "a&lt;b&amp;c".
     */
    private static String escapeXml(String value) {
        value = value.replace("&", "&amp;");
        value = value.replace("<", "&lt;");
        return value;
    }

    /**
     * Returns the index a cell should store for value, adding a new item when no plain-text item
     * matches. The use count rises on every call, so adding "Total" to three cells gives count 3
     * but a single item.
     */
    private int sharedStringIndex(String value) {
        sharedStringCount++;
        // The lookup compares plain text, as readSharedItem stores it; SharedText.write escapes it.
        // Items without plain text, such as rich-text items read from a file, never match.
        for(SharedStringItem sharedString : sharedStrings)
            if (sharedString.text != null && value.equals(sharedString.text.getValue()))
                return sharedString.index;
        // The new index is the current list size, which keeps index equal to position.
        SharedStringItem newSharedString = new SharedStringItem(sharedStrings.size(), value);
        sharedStrings.add(newSharedString);
        return newSharedString.index;
    }

    /**
     * Resolves a stored index to its text, joining the runs when the item has rich text; returns
     * null when no item carries that index, such as one past the end of the list.
     */
    private String sharedString(int index) {
        SharedStringItem item;
    
        // Assume that the index is actually the index into the list.
        if (index < sharedStrings.size()) {
            item = sharedStrings.get(index);
            // Items made by readSharedItem and sharedStringIndex both take the list size as their
            // index, so this direct lookup normally succeeds.
            if (item.index == index) return item.getText();
        }

        // Otherwise look for the item with a matching index.
        for(SharedStringItem item2 : sharedStrings) {
            if (item2.index == index)
                 return item2.getText();
        }
        return null;
    }

    public int sheetCount() {
        return sheets.size();
    }

    /**
     * Looks up by sheet number, not list position; loaded sheets keep the number from their part
     * name, so sheet2.xml is found with 2 even if it was read first.
     */
    public Sheet getSheet(int number) {
        for(Sheet sheet : sheets)
            if (sheet.number == number)
                return sheet;
        return null;
    }

    /**
     * Swallows the exception; parseDate uses it so a malformed date still yields a Date built from
     * the fields parsed so far.
     */
    private static void ignore(Exception ex) {

    }

    /**
     * Only "1" and "true" count as true; "TRUE", "0" or anything else is false. A null value
     * throws NullPointerException, which readBoolean avoids by checking for a missing attribute
     * first.
     */
    private static boolean parseBool(String value) {
        return (value.equals("1") || value.equals("true"));
    }

    /**
     * Reads one c element into a new cell at the column given by its r reference, e.g. r="C7"
     * gives column 2. The t attribute picks the type and the v text is converted to match it. The
     * parser must be on the c start tag and is left on its end tag.
     */
    private void readCell(XmlPullParser xmlParser, String rootTag, Sheet.Row row) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, noNamespace, rootTag);
        String cellId = readString(xmlParser, "r", "");
        Sheet.Cell cell = row.addCell(Sheet.Column.columnIndex(cellId));

        readInt(xmlParser, "s", -1);

        // A missing t gives "", which falls through to Number; "str" and "e" both become StringX.
        String typeCode = readString(xmlParser, "t", "");
        cell.type = typeCode.equals("str") || typeCode.equals("e")
                ? Sheet.Cell.CellType.StringX
                : typeCode.equals("s")
                ? Sheet.Cell.CellType.SharedString
                : typeCode.equals("inlineStr")
                ? Sheet.Cell.CellType.RichText
                : typeCode.equals("d")
                ? Sheet.Cell.CellType.Date
                : typeCode.equals("b")
                ? Sheet.Cell.CellType.Boolean
                : Sheet.Cell.CellType.Number;
        Object obj;

        String tag;
        // next() steps over text and whitespace; each child handler returns on its own end tag, so
        // the next END_TAG seen here is the end of c.
        while(xmlParser.next() != XmlPullParser.END_TAG) {

            if(xmlParser.getEventType() == XmlPullParser.START_TAG)
            {
                tag = xmlParser.getName();
                if (tag.equals("v")) {
                    String valueString = readTextValue(xmlParser, tag);
                    obj = valueString;
                    // An empty v leaves cell.value null rather than a blank string; a malformed
                    // number or index makes parseDouble or valueOf throw NumberFormatException out
                    // of load.
                    if (valueString != null && valueString.length() > 0)
                    {
                        switch (cell.type)
                        {
                            // Integer.valueOf boxes the index; getInt and getString cast it back
                            // with (int).
                            case SharedString: obj = Integer.valueOf(valueString); break;
                            // Numbers read from a file are stored as Double while setInteger
                            // stores Integer; write and the getters branch on that difference.
                            case Number: obj = Double.parseDouble(valueString); break;
                            case Boolean: obj = parseBool(valueString); break;
                            case Date: obj = parseDate(valueString); break;
                            default: break;
                        }
                        cell.value = obj;
                    }
                }
                else if (tag.equals("f")) {
                    // The formula text is stored as read, without going through setFormula.
                    cell.formula = readTextValue(xmlParser, tag);
                }
                else if (tag.equals("is")) {
                    // An inline string becomes a RichTextValue with one run built from the is
                    // element, whose t and rPr children readRichText picks up.
                    Sheet.RichTextValue textValue = new Sheet.RichTextValue();
                    textValue.addRun(readRichText(xmlParser, tag));
                    cell.value = textValue;
                }
                else skipElement(xmlParser);
            }
        }

        xmlParser.require(XmlPullParser.END_TAG, noNamespace, rootTag);
    }

    private void readRow(XmlPullParser xmlParser, String rootTag, Sheet sheet) throws IOException, XmlPullParserException {

        xmlParser.require(XmlPullParser.START_TAG, noNamespace, rootTag);
        // The row is placed by its r, so the list stays sorted by number; without r it goes last.
        Sheet.Row row = sheet.insertRow(readInt(xmlParser, "r", sheet.rowCount() + 1));
        row.number = readInt(xmlParser, "r", row.number);
        row.hidden = readBoolean(xmlParser, "hidden", false);
        readInt(xmlParser, "s", -1);
        // ht sets the height when present; otherwise it stays -1, which stands for the sheet's
        // default height.
        row.height = readFloat(xmlParser, "ht", row.height);
        // Without a customHeight attribute a row with ht counts as custom; customHeight="0" resets
        // the height to -1, so ht="20" customHeight="0" is written back with no ht.
        boolean customHeight = readBoolean(xmlParser, "customHeight", row.height != -1);

        if(!customHeight) row.height = -1;

        String tag;

        // Only c children are read; any other child is skipped whole.
        while(xmlParser.next() != XmlPullParser.END_TAG) {

            if(xmlParser.getEventType() == XmlPullParser.START_TAG)
            {
                tag = xmlParser.getName();
                if (tag.equals("c")) readCell(xmlParser, tag, row);
                else skipElement(xmlParser);
            }
        }
    }

    /**
     * Builds one run from an r or is element: rPr sets the formatting and t the text, a later t
     * replacing an earlier one.
     */
    private RichTextRun readRichText(XmlPullParser xmlParser, String rootTag) throws IOException, XmlPullParserException {
        RichTextRun richText = new RichTextRun();

        xmlParser.require(XmlPullParser.START_TAG, noNamespace, rootTag);
        String tag;
        while(xmlParser.next() != XmlPullParser.END_TAG) {
            if(xmlParser.getEventType() == XmlPullParser.START_TAG)
            {
                tag = xmlParser.getName();
                if (tag.equals("rPr")) readRunProperties(xmlParser, tag, richText);
                else if (tag.equals("t")) richText.text = readSharedText(xmlParser, tag);
                else skipElement(xmlParser);
            }
        }
        xmlParser.require(XmlPullParser.END_TAG, noNamespace, rootTag);
        return richText;
    }

    /**
     * Run properties are empty elements carrying a val attribute. Each branch that reads one falls
     * through to nextTag, while the t and skip branches already end on their end tags and
     * continue.
     */
    private void readRunProperties(XmlPullParser xmlParser, String rootTag, RichTextRun richText) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, noNamespace, rootTag);
        String tag;
        while(xmlParser.next() != XmlPullParser.END_TAG) {
            if(xmlParser.getEventType() == XmlPullParser.START_TAG)
            {
                tag = xmlParser.getName();
                if (tag.equals("sz")) richText.size = readInt(xmlParser, "val", richText.size);
                else if (tag.equals("rFont")) richText.font = readString(xmlParser, "val", richText.font);
                else if (tag.equals("family")) richText.family = readInt(xmlParser, "val", richText.family);
                else if (tag.equals("scheme")) richText.scheme = readString(xmlParser, "val", richText.scheme);
                else if (tag.equals("color")) richText.color = readColor(xmlParser);
                else if (tag.equals("b")) richText.bold = true;
                else if (tag.equals("i")) richText.italic = true;
                else if (tag.equals("u")) richText.underline = true;
                else if (tag.equals("t")) {
                    richText.text = readSharedText(xmlParser, tag);
                    continue;
                }
                else {
                    skipElement(xmlParser);
                    continue;
                }
                // Moves from an empty property element's start tag to its end tag; without this
                // the loop would take that end tag as the end of rPr.
                xmlParser.nextTag();
            }
        }
        xmlParser.require(XmlPullParser.END_TAG, noNamespace, rootTag);
    }

    /**
     * Adds the item before reading its children so its index equals its position, matching what
     * cells of type s store. A t child sets plain text, each r adds a run, and getText then
     * prefers the runs.
     */
    private void readSharedItem(XmlPullParser xmlParser, String rootTag) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, noNamespace, rootTag);
        SharedStringItem sharedItem = new SharedStringItem(sharedStrings.size());
        sharedStrings.add(sharedItem);
        String tag;
        while(xmlParser.next() != XmlPullParser.END_TAG) {
            if(xmlParser.getEventType() == XmlPullParser.START_TAG) {
                tag = xmlParser.getName();
                if (tag.equals("t")) sharedItem.text = readSharedText(xmlParser, tag);
                else if (tag.equals("r")) sharedItem.addRun(readRichText(xmlParser, tag));
                else skipElement(xmlParser);
            }
        }
    }

    private void readSharedStrings(ZipInputStream zipStream) throws IOException, XmlPullParserException {
        XmlPullParser xmlParser = createParser(zipStream);
        readSharedStringTable(xmlParser);
    }

    /**
     * The count attribute replaces sharedStringCount, so saving after a load writes the file's
     * count plus any new uses; items come from the si children in order.
     */
    private void readSharedStringTable(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, noNamespace, "sst");
        sharedStringCount = readInt(xmlParser, "count", sharedStringCount);
        String tag;
        while(xmlParser.next() != XmlPullParser.END_TAG) {

            if(xmlParser.getEventType() == XmlPullParser.START_TAG)
            {
                tag = xmlParser.getName();
                if (tag.equals("si")) readSharedItem(xmlParser, tag);
                else skipElement(xmlParser);
            }
        }
    }

    private void readSheetData(XmlPullParser xmlParser, String rootTag, Sheet sheet) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, noNamespace, rootTag);
        String tag;
        while(xmlParser.next() != XmlPullParser.END_TAG) {
            if(xmlParser.getEventType() == XmlPullParser.START_TAG)
            {
                tag = xmlParser.getName();
                if (tag.equals("row")) readRow(xmlParser, tag, sheet);
                else skipElement(xmlParser);
            }
        }
    }

    /**
     * Returns the text of a simple element and leaves the parser on its end tag; an empty element
     * gives "".
     */
    private String readTextValue(XmlPullParser xmlParser, String rootTag) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, noNamespace, rootTag);
        String v = readElementText(xmlParser);
        xmlParser.require(XmlPullParser.END_TAG, noNamespace, rootTag);
        return v;
    }

    /**
     * Called on a start tag: if the next event is text it is taken and nextTag moves to the end
     * tag; for an empty element next() already lands on the end tag and "" is returned. Either way
     * the parser ends where the callers' require expects it.
     */
    private String readElementText(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        String retv = "";
        if(xmlParser.next() == XmlPullParser.TEXT) {
            retv = xmlParser.getText();
            xmlParser.nextTag();
        }
        return retv;
    }

    /**
     * Namespace processing is off, so xml:space arrives as a plain attribute with that literal
     * name and is found with a null namespace.
     */
    private SharedText readSharedText(XmlPullParser xmlParser, String rootTag) throws IOException, XmlPullParserException {
        SharedText sharedText = new SharedText();
        xmlParser.require(XmlPullParser.START_TAG, noNamespace, rootTag);
        String space = readString(xmlParser, "xml:space", "");
        if(space.equals("preserve")) sharedText.preserveSpace = true;
        sharedText.value = readElementText(xmlParser);
        xmlParser.require(XmlPullParser.END_TAG, noNamespace, rootTag);
        return sharedText;
    }

    private void readSheet(ZipInputStream zipStream, int sheetNumber) throws IOException, XmlPullParserException {
        XmlPullParser xmlParser = createParser(zipStream);
        readWorksheet(xmlParser, sheetNumber);
    }

    /**
     * The sheet is added before parsing, so a part that fails partway still leaves a sheet holding
     * the rows read so far. Only sheetData is read; columns, merges and views are skipped.
     */
    private void readWorksheet(XmlPullParser xmlParser, int sheetNumber) throws IOException, XmlPullParserException {
        Sheet sheet = addSheet(sheetNumber);
        xmlParser.require(XmlPullParser.START_TAG, noNamespace, "worksheet");
        String tag;
        while(xmlParser.next() != XmlPullParser.END_TAG) {
            if(xmlParser.getEventType() == XmlPullParser.START_TAG) {
                tag = xmlParser.getName();
                if (tag.equals("sheetData")) readSheetData(xmlParser, tag, sheet);
                else skipElement(xmlParser);
            }
        }
    }

    /**
     * Reads from the current zip entry only, because ZipInputStream reports end of stream at the
     * end of each entry. A null encoding lets the parser take it from the XML declaration, and
     * nextTag moves to the root start tag that each reader requires first.
     */
    private XmlPullParser createParser(ZipInputStream zipStream) throws IOException, XmlPullParserException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xmlParser.setInput(zipStream, null);
        xmlParser.nextTag();
        return xmlParser;
    }

    /**
     * Consumes from the current start tag through its matching end tag by counting depth: each
     * nested start adds one, each end removes one, and other events are ignored. The check demands
     * a start tag, since 2 is XmlPullParser.START_TAG.
     */
    private void skipElement(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        if(xmlParser.getEventType() != 2) throw new IllegalStateException();
        int depth = 1;
        int type;
        while(depth != 0) {
            type = xmlParser.next();
            switch(type) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * Closes and ignores any throwable, and does nothing for null; used in finally blocks so a
     * close failure does not replace the outcome of the try block.
     */
    private static void closeQuietly(Closeable closeable) {
        if(closeable == null) return;
        try {
            closeable.close();
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Returns the attribute as a float, or value when it is missing, empty or not a number.
     */
    private float readFloat(XmlPullParser xmlParser, String attrName, float value) {
        String attrValue = xmlParser.getAttributeValue(null, attrName);
        float retv;
        if(attrValue == null || attrValue.length() <= 0)
            retv = value;
        else {
            try {
                retv = Float.parseFloat(attrValue);
            }
            catch (NumberFormatException e) {
                retv = value;
            }
        }
        return retv;
    }

    /**
     * Values containing a dot are parsed as float and truncated toward zero, so "12.7" gives 12
     * and "-1.5" gives -1; anything unparseable falls back to value.
     */
    private int readInt(XmlPullParser xmlParser, String attrName, int value) {
        String attrValue = xmlParser.getAttributeValue(null, attrName);
        int result;
        if(attrValue == null || attrValue.length() <= 0)
            result = value;
        else {
            try {
                if(attrValue.contains(".")) {
                    result = (int)Float.parseFloat(attrValue);
                } else result = Integer.parseInt(attrValue);
            } catch (NumberFormatException e) {
                result = value;
            }
        }
        return result;
    }

    /**
     * An empty attribute is returned as ""; only a missing one takes value.
     */
    private String readString(XmlPullParser xmlParser, String attrName, String value) {
        String retv = xmlParser.getAttributeValue(null, attrName);
        if(retv == null) retv = value;

        return retv;
    }

    private boolean readBoolean(XmlPullParser xmlParser, String attrName, boolean value) {
        String attrValue = xmlParser.getAttributeValue(null, attrName);
        boolean retv;
        if(attrValue == null) {
            retv = value;
        } else {
            retv = parseBool(attrValue);
        }
        return retv;
    }

    /**
     * Tries indexed, then rgb, then theme and returns the first present; with none it returns
     * null, which readRunProperties stores as the run's color. A six-digit rgb gets FF prepended
     * by Color, e.g. "00FF00" becomes "FF00FF00".
     */
    private Color readColor(XmlPullParser xmlParser) {
        int index = readInt(xmlParser, "indexed", -1);
        if (index != -1) return new Color(Color.IndexedColor.fromIndex(index));

        String rgb = readString(xmlParser, "rgb", "");
        if (rgb.length() > 0) return new Color(rgb);

        int theme = readInt(xmlParser, "theme", -1);
        if (theme != -1) return new Color(theme);

        return null;
    }

    /**
     * Reads sheets and shared strings into this workbook, adding to whatever it already holds;
     * other parts such as styles and workbook.xml are not read. Returns true when the workbook
     * holds at least one sheet afterwards, and parse errors propagate once both streams are
     * closed.
     */
    public boolean load(String filePath) throws IOException, XmlPullParserException {
        FileInputStream fileStream = null;
        ZipInputStream zipStream = null;
        try {
            fileStream = new FileInputStream(filePath);
            zipStream = new ZipInputStream(fileStream);
            ZipEntry entry;
            while((entry = zipStream.getNextEntry()) != null) {
                String path = entry.getName();
                // Sheet rels files live under xl/worksheets/_rels/, so this prefix matches only
                // the sheet parts themselves.
                if(path.startsWith("xl/worksheets/sheet")) {
                    int extIndex = path.indexOf(".xml");
                    if (extIndex > 0) {
                        // 19 is the length of "xl/worksheets/sheet", so "xl/worksheets/sheet3.xml"
                        // yields "3" and sheet number 3; a non-numeric middle throws
                        // NumberFormatException.
                        int number = Integer.parseInt(path.substring(19, extIndex));
                        readSheet(zipStream, number);
                    }
                } else if(path.equals("xl/sharedStrings.xml")) {
                    readSharedStrings(zipStream);
                }
            }
        } finally {
            closeQuietly(zipStream);
            closeQuietly(fileStream);
        }
        return sheetCount() > 0;
    }

    /**
     * Lists the sheets in list order with name, relId and number; each r:id must match an entry in
     * xl/_rels/workbook.xml.rels, which writeWorkbookResources builds from the same relId fields.
     */
    private void writeWorkbook(ZipOutputStream zipStream) throws IOException {
        // Write the root workbook part.
        XmlWriter xmlWriter = new XmlWriter();
        xmlWriter.startTag("workbook");
        xmlWriter.increaseIndent();
        xmlWriter.newlineAttr("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        xmlWriter.newlineAttr("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        xmlWriter.closeStartTag();
        xmlWriter.decreaseIndent();

        xmlWriter.emptyTag("workbookPr");

        xmlWriter.startBlock("bookViews");
        xmlWriter.emptyElementInt("workbookView", "activeTab", activeTab);
        xmlWriter.endTag();

        xmlWriter.startBlock("sheets");
        for(Sheet sheet : sheets) {
            xmlWriter.openTag("sheet");
            xmlWriter.attrString("name", sheet.name);
            xmlWriter.attrString("r:id", sheet.relId);
            xmlWriter.attrInt("sheetId", sheet.number);
            // Hidden sheets are still listed, with state hidden.
            xmlWriter.attrString("state", sheet.visibilityState());
            xmlWriter.closeEmptyTag();
        }
        xmlWriter.endTag();

        xmlWriter.endTag();

        xmlWriter.writeZip(zipStream, "xl/workbook.xml");
    }

    /**
     * Declares a content type for the parts save writes: defaults by file extension plus overrides
     * by part name. The per-sheet overrides build the same paths that save writes to, so changing
     * one naming scheme means changing both.
     */
    private void writeContentTypes(ZipOutputStream zipStream) throws IOException {
        XmlWriter xmlWriter = new XmlWriter(false);
        xmlWriter.startNamespaceBlock("Types", "http://schemas.openxmlformats.org/package/2006/content-types");

        xmlWriter.openTag("Default");
        xmlWriter.attrString("ContentType", "application/vnd.openxmlformats-package.relationships+xml");
        xmlWriter.attrString("Extension", "rels");
        xmlWriter.closeEmptyTag();

        xmlWriter.openTag("Default");
        xmlWriter.attrString("ContentType", "application/xml");
        xmlWriter.attrString("Extension", "xml");
        xmlWriter.closeEmptyTag();

        xmlWriter.openTag("Default");
        xmlWriter.attrString("ContentType", "image/png");
        xmlWriter.attrString("Extension", "png");
        xmlWriter.closeEmptyTag();

        xmlWriter.openTag("Override");
        xmlWriter.attrString("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml");
        xmlWriter.attrString("PartName", "/docProps/app.xml");
        xmlWriter.closeEmptyTag();

        xmlWriter.openTag("Override");
        xmlWriter.attrString("ContentType", "application/vnd.openxmlformats-package.core-properties+xml");
        xmlWriter.attrString("PartName", "/docProps/core.xml");
        xmlWriter.closeEmptyTag();

        xmlWriter.openTag("Override");
        xmlWriter.attrString("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml");
        xmlWriter.attrString("PartName", "/xl/sharedStrings.xml");
        xmlWriter.closeEmptyTag();

        xmlWriter.openTag("Override");
        xmlWriter.attrString("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml");
        xmlWriter.attrString("PartName", "/xl/styles.xml");
        xmlWriter.closeEmptyTag();

        xmlWriter.openTag("Override");
        xmlWriter.attrString("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml");
        xmlWriter.attrString("PartName", "/xl/workbook.xml");
        xmlWriter.closeEmptyTag();

        for(Sheet sheet : sheets) {
            xmlWriter.openTag("Override");
            xmlWriter.attrString("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");
            xmlWriter.attrString("PartName", "/xl/worksheets/sheet" + sheet.number + ".xml");
            xmlWriter.closeEmptyTag();

            // Drawing overrides appear only for sheets whose extras are set.
            if (sheet.hasDrawing()) {
                xmlWriter.openTag("Override");
                xmlWriter.attrString("ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml");
                xmlWriter.attrString("PartName", "/xl/drawings/drawing" + sheet.extras.drawingId + ".xml");
                xmlWriter.closeEmptyTag();
            }
        }

        xmlWriter.endTag();

        xmlWriter.writeZip(zipStream, "[Content_Types].xml");
    }

    /**
     * Writes the extended properties part, which stays empty apart from Application when appName
     * is set.
     */
    private void writeApp(ZipOutputStream zipStream) throws IOException {
        XmlWriter xmlWriter = new XmlWriter();

        xmlWriter.startNamespaceBlock("Properties", "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
        if (appName != null)
            xmlWriter.stringElement("Application", appName);
        xmlWriter.endTag();

        xmlWriter.writeZip(zipStream, "docProps/app.xml");
    }

    /**
     * The created stamp is the current time formatted in UTC with a literal Z and tagged with
     * xsi:type dcterms:W3CDTF.
     */
    private void writeCore(ZipOutputStream zipStream) throws IOException {
        XmlWriter xmlWriter = new XmlWriter(false);
        xmlWriter.startTag("cp:coreProperties");
        xmlWriter.increaseIndent();
        xmlWriter.newlineAttr("xmlns:cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
        xmlWriter.newlineAttr("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        xmlWriter.newlineAttr("xmlns:dcterms", "http://purl.org/dc/terms/");
        xmlWriter.newlineAttr("xmlns:dcmitype", "http://purl.org/dc/dcmitype/");
        xmlWriter.newlineAttr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlWriter.closeStartTag();
        xmlWriter.decreaseIndent();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateText = dateFormat.format(Calendar.getInstance().getTime());
        xmlWriter.textElementWithAttr("dcterms:created", "xsi:type", "dcterms:W3CDTF", dateText);

        if (this.creator != null)
            xmlWriter.stringElement("dc:creator", this.creator);

        xmlWriter.endTag();

        xmlWriter.writeZip(zipStream, "docProps/core.xml");
    }

    /**
     * Package-level relationships; their ids rId1 to rId3 are separate from the workbook's own rId
     * numbering.
     */
    private void writeRoot(ZipOutputStream zipStream) throws IOException {
        XmlWriter xmlWriter = new XmlWriter(false);
        xmlWriter.startNamespaceBlock("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");

        // The root workbook.
        xmlWriter.openTag("Relationship");
        xmlWriter.increaseIndent();
        xmlWriter.newlineAttr("Id", "rId1");
        xmlWriter.attrString("Target", "xl/workbook.xml");
        xmlWriter.newlineAttr("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
        xmlWriter.closeEmptyTag();
        xmlWriter.decreaseIndent();

        // Document properties extension.
        xmlWriter.openTag("Relationship");
        xmlWriter.increaseIndent();
        xmlWriter.newlineAttr("Id", "rId2");
        xmlWriter.attrString("Target", "docProps/app.xml");
        xmlWriter.newlineAttr("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties");
        xmlWriter.closeEmptyTag();
        xmlWriter.decreaseIndent();

        // Document properties core.
        xmlWriter.openTag("Relationship");
        xmlWriter.increaseIndent();
        xmlWriter.newlineAttr("Id", "rId3");
        xmlWriter.attrString("Target", "docProps/core.xml");
        xmlWriter.newlineAttr("Type", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
        xmlWriter.closeEmptyTag();
        xmlWriter.decreaseIndent();

        xmlWriter.endTag();

        xmlWriter.writeZip(zipStream, "_rels/.rels");
    }

    /**
     * rId1 and rId2 are taken here by shared strings and styles; Sheet's relId of number plus 2
     * keeps sheet ids clear of them, so sheet 1 gets rId3.
     */
    private void writeWorkbookResources(ZipOutputStream zipStream) throws IOException {
        // Write relations resource file.
        XmlWriter xmlWriter = new XmlWriter(false);
        xmlWriter.startNamespaceBlock("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
        xmlWriter.openTag("Relationship");
        xmlWriter.attrString("Id", "rId1");
        xmlWriter.attrString("Target", "sharedStrings.xml");
        xmlWriter.attrString("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings");
        xmlWriter.closeEmptyTag();
        xmlWriter.openTag("Relationship");
        xmlWriter.attrString("Id", "rId2");
        xmlWriter.attrString("Target", "styles.xml");
        xmlWriter.attrString("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles");
        xmlWriter.closeEmptyTag();

        for(Sheet sheet : sheets) {
            xmlWriter.openTag("Relationship");
            xmlWriter.attrString("Id", sheet.relId);
            xmlWriter.attrString("Target", "worksheets/sheet" + sheet.number + ".xml");
            xmlWriter.attrString("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet");
            xmlWriter.closeEmptyTag();
        }
        xmlWriter.endTag();

        xmlWriter.writeZip(zipStream, "xl/_rels/workbook.xml.rels");
    }

    /**
     * count is every use and uniqueCount the number of items, e.g. three cells showing the same
     * text give count 3 and uniqueCount 1. Items are written in list order so each position stays
     * the index that cells refer to.
     */
    private void writeSharedStrings(ZipOutputStream zipStream) throws IOException {
        // Write the shared string table.
        XmlWriter xmlWriter = new XmlWriter();
        xmlWriter.startTag("sst");
        xmlWriter.attrString("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        xmlWriter.attrInt("count", sharedStringCount);
        xmlWriter.attrInt("uniqueCount", sharedStrings.size());
        xmlWriter.closeStartTag();

        for (SharedStringItem item : sharedStrings)
            item.write(xmlWriter);

        xmlWriter.endTag();

        xmlWriter.writeZip(zipStream, "xl/sharedStrings.xml");
    }

    /**
     * Writes the style tables in the sequence the stylesheet schema requires. Each table is
     * written in list order, so an object's index field equals its written position and the ids
     * that CellFormat writes point at the right entries.
     */
    private void writeStyles(ZipOutputStream zipStream) throws IOException {
        // Write the stylesheet.
        XmlWriter xmlWriter = new XmlWriter();
        xmlWriter.startNamespaceBlock("styleSheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");

        xmlWriter.startTag("numFmts");
        xmlWriter.attrInt("count", numFormats.size());
        xmlWriter.closeStartTag();
        for (NumberFormat item : numFormats)
            item.write(xmlWriter);
        xmlWriter.endTag();

        xmlWriter.startTag("fonts");
        xmlWriter.attrInt("count", fonts.size());
        xmlWriter.closeStartTag();
        for (Font font : fonts)
            font.write(xmlWriter);
        xmlWriter.endTag();

        xmlWriter.startTag("fills");
        xmlWriter.attrInt("count", fills.size());
        xmlWriter.closeStartTag();
        for (Fill fill : fills)
            fill.write(xmlWriter);
        xmlWriter.endTag();

        xmlWriter.startTag("borders");
        xmlWriter.attrInt("count", borders.size());
        xmlWriter.closeStartTag();
        for (Border border : borders)
            border.write(xmlWriter);
        xmlWriter.endTag();

        // A single base style built from entry 0 of each table, which the constructor creates;
        // CellFormat.write refers every format to it through xfId 0.
        xmlWriter.startTag("cellStyleXfs");
        xmlWriter.attrInt("count", 1);
        xmlWriter.closeStartTag();
        xmlWriter.openTag("xf");
        xmlWriter.attrInt("numFmtId", 0);
        xmlWriter.attrInt("fontId", 0);
        xmlWriter.attrInt("fillId", 0);
        xmlWriter.attrInt("borderId", 0);
        xmlWriter.closeEmptyTag();
        xmlWriter.endTag();

        xmlWriter.startTag("cellXfs");
        xmlWriter.attrInt("count", cellFormats.size());
        xmlWriter.closeStartTag();

        for (CellFormat format : cellFormats)
            format.write(xmlWriter);

        xmlWriter.endTag();

        xmlWriter.endTag();

        xmlWriter.writeZip(zipStream, "xl/styles.xml");
    }

    /**
     * Writes the whole package into a ByteArrayOutputStream and opens outFile only after
     * zipStream.finish(), so a failure while building parts leaves the target file untouched. Any
     * error, checked or not, is rethrown through sneakyThrow; otherwise the result is true.
     */
    public boolean save(File outFile) {
        try {
            ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
            ZipOutputStream zipStream = new ZipOutputStream(outBuf);

            writeContentTypes(zipStream);

            writeApp(zipStream);
            writeCore(zipStream);
            writeRoot(zipStream);
            writeWorkbookResources(zipStream);
            writeSharedStrings(zipStream);

            writeStyles(zipStream);

            writeWorkbook(zipStream);

            // The worksheets that the workbook refers to.
            for(Sheet sheet : sheets) {

                XmlWriter xmlWriter = new XmlWriter();
                sheet.writeTo(xmlWriter);
                xmlWriter.writeZip(zipStream, "xl/worksheets/sheet" + sheet.number + ".xml");

                // The rels part's Id is the same extras.relId that Sheet.writeTo writes as the
                // drawing element's r:id.
                if(sheet.hasDrawing()) {

                    // Write a sheet drawing relations resource file.
                    XmlWriter drawingRelWriter = new XmlWriter();
                    drawingRelWriter.startNamespaceBlock("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                    drawingRelWriter.openTag("Relationship");
                    drawingRelWriter.attrString("Id", sheet.extras.relId);
                    drawingRelWriter.attrString("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing");
                    drawingRelWriter.attrString("Target", "../drawings/drawing" + sheet.extras.drawingId + ".xml");
                    drawingRelWriter.closeEmptyTag();
                    drawingRelWriter.endTag();
                    drawingRelWriter.writeZip(zipStream, "xl/worksheets/_rels/sheet" + sheet.number + ".xml.rels");
                }
            }

            // The drawing for sheets (if any).
            for(Sheet sheet : sheets) {
                if(sheet.hasDrawing()) {
                    XmlWriter xmlWriter = new XmlWriter();
                    sheet.extras.write(xmlWriter);
                }
            }

            // finish writes the zip central directory; outBuf holds a complete archive only after
            // this.
            zipStream.finish();

            FileOutputStream fileStream = null;

            try {
                fileStream = new FileOutputStream(outFile);
                outBuf.writeTo(fileStream);
                return true;
            } finally  {
                // Closing a ByteArrayOutputStream has no effect and zipStream is already finished,
                // so these calls mainly release the file.
                closeQuietly(outBuf);
                closeQuietly(fileStream);
                closeQuietly(zipStream);
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * New entries take the current list size as index, so each index is the entry's position in
     * the written table.
     */
    public Border addBorder() {
        Border border = new Border(borders.size());
        borders.add(border);
        return border;
    }

    public Fill addSolidFill() {
        return addFill(Fill.PatternType.solid);
    }

    public Fill addFill(Fill.PatternType pattern) {
        Fill fill = new Fill(fills.size(), pattern);
        fills.add(fill);
        return fill;
    }

    /**
     * The color object is shared with defaultFont by reference, not copied.
     */
    public Font addFont() {
        // New fonts start as a copy of the default font's settings.
        Font font = new Font(fonts.size());
        font.color = defaultFont.color;
        font.size = defaultFont.size;
        font.name = defaultFont.name;
        font.family = defaultFont.family;
        font.scheme = defaultFont.scheme;
        fonts.add(font);
        return font;
    }

    /**
     * The format code is stored as given; its written id comes from its list position.
     */
    public NumberFormat addNumFormat(String formatCode) {
        NumberFormat numFormat = new NumberFormat(numFormats.size(), formatCode);
        numFormats.add(numFormat);
        return numFormat;
    }

    /**
     * Adds a new format on every call rather than returning format 0, so each newCellFormat or
     * copyCellFormat call grows cellXfs by one.
     */
    public CellFormat defaultCellFormat() {
        return addCellFormat(defaultFont, defaultFill, defaultBorder);
    }

    public CellFormat addCellFormat(Font font) {
        return addCellFormat(font, defaultFill, defaultBorder);
    }

    public CellFormat addCellFormat(Font font, Fill fill, Border border) {
        CellFormat cellFormat = new CellFormat(cellFormats.size(), font, fill, border);
        cellFormats.add(cellFormat);
        return cellFormat;
    }

    /**
     * The number is the sheet count plus one, e.g. the third sheet added is number 3, named
     * Sheet3, with relId rId5.
     */
    public Sheet addSheet() {
        Sheet sheet = new Sheet(this);
        sheets.add(sheet);
        return sheet;
    }

    /**
     * Keeps the given number; load uses this to carry the number from the part name.
     */
    public Sheet addSheet(int number) {
        Sheet sheet = new Sheet(this, number);
        sheets.add(sheet);
        return sheet;
    }

    /**
     * A null or empty name keeps the default name built from the sheet number.
     */
    public Sheet addNamedSheet(String name) {
        Sheet sheet = addSheet();
        if (name != null && name.length() > 0)
            sheet.name = name;
        return sheet;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged; at
        // the call site T is inferred as RuntimeException, so callers need no throws clause. It
        // never returns; the return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }

    /**
     * One worksheet: rows kept sorted by number, columns, merges and view settings, turned into
     * the worksheet part by writeTo. It reaches the workbook's style and string tables through
     * workbook.
     */
    public static class Sheet {

        private int number;
        public Workbook workbook;
        private String relId;
        private String name;
        private List<Column> columns = new ArrayList<>();
        private List<Row> rows = new ArrayList<>();
        private List<MergeRange> merges;
        /**
         * Used for rows whose height is -1 and written as the sheetFormatPr defaultRowHeight.
         */
        float defaultRowHeight = 15.0f;
        boolean showRowColHeaders = true;
        boolean showGridLines = true;
        /**
         * Written only when it differs from 100.
         */
        int zoomScale = 100;
        private PageMargins pageMargins = new PageMargins();
        private Drawing drawing;
        /**
         * A non-null value marks the sheet as having a drawing; hasDrawing checks only this field.
         */
        private SheetExtras extras;
        private boolean visible = true;
        /**
         * Number of the row most recently placed by insertRow; getRow restores it so lookups do
         * not move it.
         */
        public int rowCursor;

        public Sheet(Workbook wb) {
            // Numbers the sheet after the sheets already in the workbook; the constructor does not
            // add the sheet to the list, addSheet does.
            this(wb, wb.sheets.size() + 1);
        }

        public Sheet(Workbook wb, int number) {
            workbook = wb;
            this.number = number;
            name = "Sheet" + number;
            // Offset by 2 past the ids used for shared strings and styles, so sheet 4 gets rId6.
            relId = "rId" + (number + 2);
        }

        private String visibilityState() {
            return visible ? "visible" : "hidden";
        }

        /**
         * With a title, row 3 gets a new format on the cached bold font and the title in column 0;
         * without one an empty row 2 is inserted. Each titled call adds another cell format.
         */
        public Row addTitleRow(String title) {
            Row row;
            if (title != null && title.length() > 0) {
                CellFormat format = workbook.addCellFormat(workbook.getBoldFont());
                row = insertRow(3);
                row.setStyle(format);
                row.addSharedString(0, title);
            } else row = insertRow(2);
            return row;
        }

        /**
         * Puts the note in noteColumn on the title row, italic and right-aligned. Without a title
         * the empty row 2 is renumbered to 3, so the note lands on row 3 either way. For title
         * "Report", note "draft" and noteColumn 4, row 3 holds "Report" in A and "draft" in E.
         */
        public Row addTitledRow(String title, String note, int noteColumn) {
            Row row = addTitleRow(title);
            if (note != null && note.length() > 0) {
                CellFormat format;
                if (row.getStyle() != null) {
                    format = copyCellFormat(row.getStyle());
                } else {
                    row.number++;
                    format = workbook.defaultCellFormat();
                }
                // A fresh font replaces the copied one because copyCellFormat shares the source's
                // Font object, and setting italic on it would also change the title; the fresh
                // font is also not bold.
                format.font = workbook.addFont();
                format.font.italic = true;
                format.alignment = new CellAlignment(CellAlignment.HorizontalAlignment.Right);

                row.addSharedString(noteColumn, note).setStyle(format);
            }
            return row;
        }

        /**
         * Appends a row 1.2 times the current height, 15 by default giving 18, with the title in
         * column 0 in a new bold size-14 font; each call adds another font and cell format.
         */
        public Row addHeaderRow(String title) {
            Row row = addRow();
            row.setHeight(row.getHeight() * 1.2f);
            Font boldFont = workbook.addFont();
            boldFont.bold = true;
            boldFont.size = 14;
            CellFormat format = workbook.addCellFormat(boldFont);
            row.addSharedString(0, title).setStyle(format);
            return row;
        }

        /**
         * Writes the worksheet elements in the order the worksheet schema sequence demands: views,
         * format, cols, sheetData, mergeCells, pageMargins, drawing; new elements must go at their
         * schema position. Rows and cells come out in list order, which insertRow and addCell keep
         * sorted.
         */
        public void writeTo(XmlWriter xmlWriter) {
            // Write this worksheet.
            xmlWriter.startTag("worksheet");
            xmlWriter.increaseIndent();
            xmlWriter.newlineAttr("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            xmlWriter.newlineAttr("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            xmlWriter.closeStartTag();
            xmlWriter.decreaseIndent();

            xmlWriter.startBlock("sheetViews");
            xmlWriter.openTag("sheetView");
            xmlWriter.attrString("workbookViewId", "0");
            xmlWriter.attrBool("showRowColHeaders", showRowColHeaders);
            xmlWriter.attrBool("showGridLines", showGridLines);
            if (zoomScale != 100)
                xmlWriter.attrInt("zoomScale", zoomScale);
            xmlWriter.closeEmptyTag();
            xmlWriter.endTag();

            xmlWriter.openTag("sheetFormatPr");
            xmlWriter.attrFloat("defaultRowHeight", defaultRowHeight);
            xmlWriter.closeEmptyTag();

            // cols and mergeCells are left out when they have no entries.
            if (columns.size() > 0) {
                xmlWriter.startBlock("cols");
                for(Column column : columns)
                    column.write(xmlWriter);
                xmlWriter.endTag();
            }

            xmlWriter.startBlock("sheetData");
            for (Row row : rows)
                row.write(xmlWriter);
            xmlWriter.endTag();

            if (merges != null && merges.size() > 0) {
                xmlWriter.startTag("mergeCells");
                xmlWriter.attrInt("count", merges.size());
                xmlWriter.closeStartTag();
                for(MergeRange mergeRange : merges)
                    mergeRange.write(xmlWriter);
                xmlWriter.endTag();
            }

            pageMargins.write(xmlWriter);
            if (drawing != null) drawing.write(xmlWriter);
            // The r:id must match the Id in the sheet's rels part written by save.
            if (hasDrawing())
                xmlWriter.emptyElement("drawing", "r:id", extras.relId);

            xmlWriter.endTag();
        }

        public Border newBorder() {
            return workbook.addBorder();
        }

        /**
         * The index is the count of columns so far, so columns added this way get 0, 1, 2 in
         * order.
         */
        public Column addColumn(float width) {
            return addColumn(columns.size(), width);
        }

        public Column addColumn(int index, float width) {
            Column column = new Column(index);
            column.width = width;
            columns.add(column);
            return column;
        }

        public Fill newFill() {
            return workbook.addSolidFill();
        }

        /**
         * Arguments are 0-based columns and rows as written, e.g. addMerge(0, 1, 3, 1) merges
         * A1:D1.
         */
        public MergeRange addMerge(int columnA, int rowA, int columnB, int rowB) {
            MergeRange mergeRange = new MergeRange(columnA, rowA, columnB, rowB);
            addMergeRange(mergeRange);
            return mergeRange;
        }

        public NumberFormat newNumFormat(String format) {
            return workbook.addNumFormat(format);
        }

        /**
         * The number is the row count plus one, so with rows 1, 2 and 5 it inserts row 4 before 5.
         */
        public Row addRow() {
            return insertRow(rows.size() + 1);
        }

        /**
         * Keeps rows sorted by number and records the number in rowCursor. A duplicate number is
         * not merged: the new row goes before existing rows with that number. With rows 1, 2, 4,
         * inserting 3 scans back to row 2, which is below 3, and inserts at position 2.
         */
        public Row insertRow(int number) {

            rowCursor = number;
            Row row = new Row(this, number);

            if (rows.size() == 0 || rows.get(rows.size() - 1).number < number) {
                // The simple and performant case is adding to the end of the collection.
                rows.add(row);
            } else {
                // Insert before the first row with an equal or higher number.
                for(int index = rows.size() - 2; index >= 0; index--) {
                    // The scan starts at size - 2 because the last row is already known not to be
                    // below number.
                    if(rows.get(index).number < number) {
                        rows.add(index + 1, row);
                        return row;
                    }
                }
                // Every existing row is numbered at or above number, so the new row goes first.
                rows.add(0, row);
            }
            return row;
        }

        public CellFormat newCellFormat() {
            return workbook.defaultCellFormat();
        }

        /**
         * Adds a new format that shares the source's Font, Fill, Border, NumberFormat and
         * alignment objects; changing a field of one of them changes both formats.
         */
        public CellFormat copyCellFormat(CellFormat source) {
            CellFormat cellFormat = workbook.defaultCellFormat();
            cellFormat.font = source.font;
            cellFormat.fill = source.fill;
            cellFormat.border = source.border;
            cellFormat.numFormat = source.numFormat;
            cellFormat.alignment = source.alignment;

            return cellFormat;
        }

        /**
         * column is 0-based and row is written as given, e.g. cellRef(2, 5) gives "C5".
         */
        public String cellRef(int column, int row) {
            return (new CellRef(column, row)).toString();
        }

        public String cellRef(String column, int row) {
            return (new CellRef(column, row)).toString();
        }

        /**
         * Returns the first row with that number or inserts one; the finally block restores
         * rowCursor so a lookup leaves it where it was.
         */
        public Row getRow(int number) {
            for(Row row : rows) if (row.number == number) return row;
            int prevNumber = rowCursor;
            try {
                return insertRow(number);
            } finally {
                rowCursor = prevNumber;
            }
        }

        /**
         * The live list is returned, not a copy.
         */
        public List<Row> getRows() {
            return rows;
        }

        public int rowCount() {
            return rows.size();
        }

        public CellFormat getBorderedStyle() {
            return workbook.getBorderedStyle();
        }

        public CellFormat getCenteredStyle() {
            return workbook.getCenteredStyle();
        }

        private boolean hasDrawing() {
            return extras != null;
        }

        private MergeRange addMergeRange(MergeRange mergeRange) {
            if(merges == null) merges = new ArrayList<>();
            merges.add(mergeRange);
            return mergeRange;
        }

        /**
         * Column settings written as one col element; index is 0-based and written 1-based as both
         * min and max.
         */
        public static class Column {
            private int index;
            public float width = -1.0f;
            private boolean bestFit = true;
            private boolean customWidth = true;
            public boolean hidden = false;
            private CellFormat style;

            public Column(int index) {
                this.index = index;
            }

            /**
             * Reads the letters as base 26 with A as 1, then subtracts one: "B3" gives 2 - 1 = 1,
             * and "AA10" gives 1 * 26 + 1 = 27, minus 1 = 26. Digits are skipped, a leading $ is
             * allowed, a $ anywhere else throws, and an empty string gives -1.
             */
            public static int columnIndex(String reference) {
                int result = 0;
                char column;
                char[] characters = reference.toUpperCase(Locale.ROOT).toCharArray();
                for(int index = 0; index < characters.length; index++) {
                    column = characters[index];
                    if (column == '$') {
                        if (index != 0)
                            throw new IllegalArgumentException("Bad col ref format '" + reference + "'");
                    } else if (column == '0' || column == '1' || column == '2' || column == '3' ||
                            column == '4' || column == '5' || column == '6' || column == '7' ||
                            column == '8' || column == '9') {
                        // Digits belong to the row number and are skipped.
                    } else {
                        // For a letter, 1 + column - 'A' gives A = 1 up to Z = 26.
                        result = result * 26 + (1 + column - 'A');
                    }
                }
                result--;
                return result;
            }

            /**
             * The inverse of columnIndex: the last letter comes from index % 26, then dividing and
             * subtracting one lets a zero-based index carry into the next letter. 25 gives "Z"; 26
             * gives "A", then 26 / 26 - 1 = 0 gives another "A", making "AA"; 27 gives "AB".
             */
            public static String columnName(int index) {
                String sb = "";
                do {
                    sb = Character.toString((char) ('A' + (index % 26))) + sb;
                    index /= 26;
                    index--;
                } while(index >= 0);
                return sb;
            }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            /**
             * A width of -1 means unset and leaves width and customWidth out; bestFit is written
             * while it is true, its starting value.
             */
            public void write(XmlWriter xmlWriter) {
                xmlWriter.openTag("col");

                xmlWriter.attrInt("min", index + 1);
                xmlWriter.attrInt("max", index + 1);
                if(width != -1.0)
                {
                    xmlWriter.attrFloat("width", width);
                    xmlWriter.attrBool("customWidth", customWidth);
                }
                if (bestFit)
                    xmlWriter.attrBool("bestFit", bestFit);
                if (style != null)
                    xmlWriter.attrInt("style", style.index);
                if (hidden)
                    xmlWriter.attrBool("hidden", true);

                xmlWriter.closeEmptyTag();
            }
        }

        /**
         * Cells are kept sorted by column; a row style set before addCell is copied onto each new
         * cell.
         */
        public static class Row {
            public int number;
            private Sheet sheet;
            private CellFormat style;
            private List<Cell> cells = new ArrayList<>();
            boolean hidden = false;
            /**
             * -1 means the sheet's default height, and write then leaves ht out.
             */
            float height = -1.0f;
            /**
             * 1-based last column written as the row's spans hint; 0 leaves it out.
             */
            int lastColumn = 0;

            public Row(Sheet sheet, int number) {
                this.sheet = sheet;
                this.number = number;
            }

            private Cell findCell(int column) {
                for(Cell cell : cells)
                    if (cell.column == column)
                        return cell;
                return null;
            }

            /**
             * Same ordering as insertRow: append when the column is past the last cell, otherwise
             * insert after the nearest cell with a lower column. A duplicate column adds a second
             * cell in front of the existing one, and findCell then returns the new one.
             */
            public Cell addCell(int column) {
                Cell cell = new Cell(sheet, column, number);
                // Applied at creation only; setting the row style later does not change existing
                // cells.
                if(style != null)
                    cell.setStyle(style);

                if (cells.size() == 0 || cells.get(cells.size() - 1).column < column) {
                    // The simple case is adding in ascending order.
                    cells.add(cell);
                } else {
                    // Least performant case is inserting a column.
                    for(int index = cells.size() - 2; index >= 0; index--) {
                        if(cells.get(index).column < column) {
                            cells.add(index + 1, cell);
                            return cell;
                        }
                    }
                    cells.add(0, cell);
                }
                return cell;
            }

            public Cell addNumber(int column, double value) {
                Cell number = addCell(column);
                number.setNumber(value);
                return number;
            }

            public Cell addInteger(int column, int value) {
                Cell number = addCell(column);
                number.setInteger(value);
                return number;
            }

            public Cell addSharedString(int column, String str) {
                Cell cellX = addCell(column);
                cellX.setSharedString(str);
                return cellX;
            }

            public Cell addFormula(int column, String formula) {
                Cell cell = addCell(column);
                cell.setFormula(formula);
                return cell;
            }

            /**
             * Sums one column from top to bottom into that same column, e.g. column 1 with rows 2
             * to 10 gives SUM(B2:B10).
             */
            public Cell addSumFormula(int column, int top, int bottom) {
                CellRef cellRef = new CellRef(column, top, column, bottom);
                return addFormula(column, cellRef.sumFormula());
            }

            /**
             * The target column need not lie inside the summed range.
             */
            public Cell addSumFormula(int column, int left, int top, int right, int bottom) {
                CellRef cellRef = new CellRef(left, top, right, bottom);
                return addFormula(column, cellRef.sumFormula());
            }

            /**
             * An offset from the sheet's default height, e.g. 15 + 3 gives 18.
             */
            public void setHeightOffset(float heightOffset) {
                height = sheet.defaultRowHeight + heightOffset;
            }

            public String cellRef(int column) {
                return (new CellRef(column, number)).toString();
            }

            public float getHeight() {
                return height != -1.0f ? height : sheet.defaultRowHeight;
            }

            public CellFormat getStyle() {
                return style;
            }

            /**
             * Reads the cell at column r and coerces it: an Integer is returned as is, a Double
             * truncated (2.9 gives 2), a boolean as 1 or 0, and text parsed with Integer.parseInt,
             * so "12" gives 12 while "12.5", other text or a missing shared string gives
             * defaultValue.
             */
            public int getInt(int r, int defaultValue)
            {
                Cell cell = findCell(r);
                if (cell == null || cell.value == null) return defaultValue;
                String valueStr = null;
                switch (cell.type) {
                    case StringX:
                        valueStr = (String) cell.value; break;
                    case Number:
                        if(cell.value instanceof Integer)
                            return ((Integer)cell.value);
                        else
                        {
                            // Unboxing cast: a non-Integer Number value must be a Double, as
                            // readCell and setNumber store it.
                            return (int)((double)cell.value);
                        }
                    case SharedString:
                        valueStr = sheet.workbook.sharedString((int)cell.value); break;
                    case RichText:
                        valueStr = ((RichTextValue)cell.value).getText(); break;
                    case Boolean:
                        return ((boolean)cell.value ? 1 : 0);
                    case Date: return (int)((Date)cell.value).getTime();
                }
                try {
                    return Integer.parseInt(valueStr);
                }
                catch (NumberFormatException e) {
                    return defaultValue;
                }
            }

            /**
             * Returns text for any cell type. Integers use String.valueOf; Doubles go through the
             * workbook's shared DecimalFormat with no grouping and at most four decimals, so
             * 1234.56789 gives "1234.5679" and 3.0 gives "3", with the default locale's decimal
             * separator. Booleans give "1" or "0" and dates the formatDate text.
             */
            public String getString(int r, String defaultValue)
            {
                Cell cell = findCell(r);
                if (cell == null || cell.value == null) return defaultValue;
                switch (cell.type) {
                    case StringX:
                        return (String)cell.value;
                    case Number:
                        if(cell.value instanceof Integer)
                            return String.valueOf(cell.value);
                        else
                        {
                            if (sheet.workbook.decimalFormat == null) {
                                sheet.workbook.decimalFormat = new DecimalFormat("#");
                                sheet.workbook.decimalFormat.setMaximumFractionDigits(4);
                                sheet.workbook.decimalFormat.setGroupingUsed(false);
                            }
                            return sheet.workbook.decimalFormat.format(cell.value);
                        }
                    case SharedString:
                        // An index with no item makes sharedString return null, which is returned
                        // instead of defaultValue.
                        return sheet.workbook.sharedString((int)cell.value);
                    case RichText:
                        return ((RichTextValue)cell.value).getText();
                    case Boolean:
                        return ((boolean)cell.value ? "1" : "0");
                    case Date: return formatDate((Date)cell.value);
                }
                return defaultValue;
            }

            /**
             * Gives the stored Date only for Date cells; anything else, or a missing cell, gives
             * new Date(0).
             */
            public Date getDate(int r)
            {
                Cell cell = findCell(r);
                if (cell == null || cell.value == null) return new Date(0);
                switch (cell.type) {
                    case Date: return (Date)cell.value;
                }
                return new Date(0);
            }

            /**
             * A missing cell reports Number, the same type a new empty cell has.
             */
            public Cell.CellType getType(int r) {
                Cell cell = findCell(r);
                return cell != null ? cell.type : Cell.CellType.Number;
            }

            public void setHeight(float height) {
                this.height = height;
            }

            public void setLastColumn(int lastColumn) {
                this.lastColumn = lastColumn;
            }

            public void setStyle(CellFormat cellFormat) {
                style = cellFormat;
            }

            /**
             * s is written together with customFormat, and ht together with customHeight.
             */
            public void write(XmlWriter xmlWriter) {
                xmlWriter.startTag("row");
                xmlWriter.attrInt("r", number);
                // e.g. lastColumn 5 writes spans="1:5".
                if (lastColumn > 0)
                    xmlWriter.attrString("spans", "1:" + lastColumn);
                if (hidden)
                    xmlWriter.attrBool("hidden", true);
                if(style != null)
                {
                    xmlWriter.attrInt("s", style.index);
                    xmlWriter.attrBool("customFormat", true);
                }
                if (height != -1.0f) {
                    xmlWriter.attrFloat("ht", height);
                    xmlWriter.attrBool("customHeight", true);
                }
                xmlWriter.closeStartTag();

                for(Cell cell : cells)
                    cell.write(xmlWriter);

                xmlWriter.endTag();
            }
        }

        /**
         * The Java type of value must fit type: an Integer index for SharedString, Integer or
         * Double for Number, String for StringX, RichTextValue for RichText, and Boolean or Date
         * for those types; write and the Row getters cast accordingly.
         */
        public static class Cell {
            public int column;
            private int row;
            private Sheet sheet;
            private CellFormat style;
            private CellType type = CellType.Number;
            private Object value;
            private String formula;

            public Cell(Sheet sheet, int column, int row) {
                this.sheet = sheet;
                this.column = column;
                this.row = row;
                this.type = CellType.Number;
            }

            private void setFormula(String value) {
                if(value != null)
                {
                    // The leading = is dropped and the text is escaped for XML: "=A1>0" is stored
                    // as "A1&gt;0".
                    if (value.startsWith("=")) value = value.substring(1);
                    value = escapeXml(value);
                    // These run after escapeXml, whose & pass would otherwise turn the new &gt;
                    // into &amp;gt;.
                    value = value.replace(">", "&gt;");
                    value = value.replace("'", "&apos;");
                    value = value.replace("\"", "&quot;");
                }
                // A null formula clears any earlier one.
                this.formula = value;
            }

            public void setStyle(CellFormat format) {
                style = format;
            }

            public void setNumber(double value)
            {
                this.value = value;
                this.type = CellType.Number;
            }

            public void setInteger(int value)
            {
                this.value = value;
                this.type = CellType.Number;
            }

            /**
             * A null or empty string stores no value and adds no shared item, yet the type still
             * becomes SharedString; write then emits the cell with only its reference, style and
             * formula.
             */
            public void setSharedString(String value) {
                this.value = value != null && value.length() != 0 ? sheet.workbook.sharedStringIndex(value) : null;
                this.type = CellType.SharedString;
            }

            /**
             * Writes the c element with its A1 reference, e.g. column 2 of row 7 as C7, then the
             * type code and value. Every branch closes the start tag through closeCellStartTag, so
             * a formula lands before the value; a null value writes only reference, style and
             * formula.
             */
            public void write(XmlWriter xmlWriter) {
                Object valueObj;

                xmlWriter.startTag("c");
                xmlWriter.attrString("r", Column.columnName(column) + row);
                if (style != null)
                    xmlWriter.attrInt("s", style.index);

                if (value != null)
                {
                    switch (type)
                    {
                        default:
                            closeCellStartTag(xmlWriter);
                            break;
                        case StringX:
                            xmlWriter.attrString("t", "str");
                            closeCellStartTag(xmlWriter);
                            valueObj = value;
                            if (valueObj != null) xmlWriter.stringElement("v", (String)valueObj);
                            break;
                        case SharedString:
                            xmlWriter.attrString("t", "s");
                            closeCellStartTag(xmlWriter);
                            valueObj = value;
                            if (valueObj != null) xmlWriter.intElement("v", (int)valueObj);
                            break;
                        case RichText:
                            xmlWriter.attrString("t", "inlineStr");
                            closeCellStartTag(xmlWriter);
                            valueObj = value;
                            if (valueObj != null) ((RichTextValue)valueObj).write(xmlWriter);
                            break;
                        case Number:
                            xmlWriter.attrString("t", "n");
                            closeCellStartTag(xmlWriter);
                            valueObj = value;
                            // Integer values are written as integers and anything else is unboxed
                            // as a double.
                            if(!(valueObj instanceof Integer)) xmlWriter.doubleElement("v", (double)valueObj);
                            else xmlWriter.intElement("v", (int)valueObj);
                            break;
                        case Date:
                            xmlWriter.attrString("t", "d");
                            closeCellStartTag(xmlWriter);
                            valueObj = value;
                            // formatDate stops at minutes, so seconds are not written.
                            if (valueObj != null) xmlWriter.stringElement("v", formatDate((Date)valueObj));
                            break;
                        case Boolean:
                            xmlWriter.attrString("t", "b");
                            closeCellStartTag(xmlWriter);
                            valueObj = value;
                            // Written as 1 or 0, which parseBool reads back as true or false.
                            if (valueObj != null) xmlWriter.intElement("v", (boolean)valueObj ? 1 : 0);
                            break;
                    }
                } else closeCellStartTag(xmlWriter);

                xmlWriter.endTag();
            }

            private void closeCellStartTag(XmlWriter xmlWriter) {
                xmlWriter.closeStartTag();
                // The cell schema places f before v and is.
                if (formula != null)
                    xmlWriter.stringElement("f", formula);
            }

            public enum CellType { StringX, SharedString, RichText, Number, Boolean, Date }
        }

        /**
         * An inline string made of runs; getText joins their plain text and write emits them
         * inside an is element.
         */
        public static class RichTextValue {
            private List<RichTextRun> runs = new ArrayList<>();

            public RichTextRun addRun(RichTextRun run) {
                runs.add(run);
                return run;
            }

            public String getText() {
                return joinText(runs);
            }

            /**
             * Runs without text add nothing, so a value with no text gives "".
             */
            public static String joinText(List<RichTextRun> runs) {
                StringBuilder stringBuilder = new StringBuilder();
                for (RichTextRun run : runs) {
                    String value = run.getText();
                    if (value != null)
                        stringBuilder.append(value);
                }
                return stringBuilder.toString();
            }

            public void write(XmlWriter xmlWriter) {
                xmlWriter.startBlock("is");
                for (RichTextRun run : runs)
                    run.write(xmlWriter);
                xmlWriter.endTag();
            }
        }

        /**
         * A single reference, or a start:end range when end is set, both in A1 form.
         */
        public static class CellRef {
            private String start;
            private String end;

            public CellRef(int column, int row) {
                this(Column.columnName(column), row);
            }

            public CellRef(int columnA, int rowA, int columnB, int rowB) {
                this(Column.columnName(columnA) + rowA, Column.columnName(columnB) + rowB);
            }

            public CellRef(String column, int row) {
                this(column + row, null);
            }

            public CellRef(String start, String end) {
                this.start = start;
                this.end = end;
            }

            @Override
            public String toString() {
                // e.g. start "A1" with end "B3" gives "A1:B3".
                return end == null ? start : start.concat(":").concat(end);
            }

            /**
             * e.g. "CountA(A1:A5)"; like sumFormula it has no leading =, matching what setFormula
             * stores.
             */
            public String countFormula() {
                return "CountA(" + toString() + ")";
            }

            public String sumFormula() {
                return "SUM(" + toString() + ")";
            }
        }

        /**
         * drawingId names the drawing part and relId is the id shared by the sheet's rels part and
         * its drawing element.
         */
        static class SheetExtras {

            private int drawingId;

            private String relId;

            public void write(XmlWriter xmlWriter) {

            }
        }

        public static class MergeRange {
            private CellRef ref;

            public MergeRange(int columnA, int rowA, int columnB, int rowB) {
                ref = new CellRef(columnA, rowA, columnB, rowB);
            }

            public void write(XmlWriter xmlWriter) {
                xmlWriter.emptyElement("mergeCell", "ref", ref.toString());
            }
        }
    }

    /**
     * Margins written into every worksheet after sheetData and mergeCells.
     */
    private static class PageMargins {
        private float header = 0.3f;
        private float footer = 0.3f;
        private float top = 0.75f;
        private float bottom = 0.75f;
        private float left = 0.7f;
        private float right = 0.7f;

        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("pageMargins");
            xmlWriter.attrFloat("header", header);
            xmlWriter.attrFloat("footer", footer);
            xmlWriter.attrFloat("top", top);
            xmlWriter.attrFloat("bottom", bottom);
            xmlWriter.attrFloat("left", left);
            xmlWriter.attrFloat("right", right);
            xmlWriter.closeEmptyTag();
        }
    }

    private static class Drawing {

        public void write(XmlWriter xmlWriter) {

        }
    }

    /**
     * Text of a t element; preserveSpace carries an xml:space="preserve" flag read from a file
     * through to the written element.
     */
    public static class SharedText {
        public boolean preserveSpace = false;
        private String value;

        public SharedText() { }

        public SharedText(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void write(XmlWriter xmlWriter) {
            // Null or empty text writes nothing, so an item holding only such text gives an empty
            // si.
            if (value == null || value.length() <= 0) return;
            if (preserveSpace)
                xmlWriter.textElementWithAttr("t", "xml:space", "preserve", escapeXml(value));
            else
                xmlWriter.stringElement("t", escapeXml(value));
        }
    }

    /**
     * Holds plain text, runs, or both when read that way; index is fixed at creation and equals
     * the item's list position.
     */
    public static class SharedStringItem
    {
        private int index;
        public SharedText text;
        private List<RichTextRun> runs = null;

        public SharedStringItem(int index) {
            this.index = index;
        }

        public SharedStringItem(int index, String text) {
            this.index = index;
            this.text = new SharedText(text);
        }

        public RichTextRun addRun(RichTextRun run) {
            if (runs == null) runs = new ArrayList<>();
            runs.add(run);
            return run;
        }

        /**
         * Runs take precedence over text when both exist; null when neither is set.
         */
        public String getText() {
            if (runs != null) return Sheet.RichTextValue.joinText(runs);
            return text != null ? text.getValue() : null;
        }

        public void write(XmlWriter xmlWriter)
        {
            xmlWriter.startBlock("si");

            // Runs are written before text, so an item holding both has its t after the r
            // elements.
            if (this.runs != null)
                for (RichTextRun run : this.runs)
                    run.write(xmlWriter);

            if (text != null)
                text.write(xmlWriter);

            xmlWriter.endTag();
        }
    }

    /**
     * One cellXfs entry; index is its position in the workbook list and is what cells, rows and
     * columns write as s. font, fill and border must be non-null when the stylesheet is written,
     * because write reads their index.
     */
    public static class CellFormat {
        public Font font;
        public Fill fill;
        public Border border;
        public NumberFormat numFormat;
        public CellAlignment alignment;
        private int index;

        public CellFormat(int index, Font font, Fill fill, Border border) {
            this.index = index;
            this.font = font;
            this.fill = fill;
            this.border = border;
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.startTag("xf");
            // 0 selects no custom format; otherwise the NumberFormat's id is written.
            if(numFormat == null) xmlWriter.attrInt("numFmtId", 0);
            else xmlWriter.attrInt("numFmtId", numFormat.id);
            xmlWriter.attrInt("fontId", font.index);
            xmlWriter.attrInt("fillId", fill.index);
            xmlWriter.attrInt("borderId", border.index);
            // Every format is based on the single cellStyleXfs entry.
            xmlWriter.attrInt("xfId", 0);

            xmlWriter.closeStartTag();
            if (this.alignment != null) this.alignment.write(xmlWriter);
            xmlWriter.endTag();
        }
    }

    /**
     * Each side starts with a black indexed color and undefined style, and only styled sides are
     * written, so a new border writes an empty border element.
     */
    public static class Border {
        private int index;
        public BorderSide left;
        public BorderSide right;
        public BorderSide top;
        public BorderSide bottom;

        public Border(int index) {
            this.index = index;
            Color defaultColor = new Color(Color.IndexedColor.Black);
            left = new BorderSide("left", defaultColor);
            right = new BorderSide("right", defaultColor);
            top = new BorderSide("top", defaultColor);
            bottom = new BorderSide("bottom", defaultColor);
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.startBlock("border");
            if (left != null) left.write(xmlWriter);
            if (right != null) right.write(xmlWriter);
            if (top != null) top.write(xmlWriter);
            if (bottom != null) bottom.write(xmlWriter);
            xmlWriter.endTag();
        }
    }

    public static class BorderSide {
        private String tag;
        private Color color;
        public BorderStyle style = BorderStyle.undefined;

        public BorderSide(String tagName, Color defaultColor) {
            tag = tagName;
            color = defaultColor;
        }

        public void write(XmlWriter xmlWriter) {
            if(this.style != BorderStyle.undefined)
            {
                xmlWriter.startTag(tag);
                // The enum name in lower case, e.g. medium, or double for DOUBLE.
                xmlWriter.attrString("style", style.toString().toLowerCase());
                xmlWriter.closeStartTag();
                if (color != null) color.write(xmlWriter);
                xmlWriter.endTag();
            }
        }

        public enum BorderStyle { undefined, none, thin, medium, thick, dotted, hair, DOUBLE }
    }

    public static class CellAlignment {

        enum ReadingOrder {
            ContextDependent,
            LeftToRight,
            RightToLeft
        }

        public enum VerticalAlignment { Automatic, Top, Bottom, Center, Justify, Distributed, JustifyDistributed }

        public enum HorizontalAlignment { Automatic, Center, Left, Right, Fill, Justify, CenterAcrossSelection,
            Distributed, JustifyDistributed }

        HorizontalAlignment horizontal = HorizontalAlignment.Automatic;
        VerticalAlignment vertical = VerticalAlignment.Automatic;
        ReadingOrder readingOrder = ReadingOrder.ContextDependent;
        int indent = 0;
        boolean shrinkToFit = false;
        public boolean wrapText = false;
        int textRotation = 0;

        public CellAlignment() { }

        public CellAlignment(HorizontalAlignment horizontal) {
            this.horizontal = horizontal;
        }

        public CellAlignment(VerticalAlignment vertical) {
            this.vertical = vertical;
        }

        public CellAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
            this.vertical = vertical;
            this.horizontal = horizontal;
        }

        /**
         * Automatic directions are left out and enum names lowercased, e.g. Center becomes center.
         * readingOrder is always written as its ordinal: 0 for ContextDependent, 1 for
         * LeftToRight, 2 for RightToLeft.
         */
        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("alignment");

            if (horizontal != HorizontalAlignment.Automatic)
                xmlWriter.attrString("horizontal", horizontal.toString().toLowerCase());
            if (vertical != VerticalAlignment.Automatic)
                xmlWriter.attrString("vertical", vertical.toString().toLowerCase());
            xmlWriter.attrInt("readingOrder", readingOrder.ordinal());
            if (indent > 0) xmlWriter.attrInt("indent", indent);
            if (shrinkToFit) xmlWriter.attrBool("shrinkToFit", shrinkToFit);
            if (wrapText) xmlWriter.attrBool("wrapText", wrapText);
            if (textRotation != 0) xmlWriter.attrInt("textRotation", textRotation);

            xmlWriter.closeEmptyTag();
        }
    }

    public static class Fill {
        private int index;
        private PatternType pattern;
        public Color foreground;
        private Color background;

        public Fill(int index, PatternType pattern) {
            this.index = index;
            this.pattern = pattern;
        }

        private enum PatternType { none, lightGray, solid }

        /**
         * With a color, patternFill gets fgColor and bgColor children and its own end tag; without
         * one it is an empty element. The last endTag closes fill in both cases.
         */
        public void write(XmlWriter xmlWriter) {
            if (foreground != null || background != null) {

                xmlWriter.startBlock("fill");
                xmlWriter.startTag("patternFill");
                xmlWriter.attrString("patternType", pattern.toString());
                xmlWriter.closeStartTag();

                if (foreground != null) foreground.write(xmlWriter, "fgColor");
                if (background != null) background.write(xmlWriter, "bgColor");

                xmlWriter.endTag();

            } else {

                xmlWriter.startBlock("fill");
                xmlWriter.emptyElement("patternFill", "patternType", pattern.toString());
            }

            xmlWriter.endTag();
        }
    }

    public static class Font {
        private int index;
        public int size = -1;
        public Color color;
        private String name;
        private int family = -1;
        public String scheme;
        public boolean bold, italic, underline;

        public Font(int index) {
            this.index = index;
        }

        /**
         * Only set properties are written, leaving out a size or family of -1 and null fields;
         * bold, italic and underline become empty b, i and u elements.
         */
        public void write(XmlWriter xmlWriter) {
            xmlWriter.startBlock("font");
            if (size != -1) xmlWriter.emptyElementInt("sz", "val", size);
            if (color != null) color.write(xmlWriter);
            if (name != null) xmlWriter.emptyElement("name", "val", name);
            if (family != -1) xmlWriter.emptyElementInt("family", "val", family);
            if (scheme != null) xmlWriter.emptyElement("scheme", "val", scheme);
            if (bold) xmlWriter.emptyTag("b");
            if (italic) xmlWriter.emptyTag("i");
            if (underline) xmlWriter.emptyTag("u");
            xmlWriter.endTag();
        }
    }

    public static class RichTextRun {
        private SharedText text;
        public int size = -1;
        public Color color;
        private String font;
        private int family = -1;
        public String scheme;
        public boolean bold = false;
        public boolean italic = false;
        public boolean underline = false;

        public String getText() {
            return text == null ? null : text.getValue();
        }

        /**
         * rPr is written even when no property is set, followed by the text if any.
         */
        public void write(XmlWriter xmlWriter) {
            xmlWriter.startBlock("r");

            xmlWriter.startBlock("rPr");
            if (size != -1) xmlWriter.emptyElementInt("sz", "val", size);
            if (color != null) color.write(xmlWriter);
            if (font != null) xmlWriter.emptyElement("rFont", "val", font);
            if (family != -1) xmlWriter.emptyElementInt("family", "val", this.family);
            if (scheme != null) xmlWriter.emptyElement("scheme", "val", scheme);
            if (bold) xmlWriter.emptyTag("b");
            if (italic) xmlWriter.emptyTag("i");
            if (underline) xmlWriter.emptyTag("u");
            xmlWriter.endTag();

            if (text != null) text.write(xmlWriter);

            xmlWriter.endTag();
        }
    }

    public static class NumberFormat
    {
        private String formatCode;
        private int id;

        public NumberFormat(int index, String format)
        {
            this.formatCode = format;
            // The id is 0xa4 plus the list position, so the first added format gets 0xa4 and the
            // second 0xa5; CellFormat writes this id as numFmtId.
            this.id = 0xa4 + index;
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("numFmt");
            xmlWriter.attrInt("numFmtId", id);
            xmlWriter.attrString("formatCode", formatCode);
            xmlWriter.closeEmptyTag();
        }

    }

    /**
     * One of three kinds, chosen when written by the first that is set: indexed, then rgb, then
     * theme.
     */
    public static class Color {
        private IndexedColor indexed = IndexedColor.Undefined;
        private int theme = -1;
        private String rgb;

        public Color(int theme) {
            this.theme = theme;
        }

        public Color(IndexedColor indexed) {
            this.indexed = indexed;
        }

        public Color(String rgb) {
            if (rgb != null && rgb.length() > 0) {
                // Allow codes with or without the leading hash or alpha.
                rgb = rgb.replace("#", "");
                // e.g. "#F8F8F8" becomes "F8F8F8" and then "FFF8F8F8"; eight-digit codes are kept
                // as they are.
                if (rgb.length() == 6) rgb = "FF" + rgb;
            }
            this.rgb = rgb;
        }

        public void write(XmlWriter xmlWriter)
        {
            write(xmlWriter, "color");
        }

        public void write(XmlWriter xmlWriter, String colorTag) {

            // indexed is written as its ordinal minus one, so Black, ordinal 1, is written as
            // indexed 0; a Color with nothing set writes no element.
            if (indexed != IndexedColor.Undefined) xmlWriter.emptyElementInt(colorTag, "indexed", indexed.ordinal() - 1);
            else if(rgb != null) xmlWriter.emptyElement(colorTag, "rgb", rgb);
            else if(theme != -1) xmlWriter.emptyElementInt(colorTag, "theme", theme);
        }

        public enum IndexedColor
        {
            Undefined,
            Black,
            White,
            Red,
            Green,
            Blue,
            Yellow,
            Magenta,
            Cyan;

            /**
             * Maps by XOR with 8: 8 gives 0 and Black, 9 gives 1 and White, up to 15 giving 7 and
             * Cyan; any other input lands outside 0 to 7 and gives Undefined, e.g. 0 gives 8.
             */
            public static IndexedColor fromIndex(int index) {
                switch(index ^ 8)
                {
                    case 1:
                        return White;
                    case 2:
                        return Red;
                    case 3:
                        return Green;
                    case 4:
                        return Blue;
                    case 5:
                        return Yellow;
                    case 6:
                        return Magenta;
                    case 7:
                        return Cyan;
                    case 0:
                        return Black;
                    default:
                        return Undefined;
                }
            }
        }
    }

    /**
     * A null namespace makes require skip the namespace check and is what getAttributeValue takes
     * when namespace processing is off.
     */
    private static final String noNamespace = null;

    /**
     * Parses ISO 8601 style text into fields and builds a Date in the default time zone through
     * the deprecated year-1900 constructor. Accepted date forms include dashed year-month-day,
     * year-month, year and day of year, week dates with W, compact digits, two-digit years, and a
     * leading -- for a missing year. The part after T is the time, with or without colons; Z is
     * dropped and no offset applied. A parse error stops parsing and keeps the fields read so far.
     */
    private static Date parseDate(String dateValue) {

        String dateString;
        String timeString;
        int year = 0;
        int month = 0;
        int day = 1;
        int hour = 0;
        int minute = 0;
        int second = 0;

        try {

            if (dateValue != null && dateValue.length() > 0) {

                String[] parts = dateValue.split("T");

                if (parts.length > 1) {

                    // If there is a valid time, set it.
                    timeString = parts[1].replace("Z", "");
                    String[] timeParts = timeString.split(":");
                    if(timeParts.length > 1)
                    {
                        hour = Integer.parseInt(timeParts[0]);
                        minute = Integer.parseInt(timeParts[1]);
                        if (timeParts.length > 2) second = Integer.parseInt(timeParts[2]);
                    }
                    else
                    {
                        // Compact time: 143005 gives hour 14, minute 30, second 5, and shorter
                        // strings leave the remaining fields at 0.
                        hour = Integer.parseInt(timeString.substring(0,2));
                        if (timeString.length() >= 4) {
                            minute = Integer.parseInt(timeString.substring(2, 4));
                            if (timeString.length() >= 6) second = Integer.parseInt(timeString.substring(4, 6));
                        }
                    }
                }

                dateString = parts[0];

                // A leading "--" means the year is missing, pad it with zeros.
                if (dateString.startsWith("--")) {
                    dateString = dateString.substring(2);
                    // e.g. --MM-DD becomes 0000-MM-DD and --MMDD becomes 0000MMDD.
                    if (dateString.contains("-")) dateString = "0000-" + dateString;
                    else dateString = "0000" + dateString;
                }

                if (dateString.contains("W")) {

                    // ISO 8601 week date: year, week and optional day of week.
                    int week;
                    int dayOfWeek = 0;
                    String[] weekParts = dateString.split("-");

                    if (weekParts.length > 1) {
                        year = Integer.parseInt(weekParts[0]);
                        week = Integer.parseInt(weekParts[1].substring(1));
                        if (weekParts.length > 2) dayOfWeek = Integer.parseInt(weekParts[2]);
                    } else {
                        year = Integer.parseInt(dateString.substring(0, 4));
                        week = 0;
                        if (dateString.length() >= 6) {
                            // Compact form YYYYWwwD: the week comes from characters 5 and 6, the
                            // day from character 7.
                            week = Integer.parseInt(dateString.substring(5, 7));
                            if (dateString.length() >= 8) dayOfWeek = Integer.parseInt(dateString.substring(7, 8));
                        }
                    }

                    // Resolved with a default-locale Calendar: set to the first day of the year,
                    // then the day of week (Thursday when none was given, otherwise the parsed
                    // number used directly as a Calendar day constant) and the week of year; the
                    // resulting year, month and day are read back.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, 0, 1, 0, 0, 0);
                    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek == 0 ? Calendar.THURSDAY : dayOfWeek);
                    calendar.set(Calendar.WEEK_OF_YEAR, week);
                    year = calendar.get(Calendar.YEAR);
                    month = (calendar.get(Calendar.MONTH) + 1);
                    day = calendar.get(Calendar.DAY_OF_MONTH);

                } else {
                    parts = dateString.split("-");

                    if (parts.length == 2) {

                        year = Integer.parseInt(parts[0]);
                        // A three-character second part is a day of year, as in YYYY-DDD; anything
                        // else is a month, and the day becomes 1.
                        if (parts[1].length() != 3) {
                            month = Integer.parseInt(parts[1]);
                            day = 1;
                        } else {
                            // Year and day of year.
                            int dayOfYear = Integer.parseInt(parts[1]);
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, 0, 1, 0, 0, 0);
                            // Day 1 adds nothing and stays on the first day of January; each
                            // further day moves one day on, carrying into later months.
                            calendar.add(Calendar.DAY_OF_YEAR, dayOfYear - 1);
                            month = (calendar.get(Calendar.MONTH) + 1);
                            day = calendar.get(Calendar.DAY_OF_MONTH);
                        }

                    } else if (parts.length > 2) {
                        // A full date with dashes.
                        year = Integer.parseInt(parts[0]);
                        month = Integer.parseInt(parts[1]);
                        day = Integer.parseInt(parts[2]);
                    } else {
                        if (dateString.length() == 6) {
                            // Two digit year, month and day.
                            year = Integer.parseInt(dateString.substring(0, 2));
                            // Two-digit years from 70 up get 1900 added and lower ones 2000, so 70
                            // adds 1900 and 69 adds 2000.
                            year += year >= 70 ? 1900 : 2000;
                            month = Integer.parseInt(dateString.substring(2, 4));
                            day = Integer.parseInt(dateString.substring(4, 6));
                        } else if(dateString.length() == 7) {
                            // Year and day of year.
                            year = Integer.parseInt(dateString.substring(0, 4));
                            int dayOfYear = Integer.parseInt(dateString.substring(4, 7));
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, 0, 1, 0, 0, 0);
                            calendar.add(Calendar.DAY_OF_YEAR, dayOfYear - 1);
                            month = (calendar.get(Calendar.MONTH) + 1);
                            day = calendar.get(Calendar.DAY_OF_MONTH);
                        } else {
                            // Compact YYYYMMDD: a bare year gives month 0 and day 1, and YYYYMM
                            // gives day 1.
                            year = Integer.parseInt(dateString.substring(0, 4));
                            month = dateString.length() >= 6 ? Integer.parseInt(dateString.substring(4, 6)) : 0;
                            day = dateString.length() >= 8 ? Integer.parseInt(dateString.substring(6, 8)) : 1;
                        }
                    }
                }
            }

        } catch (Exception e) {
            ignore(e);
        }
        // The month is shifted to the 0-based field the Date constructor takes.
        return new Date(year - 1900, month - 1, day, hour, minute, second);
    }

    /**
     * Formats in the default time zone with a literal Z and no seconds; this is the text Date
     * cells write and getString returns.
     */
    private static String formatDate(Date value) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").format(value);
    }

    //region Cached styles

    private Fill defaultFill;
    private Border defaultBorder;
    /**
     * Created by its field initializer, which runs before the constructor body and after fonts is
     * initialized, so its index is 0; the constructor then adds it to fonts.
     */
    private Font defaultFont = new Font(fonts.size());

    /**
     * Created on the first call and then shared by title rows and both cached styles, so changing
     * it changes all of them.
     */
    public Font getBoldFont() {
        if (boldFont == null) {
            boldFont = addFont();
            boldFont.bold = true;
        }
        return boldFont;
    }

    /**
     * Bold text with a medium top border on a border of its own; built once and cached.
     */
    public CellFormat getBorderedStyle() {
        if (borderedStyle == null) {
            borderedStyle = addCellFormat(getBoldFont());
            borderedStyle.border = addBorder();
            borderedStyle.border.top.style = Workbook.BorderSide.BorderStyle.medium;
        }
        return borderedStyle;
    }

    /**
     * Bold, vertically centered, with a medium bottom border and a solid fill whose foreground
     * "#F8F8F8" Color stores as "FFF8F8F8"; the parts are added to the workbook lists on the first
     * call only.
     */
    public CellFormat getCenteredStyle() {
        if (centeredStyle == null) {
            centeredStyle = addCellFormat(getBoldFont());
            centeredStyle.alignment = new CellAlignment(CellAlignment.VerticalAlignment.Center);
            centeredStyle.border = addBorder();
            centeredStyle.border.bottom.style = Workbook.BorderSide.BorderStyle.medium;
            centeredStyle.fill = addSolidFill();
            centeredStyle.fill.foreground = new Color("#F8F8F8");
        }
        return centeredStyle;
    }

    //endregion

}
