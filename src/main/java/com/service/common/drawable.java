/*
 * Holds the drawable ids FileListFragment shows beside entries: going up, loading more, a folder,
 * several file types and a generic icon.
 */
package com.service.common;

/**
 * Drawable resources of FileListFragment, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class drawable {

    private drawable() {
    }

    public static final int folderUp = R.drawable.com_file_folder_up;
    public static final int loadMoreIcon = R.drawable.com_file_load_more;
    public static final int directoryIcon = R.drawable.com_file_directory;
    public static final int spreadsheetIcon = R.drawable.com_file_spreadsheet;
    public static final int pdfIcon = R.drawable.com_file_pdf;
    public static final int kmlIcon = R.drawable.com_file_kml;
    public static final int imageIcon = R.drawable.com_file_image;
    public static final int datIcon = R.drawable.com_file_dat;
    public static final int genericIcon = R.drawable.com_file_generic;
}
