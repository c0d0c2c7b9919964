/*
 * Fills PDF form templates with report data from ReportDatabase and hands each finished file to
 * FileExportUtils or ErrorHandler for sharing. The forms are per-publisher S-21 cards,
 * congregation S-21 summaries, S-1 monthly totals, S-4 single-month reports and S-88 meeting
 * attendance. Each public start or export method runs a Runnable from a matching create...Task
 * factory on a new Thread; the task checks permissions and the template, then fills the form
 * through PdfFormFiller. The nested layout and label classes detect the template variant from the
 * field names it contains, and turn a logical cell (month, column) into a field name. Batch S-21
 * exports show progress in an ongoing notification and poll static stop flags that the cancel
 * methods set.
 */
package com.service.reports;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lowagie.text.DocumentException;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.db.SectionAdapter;
import com.service.common.file.FileExportUtils;
import com.service.common.notification.NotificationHelper;
import com.service.common.widgets.ButtonContact;
import com.service.reports.preferences.ExportPreference;
import com.service.reports.preferences.ExportS1Preference;
import com.service.reports.preferences.ReportsPreference;
import app.form.PdfFormFiller;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static members. The two stop flags below are the only state shared between the thread
 * that cancels and the worker threads that export.
 */
public class ReportExporter {

    // Cancellation flags polled by the batch export loops
    private static boolean stopRequested = false;
    /**
     * stopRequested is cleared by startS21BatchExport, set by cancelS21Export and polled in the
     * batch S-21 loop. stopRequestedS1 is cleared by exportAllReports, set by cancelS1Export and
     * polled by the zip task between publishers and before each congregation summary. Neither flag
     * is reset when a run ends, so a cancel stays in effect until the next start clears it.
     */
    private static boolean stopRequestedS1 = false;

    /**
     * Closes one service-year page of the congregation summary. The numeric totals and averages
     * come from addRecordRows. The remarks column of the totals row gets the summed report count
     * and, when any reports exist, the average time per report. In 2019 layouts the remarks column
     * of the averages row also gets reports per month. Nothing at all is written when monthCount
     * is 1 or less.
     */
    private static void addSummaryPage(PdfFormFiller pdf, S21Layout layout, float sizeReportText, float sizeRemarksText, int monthCount, int placements, int video, int hours, int minutes, int returnVisits, int bibleStudies, int reportCount) throws DocumentException, IOException {
        addRecordRows(pdf, layout, sizeReportText, monthCount, placements, video, hours, minutes, returnVisits, bibleStudies);

        if (monthCount > 1) {
            StringBuilder sb = new StringBuilder();
            // The totals-row remark starts with the report count for the whole page, summed from
            // the ReportCount column of every month.
            sb.append(StringUtils.joinWithLabel(pdf.activity, 2131624765, String.valueOf(reportCount)));
            if (reportCount > 0) {
                // Averages whole minutes per report with integer division. For example, 10 hours
                // 30 minutes over 3 reports gives 630 / 3 = 210 minutes, passed as TimeSpan(0,
                // 210). Any remainder is dropped, and the reportCount > 0 guard keeps this from
                // dividing by zero.
                DateUtils.TimeSpan average = new DateUtils.TimeSpan(0, (hours * 60 + minutes) / reportCount);
                sb.append(";  ").append(StringUtils.joinWithLabel(pdf.activity, 2131624848, average.format3(pdf.activity)));
            }
            // totalField(5) is the remarks column of the totals row; the remark text uses the
            // smaller remarks font size instead of the report size.
            pdf.fillTextSized(layout.totalField(5), sb.toString(), sizeRemarksText);

            if (layout.is2019Format()) {
                // Reports per month as a float, handed to CommonHelper.roundFloat with 1 as the
                // precision argument; for example, 25 reports over 12 months is 2.083 before
                // rounding.
                String val = StringUtils.joinWithLabel(pdf.activity, 2131624848, String.valueOf(CommonHelper.roundFloat((float) reportCount / monthCount, 1)));
                pdf.fillTextSized(layout.averageField(5), "" + val, sizeRemarksText);
            }
        }
    }

    /**
     * Writes the totals row (month -1 through totalField) for the five numeric columns. In 2019
     * layouts it also writes the averages row (month -2 through averageField), where each total is
     * divided by monthCount. Both the S-21 card (through addRecordRowsWithNote) and the
     * congregation summary use this method, so a change here alters both outputs. Because of the
     * early return, a service year with zero or one month gets neither totals nor averages.
     */
    private static void addRecordRows(PdfFormFiller pdf, S21Layout layout, float sizeReportText, int monthCount, int placements, int video, int hours, int minutes, int returnVisits, int bibleStudies) throws DocumentException, IOException {
        if (monthCount <= 1) return;
        pdf.fillIntSized(layout.totalField(0), placements, sizeReportText);
        pdf.fillIntSized(layout.totalField(1), video, sizeReportText);
        DateUtils.TimeSpan time = new DateUtils.TimeSpan(hours, minutes);
        // Total hours are written as a whole number when no minutes remain, and as decimal hours
        // from toHours otherwise. This matches how number-based layouts write their month cells.
        if (time.minutes == 0) {
            pdf.fillIntNonZero(layout.totalField(2), time.hours, sizeReportText);
        } else {
            pdf.fillFloat(layout.totalField(2), time.toHours(), sizeReportText);
        }
        pdf.fillIntSized(layout.totalField(3), returnVisits, sizeReportText);
        pdf.fillIntSized(layout.totalField(4), bibleStudies, sizeReportText);
        if (layout.is2019Format()) {
            // Averages use float division; for example, 25 placements over 12 months gives 2.0833,
            // which fillFormattedFloat receives together with 2 as its format argument.
            pdf.fillFormattedFloat(layout.averageField(0), (float) placements / monthCount, 2, sizeReportText);
            pdf.fillFormattedFloat(layout.averageField(1), (float) video / monthCount, 2, sizeReportText);
            // The hours average follows the same split as the total: whole hours divided by
            // monthCount when minutes are zero, decimal hours divided by monthCount otherwise.
            if (time.minutes == 0) {
                pdf.fillFloatNonZero(layout.averageField(2), (float) time.hours / monthCount, 2, sizeReportText);
            } else {
                pdf.fillFloatNonZero(layout.averageField(2), time.toHours() / monthCount, 2, sizeReportText);
            }
            pdf.fillFormattedFloat(layout.averageField(3), (float) returnVisits / monthCount, 2, sizeReportText);
            pdf.fillFormattedFloat(layout.averageField(4), (float) bibleStudies / monthCount, 2, sizeReportText);
        }
    }

    /**
     * Used by fillS21Card. After the totals, a 2019 layout with more than one month and a nonzero
     * remarksCount gets a formatted note carrying that count in the remarks column of the totals
     * row. remarksCount is the sum of ReportRules.checkHours over the page's months, and the
     * caller resets it with the other sums whenever a new service year starts.
     */
    private static void addRecordRowsWithNote(PdfFormFiller pdf, S21Layout layout, float sizeReportText, int monthCount, int placements, int video, int hours, int minutes, int returnVisits, int bibleStudies, float sizeRemarksText, int remarksCount) throws DocumentException, IOException {
        addRecordRows(pdf, layout, sizeReportText, monthCount, placements, video, hours, minutes, returnVisits, bibleStudies);
        if (layout.is2019Format() && monthCount > 1 && remarksCount > 0) {
            pdf.fillTextSized(layout.totalField(5), StringUtils.formatString(pdf.activity, 2131624654, String.valueOf(remarksCount)), sizeRemarksText);
        }
    }

    /**
     * Builds the ongoing, high-priority progress notification shared by the zip task and the batch
     * S-21 task. Its stop action broadcasts an Intent to AlarmReceiver with stopFilter as the
     * action. The two tasks pass different action strings, "com.service.stop.congregationfile" and
     * "com.service.stop.s21", but both use the same request code, ReportHelper.constantId380000().
     * The caller posts and updates the notification under its own notification id.
     */
    private static NotificationHelper.NotificationBuilderWrapper buildS21Notification(Context context, String stopFilter) {
        NotificationHelper.NotificationBuilderWrapper builder = new NotificationHelper.NotificationBuilderWrapper(context, "S21", 2131624594);
        builder.setContentTitle(context.getString(2131624594));
        builder.setContentText(context.getString(2131624292));
        builder.setSmallIcon(R.drawable.com_ic_file_download_white_36dp);
        builder.setColor(CommonHelper.getAccentColor(context));
        builder.setGroup("service");
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSubText("");
        builder.setPriority(2);
        // Starts as a determinate bar at 0 of 1; the export loops replace the maximum with their
        // own item count as they advance.
        builder.setProgress(1, 0, false);

        Intent intentStop = new Intent(context, AlarmReceiver.class);
        intentStop.addCategory(Intent.CATEGORY_DEFAULT);
        intentStop.setAction(stopFilter);
        // The system treats PendingIntents with equal request codes as the same only when their
        // Intents are also equal. Because the two stop actions carry different action strings,
        // they stay separate even though their request codes match. FLAG_IMMUTABLE keeps the
        // broadcast Intent fixed once it is created.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ReportHelper.constantId380000(), intentStop, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ic_clear_white_24dp, context.getString(2131624693), alarmIntent);
        return builder;
    }

    /**
     * Returns the service year of a month, as CalendarDate.getAcademicYear of its first day. The
     * S-88 task uses it to split cursor rows into service-year groups. S88Layout uses it to turn a
     * row's year and month into an offset from firstYear.
     */
    private static int serviceYearOf(int year, int month) {
        return new DateUtils.CalendarDate(year, month, 1).getAcademicYear();
    }

    /**
     * Builds a zip with the S-21 card of every publisher plus the congregation summaries.
     */
    public static void exportAllReports(Activity activity) {
        // Clears stopRequestedS1, the flag the zip task polls, so a cancel left over from an
        // earlier run does not end this one at once.
        stopRequestedS1 = false;
        new Thread(createS21ZipTask(activity)).start();
    }

    /**
     * Runs on the summary worker thread. It reads the template path from ExportPreference and does
     * nothing further when PdfFormFiller.isValidFile rejects it or when exportS21Summary returns
     * null. Otherwise it passes the file to exportPdf with two extras: a subtitle holding the
     * period's month label, and an id from ReportHelper.encodeServiceYearId built from the pioneer
     * type and period.
     */
    private static void exportS21SummaryFile(FileExportUtils.ShareAction action, Activity activity, String title, DateUtils.CalendarDate period, int pioneerType) {
        File pdfFormSchema = new File(ExportPreference.GetS21FileName(activity));
        if (PdfFormFiller.isValidFile(activity, pdfFormSchema)) {
            File file = exportS21Summary(activity, title, period, pioneerType, pdfFormSchema);
            if (file != null) {
                FileExportUtils.exportPdf(action, file, activity, title, StringUtils.joinWithLabel(activity, 2131624597, period.getMonthYearLabel(activity)),
                        ReportHelper.encodeServiceYearId(pioneerType, period), R.drawable.ic_person_white_24px);
            }
        }
    }

    /**
     * Writes one meeting kind for one service year on the S-88; meeting 0 reads each month's
     * midweek attendance, and any other value reads its weekend attendance. Null slots and months
     * with no meetings of that kind are skipped. Every other month gets its meeting count,
     * attendance sum and rounded average, and those sums feed the yearly totals written after the
     * loop. The caller fills months only from rows of a single service year, so the year taken
     * from the first filled month holds for all of them.
     */
    private static void fillAttendance(PdfFormFiller pdf, ReportDatabase.MonthAttendance[] months, int meeting, S88Layout layout, float sizeReports) throws DocumentException, IOException {
        int serviceYear = 0;
        int meetingsTotal = 0;
        int attendanceTotal = 0;
        for (ReportDatabase.MonthAttendance month : months) {
            if (month != null) {
                ReportDatabase.MeetingAttendance attendance;
                if (meeting == 0) {
                    attendance = month.midweek;
                } else {
                    attendance = month.weekend;
                }
                // meetingCount counts the distinct days that had a row for this meeting kind, so a
                // month whose rows were all of the other kind stays blank here.
                if (attendance.meetingCount > 0) {
                    // Only the first month with meetings sets the service year; later months are
                    // assumed to share it because of how the caller groups rows.
                    if (serviceYear == 0) {
                        serviceYear = month.date.getAcademicYear();
                    }
                    int total = attendance.getTotal();
                    pdf.fillIntSized(layout.meetingsField(meeting, month.date.year, month.date.month), attendance.meetingCount, sizeReports);
                    pdf.fillIntSized(layout.attendanceField(meeting, month.date.year, month.date.month), total, sizeReports);
                    if (attendance.meetingCount > 0) {
                        pdf.fillIntSized(layout.averageField(meeting, month.date.year, month.date.month), CommonHelper.divideRoundedToInt(total, attendance.meetingCount), sizeReports);
                    }
                    meetingsTotal += attendance.meetingCount;
                    attendanceTotal += total;
                }
            }
        }
        // If serviceYear is still 0, no month had a meeting of this kind, so no total or average
        // cell is written.
        if (serviceYear > 0) {
            if (!layout.is2019Format()) {
                // The older layout has separate total cells. They are addressed with year
                // serviceYear + 1 and month -1, which the layout's key builders treat as the
                // totals column. The 2019 layout gets only the average.
                int nextYear = serviceYear + 1;
                pdf.fillIntSized(layout.meetingsField(meeting, nextYear, -1), meetingsTotal, sizeReports);
                pdf.fillIntSized(layout.attendanceField(meeting, nextYear, -1), attendanceTotal, sizeReports);
            }
            if (meetingsTotal > 0) {
                serviceYear++;
                // serviceYear is moved to the same +1 year before the average is written, so the
                // average lands in the same totals column. The average is attendanceTotal over
                // meetingsTotal; for example, 1230 over 24 meetings is 51.25 before
                // CommonHelper.divideRoundedToInt turns it into an int.
                pdf.fillIntSized(layout.averageField(meeting, serviceYear, -1), CommonHelper.divideRoundedToInt(attendanceTotal, meetingsTotal), sizeReports);
            }
        }
    }

    /**
     * Only sets the flag and shows a message. The zip task notices it after the publisher it is
     * working on, and a summary that has already started runs to its end. The task still closes
     * and shares the zip with the files added so far.
     */
    public static void cancelS1Export(Context context) {
        stopRequestedS1 = true;
        ErrorHandler.showMessage(context, 2131624694);
    }

    /**
     * Works the same way for the batch S-21 export: the current card finishes, the loop breaks,
     * and the cards built so far are still shared.
     */
    public static void cancelS21Export(Context context) {
        stopRequested = true;
        ErrorHandler.showMessage(context, 2131624694);
    }

    /**
     * Copies one file into the zip as an entry named folder plus the file name, so folder must be
     * empty or end with "/", as every caller's does. Data moves through a 4096-byte buffer. The
     * finally block closes only the input streams and leaves zipOut open for more entries, because
     * ZipOutputStream.putNextEntry closes the previous entry itself. The source file stays on
     * disk.
     */
    private static void addFileToZip(File file, ZipOutputStream zipOut, String folder) throws IOException {
        BufferedInputStream origin = null;
        FileInputStream fi = null;
        byte data[] = new byte[4096];
        try {
            zipOut.putNextEntry(new ZipEntry(folder + file.getName()));
            fi = new FileInputStream(file);
            origin = new BufferedInputStream(fi, 4096);
            int count;
            // read returns -1 at the end of the stream, and the last chunk is usually shorter than
            // 4096, so only count bytes are written each time.
            while ((count = origin.read(data, 0, 4096)) != -1) {
                zipOut.write(data, 0, count);
            }
        } finally {
            FileExportUtils.closeQuietly(origin);
            FileExportUtils.closeQuietly(fi);
        }
    }

    /**
     * Builds one publisher's S-21 file from the header row rsPublisher. With pioneerType 11 it
     * exports every service year the query returns, as one card or as several cards merged into
     * one file named after the publisher. Any other type exports only the service year of period,
     * into a file whose name ends with the year after period's academic year. It returns null when
     * nothing is found and showEmpty is false, which is what the batch callers pass. When
     * showEmpty is true it shows a message resource instead. Exceptions are reported through
     * ErrorHandler.
     */
    private static File buildS21Pdf(ReportHelper.PublisherInfo publisher, Activity activity, DateUtils.CalendarDate period, int pioneerType,
                                    Cursor rsPublisher, File pdfFormSchema, boolean showEmpty) {
        File file = null;
        try {
            if (pioneerType == 11) {
                // An empty CalendarDate is the starting point for the all-years query. The same
                // object goes to every fillS21Card call, and each call moves it to the last day of
                // the last month it wrote. The following call therefore queries from where the
                // previous card stopped.
                DateUtils.CalendarDate start = new DateUtils.CalendarDate();
                ArrayList<PdfFormFiller> pages = new ArrayList<>();
                ExportResult result;
                do {
                    result = fillS21Card(publisher, activity, start, pioneerType, rsPublisher, pdfFormSchema);
                    if (result.file == null) {
                        break;
                    }
                    pages.add(result.file);
                } while (result.hasNext);
                if (pages.size() > 0) {
                    File output = FileExportUtils.pdfFileIn(ExportPreference.GetExportS21Folder(activity), publisher.getName());
                    // A single card is saved straight to output. Several cards are merged by
                    // PdfFormFiller.mergeDocuments, and a failed merge returns null.
                    if (pages.size() == 1) {
                        pages.get(0).saveToFile(output);
                        pages.get(0).closeResources();
                    } else if (!PdfFormFiller.mergeDocuments(activity, output, pages)) {
                        return file;
                    }
                    return output;
                }
                if (!showEmpty) {
                    return file;
                }
            } else {
                // A single-year card starts at the first day of period's service year, as given by
                // getServiceYearStart. The pioneerType passed on is replaced inside fillS21Card
                // because it is not 11.
                ExportResult result = fillS21Card(publisher, activity, period.getServiceYearStart(), pioneerType, rsPublisher, pdfFormSchema);
                if (result.file != null) {
                    // The suffix is the academic year plus one; for example, a period whose
                    // getAcademicYear is 2023 gives name_2024.
                    String name = publisher.getName().concat("_").concat(String.valueOf(period.getAcademicYear() + 1));
                    File output = FileExportUtils.pdfFileIn(ExportPreference.GetExportS21Folder(activity), "".concat(name));
                    // result.file is closed whether or not saving succeeded; if the save fails,
                    // file stays null.
                    if (result.file.saveToFile(output)) {
                        file = output;
                    }
                    result.file.closeResources();
                    return file;
                }
                if (!showEmpty) {
                    return file;
                }
            }
            // Reached only when no card had data and showEmpty is true.
            ErrorHandler.showMessage(activity, 2131624087);
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, activity);
        }
        return file;
    }

    /**
     * Fills a single-month S-4 for request, using the file "S4_" + request.name in the external
     * files root as the fillToFile target. It returns null when S4Labels recognises no variant or
     * when an exception is reported, and the finally block always closes pdf. Remarks are joined
     * in this order: the pioneer text when status.pioneer is 1, the count with its label, the
     * credit hours, and the free remarks. The first three are separated by "; " and the free
     * remarks by ";\n". For example, a count of 3 with no other items gives just the count label
     * with 3.
     */
    public static File buildS4Pdf(ReportHelper.PublisherInfo publisher, Activity activity, ReportDatabase.ReportRequest request,
                                  ReportDatabase.PublisherStatus status, ReportLabels.CountLabel countLabel, File pdfFormSchema) {
        PdfFormFiller pdf = new PdfFormFiller(activity);
        File result = null;
        try {
            try {
                File file = FileExportUtils.pdfFileIn(FileExportUtils.getExternalFilesRoot(activity), "S4_".concat(request.name));
                if (pdf.fillToFile(pdfFormSchema, file, true)) {
                    S4Labels labels = new S4Labels(activity, pdf);
                    if (!labels.isNotRecognized()) {
                        pdf.fillText(labels.nameField(), request.name);
                        pdf.fillText(labels.monthField(), request.period.getMonthYearLabel(activity));
                        pdf.fillInt(labels.placementsField(), request.placements);
                        pdf.fillInt(labels.videoField(), request.videos);
                        pdf.fillText(labels.hoursField(), request.hours.format3(activity));
                        pdf.fillInt(labels.returnVisitsField(), request.returnVisits);
                        pdf.fillInt(labels.bibleStudiesField(), request.bibleStudies);
                        StringBuilder remarks = new StringBuilder();
                        if (status.pioneer == 1) {
                            remarks.append(activity.getString(2131624831));
                        }
                        if (request.count > 0) {
                            if (remarks.length() > 0) {
                                remarks.append("; ");
                            }
                            remarks.append(StringUtils.joinWithLabel(activity, countLabel.getFormatId(), String.valueOf(request.count)));
                        }
                        // Credit hours are added only when toTotalMinutes is positive. Their
                        // format string comes from ReportHelper.getCreditHoursFormat for this
                        // publisher.
                        if (request.creditHours.toTotalMinutes() > 0) {
                            if (remarks.length() > 0) {
                                remarks.append("; ");
                            }
                            remarks.append(StringUtils.format(ReportHelper.getCreditHoursFormat(publisher, activity),
                                    request.creditHours.format3(activity)));
                        }
                        if (!StringUtils.isEmpty(request.remarks)) {
                            if (remarks.length() > 0) {
                                remarks.append(";\n");
                            }
                            remarks.append(request.remarks);
                        }
                        // The remarks font size is read from the S-1 preference key
                        // prefExportS1ConfSizeReports, with a string resource as the default.
                        float sizeReports = CommonHelper.parseFloat(PreferenceManager.getDefaultSharedPreferences(activity)
                                .getString("prefExportS1ConfSizeReports", activity.getString(2131623941)));
                        pdf.fillTextSized(labels.remarksField(), remarks.toString(), sizeReports);
                        result = file;
                    }
                }
            } catch (Exception ex) {
                ErrorHandler.handleError(ex, activity);
            }
        } finally {
            pdf.closeResources();
        }
        return result;
    }

    /**
     * Builds the congregation S-21 summary for pioneerType, starting at period, with one page per
     * service year. Each cursor row fills the cells of its month and a remarks cell with the
     * report count and the average time per report. When the service year changes, addSummaryPage
     * writes the finished year's totals and the page counter advances. It returns null when the
     * template cannot be filled, is not recognised, or an exception is reported. With no rows, the
     * file holds only the header.
     */
    private static File exportS21Summary(Activity activity, String title, DateUtils.CalendarDate period, int pioneerType, File pdfFormSchema) {
        PdfFormFiller pdf = new PdfFormFiller(activity);
        ReportDatabase dbHelper = new ReportDatabase(activity, true);
        File result = null;
        Cursor rs = null;
        try {
            // The file name is a string resource, " - " and the title. Outside the current service
            // year, "_" and the academic year range are appended, so a past year's summary gets a
            // different file name from the current one.
            String fileName = activity.getString(2131624846).concat(" - ").concat(title);
            if (period.getAcademicYear() != DateUtils.today().getAcademicYear()) {
                fileName = fileName.concat("_").concat(period.getAcademicYearRange("-"));
            }
            File file = FileExportUtils.pdfFileIn(ExportPreference.GetExportS21Folder(activity), fileName);
            S21Layout layout;
            // The layout is only built after fillToFile succeeds. An unrecognised layout has
            // already called finishAndNotify in its constructor.
            if (!pdf.fillToFile(pdfFormSchema, file, true) || (layout = new S21Layout(activity, pdf)).isNotRecognized()) {
                return null;
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            float sizeHeader = CommonHelper.parseFloat(preferences.getString("prefExportS21ConfSizeHeader", activity.getString(2131623943)));
            float sizeReports = CommonHelper.parseFloat(preferences.getString("prefExportS21ConfSizeReports", activity.getString(2131623945)));
            float sizeRemarks = CommonHelper.parseFloat(preferences.getString("prefExportS21ConfSizeRemarks", activity.getString(2131623944)));
            // In 2019 layouts every configured font size is doubled, as in fillS21Card.
            if (layout.is2019Format()) {
                sizeHeader *= 2.0F;
                sizeReports *= 2.0F;
                sizeRemarks *= 2.0F;
            }
            pdf.fillTextSized(layout.nameField(), title, sizeHeader);
            pdf.fillTextSized(layout.addressField(), ExportS1Preference.getCongregationName(activity), sizeHeader);
            dbHelper.open();
            rs = dbHelper.getReportCursor(period, pioneerType, true, layout.is2019Format());
            // A null cursor and an empty cursor are handled alike: no month rows and no totals,
            // just the header already written.
            if (rs != null && rs.moveToFirst()) {
                int idxMonth = rs.getColumnIndex("Month");
                int idxYear = rs.getColumnIndex("Year");
                int idxPlacements = rs.getColumnIndex("Placements");
                int idxBooks = rs.getColumnIndex("Books");
                int idxBrochures = rs.getColumnIndex("Brochures");
                int idxMagazines = rs.getColumnIndex("Magazines");
                int idxVideo = rs.getColumnIndex("Video");
                int idxHours = rs.getColumnIndex("Hours");
                int idxMinutes = rs.getColumnIndex("Minutes");
                int idxReturnVisits = rs.getColumnIndex("ReturnVisits");
                int idxBibleStudies = rs.getColumnIndex("BibleStudies");
                int idxReportCount = rs.getColumnIndex("ReportCount");
                DateUtils.CalendarDate serviceYear = new DateUtils.CalendarDate();
                int monthCount = 0;
                int placementsTotal = 0;
                int videoTotal = 0;
                int hoursTotal = 0;
                int minutesTotal = 0;
                int returnVisitsTotal = 0;
                int studiesTotal = 0;
                int reportsTotal = 0;
                do {
                    int month = rs.getInt(idxMonth);
                    int year = rs.getInt(idxYear);
                    DateUtils.CalendarDate date = new DateUtils.CalendarDate(year, month, 1);
                    // The first row sets the service year, and its field shows getAcademicYear + 1
                    // of that year's start date.
                    if (serviceYear.isEmpty()) {
                        serviceYear = date.getServiceYearStart();
                        pdf.fillIntSized(layout.serviceYearField(), serviceYear.getAcademicYear() + 1, sizeReports);
                    } else if (serviceYear.getAcademicYear() != date.getAcademicYear()) {
                        serviceYear = date.getServiceYearStart();
                        addSummaryPage(pdf, layout, sizeReports, sizeRemarks, monthCount, placementsTotal, videoTotal, hoursTotal,
                                minutesTotal, returnVisitsTotal, studiesTotal, reportsTotal);
                        layout.page++;
                        pdf.fillIntSized(layout.serviceYearField(), serviceYear.getAcademicYear() + 1, sizeReports);
                        monthCount = 0;
                        placementsTotal = 0;
                        videoTotal = 0;
                        hoursTotal = 0;
                        minutesTotal = 0;
                        returnVisitsTotal = 0;
                        studiesTotal = 0;
                        reportsTotal = 0;
                    }
                    int placements = rs.getInt(idxPlacements);
                    // When the Placements column is zero, the month shows Books + Brochures +
                    // Magazines instead; fillS21Card uses the same rule.
                    if (placements == 0) {
                        placements = rs.getInt(idxBooks) + rs.getInt(idxBrochures) + rs.getInt(idxMagazines);
                    }
                    int video = rs.getInt(idxVideo);
                    int hours = rs.getInt(idxHours);
                    int minutes = rs.getInt(idxMinutes);
                    int returnVisits = rs.getInt(idxReturnVisits);
                    int bibleStudies = rs.getInt(idxBibleStudies);
                    int reportCount = rs.getInt(idxReportCount);
                    placementsTotal += placements;
                    videoTotal += video;
                    hoursTotal += hours;
                    minutesTotal += minutes;
                    returnVisitsTotal += returnVisits;
                    studiesTotal += bibleStudies;
                    reportsTotal += reportCount;
                    monthCount++;
                    pdf.fillIntNonZero(layout.cellField(month, 0), placements, sizeReports);
                    pdf.fillIntNonZero(layout.cellField(month, 1), video, sizeReports);
                    DateUtils.TimeSpan time = new DateUtils.TimeSpan(hours, minutes);
                    // Layouts whose writesHoursAsNumber is false get the hours as format3 text.
                    // The rest get decimal hours when minutes remain and whole hours otherwise.
                    if (!layout.writesHoursAsNumber()) {
                        pdf.fillTextSized(layout.cellField(month, 2), time.format3(activity), sizeReports);
                    } else if (time.minutes != 0) {
                        pdf.fillFloat(layout.cellField(month, 2), time.toHours(), sizeReports);
                    } else {
                        pdf.fillIntNonZero(layout.cellField(month, 2), time.hours, sizeReports);
                    }
                    pdf.fillIntNonZero(layout.cellField(month, 3), returnVisits, sizeReports);
                    pdf.fillIntNonZero(layout.cellField(month, 4), bibleStudies, sizeReports);
                    StringBuilder sb = new StringBuilder();
                    // The month's remarks cell uses the same logic as addSummaryPage for one
                    // month: the report count, then the average time per report computed in
                    // integer minutes.
                    sb.append(StringUtils.joinWithLabel(activity, 2131624765, String.valueOf(reportCount)));
                    if (reportCount > 0) {
                        DateUtils.TimeSpan average = new DateUtils.TimeSpan(0, (hours * 60 + minutes) / reportCount);
                        sb.append(";  ");
                        sb.append(StringUtils.joinWithLabel(activity, 2131624848, average.format3(activity)));
                    }
                    pdf.fillTextSized(layout.cellField(month, 5), sb.toString(), sizeRemarks);
                } while (rs.moveToNext());
                // The last service year has no following row to trigger its totals, so they are
                // written here after the loop.
                addSummaryPage(pdf, layout, sizeReports, sizeRemarks, monthCount, placementsTotal, videoTotal, hoursTotal,
                        minutesTotal, returnVisitsTotal, studiesTotal, reportsTotal);
            }
            // The file is returned even when the cursor had no rows.
            result = file;
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, activity);
        } finally {
            if (rs != null) rs.close();
            dbHelper.close();
            pdf.closeResources();
        }
        return result;
    }

    /**
     * Builds the remarks text for one S-21 month from its parts, each preceded by ", ". The parts
     * are: the LDC time when it is not zero; the miles with the distance label when positive; the
     * pioneer text when pioneerReport is 1, or a separate text when pioneerReport is neither 1 nor
     * -1 and the month's time is zero; and finally the notes. substring(2) drops the leading
     * separator, and an empty builder returns null. Example: miles 12, pioneerReport 1 and notes
     * "x" return "<label 12>, <pioneer text>, x".
     */
    public static String buildRemarks(Context context, ReportHelper.PublisherInfo publisher, String notes, int pioneerReport, int hours,
                                      int minutes, int ldcHours, int ldcMinutes, int miles, boolean forPdf) {
        StringBuilder builder = new StringBuilder();
        DateUtils.TimeSpan ldcTime = new DateUtils.TimeSpan(ldcHours, ldcMinutes);
        if (!ldcTime.isZero()) {
            builder.append(", ");
            builder.append(StringUtils.format(ReportHelper.getLdcHoursFormat(publisher, context), ldcTime.format3(context)));
        }
        if (miles > 0) {
            builder.append(", ");
            builder.append(StringUtils.joinWithLabel(context, ReportHelper.getDistanceLabel(context), String.valueOf(miles)));
        }
        if (pioneerReport == 1) {
            builder.append(", ");
            builder.append(context.getString(2131624831));
        } else if (pioneerReport != -1 && hours * 60 + minutes == 0) {
            builder.append(", ");
            builder.append(context.getString(2131624566));
        }
        if (!StringUtils.isEmpty(notes)) {
            builder.append(", ");
            builder.append(notes);
        }
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString().substring(2);
    }

    /**
     * Fills one in-memory S-21 card for the publisher in rsPublisher, starting at period, and
     * returns it in an ExportResult. On success result.file is still open, and the caller must
     * save and close it. Every failure path (template not loaded, unrecognised layout, no rows,
     * exception) closes the filler and returns file as null. hasNext is set when rows of a further
     * service year remain but the layout has no free page. period is changed: after each row it
     * holds the last day of that row's month, which buildS21Pdf uses for the next card.
     */
    private static ExportResult fillS21Card(ReportHelper.PublisherInfo publisher, Activity activity, DateUtils.CalendarDate period,
                                            int pioneerType, Cursor rsPublisher, File pdfFormSchema) {
        ExportResult result = new ExportResult();
        result.file = new PdfFormFiller(activity);
        result.hasNext = false;
        PdfFormFiller pdf = result.file;
        ReportDatabase dbHelper = new ReportDatabase(activity, true, publisher);
        Cursor rs = null;
        try {
            if (pdf.fillToMemory(pdfFormSchema, true)) {
                S21Layout layout = new S21Layout(activity, pdf);
                if (!layout.isNotRecognized()) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    float sizeHeader = CommonHelper.parseFloat(preferences.getString("prefExportS21ConfSizeHeader", activity.getString(2131623943)));
                    float sizeReports = CommonHelper.parseFloat(preferences.getString("prefExportS21ConfSizeReports", activity.getString(2131623945)));
                    float sizeRemarks = CommonHelper.parseFloat(preferences.getString("prefExportS21ConfSizeRemarks", activity.getString(2131623944)));
                    if (layout.is2019Format()) {
                        sizeHeader *= 2.0F;
                        sizeReports *= 2.0F;
                        sizeRemarks *= 2.0F;
                    }
                    // An empty femaleField means the template has a single choice field for sex.
                    // Its state list is read from maleField, and entry 2 is chosen when SexMF is
                    // 1, entry 4 otherwise. With separate fields, the field for the other sex is
                    // cleared and the matching one is checked.
                    if (StringUtils.isEmpty(layout.femaleField())) {
                        // single field with a list of options
                        String[] options = pdf.getStates(layout.maleField());
                        if (options != null && options.length > 0) {
                            int index = rsPublisher.getInt(rsPublisher.getColumnIndex("SexMF")) == 1 ? 2 : 4;
                            pdf.fillText(layout.maleField(), options[index]);
                        }
                    } else if (rsPublisher.getInt(rsPublisher.getColumnIndex("SexMF")) == 1) {
                        pdf.clearField(layout.femaleField());
                        // setCheckState returns false when the field is not a checkbox; an "x" is
                        // then written as text.
                        if (!pdf.setCheckState(layout.maleField(), true)) {
                            pdf.fillText(layout.maleField(), "x");
                        }
                    } else {
                        pdf.clearField(layout.maleField());
                        if (!pdf.setCheckState(layout.femaleField(), true)) {
                            pdf.fillText(layout.femaleField(), "x");
                        }
                    }
                    pdf.fillTextSized(layout.nameField(), rsPublisher.getString(rsPublisher.getColumnIndex("FullName")), sizeHeader);
                    pdf.fillTextSized(layout.birthField(), new DateUtils.CalendarDate(rsPublisher, "Birth").formatDate(activity), sizeHeader);
                    pdf.fillTextSized(layout.baptismField(), new DateUtils.CalendarDate(rsPublisher, "Bapt").formatDate(activity), sizeHeader);
                    // 2019 layouts have two checkboxes: otherSheepField is checked when Anointed
                    // is 0, and anointedField otherwise. Older layouts write the address and
                    // phones, then put the hope into hopeField. If that field has options, the
                    // option at otherSheepIndex or anointedIndex is used; otherwise a string
                    // resource is written.
                    if (layout.is2019Format()) {
                        pdf.setCheckState(rsPublisher.getInt(rsPublisher.getColumnIndex("Anointed")) == 0
                                ? layout.otherSheepField() : layout.anointedField(), true);
                    } else {
                        pdf.fillTextSized(layout.addressField(),
                                PublisherListFragment.joinAddress(rsPublisher.getString(rsPublisher.getColumnIndex("Street")),
                                        rsPublisher.getString(rsPublisher.getColumnIndex("City"))), sizeHeader);
                        pdf.fillTextSized(layout.homePhoneField(), rsPublisher.getString(rsPublisher.getColumnIndex("PhoneHome")), sizeHeader);
                        pdf.fillTextSized(layout.mobilePhoneField(), rsPublisher.getString(rsPublisher.getColumnIndex("PhoneMobile")), sizeHeader);
                        String[] options = pdf.getStates(layout.hopeField());
                        if (options != null && options.length != 0) {
                            int index = rsPublisher.getInt(rsPublisher.getColumnIndex("Anointed")) == 0
                                    ? layout.otherSheepIndex() : layout.anointedIndex();
                            pdf.fillTextSized(layout.hopeField(), options[index], sizeHeader);
                        } else {
                            int textId = rsPublisher.getInt(rsPublisher.getColumnIndex("Anointed")) == 0 ? 2131624553 : 2131624519;
                            pdf.fillTextSized(layout.hopeField(), activity.getString(textId), sizeHeader);
                        }
                    }
                    pdf.fillCheckFromCursor(layout.elderField(), rsPublisher, "Elder");
                    pdf.fillCheckFromCursor(layout.servantField(), rsPublisher, "Servant");
                    // The pioneer box is checked only when the Pioneer column equals 2.
                    pdf.setCheckState(layout.pioneerField(), rsPublisher.getInt(rsPublisher.getColumnIndex("Pioneer")) == 2);
                    dbHelper.open();
                    // Inside this method any type other than 11 is replaced by 9 in 2019 layouts
                    // and by 5 in older ones. The caller's own value therefore only matters as 11
                    // or not 11.
                    if (pioneerType != 11) {
                        pioneerType = layout.is2019Format() ? 9 : 5;
                    }
                    rs = dbHelper.getReportCursor(period, pioneerType, true);
                    if (rs != null && rs.moveToFirst()) {
                        // Column indexes are looked up once, before the loop;
                        // Cursor.getColumnIndex returns -1 for a column the query does not have.
                        int idxMonth = rs.getColumnIndex("Month");
                        int idxYear = rs.getColumnIndex("Year");
                        int idxPlacements = rs.getColumnIndex("Placements");
                        int idxBooks = rs.getColumnIndex("Books");
                        int idxBrochures = rs.getColumnIndex("Brochures");
                        int idxMagazines = rs.getColumnIndex("Magazines");
                        int idxVideo = rs.getColumnIndex("Video");
                        int idxHours = rs.getColumnIndex("Hours");
                        int idxMinutes = rs.getColumnIndex("Minutes");
                        int idxReturnVisits = rs.getColumnIndex("ReturnVisits");
                        int idxBibleStudies = rs.getColumnIndex("BibleStudies");
                        int idxNotes = rs.getColumnIndex("Notes");
                        int idxPioneerReport = rs.getColumnIndex("PioneerReport");
                        int idxHoursLdc = rs.getColumnIndex("HoursLDC");
                        int idxMinutesLdc = rs.getColumnIndex("MinutesLDC");
                        int idxMiles = rs.getColumnIndex("Miles");
                        DateUtils.CalendarDate serviceYear = new DateUtils.CalendarDate();
                        int monthCount = 0;
                        int placementsTotal = 0;
                        int videoTotal = 0;
                        int hoursTotal = 0;
                        int minutesTotal = 0;
                        int returnVisitsTotal = 0;
                        int studiesTotal = 0;
                        int remarksCount = 0;
                        do {
                            int month = rs.getInt(idxMonth);
                            int year = rs.getInt(idxYear);
                            DateUtils.CalendarDate date = new DateUtils.CalendarDate(year, month, 1);
                            // The first row sets the service year, and getAcademicYear + 1 of its
                            // start goes into the service year field.
                            if (serviceYear.isEmpty()) {
                                serviceYear = date.getServiceYearStart();
                                pdf.fillIntSized(layout.serviceYearField(), serviceYear.getAcademicYear() + 1, sizeReports);
                            } else if (serviceYear.getAcademicYear() != date.getAcademicYear()) {
                                serviceYear = date.getServiceYearStart();
                                // A row from a new service year first closes the finished year
                                // with its totals and the checkHours note. When canAddPage is
                                // false (any older layout, or a 2019 card already on page 2), the
                                // card is returned with hasNext set and this row is not written.
                                // Otherwise page moves on and the sums restart.
                                addRecordRowsWithNote(pdf, layout, sizeReports, monthCount, placementsTotal, videoTotal, hoursTotal,
                                        minutesTotal, returnVisitsTotal, studiesTotal, sizeRemarks, remarksCount);
                                if (!layout.canAddPage()) {
                                    // the following service years go on another card
                                    result.hasNext = true;
                                    return result;
                                }
                                layout.page++;
                                pdf.fillIntSized(layout.serviceYearField(), serviceYear.getAcademicYear() + 1, sizeReports);
                                monthCount = 0;
                                placementsTotal = 0;
                                videoTotal = 0;
                                hoursTotal = 0;
                                minutesTotal = 0;
                                returnVisitsTotal = 0;
                                studiesTotal = 0;
                                remarksCount = 0;
                            }
                            // period becomes the last day of this row's month: set to day 1, add
                            // one month, then subtract one day. For example, a row for month 1 of
                            // 2023 leaves period at the last day of month 1.
                            // ReportRules.checkHours receives it below, and buildS21Pdf reuses the
                            // same object for the next card.
                            period.month = date.month;
                            period.year = date.year;
                            period.day = 1;
                            period.addMonths(1);
                            period.addDays(-1);
                            int placements = rs.getInt(idxPlacements);
                            if (placements == 0) {
                                placements = rs.getInt(idxBooks) + rs.getInt(idxBrochures) + rs.getInt(idxMagazines);
                            }
                            int video = rs.getInt(idxVideo);
                            int hours = rs.getInt(idxHours);
                            int minutes = rs.getInt(idxMinutes);
                            int returnVisits = rs.getInt(idxReturnVisits);
                            int bibleStudies = rs.getInt(idxBibleStudies);
                            int hoursLdc = rs.getInt(idxHoursLdc);
                            placementsTotal += placements;
                            videoTotal += video;
                            hoursTotal += hours;
                            minutesTotal += minutes;
                            returnVisitsTotal += returnVisits;
                            studiesTotal += bibleStudies;
                            // checkHours returns a number that is added to remarksCount.
                            // addRecordRowsWithNote prints that count on 2019 totals rows when it
                            // is above zero.
                            remarksCount += ReportRules.checkHours(period, hours, minutes, hoursLdc);
                            monthCount++;
                            pdf.fillIntNonZero(layout.cellField(month, 0), placements, sizeReports);
                            pdf.fillIntNonZero(layout.cellField(month, 1), video, sizeReports);
                            DateUtils.TimeSpan time = new DateUtils.TimeSpan(hours, minutes);
                            // Zero time with a PioneerReport other than -1 leaves the hours cell
                            // blank and only logs. With PioneerReport -1, a zero is written
                            // through fillIntSized. Nonzero minutes give decimal hours.
                            if (time.isZero() && rs.getInt(idxPioneerReport) != -1) {
                                Log.i("!TAG", "GetPdfOutputS21: ");
                            } else if (time.minutes != 0) {
                                pdf.fillFloat(layout.cellField(month, 2), time.toHours(), sizeReports);
                            } else {
                                pdf.fillIntSized(layout.cellField(month, 2), time.hours, sizeReports);
                            }
                            pdf.fillIntNonZero(layout.cellField(month, 3), returnVisits, sizeReports);
                            pdf.fillIntNonZero(layout.cellField(month, 4), bibleStudies, sizeReports);
                            // Remarks are rebuilt from the raw cursor columns by buildRemarks,
                            // which returns null when the month has nothing to note.
                            String remarks = buildRemarks(activity, publisher, rs.getString(idxNotes), rs.getInt(idxPioneerReport),
                                    rs.getInt(idxHours), rs.getInt(idxMinutes), rs.getInt(idxHoursLdc), rs.getInt(idxMinutesLdc),
                                    rs.getInt(idxMiles), true);
                            pdf.fillTextSized(layout.cellField(month, 5), remarks, sizeRemarks);
                        } while (rs.moveToNext());
                        // Writes the totals for the last service year on the card, then returns
                        // the card still open.
                        addRecordRowsWithNote(pdf, layout, sizeReports, monthCount, placementsTotal, videoTotal, hoursTotal,
                                minutesTotal, returnVisitsTotal, studiesTotal, sizeRemarks, remarksCount);
                        return result;
                    }
                }
            }
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, activity);
        } finally {
            if (rs != null) rs.close();
            dbHelper.close();
        }
        // Every failure path ends here: the filler is closed and file is set to null, so callers
        // see no card.
        pdf.closeResources();
        result.file = null;
        return result;
    }

    /**
     * Zips the S-21 cards of every active publisher together with congregation summaries. First it
     * checks that S-21 is enabled, the storage permission (request code 8461) and the template.
     * Then it posts the progress notification, creates a zip in the S-21 export folder, and adds
     * each publisher's full-history card into a folder chosen from that publisher's cursor row. Up
     * to four summaries follow, and each is skipped once stopRequestedS1 is set. Finally the zip
     * is closed, a count message is shown and the file is shared; the finally block closes the
     * cursor and database and removes the notification.
     */
    private static Runnable createS21ZipTask(final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                if (!ExportPreference.GetS21Enabled(activity)) {
                    ErrorHandler.showLongMessage(activity, 2131624790);
                    return;
                }
                if (!CommonHelper.checkPermissions(activity, 8461, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    return;
                }
                File pdfFormSchema = ExportPreference.GetS21File(activity);
                if (!PdfFormFiller.isValidFile(activity, pdfFormSchema)) return;

                ErrorHandler.showLongMessage(activity, activity.getString(2131624292) + "\n" + activity.getString(2131624691) + activity.getString(2131624692));
                NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // The zip run uses the "com.service.stop.congregationfile" stop action and
                // notification id CODE_MINUS_13. The batch S-21 run uses "com.service.stop.s21"
                // and NOTIFICATION_ID_S21, so the two notifications do not replace each other.
                NotificationHelper.NotificationBuilderWrapper builder = buildS21Notification(activity, "com.service.stop.congregationfile");
                notifyManager.notify(ReportHelper.CODE_MINUS_13, builder.build());

                ReportDatabase dbHelper = new ReportDatabase(activity, true);
                Cursor rs = null;
                try {
                    dbHelper.open();
                    rs = dbHelper.getActivePublishers();

                    if (rs != null && rs.moveToFirst()) {
                        File tempZipFile = FileExportUtils.buildFileIn(ExportPreference.GetExportS21Folder(activity), "S21", ".zip");
                        FileOutputStream dest = new FileOutputStream(tempZipFile);
                        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

                        // Folder names come from string resources and end in "/". The pioneer and
                        // group folders sit inside the base folder, and the irregular folder sits
                        // at the top level.
                        String baseFolder = activity.getString(2131624569) + "/";
                        String irregularFolder = activity.getString(2131624572) + "/";
                        String pioneerFolder = baseFolder + activity.getString(2131624557) + "/";
                        String groupsFolder = baseFolder + activity.getString(2131624573) + "/";

                        // Entries whose names end in "/" are directory entries. Writing them first
                        // gives the archive its folder tree even when a folder stays empty.
                        out.putNextEntry(new ZipEntry(baseFolder));
                        out.putNextEntry(new ZipEntry(pioneerFolder));
                        out.putNextEntry(new ZipEntry(groupsFolder));
                        out.putNextEntry(new ZipEntry(irregularFolder));

                        int idxIrregular = rs.getColumnIndex("Irregular");
                        int idxPioneer = rs.getColumnIndex("Pioneer");
                        int idxGroupDesc = rs.getColumnIndex("GroupDesc");
                        // The progress maximum is one step per publisher plus three for the
                        // summaries.
                        int maxCount = rs.getCount() + 3;
                        String currentFolder = "";
                        int filesCount = 0;
                        int countFile = 0;

                        do {
                            // Every publisher is exported with type 11 and showEmpty false, so a
                            // publisher whose card comes back empty produces no file and only
                            // advances the progress. The cursor row rs also serves as the card's
                            // header row.
                            File vFileS21 = buildS21Pdf(new ReportHelper.PublisherInfo(CommonHelper.cursorToBundle(rs), false), activity,
                                    new DateUtils.CalendarDate(), 11, rs, pdfFormSchema, false);
                            if (vFileS21 != null) {
                                ++filesCount;
                                String typeFolder;
                                // Folders are chosen in this order: Irregular of 6 or more goes to
                                // the irregular folder; otherwise Pioneer of 2 or more goes to the
                                // pioneer folder; otherwise a subfolder of the groups folder named
                                // by GroupDesc, or by a string resource when GroupDesc is null.
                                if (rs.getInt(idxIrregular) >= 6) {
                                    typeFolder = irregularFolder;
                                } else if (rs.getInt(idxPioneer) >= 2) {
                                    typeFolder = pioneerFolder;
                                } else {
                                    typeFolder = groupsFolder.concat(rs.isNull(idxGroupDesc)
                                            ? activity.getString(2131624164)
                                            : rs.getString(idxGroupDesc)).concat("/");
                                    // A group's directory entry is written only when it differs
                                    // from the last group folder written, so each group's
                                    // publishers need to be adjacent in the cursor.
                                    // ZipOutputStream throws ZipException for a repeated entry
                                    // name, and the catch reports it.
                                    if (!StringUtils.areEqual(currentFolder, typeFolder)) {
                                        out.putNextEntry(new ZipEntry(typeFolder));
                                        currentFolder = typeFolder;
                                    }
                                }
                                addFileToZip(vFileS21, out, typeFolder);
                            }
                            // The flag is checked after the current file is added, so a cancel
                            // keeps the card already built; the break skips that publisher's
                            // progress step.
                            if (stopRequestedS1) break;
                            ++countFile;
                            // Progress is posted again under the same id after each publisher,
                            // which replaces the previous notification.
                            builder.setProgress(maxCount, countFile, false);
                            notifyManager.notify(ReportHelper.CODE_MINUS_13, builder.build());
                        } while (rs.moveToNext());

                        // congregation summaries
                        File sFiles21;
                        String summaryFolder = activity.getString(2131624597) + "/";
                        out.putNextEntry(new ZipEntry(summaryFolder));
                        // All summaries start from today, with pioneer types 0, 1 and 4. Type 5 is
                        // added only when dbHelper.countDeafPublishers() is true.
                        DateUtils.CalendarDate currentDate = DateUtils.today();
                        if (!stopRequestedS1) {
                            sFiles21 = exportS21Summary(activity, activity.getString(2131624828), currentDate, 0, pdfFormSchema);
                            if (sFiles21 != null) {
                                ++filesCount;
                                addFileToZip(sFiles21, out, summaryFolder);
                            }
                            countFile++;
                            builder.setProgress(maxCount, countFile, false);
                            notifyManager.notify(ReportHelper.CODE_MINUS_13, builder.build());
                        }

                        if (!stopRequestedS1) {
                            sFiles21 = exportS21Summary(activity, activity.getString(2131624556), currentDate, 1, pdfFormSchema);
                            if (sFiles21 != null) {
                                ++filesCount;
                                addFileToZip(sFiles21, out, summaryFolder);
                            }
                            countFile++;
                            builder.setProgress(maxCount, countFile, false);
                            notifyManager.notify(ReportHelper.CODE_MINUS_13, builder.build());
                        }

                        if (!stopRequestedS1) {
                            sFiles21 = exportS21Summary(activity, activity.getString(2131624557), currentDate, 4, pdfFormSchema);
                            if (sFiles21 != null) {
                                ++filesCount;
                                addFileToZip(sFiles21, out, summaryFolder);
                            }
                            countFile++;
                            builder.setProgress(maxCount, countFile, false);
                            notifyManager.notify(ReportHelper.CODE_MINUS_13, builder.build());
                        }

                        if (!stopRequestedS1 && dbHelper.countDeafPublishers()) {
                            sFiles21 = exportS21Summary(activity, activity.getString(2131624657), currentDate, 5, pdfFormSchema);
                            if (sFiles21 != null) {
                                ++filesCount;
                                addFileToZip(sFiles21, out, summaryFolder);
                            }
                            builder.setProgress(maxCount, ++countFile, false);
                            notifyManager.notify(ReportHelper.CODE_MINUS_13, builder.build());
                        }

                        // Closing the ZipOutputStream finishes the last entry and writes the
                        // archive's central directory, so it has to happen before the file is
                        // shared.
                        out.close();

                        // The count covers the publisher cards and summaries that were actually
                        // added to the zip.
                        ErrorHandler.showMessage(activity, activity.getResources().getQuantityString(R.plurals.plurals_file_Result, filesCount, filesCount));

                        FileExportUtils.exportDocument(FileExportUtils.ShareAction.Share, tempZipFile, activity, activity.getString(2131624534),
                                activity.getString(2131624594), ReportHelper.CODE_MINUS_14, R.drawable.ic_group_white_24px, null, "zip", null);
                    }
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex, activity);
                } finally {
                    if (rs != null) rs.close();
                    dbHelper.close();
                    notifyManager.cancel(ReportHelper.CODE_MINUS_13);
                }
            }
        };
    }

    /**
     * Fills the S-1 for one month after the storage-permission check (request code 6429). The
     * target file in the S-1 export folder is named from the period's academic year range plus
     * "-S1". An unrecognised template is handed to CardReportTotal.exportFallback instead.
     * Otherwise the congregation headers come from preferences and the report rows from
     * ReportDatabase.S1Totals built from record, then the file is closed and passed to exportPdf.
     */
    private static Runnable createS1ExportTask(final FileExportUtils.ShareAction action, final Activity activity,
                                               final ReportDatabase.ReportRequest request, final ReportDatabase.MonthReports record) {
        return new Runnable() {
            @Override
            public void run() {
                if (CommonHelper.checkPermissions(activity, 6429, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Context context = activity;
                    ErrorHandler.showMessage(context, 2131624292);
                    PdfFormFiller pdf = new PdfFormFiller(activity);
                    try {
                        File pdfFormSchema = new File(ExportPreference.GetS1File(context));
                        File file = FileExportUtils.pdfFileAt(ExportPreference.GetExportS1Folder(activity),
                                request.period.getAcademicYearRange("-").concat("-S1"));
                        // When fillToFile returns false nothing else happens here, and the filler
                        // is still closed after the try.
                        if (pdf.fillToFile(pdfFormSchema, file, true)) {
                            S1Labels labels = new S1Labels(activity, pdf, request.period);
                            if (labels.isNotRecognized()) {
                                CardReportTotal.exportFallback(activity, request, record);
                            } else {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                                float sizeHeader = CommonHelper.parseFloat(preferences.getString("prefExportS1ConfSizeHeader", context.getString(2131623940)));
                                float sizeReports = CommonHelper.parseFloat(preferences.getString("prefExportS1ConfSizeReports", context.getString(2131623941)));
                                float sizeSignature = CommonHelper.parseFloat(preferences.getString("prefExportS1ConfSizeSignature", context.getString(2131623942)));
                                pdf.fillTextSized(labels.congregationNameField(), preferences.getString("prefExportS1ConfCongregationName", ""), sizeHeader);
                                pdf.fillTextSized(labels.congregationCityField(), preferences.getString("prefExportS1ConfCongregationCity", ""), sizeHeader);
                                pdf.fillTextSized(labels.congregationProvinceField(), preferences.getString("prefExportS1ConfCongregationProvince", ""), sizeHeader);
                                pdf.fillTextSized(labels.periodField(), request.period.getMonthYearLabel(activity), sizeHeader);
                                pdf.fillTextSized(labels.congregationNumberField(), preferences.getString("prefExportS1ConfCongregationNumber", ""), sizeHeader);
                                // S1Totals supplies the publisher, auxiliary and regular rows. For
                                // layouts without placement and video fields, those field getters
                                // return an empty name.
                                ReportDatabase.S1Totals totals = new ReportDatabase.S1Totals(record, context);
                                pdf.fillIntSized(labels.publisherReportsField(), totals.publisherReports, sizeReports);
                                pdf.fillIntSized(labels.publisherPlacementsField(), totals.publisherPlacements, sizeReports);
                                pdf.fillIntSized(labels.publisherVideosField(), totals.publisherVideos, sizeReports);
                                pdf.fillIntSized(labels.publisherHoursField(), totals.publisherHours, sizeReports);
                                pdf.fillIntSized(labels.publisherReturnVisitsField(), totals.publisherReturnVisits, sizeReports);
                                pdf.fillIntSized(labels.publisherStudiesField(), totals.publisherStudies, sizeReports);
                                pdf.fillIntSized(labels.auxiliaryReportsField(), totals.auxiliaryReports, sizeReports);
                                pdf.fillIntSized(labels.auxiliaryPlacementsField(), totals.auxiliaryPlacements, sizeReports);
                                pdf.fillIntSized(labels.auxiliaryVideosField(), totals.auxiliaryVideos, sizeReports);
                                pdf.fillIntSized(labels.auxiliaryHoursField(), totals.auxiliaryHours, sizeReports);
                                pdf.fillIntSized(labels.auxiliaryReturnVisitsField(), totals.auxiliaryReturnVisits, sizeReports);
                                pdf.fillIntSized(labels.auxiliaryStudiesField(), totals.auxiliaryStudies, sizeReports);
                                pdf.fillIntSized(labels.regularReportsField(), totals.regularReports, sizeReports);
                                pdf.fillIntSized(labels.regularPlacementsField(), totals.regularPlacements, sizeReports);
                                pdf.fillIntSized(labels.regularVideosField(), totals.regularVideos, sizeReports);
                                pdf.fillIntSized(labels.regularHoursField(), totals.regularHours, sizeReports);
                                pdf.fillIntSized(labels.regularReturnVisitsField(), totals.regularReturnVisits, sizeReports);
                                pdf.fillIntSized(labels.regularStudiesField(), totals.regularStudies, sizeReports);
                                pdf.fillIntSized(labels.activePublishersField(), totals.activePublishers, sizeReports);
                                pdf.fillTextSized(labels.secretaryField(), preferences.getString("prefCongregationSecretary", ""), sizeSignature);
                                // Only the 2019 and 2020 layouts have an average attendance cell.
                                // It gets the weekend average from getMonthAttendance for a
                                // SectionItem built from 0 and an empty title, over period to
                                // periodEnd. A failure here is only logged, so the rest of the
                                // form is still exported.
                                if (labels.hasAverageAttendance()) {
                                    ReportDatabase dbHelper = null;
                                    try {
                                        dbHelper = new ReportDatabase(context, true);
                                        dbHelper.open();
                                        SectionAdapter.SectionItem section = new SectionAdapter.SectionItem(0, "");
                                        ReportDatabase.MonthAttendance attendance = dbHelper.getMonthAttendance(section, request.period, request.periodEnd);
                                        pdf.fillIntSized(labels.averageAttendanceField(), attendance.weekend.getAverage(), sizeReports);
                                    } catch (Exception ex) {
                                        ErrorHandler.logException(ex, context);
                                    } finally {
                                        if (dbHelper != null) dbHelper.close();
                                    }
                                }
                                // The filler is closed before exportPdf receives the file.
                                // closeResources is called again after the try, which covers the
                                // fallback and failure paths.
                                pdf.closeResources();
                                FileExportUtils.exportPdf(action, file, activity, activity.getString(2131624590), request.name,
                                        ReportHelper.encodeYearMonth(request.period), R.drawable.ic_group_white_24px);
                            }
                        }
                    } catch (Exception ex) {
                        ErrorHandler.handleError(ex, activity);
                    }
                    pdf.closeResources();
                }
            }
        };
    }

    /**
     * Exports one S-21 per publisher from a filtered list and shares all the files at once. The
     * cursor comes from getPublishersForReport with the filter, type and period when groupIds is
     * null, and from getPublishersByIds otherwise. With the S-21 form enabled, each publisher gets
     * a full-history card from buildS21Pdf; otherwise ServiceReportFragment2.exportFile makes the
     * file. Each file's Uri is collected, progress is posted under NOTIFICATION_ID_S21, and
     * stopRequested is polled after each publisher. The files gathered so far are shared even
     * after a cancel.
     */
    private static Runnable createS21BatchTask(final FileExportUtils.ShareAction action, final Activity activity, final DateUtils.CalendarDate period,
                                               final String filterText, final CommonHelper.GroupFilter filter, final int type, final String groupIds) {
        return new Runnable() {
            @Override
            public void run() {
                File pdfFormSchema = ExportPreference.GetS21File(activity);
                if (FileExportUtils.checkReadable(pdfFormSchema, activity, true)) {
                    ErrorHandler.showLongMessage(activity, 2131624292);
                    NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationHelper.NotificationBuilderWrapper builder = buildS21Notification(activity, "com.service.stop.s21");
                    notifyManager.notify(ReportHelper.NOTIFICATION_ID_S21, builder.build());
                    boolean s21Enabled = ExportPreference.GetS21Enabled(activity);
                    ReportDatabase dbHelper = new ReportDatabase(activity, true);
                    Cursor rs = null;
                    try {
                        dbHelper.open();
                        rs = groupIds == null ? dbHelper.getPublishersForReport(filterText, "", filter, type, period, Boolean.TRUE)
                                : dbHelper.getPublishersByIds(filterText, groupIds, period, true);
                        if (rs != null && rs.moveToFirst()) {
                            int count = rs.getCount();
                            ArrayList<Uri> files = new ArrayList<>();
                            int countFile = 0;
                            do {
                                ReportHelper.PublisherInfo publisher = new ReportHelper.PublisherInfo(CommonHelper.cursorToBundle(rs), false);
                                File file;
                                // With the S-21 form enabled, the form filler is used; otherwise
                                // ServiceReportFragment2.exportFile builds the table file.
                                if (s21Enabled) {
                                    // The period argument only shapes the publisher query; each
                                    // card itself starts from an empty CalendarDate with type 11,
                                    // so it covers every service year found.
                                    file = buildS21Pdf(publisher, activity, new DateUtils.CalendarDate(), 11, rs, pdfFormSchema, false);
                                } else {
                                    file = ServiceReportFragment2.exportFile(publisher, action, activity, publisher.getName(), new DateUtils.CalendarDate(), 11);
                                }
                                if (file != null) {
                                    // Files are collected as Uris from FileExportUtils.getFileUri,
                                    // and shareFiles receives the whole list at the end.
                                    files.add(FileExportUtils.getFileUri(activity, file));
                                }
                                if (stopRequested) break;
                                countFile++;
                                builder.setProgress(count, countFile, false);
                                notifyManager.notify(ReportHelper.NOTIFICATION_ID_S21, builder.build());
                            } while (rs.moveToNext());
                            int size = files.size();
                            ErrorHandler.showMessage(activity, activity.getResources().getQuantityString(R.plurals.plurals_file_Result, size, size));
                            // The filter's toString becomes the share subject; without a filter
                            // the subject is null.
                            String subject = filter != null ? filter.toString() : null;
                            ErrorHandler.shareFiles(activity, activity.getString(2131624273), subject, null, "pdf", files);
                        }
                    } catch (Exception ex) {
                        ErrorHandler.handleError(ex, activity);
                    } finally {
                        if (rs != null) rs.close();
                        dbHelper.close();
                        if (notifyManager != null) notifyManager.cancel(ReportHelper.NOTIFICATION_ID_S21);
                    }
                }
            }
        };
    }

    /**
     * Exports one publisher's S-21. The storage-permission request code comes from the share
     * action. The header row is the publisher's own row from getPublishersWithGroups, and
     * buildS21Pdf runs with showEmpty true, so an empty result shows a message. When READ_CONTACTS
     * is granted, the contact thumbnail from the row's thumbnailUri is attached to the export
     * along with emails.
     */
    private static Runnable createS21Task(final ReportHelper.PublisherInfo publisher, final FileExportUtils.ShareAction action, final Activity activity,
                                          final DateUtils.CalendarDate period, final int pioneerType, final String[] emails) {
        return new Runnable() {
            @Override
            public void run() {
                if (!ExportPreference.GetS21Enabled(activity)) {
                    ErrorHandler.showLongMessage(activity, 2131624790);
                } else if (CommonHelper.checkPermissions(activity, FileExportUtils.getShareRequestCode(action), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    File pdfFormSchema = ExportPreference.GetS21File(activity);
                    if (FileExportUtils.checkReadable(pdfFormSchema, activity, true)) {
                        ErrorHandler.showLongMessage(activity, 2131624292);
                        ReportDatabase dbHelper = new ReportDatabase(activity, true, publisher);
                        long personId = publisher.getId();
                        String personName = publisher.getName();
                        Cursor rs = null;
                        try {
                            dbHelper.open();
                            rs = dbHelper.getPublishersWithGroups(personId, true);
                            if (rs != null && rs.moveToFirst()) {
                                File file = buildS21Pdf(publisher, activity, period, pioneerType, rs, pdfFormSchema, true);
                                if (file != null) {
                                    Bitmap photo = CommonHelper.hasPermission(activity, "android.permission.READ_CONTACTS")
                                            ? ButtonContact.loadCircleBitmapFromString(activity, rs.getString(rs.getColumnIndex("thumbnailUri"))) : null;
                                    FileExportUtils.exportPdf(action, file, activity, activity.getString(2131624594), personName,
                                            ReportHelper.encodeId20000(personId), R.drawable.ic_person_white_24px, photo, "", emails);
                                }
                            }
                        } catch (Exception ex) {
                            ErrorHandler.handleError(ex, activity);
                        } finally {
                            if (rs != null) rs.close();
                            dbHelper.close();
                        }
                    }
                }
            }
        };
    }

    /**
     * Runs buildS4Pdf on a worker thread once the S-4 template from ReportsPreference passes
     * isValidFile. It then passes the file, the request name, a contact bitmap and an id from
     * ReportHelper.encodeId10000 to exportPdf.
     */
    private static Runnable createS4Task(final ReportHelper.PublisherInfo publisher, final FileExportUtils.ShareAction action, final Activity activity,
                                         final ReportDatabase.ReportRequest request, final ReportDatabase.PublisherStatus status,
                                         final ReportLabels.CountLabel countLabel) {
        return new Runnable() {
            @Override
            public void run() {
                ErrorHandler.showMessage(activity, 2131624292);
                File pdfFormSchema = ReportsPreference.GetS4File(activity);
                if (PdfFormFiller.isValidFile(activity, pdfFormSchema)) {
                    File file = buildS4Pdf(publisher, activity, request, status, countLabel, pdfFormSchema);
                    long personId = publisher.getId();
                    Bitmap photo = PublisherDetailActivity.getContactBitmap(personId, activity);
                    FileExportUtils.exportPdf(action, file, activity, activity.getString(2131624605), request.name,
                            ReportHelper.encodeId10000(personId), R.drawable.ic_person_white_24px, photo);
                }
            }
        };
    }

    /**
     * Fills the S-88 for section over the service years chosen from period's service year, then
     * saves and exports it.
     */
    private static Runnable createS88Task(final FileExportUtils.ShareAction action, final Activity activity, final SectionAdapter.SectionItem section,
                                          final DateUtils.CalendarDate period) {
        return new Runnable() {
            @Override
            public void run() {
                ErrorHandler.showMessage(activity, 2131624292);
                PdfFormFiller pdf = new PdfFormFiller(activity);
                ReportDatabase dbHelper = new ReportDatabase(activity, true);
                Cursor rs = null;
                try {
                    // fillToMemory loads the S-88 template without a target file; saveToFile
                    // writes it only after every cell is filled.
                    if (pdf.fillToMemory(ExportPreference.GetS88File(activity), false)) {
                        S88Layout layout = new S88Layout(activity, pdf);
                        if (!layout.isNotRecognized()) {
                            if (layout.is2019Format()) {
                                // 2019 layouts cover two service years ending with the year after
                                // period's academic year; for example, academic year 2023 gives
                                // 2023 and 2024.
                                layout.lastYear = period.getAcademicYear() + 1;
                                layout.firstYear = layout.lastYear - 1;
                            } else {
                                // the older form spans three service years
                                layout.firstYear = period.getAcademicYear() - period.getAcademicYear() % 3 + 1;
                                // Blocks start one above a multiple of 3. Academic year 2023 gives
                                // 2023 - 1 + 1 = 2023 to 2025; 2024 gives 2024 - 2 + 1 = 2023 to
                                // 2025; 2025 gives 2025 - 0 + 1 = 2026 to 2028.
                                layout.lastYear = layout.firstYear + 2;
                            }
                            // The output file is "S88_" plus firstYear-lastYear, in the S-88
                            // export folder.
                            File file = FileExportUtils.pdfFileAt(ExportPreference.GetExportS88Folder(activity),
                                    "S88_".concat(String.valueOf(layout.firstYear).concat("-").concat(String.valueOf(layout.lastYear))));
                            float sizeReports = CommonHelper.parseFloat(PreferenceManager.getDefaultSharedPreferences(activity)
                                    .getString("prefExportS88ConfSizeReports", activity.getString(2131623946)));
                            // The 2019 form has two year columns, each named twice (fields 1 to
                            // 4). The older form has three year columns, each named twice (fields
                            // 1 to 6).
                            if (layout.is2019Format()) {
                                sizeReports *= 2.0F;
                                pdf.fillIntSized(layout.yearField(1), layout.firstYear, sizeReports);
                                pdf.fillIntSized(layout.yearField(2), layout.lastYear, sizeReports);
                                pdf.fillIntSized(layout.yearField(3), layout.firstYear, sizeReports);
                                pdf.fillIntSized(layout.yearField(4), layout.lastYear, sizeReports);
                            } else {
                                pdf.fillIntSized(layout.yearField(1), layout.firstYear, sizeReports);
                                pdf.fillIntSized(layout.yearField(2), layout.firstYear + 1, sizeReports);
                                pdf.fillIntSized(layout.yearField(3), layout.lastYear, sizeReports);
                                pdf.fillIntSized(layout.yearField(4), layout.firstYear, sizeReports);
                                pdf.fillIntSized(layout.yearField(5), layout.firstYear + 1, sizeReports);
                                pdf.fillIntSized(layout.yearField(6), layout.lastYear, sizeReports);
                            }
                            dbHelper.open();
                            // Rows need to arrive grouped by service year. The collected months
                            // are written out whenever a row's service year differs from the
                            // previous row's.
                            rs = dbHelper.queryMonthlyAttendance(section, layout.firstYear, layout.lastYear);
                            if (rs != null && rs.moveToFirst()) {
                                int idxMeeting = rs.getColumnIndex("Meeting");
                                int idxYear = rs.getColumnIndex("Year");
                                int idxMonth = rs.getColumnIndex("Month");
                                int idxDay = rs.getColumnIndex("Day");
                                int idxAttendance = rs.getColumnIndex("Attendance");
                                int serviceYear = serviceYearOf(rs.getInt(idxYear), rs.getInt(idxMonth));
                                // Twelve slots indexed by the row's Month, so Month must lie in 0
                                // to 11. Each slot gathers both meeting kinds for that month.
                                ReportDatabase.MonthAttendance[] months = new ReportDatabase.MonthAttendance[12];
                                do {
                                    // A row from another service year writes out the collected
                                    // months for both meeting kinds and starts a fresh array.
                                    if (serviceYear != serviceYearOf(rs.getInt(idxYear), rs.getInt(idxMonth))) {
                                        fillAttendance(pdf, months, 0, layout, sizeReports);
                                        fillAttendance(pdf, months, 1, layout, sizeReports);
                                        serviceYear = serviceYearOf(rs.getInt(idxYear), rs.getInt(idxMonth));
                                        months = new ReportDatabase.MonthAttendance[12];
                                    }
                                    int month = rs.getInt(idxMonth);
                                    ReportDatabase.MonthAttendance monthAttendance;
                                    // The first row for a month creates its MonthAttendance, dated
                                    // day 1 of that month, with state 1.
                                    if (months[month] == null) {
                                        monthAttendance = new ReportDatabase.MonthAttendance();
                                        monthAttendance.date = new DateUtils.CalendarDate(rs.getInt(idxYear), month, 1);
                                        monthAttendance.state = 1;
                                        months[month] = monthAttendance;
                                    } else {
                                        monthAttendance = months[month];
                                    }
                                    ReportDatabase.MeetingAttendance meeting;
                                    // Meeting 0 is midweek, and any other value is treated as
                                    // weekend, matching fillAttendance.
                                    if (rs.getInt(idxMeeting) == 0) {
                                        meeting = monthAttendance.midweek;
                                    } else {
                                        meeting = monthAttendance.weekend;
                                    }
                                    // Several rows for the same day and meeting kind add their
                                    // attendance into one day slot, and meetingCount grows only
                                    // when the slot is first used, so the average is per meeting
                                    // day. For example, rows of 40 and 12 for one day plus 50 for
                                    // another give a total of 102 over 2 meetings.
                                    int dayIndex = DateUtils.getDayIndex(rs.getInt(idxYear), rs.getInt(idxMonth), rs.getInt(idxDay));
                                    if (meeting.days[dayIndex] == null) {
                                        meeting.days[dayIndex] = 0;
                                        meeting.meetingCount++;
                                    }
                                    meeting.days[dayIndex] = meeting.days[dayIndex].intValue() + rs.getInt(idxAttendance);
                                } while (rs.moveToNext());
                                // The last group has no following row to trigger it, so it is
                                // written out after the loop.
                                fillAttendance(pdf, months, 0, layout, sizeReports);
                                fillAttendance(pdf, months, 1, layout, sizeReports);
                            }
                            String years = String.valueOf(layout.firstYear).concat(" - ").concat(String.valueOf(layout.lastYear));
                            // With a group id other than 0, the section title is used as a format
                            // string with the year range; otherwise the range alone is the title.
                            String title = section.getGroupId() != 0 ? StringUtils.format(section.getTitle(), years) : years;
                            pdf.saveToFile(file);
                            FileExportUtils.exportPdf(action, file, activity, activity.getString(2131624606), title,
                                    ReportHelper.computeSectionId(section, layout.firstYear, layout.lastYear), R.drawable.ic_sofa);
                        }
                    }
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex, activity);
                } finally {
                    if (rs != null) rs.close();
                    dbHelper.close();
                }
                // Closed after the try, so success, failure and unrecognised templates all release
                // the filler.
                pdf.closeResources();
            }
        };
    }

    /**
     * Runs the summary export on a worker thread after the storage-permission check, using request
     * code 6429, the same code the S-1 task uses.
     */
    private static Runnable createS21SummaryTask(final FileExportUtils.ShareAction action, final Activity activity, final DateUtils.CalendarDate period,
                                                 final String title, final int pioneerType) {
        return new Runnable() {
            @Override
            public void run() {
                if (CommonHelper.checkPermissions(activity, 6429, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    ErrorHandler.showMessage(activity, 2131624292);
                    exportS21SummaryFile(action, activity, title, period, pioneerType);
                }
            }
        };
    }

    /**
     * Each start method only builds its task and runs it on a new Thread; the filling, messages
     * and sharing all happen off the calling thread.
     */
    public static void startS1Export(FileExportUtils.ShareAction action, Activity activity,
                                     ReportDatabase.ReportRequest request, ReportDatabase.MonthReports record) {
        new Thread(createS1ExportTask(action, activity, request, record)).start();
    }

    public static void startS21BatchExport(FileExportUtils.ShareAction action, Activity activity, DateUtils.CalendarDate period, String filterText,
                                           CommonHelper.GroupFilter filter, int type, String groupIds) {
        // Clears stopRequested, which the batch loop polls, before the thread starts.
        stopRequested = false;
        new Thread(createS21BatchTask(action, activity, period, filterText, filter, type, groupIds)).start();
    }

    public static void startS21Export(ReportHelper.PublisherInfo publisher, FileExportUtils.ShareAction action, Activity activity,
                                      DateUtils.CalendarDate period, int pioneerType, String... emails) {
        // A single card has no stop flag; cancelS21Export only affects the batch loop.
        new Thread(createS21Task(publisher, action, activity, period, pioneerType, emails)).start();
    }

    public static void startS4Export(ReportHelper.PublisherInfo publisher, FileExportUtils.ShareAction action, Activity activity,
                                     ReportDatabase.ReportRequest request, ReportDatabase.PublisherStatus status, ReportLabels.CountLabel countLabel) {
        new Thread(createS4Task(publisher, action, activity, request, status, countLabel)).start();
    }

    /**
     * The S-1 of a totals card's month.
     */
    public static void startS1Export(FileExportUtils.ShareAction action, Activity activity,
                                     ReportDatabase.GroupRow item, ReportDatabase.MonthReports record) {
        startS1Export(action, activity, new ReportDatabase.ReportRequest(item), record);
    }

    /**
     * The S-4 of a publisher card's month, with the card's pioneer status and count label.
     */
    public static void startS4Export(ReportHelper.PublisherInfo publisher, FileExportUtils.ShareAction action, Activity activity,
                                     ReportDatabase.GroupRow item, ReportDatabase.ReportState state, ReportLabels.CountLabel countLabel) {
        startS4Export(publisher, action, activity, new ReportDatabase.ReportRequest(item), new ReportDatabase.PublisherStatus(state), countLabel);
    }

    /**
     * Same as the ReportRequest overload, with the request and status built from the card's row
     * and state. It runs on the calling thread and returns the file, or null.
     */
    public static File buildS4Pdf(ReportHelper.PublisherInfo publisher, Activity activity, ReportDatabase.GroupRow item,
                                  ReportDatabase.ReportState state, ReportLabels.CountLabel countLabel, File pdfFormSchema) {
        return buildS4Pdf(publisher, activity, new ReportDatabase.ReportRequest(item), new ReportDatabase.PublisherStatus(state), countLabel, pdfFormSchema);
    }

    /**
     * Creates the S-88 attendance report
     */
    public static void startS88Export(FileExportUtils.ShareAction action, Activity activity, SectionAdapter.SectionItem section,
                                      DateUtils.CalendarDate period) {
        new Thread(createS88Task(action, activity, section, period)).start();
    }

    /**
     * Creates the S-21 summary of the congregation
     */
    public static void startS21SummaryExport(FileExportUtils.ShareAction actionFlag, Activity activity, DateUtils.CalendarDate period,
                                             String title, int pioneerType) {
        new Thread(createS21SummaryTask(actionFlag, activity, period, title, pioneerType)).start();
    }

    /**
     * Field naming for the S-88 attendance template. The constructor picks normal2019 when a
     * "Service Year_4" field exists, and normal when "Year6" does; each variant reads its midweek
     * and weekend base offsets from integer resources. Otherwise the variant is notRecognized and
     * finishAndNotify is called. firstYear must be set before any field getter is called, because
     * every key is computed relative to it.
     */
    public static class S88Layout {
        public int firstYear;
        public int lastYear;
        private FormVariant variant;
        private int midweekBase;
        private int weekendBase;

        public S88Layout(Activity activity, PdfFormFiller pdf) {
            if (pdf.hasField("Service Year_4")) {
                variant = FormVariant.normal2019;
                midweekBase = activity.getResources().getInteger(R.integer.s88_BaseMidWeek_2019);
                weekendBase = activity.getResources().getInteger(R.integer.s88_BaseWeekEnd_2019);
            } else if (pdf.hasField("Year6")) {
                variant = FormVariant.normal;
                midweekBase = activity.getResources().getInteger(R.integer.s88_BaseMidWeek);
                weekendBase = activity.getResources().getInteger(R.integer.s88_BaseWeekEnd);
            } else {
                variant = FormVariant.notRecognized;
            }
            if (isNotRecognized()) pdf.finishAndNotify();
        }

        /**
         * Each of the six meeting getters returns either a 2019 key from buildLabelKey with that
         * meeting's base, or an older numbered "Text" field from buildCellIndex. The older fields
         * use meeting 0 or 1 and column 0 (meetings), 1 (attendance) or 2 (average).
         */
        private String midweekAttendance(int year, int month) {
            switch (variant) {
                case normal2019:
                    return buildLabelKey(year, month, "Attendance", midweekBase);
                default:
                    return "Text" + buildCellIndex(year, month, 0, 1);
            }
        }

        private String midweekAverage(int year, int month) {
            switch (variant) {
                case normal2019:
                    return buildLabelKey(year, month, "Average", midweekBase);
                default:
                    return "Text" + buildCellIndex(year, month, 0, 2);
            }
        }

        private String midweekMeetings(int year, int month) {
            switch (variant) {
                case normal2019:
                    return buildLabelKey(year, month, "Meeting", midweekBase);
                default:
                    return "Text" + buildCellIndex(year, month, 0, 0);
            }
        }

        private String weekendAttendance(int year, int month) {
            switch (variant) {
                case normal2019:
                    return buildLabelKey(year, month, "Attendance", weekendBase);
                default:
                    return "Text" + buildCellIndex(year, month, 1, 1);
            }
        }

        private String weekendAverage(int year, int month) {
            switch (variant) {
                case normal2019:
                    return buildLabelKey(year, month, "Average", weekendBase);
                default:
                    return "Text" + buildCellIndex(year, month, 1, 2);
            }
        }

        private String weekendMeetings(int year, int month) {
            switch (variant) {
                case normal2019:
                    return buildLabelKey(year, month, "Meeting", weekendBase);
                default:
                    return "Text" + buildCellIndex(year, month, 1, 0);
            }
        }

        /**
         * Older numbered fields start one past the meeting's base.
         */
        private int baseIndex(int meeting) {
            return 1 + ((meeting == 0) ? midweekBase : weekendBase);
        }

        /**
         * A 2019 key is the service-year index (1 for firstYear) plus base, then "-", the key,
         * "_", and a suffix. The suffix is "Total" for month -1; otherwise it is a position 1 to
         * 12, where month 8 is 1, 11 is 4, 0 is 5 and 7 is 12. Example: with firstYear 2023, base
         * b, and a month-2 row whose serviceYearOf is 2024, the key is the number 2 + b followed
         * by "-Attendance_7".
         */
        private String buildLabelKey(int year, int month, String key, int base) {
            String suffix = month == -1 ? "Total" : String.valueOf(month >= 8 ? month - 7 : month + 5);
            return String.valueOf(serviceYearOf(year, month) - firstYear + 1 + base).concat("-").concat(key).concat("_").concat(suffix);
        }

        /**
         * Each service year takes 39 numbers, which is 13 positions of 3 columns. The totals
         * position starts 36 after the year's first field, and month positions follow the same
         * order, starting at month 8, in steps of 3. Example: midweek base m, a row in firstYear,
         * month 9, attendance column gives 1 + m + 39 + 3 + 1 = m + 44, which the caller prefixes
         * with "Text".
         */
        private String buildCellIndex(int year, int month, int meeting, int col) {
            int id = baseIndex(meeting) + (serviceYearOf(year, month) - firstYear + 1) * 39;
            if (month == -1)
                id += 36;
            else
                id += 3 * (month >= 8 ? month - 8 : month + 4);
            return String.valueOf(id + col);
        }

        /**
         * In the three public meeting dispatchers, meeting 0 is midweek and 1 is weekend; any
         * other value returns null.
         */
        public String attendanceField(int meeting, int year, int month) {
            switch (meeting) {
                case 0:
                    return midweekAttendance(year, month);
                case 1:
                    return weekendAttendance(year, month);
                default:
                    return null;
            }
        }

        public String averageField(int meeting, int year, int month) {
            switch (meeting) {
                case 0:
                    return midweekAverage(year, month);
                case 1:
                    return weekendAverage(year, month);
                default:
                    return null;
            }
        }

        public String meetingsField(int meeting, int year, int month) {
            switch (meeting) {
                case 0:
                    return midweekMeetings(year, month);
                case 1:
                    return weekendMeetings(year, month);
                default:
                    return null;
            }
        }

        /**
         * Year header field with index 1 to 4 (2019) or 1 to 6 (older), named "Service Year_" or
         * "Year" plus the index.
         */
        public String yearField(int index) {
            switch (variant) {
                case normal2019:
                    return "Service Year_" + index;
                default:
                    return "Year" + index;
            }
        }

        public boolean isNotRecognized() {
            return variant == FormVariant.notRecognized;
        }

        public boolean is2019Format() {
            return variant == FormVariant.normal2019 || variant == FormVariant.normal2019Al;
        }
    }

    /**
     * Field naming for the S-4. The constructor probes, in order, the hours field name of the
     * default variant (normal), then that of russian1, then that of spain1. spain1 versus spain2
     * is then decided by whether spain1's name field exists. No match gives notRecognized and a
     * call to finishAndNotify.
     */
    public static class S4Labels {
        private Context context;
        private FormVariant variant;

        public S4Labels(Context context, PdfFormFiller pdf) {
            this.context = context;
            variant = pdf.hasField(context.getString(2131625216)) ? FormVariant.normal
                    : pdf.hasField(context.getString(2131625028)) ? FormVariant.russian1
                    : pdf.hasField(context.getString(2131624398)) ? (pdf.hasField(context.getString(2131624400)) ? FormVariant.spain1 : FormVariant.spain2)
                    : FormVariant.notRecognized;
            if (isNotRecognized()) pdf.finishAndNotify();
        }

        public String bibleStudiesField() {
            switch (variant) {
                case russian1:
                    return context.getString(2131625026);
                case spain2:
                    return context.getString(2131624495);
                case spain1:
                    return context.getString(2131624396);
                default:
                    return context.getString(2131625214);
            }
        }

        public String remarksField() {
            switch (variant) {
                case russian1:
                    return context.getString(2131625027);
                case spain2:
                    return context.getString(2131624496);
                case spain1:
                    return context.getString(2131624397);
                default:
                    return context.getString(2131625215);
            }
        }

        public String hoursField() {
            switch (variant) {
                case russian1:
                    return context.getString(2131625028);
                case spain2:
                    return context.getString(2131624497);
                case spain1:
                    return context.getString(2131624398);
                default:
                    return context.getString(2131625216);
            }
        }

        /**
         * russian1 has no month or name case here, so it uses the default variant's field names.
         */
        public String monthField() {
            switch (variant) {
                case spain2:
                    return context.getString(2131624498);
                case spain1:
                    return context.getString(2131624399);
                default:
                    return context.getString(2131625217);
            }
        }

        public String nameField() {
            switch (variant) {
                case spain2:
                    return context.getString(2131624499);
                case spain1:
                    return context.getString(2131624400);
                default:
                    return context.getString(2131625218);
            }
        }

        public String placementsField() {
            switch (variant) {
                case russian1:
                    return context.getString(2131625029);
                case spain2:
                    return context.getString(2131624500);
                case spain1:
                    return context.getString(2131624401);
                default:
                    return context.getString(2131625219);
            }
        }

        public String returnVisitsField() {
            switch (variant) {
                case russian1:
                    return context.getString(2131625030);
                case spain2:
                    return context.getString(2131624501);
                case spain1:
                    return context.getString(2131624402);
                default:
                    return context.getString(2131625220);
            }
        }

        public String videoField() {
            switch (variant) {
                case russian1:
                    return context.getString(2131625031);
                case spain2:
                    return context.getString(2131624502);
                case spain1:
                    return context.getString(2131624403);
                default:
                    return context.getString(2131625221);
            }
        }

        public boolean isNotRecognized() {
            return variant == FormVariant.notRecognized;
        }
    }

    /**
     * Field naming for the S-1. The constructor tests the secretary field names of normal2020 and
     * normal2020PT, then the congregation name field of normal2019. A template with none of these
     * is normal only when period is on or after CalendarDate(2019, 0, 1) and the default
     * congregation name field exists; otherwise it is notRecognized.
     */
    public static class S1Labels {
        private Context context;
        private FormVariant variant;

        public S1Labels(Activity activity, PdfFormFiller pdf, DateUtils.CalendarDate period) {
            context = activity;
            variant = pdf.hasField(activity.getString(2131625072)) ? FormVariant.normal2020 :
                    pdf.hasField(context.getString(2131624819)) ? FormVariant.normal2020PT :
                            pdf.hasField(context.getString(2131625039)) ? FormVariant.normal2019 :
                                    !period.isAfterOrEqual(new DateUtils.CalendarDate(2019, 0, 1)) || !pdf.hasField(context.getString(2131625079)) ? FormVariant.notRecognized :
                                            FormVariant.normal;
            if (isNotRecognized()) pdf.finishAndNotify();
        }

        public boolean isNotRecognized() {
            return variant == FormVariant.notRecognized;
        }

        /**
         * True for normal2019, normal2020 and normal2020PT; only then does the S-1 task read the
         * weekend attendance.
         */
        public boolean hasAverageAttendance() {
            return variant == FormVariant.normal2019 || variant == FormVariant.normal2020 || variant == FormVariant.normal2020PT;
        }

        public String activePublishersField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625032);
                case normal2020:
                    return context.getString(2131625052);
                case normal2020PT:
                    return context.getString(2131624799);
                default:
                    return context.getString(2131625073);
            }
        }

        public String auxiliaryStudiesField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625033);
                case normal2020:
                    return context.getString(2131625053);
                case normal2020PT:
                    return context.getString(2131624800);
                default:
                    return context.getString(2131625074);
            }
        }

        public String auxiliaryHoursField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625034);
                case normal2020:
                    return context.getString(2131625054);
                case normal2020PT:
                    return context.getString(2131624801);
                default:
                    return context.getString(2131625075);
            }
        }

        /**
         * Placement and video fields exist only in normal2020 and normal2020PT; the other variants
         * get an empty name.
         */
        public String auxiliaryPlacementsField() {
            switch (variant) {
                case normal2020:
                    return context.getString(2131625055);
                case normal2020PT:
                    return context.getString(2131624802);
                default:
                    return "";
            }
        }

        public String auxiliaryReportsField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625035);
                case normal2020:
                    return context.getString(2131625056);
                case normal2020PT:
                    return context.getString(2131624803);
                default:
                    return context.getString(2131625076);
            }
        }

        public String auxiliaryReturnVisitsField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625036);
                case normal2020:
                    return context.getString(2131625057);
                case normal2020PT:
                    return context.getString(2131624804);
                default:
                    return context.getString(2131625077);
            }
        }

        public String auxiliaryVideosField() {
            switch (variant) {
                case normal2020:
                    return context.getString(2131625058);
                case normal2020PT:
                    return context.getString(2131624805);
                default:
                    return "";
            }
        }

        public String averageAttendanceField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625037);
                case normal2020:
                    return context.getString(2131625059);
                case normal2020PT:
                    return context.getString(2131624806);
                default:
                    return "";
            }
        }

        /**
         * The header getters list only normal2019 and normal2020, so normal2020PT and normal take
         * the default names.
         */
        public String congregationCityField() {
            switch (variant) {
                case normal2019:
                case normal2020:
                    return context.getString(2131625038);
                default:
                    return context.getString(2131625078);
            }
        }

        public String congregationNameField() {
            switch (variant) {
                case normal2019:
                case normal2020:
                    return context.getString(2131625039);
                default:
                    return context.getString(2131625079);
            }
        }

        public String congregationNumberField() {
            switch (variant) {
                case normal2019:
                case normal2020:
                    return context.getString(2131625040);
                default:
                    return context.getString(2131625080);
            }
        }

        public String periodField() {
            switch (variant) {
                case normal2019:
                case normal2020:
                    return context.getString(2131625041);
                default:
                    return context.getString(2131625081);
            }
        }

        public String congregationProvinceField() {
            switch (variant) {
                case normal2019:
                case normal2020:
                    return context.getString(2131625042);
                default:
                    return context.getString(2131625082);
            }
        }

        public String publisherStudiesField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625043);
                case normal2020:
                    return context.getString(2131625060);
                case normal2020PT:
                    return context.getString(2131624807);
                default:
                    return context.getString(2131625083);
            }
        }

        public String publisherHoursField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625044);
                case normal2020:
                    return context.getString(2131625061);
                case normal2020PT:
                    return context.getString(2131624808);
                default:
                    return context.getString(2131625084);
            }
        }

        public String publisherPlacementsField() {
            switch (variant) {
                case normal2020:
                    return context.getString(2131625062);
                case normal2020PT:
                    return context.getString(2131624809);
                default:
                    return "";
            }
        }

        public String publisherReportsField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625045);
                case normal2020:
                    return context.getString(2131625063);
                case normal2020PT:
                    return context.getString(2131624810);
                default:
                    return context.getString(2131625085);
            }
        }

        public String publisherReturnVisitsField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625046);
                case normal2020:
                    return context.getString(2131625064);
                case normal2020PT:
                    return context.getString(2131624811);
                default:
                    return context.getString(2131625086);
            }
        }

        public String publisherVideosField() {
            switch (variant) {
                case normal2020:
                    return context.getString(2131625065);
                case normal2020PT:
                    return context.getString(2131624812);
                default:
                    return "";
            }
        }

        public String regularStudiesField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625047);
                case normal2020:
                    return context.getString(2131625066);
                case normal2020PT:
                    return context.getString(2131624813);
                default:
                    return context.getString(2131625087);
            }
        }

        public String regularHoursField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625048);
                case normal2020:
                    return context.getString(2131625067);
                case normal2020PT:
                    return context.getString(2131624814);
                default:
                    return context.getString(2131625088);
            }
        }

        public String regularPlacementsField() {
            switch (variant) {
                case normal2020:
                    return context.getString(2131625068);
                case normal2020PT:
                    return context.getString(2131624815);
                default:
                    return "";
            }
        }

        public String regularReportsField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625049);
                case normal2020:
                    return context.getString(2131625069);
                case normal2020PT:
                    return context.getString(2131624816);
                default:
                    return context.getString(2131625089);
            }
        }

        public String regularReturnVisitsField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625050);
                case normal2020:
                    return context.getString(2131625070);
                case normal2020PT:
                    return context.getString(2131624817);
                default:
                    return context.getString(2131625090);
            }
        }

        public String regularVideosField() {
            switch (variant) {
                case normal2020:
                    return context.getString(2131625071);
                case normal2020PT:
                    return context.getString(2131624818);
                default:
                    return "";
            }
        }

        public String secretaryField() {
            switch (variant) {
                case normal2019:
                    return context.getString(2131625051);
                case normal2020:
                    return context.getString(2131625072);
                case normal2020PT:
                    return context.getString(2131624819);
                default:
                    return context.getString(2131625091);
            }
        }
    }

    /**
     * Field naming for S-21 cards and summaries. The constructor tests marker fields in a fixed
     * order and stops at the first match; most markers are a field name the detected variant also
     * uses elsewhere, such as its serviceYearField or nameField. Only the 2019 variants set page
     * to 1; for the others it stays 0 and is read only in 2019 branches. columnLayout selects
     * alternate names: 1 changes the normal2019 service year field, and 2 switches russian1 to its
     * Alt tables.
     */
    public static class S21Layout {
        private int columnLayout = 0;
        private Context context;
        private FormVariant formVariant;
        public int page;

        public S21Layout(Context context, PdfFormFiller pdf) {
            FormVariant variant;
            this.context = context;
            if (pdf.hasField(context.getString(2131624035))) {
                variant = FormVariant.normal2019Al;
                page = 1;
            } else if (pdf.hasField(context.getString(2131625170))) {
                variant = FormVariant.normal2019;
                page = 1;
                if (pdf.hasField(context.getString(2131624045)))
                    columnLayout = 1;
            } else if (pdf.hasField(context.getString(2131625207))) {
                variant = FormVariant.normal;
            } else if (pdf.hasField(context.getString(2131625019))) {
                variant = FormVariant.russian1;
                // russian1 needs one of two month-8 hours fields: the Alt table's (columnLayout 2)
                // or the plain table's (columnLayout 0). With neither, the template is
                // notRecognized.
                if (pdf.hasField(context.getString(2131624901)))
                    columnLayout = 2;
                else if (pdf.hasField(context.getString(2131624984)))
                    columnLayout = 0;
                else
                    variant = FormVariant.notRecognized;
            } else if (pdf.hasField(context.getString(2131624928))) {
                variant = FormVariant.russian3;
            } else if (pdf.hasField(context.getString(2131624395))) {
                variant = FormVariant.spain1;
            } else if (pdf.hasField(context.getString(2131624488))) {
                // spain3 is told apart from spain2 by the presence of spain3's name field.
                variant = pdf.hasField(context.getString(2131624511)) ? FormVariant.spain3 : FormVariant.spain2;
            } else if (pdf.hasField(context.getString(2131624392))) {
                variant = FormVariant.greek;
            } else if (pdf.hasField(context.getString(2131625198))) {
                variant = FormVariant.normal;
            } else {
                variant = FormVariant.notRecognized;
            }
            formVariant = variant;
            if (isNotRecognized()) pdf.finishAndNotify();
        }

        /**
         * The month tables map months 0 to 11 to field-name string resources. Any other value,
         * including -1 for the totals row, falls through to the final return, which is what
         * totalField resolves to.
         */
        private int spainHoursId(int month) {
            switch (month) {
                case 0:
                    return 2131624405;
                case 1:
                    return 2131624411;
                case 2:
                    return 2131624417;
                case 3:
                    return 2131624423;
                case 4:
                    return 2131624429;
                case 5:
                    return 2131624435;
                case 6:
                    return 2131624441;
                case 7:
                    return 2131624447;
                case 8:
                    return 2131624453;
                case 9:
                    return 2131624459;
                case 10:
                    return 2131624465;
                case 11:
                    return 2131624471;
            }
            return 2131624490;
        }

        private int russianHoursId(int month) {
            switch (month) {
                case 0:
                    return 2131624936;
                case 1:
                    return 2131624942;
                case 2:
                    return 2131624948;
                case 3:
                    return 2131624954;
                case 4:
                    return 2131624960;
                case 5:
                    return 2131624966;
                case 6:
                    return 2131624972;
                case 7:
                    return 2131624978;
                case 8:
                    return 2131624984;
                case 9:
                    return 2131624990;
                case 10:
                    return 2131624996;
                case 11:
                    return 2131625002;
            }
            return 2131625021;
        }

        private int russianHoursAltId(int month) {
            switch (month) {
                case 0:
                    return 2131624877;
                case 1:
                    return 2131624880;
                case 2:
                    return 2131624883;
                case 3:
                    return 2131624886;
                case 4:
                    return 2131624889;
                case 5:
                    return 2131624892;
                case 6:
                    return 2131624895;
                case 7:
                    return 2131624898;
                case 8:
                    return 2131624901;
                case 9:
                    return 2131624904;
                case 10:
                    return 2131624907;
                case 11:
                    return 2131624910;
            }
            return 2131624913;
        }

        private int placementsId(int month) {
            switch (month) {
                case 0:
                    return 2131625094;
                case 1:
                    return 2131625100;
                case 2:
                    return 2131625106;
                case 3:
                    return 2131625112;
                case 4:
                    return 2131625118;
                case 5:
                    return 2131625124;
                case 6:
                    return 2131625130;
                case 7:
                    return 2131625136;
                case 8:
                    return 2131625142;
                case 9:
                    return 2131625148;
                case 10:
                    return 2131625154;
                case 11:
                    return 2131625160;
            }
            return 2131625210;
        }

        /**
         * 2019 month cells are keys built by buildKey from the current page and a base-name
         * resource, not looked up in tables.
         */
        private String placements2019Key(int month) {
            return buildKey(month, context.getString(2131625175));
        }

        private int spainPlacementsId(int month) {
            switch (month) {
                case 0:
                    return 2131624406;
                case 1:
                    return 2131624412;
                case 2:
                    return 2131624418;
                case 3:
                    return 2131624424;
                case 4:
                    return 2131624430;
                case 5:
                    return 2131624436;
                case 6:
                    return 2131624442;
                case 7:
                    return 2131624448;
                case 8:
                    return 2131624454;
                case 9:
                    return 2131624460;
                case 10:
                    return 2131624466;
                case 11:
                    return 2131624472;
            }
            return 2131624491;
        }

        private int russianPlacementsId(int month) {
            switch (month) {
                case 0:
                    return 2131624937;
                case 1:
                    return 2131624943;
                case 2:
                    return 2131624949;
                case 3:
                    return 2131624955;
                case 4:
                    return 2131624961;
                case 5:
                    return 2131624967;
                case 6:
                    return 2131624973;
                case 7:
                    return 2131624979;
                case 8:
                    return 2131624985;
                case 9:
                    return 2131624991;
                case 10:
                    return 2131624997;
                case 11:
                    return 2131625003;
            }
            return 2131625022;
        }

        private int russianPlacementsAltId(int month) {
            switch (month) {
                case 0:
                    return 2131624878;
                case 1:
                    return 2131624881;
                case 2:
                    return 2131624884;
                case 3:
                    return 2131624887;
                case 4:
                    return 2131624890;
                case 5:
                    return 2131624893;
                case 6:
                    return 2131624896;
                case 7:
                    return 2131624899;
                case 8:
                    return 2131624902;
                case 9:
                    return 2131624905;
                case 10:
                    return 2131624908;
                case 11:
                    return 2131624911;
            }
            return 2131624914;
        }

        private int remarksId(int month) {
            switch (month) {
                case 0:
                    return 2131625095;
                case 1:
                    return 2131625101;
                case 2:
                    return 2131625107;
                case 3:
                    return 2131625113;
                case 4:
                    return 2131625119;
                case 5:
                    return 2131625125;
                case 6:
                    return 2131625131;
                case 7:
                    return 2131625137;
                case 8:
                    return 2131625143;
                case 9:
                    return 2131625149;
                case 10:
                    return 2131625155;
                case 11:
                    return 2131625161;
            }
            return 2131625211;
        }

        /**
         * In 2019, remarks names come from remarksLabelId and get "_2" appended on page 2; page 1
         * uses the plain name.
         */
        private String remarks2019Key(int month) {
            int id = remarksLabelId(month);
            if (page == 2) {
                return context.getString(id).concat("_").concat(String.valueOf(page));
            }
            return context.getString(id);
        }

        private int spainRemarksId(int month) {
            switch (month) {
                case 0:
                    return 2131624407;
                case 1:
                    return 2131624413;
                case 2:
                    return 2131624419;
                case 3:
                    return 2131624425;
                case 4:
                    return 2131624431;
                case 5:
                    return 2131624437;
                case 6:
                    return 2131624443;
                case 7:
                    return 2131624449;
                case 8:
                    return 2131624455;
                case 9:
                    return 2131624461;
                case 10:
                    return 2131624467;
                case 11:
                    return 2131624473;
            }
            return 2131624492;
        }

        private int russianRemarksId(int month) {
            switch (month) {
                case 0:
                    return 2131624938;
                case 1:
                    return 2131624944;
                case 2:
                    return 2131624950;
                case 3:
                    return 2131624956;
                case 4:
                    return 2131624962;
                case 5:
                    return 2131624968;
                case 6:
                    return 2131624974;
                case 7:
                    return 2131624980;
                case 8:
                    return 2131624986;
                case 9:
                    return 2131624992;
                case 10:
                    return 2131624998;
                case 11:
                    return 2131625004;
            }
            return 2131625023;
        }

        private int returnVisitsId(int month) {
            switch (month) {
                case 0:
                    return 2131625096;
                case 1:
                    return 2131625102;
                case 2:
                    return 2131625108;
                case 3:
                    return 2131625114;
                case 4:
                    return 2131625120;
                case 5:
                    return 2131625126;
                case 6:
                    return 2131625132;
                case 7:
                    return 2131625138;
                case 8:
                    return 2131625144;
                case 9:
                    return 2131625150;
                case 10:
                    return 2131625156;
                case 11:
                    return 2131625162;
            }
            return 2131625212;
        }

        private String returnVisits2019Key(int month) {
            return buildKey(month, context.getString(2131625176));
        }

        private int spainReturnVisitsId(int month) {
            switch (month) {
                case 0:
                    return 2131624408;
                case 1:
                    return 2131624414;
                case 2:
                    return 2131624420;
                case 3:
                    return 2131624426;
                case 4:
                    return 2131624432;
                case 5:
                    return 2131624438;
                case 6:
                    return 2131624444;
                case 7:
                    return 2131624450;
                case 8:
                    return 2131624456;
                case 9:
                    return 2131624462;
                case 10:
                    return 2131624468;
                case 11:
                    return 2131624474;
            }
            return 2131624493;
        }

        private int russianReturnVisitsId(int month) {
            switch (month) {
                case 0:
                    return 2131624939;
                case 1:
                    return 2131624945;
                case 2:
                    return 2131624951;
                case 3:
                    return 2131624957;
                case 4:
                    return 2131624963;
                case 5:
                    return 2131624969;
                case 6:
                    return 2131624975;
                case 7:
                    return 2131624981;
                case 8:
                    return 2131624987;
                case 9:
                    return 2131624993;
                case 10:
                    return 2131624999;
                case 11:
                    return 2131625005;
            }
            return 2131625024;
        }

        private int videoId(int month) {
            switch (month) {
                case 0:
                    return 2131625097;
                case 1:
                    return 2131625103;
                case 2:
                    return 2131625109;
                case 3:
                    return 2131625115;
                case 4:
                    return 2131625121;
                case 5:
                    return 2131625127;
                case 6:
                    return 2131625133;
                case 7:
                    return 2131625139;
                case 8:
                    return 2131625145;
                case 9:
                    return 2131625151;
                case 10:
                    return 2131625157;
                case 11:
                    return 2131625163;
            }
            return 2131625213;
        }

        private String video2019Key(int month) {
            return buildKey(month, context.getString(2131625194));
        }

        private int spainVideoId(int month) {
            switch (month) {
                case 0:
                    return 2131624409;
                case 1:
                    return 2131624415;
                case 2:
                    return 2131624421;
                case 3:
                    return 2131624427;
                case 4:
                    return 2131624433;
                case 5:
                    return 2131624439;
                case 6:
                    return 2131624445;
                case 7:
                    return 2131624451;
                case 8:
                    return 2131624457;
                case 9:
                    return 2131624463;
                case 10:
                    return 2131624469;
                case 11:
                    return 2131624475;
            }
            return 2131624494;
        }

        private int russianVideoId(int month) {
            switch (month) {
                case 0:
                    return 2131624940;
                case 1:
                    return 2131624946;
                case 2:
                    return 2131624952;
                case 3:
                    return 2131624958;
                case 4:
                    return 2131624964;
                case 5:
                    return 2131624970;
                case 6:
                    return 2131624976;
                case 7:
                    return 2131624982;
                case 8:
                    return 2131624988;
                case 9:
                    return 2131624994;
                case 10:
                    return 2131625000;
                case 11:
                    return 2131625006;
            }
            return 2131625025;
        }

        private int russianVideoAltId(int month) {
            switch (month) {
                case 0:
                    return 2131624879;
                case 1:
                    return 2131624882;
                case 2:
                    return 2131624885;
                case 3:
                    return 2131624888;
                case 4:
                    return 2131624891;
                case 5:
                    return 2131624894;
                case 6:
                    return 2131624897;
                case 7:
                    return 2131624900;
                case 8:
                    return 2131624903;
                case 9:
                    return 2131624906;
                case 10:
                    return 2131624909;
                case 11:
                    return 2131624912;
            }
            return 2131624915;
        }

        /**
         * 2019 remarks names, with separate tables for normal2019Al and the other 2019 variant.
         * Month -2 is the averages row, and any value not listed, such as -1, falls to the
         * default, which is the totals row's name.
         */
        private int remarksLabelId(int month) {
            switch (formVariant) {
                case normal2019Al:
                    switch (month) {
                        case -2:
                            return 2131624025;
                        case 0:
                            return 2131624028;
                        case 1:
                            return 2131624027;
                        case 2:
                            return 2131624031;
                        case 3:
                            return 2131624023;
                        case 4:
                            return 2131624032;
                        case 5:
                            return 2131624030;
                        case 6:
                            return 2131624029;
                        case 7:
                            return 2131624024;
                        case 8:
                            return 2131624035;
                        case 9:
                            return 2131624034;
                        case 10:
                            return 2131624033;
                        case 11:
                            return 2131624026;
                        default:
                            return 2131624036;
                    }
                default:
                    switch (month) {
                        case -2:
                            return 2131625180;
                        case 0:
                            return 2131625183;
                        case 1:
                            return 2131625182;
                        case 2:
                            return 2131625186;
                        case 3:
                            return 2131625178;
                        case 4:
                            return 2131625187;
                        case 5:
                            return 2131625185;
                        case 6:
                            return 2131625184;
                        case 7:
                            return 2131625179;
                        case 8:
                            return 2131625190;
                        case 9:
                            return 2131625189;
                        case 10:
                            return 2131625188;
                        case 11:
                            return 2131625181;
                        default:
                            return 2131625191;
                    }
            }
        }

        /**
         * The suffix is "Average" for -2, "Total" for -1, or a position 1 to 12 with month 8 as 1
         * and month 7 as 12. Example: page 2 and month 0 give "2-" + key + "_5".
         */
        private String buildKey(int month, String key) {
            String suffix = (month == -2 ? "Average" : month == -1 ? "Total" : String.valueOf(month >= 8 ? (month - 7) : (month + 5)));
            return String.valueOf(page).concat("-").concat(key).concat("_").concat(suffix);
        }

        private int studiesId(int month) {
            switch (month) {
                case 0:
                    return 2131625092;
                case 1:
                    return 2131625098;
                case 2:
                    return 2131625104;
                case 3:
                    return 2131625110;
                case 4:
                    return 2131625116;
                case 5:
                    return 2131625122;
                case 6:
                    return 2131625128;
                case 7:
                    return 2131625134;
                case 8:
                    return 2131625140;
                case 9:
                    return 2131625146;
                case 10:
                    return 2131625152;
                case 11:
                    return 2131625158;
            }
            return 2131625208;
        }

        private String studies2019Key(int month) {
            return buildKey(month, context.getString(2131625193));
        }

        private int spainStudiesId(int month) {
            switch (month) {
                case 0:
                    return 2131624404;
                case 1:
                    return 2131624410;
                case 2:
                    return 2131624416;
                case 3:
                    return 2131624422;
                case 4:
                    return 2131624428;
                case 5:
                    return 2131624434;
                case 6:
                    return 2131624440;
                case 7:
                    return 2131624446;
                case 8:
                    return 2131624452;
                case 9:
                    return 2131624458;
                case 10:
                    return 2131624464;
                case 11:
                    return 2131624470;
            }
            return 2131624489;
        }

        private int russianStudiesId(int month) {
            switch (month) {
                case 0:
                    return 2131624935;
                case 1:
                    return 2131624941;
                case 2:
                    return 2131624947;
                case 3:
                    return 2131624953;
                case 4:
                    return 2131624959;
                case 5:
                    return 2131624965;
                case 6:
                    return 2131624971;
                case 7:
                    return 2131624977;
                case 8:
                    return 2131624983;
                case 9:
                    return 2131624989;
                case 10:
                    return 2131624995;
                case 11:
                    return 2131625001;
            }
            return 2131625020;
        }

        private int hoursId(int month) {
            switch (month) {
                case 0:
                    return 2131625093;
                case 1:
                    return 2131625099;
                case 2:
                    return 2131625105;
                case 3:
                    return 2131625111;
                case 4:
                    return 2131625117;
                case 5:
                    return 2131625123;
                case 6:
                    return 2131625129;
                case 7:
                    return 2131625135;
                case 8:
                    return 2131625141;
                case 9:
                    return 2131625147;
                case 10:
                    return 2131625153;
                case 11:
                    return 2131625159;
            }
            return 2131625209;
        }

        private String hours2019Key(int month) {
            return buildKey(month, context.getString(2131625169));
        }

        /**
         * totalField and averageField are cellField with month -1 and -2.
         */
        public String totalField(int col) {
            return cellField(-1, col);
        }

        /**
         * 2019 variants always write numbers. The others check a string resource for their totals
         * hours field; for russian1, spain2/spain3 and the default it is the same resource as the
         * month tables' fallback. Numbers are written only when that resource is empty; otherwise
         * exportS21Summary writes hours as format3 text.
         */
        boolean writesHoursAsNumber() {
            int id;
            switch (formVariant) {
                case normal2019:
                case normal2019Al:
                    return true;
                case russian1:
                    id = 2131625021;
                    break;
                case russian3:
                    id = 2131624930;
                    break;
                case spain2:
                case spain3:
                    id = 2131624490;
                    break;
                default:
                    id = 2131625209;
                    break;
            }
            return StringUtils.isEmpty(context.getString(id));
        }

        /**
         * Only 2019 templates have a second page, so a card holds at most two service years there
         * and one elsewhere; fillS21Card starts a new card when this returns false.
         */
        public boolean canAddPage() {
            if (is2019Format()) {
                return page < 2;
            } else
                return false;
        }

        public boolean isNotRecognized() {
            return formVariant == FormVariant.notRecognized;
        }

        /**
         * anointedField and otherSheepField have only a normal2019Al case, so every other variant
         * shares the default names; fillS21Card calls them only for 2019 layouts.
         */
        public String anointedField() {
            switch (formVariant) {
                case normal2019Al:
                    return context.getString(2131624013);
                default:
                    return context.getString(2131625164);
            }
        }

        public boolean is2019Format() {
            return formVariant == FormVariant.normal2019 || formVariant == FormVariant.normal2019Al;
        }

        public String hopeField() {
            switch (formVariant) {
                case russian1:
                    return context.getString(2131625007);
                case russian3:
                    return context.getString(2131624916);
                case spain2:
                    return context.getString(2131624476);
                case spain3:
                    return context.getString(2131624503);
                case greek:
                    return context.getString(2131624382);
                default:
                    return context.getString(2131625195);
            }
        }

        public String baptismField() {
            switch (formVariant) {
                case normal2019:
                    return context.getString(2131625165);
                case normal2019Al:
                    return context.getString(2131624014);
                case russian1:
                    return context.getString(2131625008);
                case russian3:
                    return context.getString(2131624917);
                case spain2:
                    return context.getString(2131624477);
                case spain3:
                    return context.getString(2131624504);
                case greek:
                    return context.getString(2131624383);
                default:
                    return context.getString(2131625196);
            }
        }

        public String birthField() {
            switch (formVariant) {
                case normal2019:
                    return context.getString(2131625166);
                case normal2019Al:
                    return context.getString(2131624015);
                case russian1:
                    return context.getString(2131625009);
                case russian3:
                    return context.getString(2131624918);
                case spain2:
                    return context.getString(2131624478);
                case spain3:
                    return context.getString(2131624505);
                case greek:
                    return context.getString(2131624384);
                default:
                    return context.getString(2131625197);
            }
        }

        public String elderField() {
            switch (formVariant) {
                case normal2019:
                    return context.getString(2131625167);
                case normal2019Al:
                    return context.getString(2131624016);
                case russian1:
                    return context.getString(2131625010);
                case russian3:
                    return context.getString(2131624919);
                case spain2:
                case spain3:
                    return context.getString(2131624479);
                case greek:
                    return context.getString(2131624385);
                default:
                    return context.getString(2131625198);
            }
        }

        /**
         * femaleField returns a non-empty resource id for every variant. fillS21Card takes the
         * single-choice-field path when the string behind that resource is itself empty.
         */
        public String femaleField() {
            switch (formVariant) {
                case normal2019:
                    return context.getString(2131625168);
                case normal2019Al:
                    return context.getString(2131624017);
                case russian1:
                    return context.getString(2131625011);
                case russian3:
                    return context.getString(2131624920);
                case spain2:
                    return context.getString(2131624480);
                case spain3:
                    return context.getString(2131624506);
                case greek:
                    return context.getString(2131624386);
                default:
                    return context.getString(2131625199);
            }
        }

        /**
         * Address and phone fields have empty names in 2019 layouts. fillS21Card writes them only
         * for older layouts, while exportS21Summary writes the congregation name into addressField
         * for every layout.
         */
        public String addressField() {
            switch (formVariant) {
                case normal2019:
                case normal2019Al:
                    return "";
                case russian1:
                    return context.getString(2131625012);
                case russian3:
                    return context.getString(2131624921);
                case spain2:
                    return context.getString(2131624481);
                case spain3:
                    return context.getString(2131624507);
                case greek:
                    return context.getString(2131624387);
                default:
                    return context.getString(2131625200);
            }
        }

        public String mobilePhoneField() {
            switch (formVariant) {
                case normal2019:
                case normal2019Al:
                    return "";
                case russian1:
                    return context.getString(2131625013);
                case russian3:
                    return context.getString(2131624922);
                case spain2:
                    return context.getString(2131624482);
                case spain3:
                    return context.getString(2131624508);
                case greek:
                    return context.getString(2131624388);
                default:
                    return context.getString(2131625201);
            }
        }

        public String homePhoneField() {
            switch (formVariant) {
                case normal2019:
                case normal2019Al:
                    return "";
                case russian1:
                    return context.getString(2131625014);
                case russian3:
                    return context.getString(2131624923);
                case spain2:
                    return context.getString(2131624483);
                case spain3:
                    return context.getString(2131624509);
                case greek:
                    return context.getString(2131624389);
                default:
                    return context.getString(2131625202);
            }
        }

        public String maleField() {
            switch (formVariant) {
                case normal2019:
                    return context.getString(2131625171);
                case normal2019Al:
                    return context.getString(2131624018);
                case russian1:
                    return context.getString(2131625015);
                case russian3:
                    return context.getString(2131624924);
                case spain2:
                    return context.getString(2131624484);
                case spain3:
                    return context.getString(2131624510);
                case greek:
                    return context.getString(2131624390);
                default:
                    return context.getString(2131625203);
            }
        }

        public String servantField() {
            switch (formVariant) {
                case normal2019:
                    return context.getString(2131625172);
                case normal2019Al:
                    return context.getString(2131624019);
                case russian1:
                    return context.getString(2131625016);
                case russian3:
                    return context.getString(2131624925);
                case spain2:
                case spain3:
                    return context.getString(2131624485);
                case greek:
                    return context.getString(2131624391);
                default:
                    return context.getString(2131625204);
            }
        }

        public String nameField() {
            switch (formVariant) {
                case normal2019:
                    return context.getString(2131625173);
                case normal2019Al:
                    return context.getString(2131624020);
                case russian1:
                    return context.getString(2131625017);
                case russian3:
                    return context.getString(2131624926);
                case spain2:
                    return context.getString(2131624486);
                case spain3:
                    return context.getString(2131624511);
                case greek:
                    return context.getString(2131624392);
                default:
                    return context.getString(2131625205);
            }
        }

        public String otherSheepField() {
            switch (formVariant) {
                case normal2019Al:
                    return context.getString(2131624021);
                default:
                    return context.getString(2131625174);
            }
        }

        public String pioneerField() {
            switch (formVariant) {
                case normal2019:
                    return context.getString(2131625177);
                case normal2019Al:
                    return context.getString(2131624022);
                case russian1:
                    return context.getString(2131625018);
                case russian3:
                    return context.getString(2131624927);
                case spain2:
                case spain3:
                    return context.getString(2131624487);
                case greek:
                    return context.getString(2131624393);
                default:
                    return context.getString(2131625206);
            }
        }

        /**
         * On page 2 the 2019 names get "_2". On page 1, normal2019 uses the columnLayout 1 marker
         * field when the constructor found it.
         */
        public String serviceYearField() {
            switch (formVariant) {
                case normal2019:
                    if (page == 2)
                        return context.getString(2131625192).concat("_").concat(String.valueOf(page));
                    if (columnLayout == 1)
                        return context.getString(2131624045);
                    return context.getString(2131625192);
                case normal2019Al:
                    if (page == 2)
                        return context.getString(2131624037).concat("_").concat(String.valueOf(page));
                    return context.getString(2131624037);
                case russian1:
                    return context.getString(2131625019);
                case russian3:
                    return context.getString(2131624928);
                case spain2:
                case spain3:
                    return context.getString(2131624488);
                case greek:
                    return context.getString(2131624394);
                case spain1:
                    return context.getString(2131624395);
                default:
                    return context.getString(2131625207);
            }
        }

        /**
         * spain2 reads its option index from its own integer resource; every other variant shares
         * one, in both index getters.
         */
        public int anointedIndex() {
            Resources resources = context.getResources();
            if (formVariant == FormVariant.spain2)
                return resources.getInteger(R.integer.es2_s21_AnointedIndex);
            return resources.getInteger(R.integer.s21_AnointedIndex);
        }

        public int otherSheepIndex() {
            Resources resources = context.getResources();
            if (formVariant == FormVariant.spain2)
                return resources.getInteger(R.integer.es2_s21_OtherSheepIndex);
            return resources.getInteger(R.integer.s21_OtherSheepIndex);
        }

        /**
         * Resolves a cell for month 0 to 11, -1 (totals) or -2 (2019 averages), and column 0
         * (placements), 1 (video), 2 (hours), 3 (return visits), 4 (studies) or 5 (remarks). 2019
         * variants build keys, russian3 computes numbers, and the rest pick a string resource from
         * the month tables. russian1 uses the Alt tables for the first three columns when
         * columnLayout is 2.
         */
        public String cellField(int month, int col) {
            int id = 0;
            switch (formVariant) {
                case normal2019:
                case normal2019Al:
                    switch (col) {
                        case 0:
                            return placements2019Key(month);
                        case 1:
                            return video2019Key(month);
                        case 2:
                            return hours2019Key(month);
                        case 3:
                            return returnVisits2019Key(month);
                        case 4:
                            return studies2019Key(month);
                        case 5:
                            return remarks2019Key(month);
                    }
                    break;
                case russian1:
                    switch (col) {
                        case 0:
                            id = columnLayout == 2 ? russianPlacementsAltId(month) : russianPlacementsId(month);
                            break;
                        case 1:
                            id = columnLayout == 2 ? russianVideoAltId(month) : russianVideoId(month);
                            break;
                        case 2:
                            id = columnLayout == 2 ? russianHoursAltId(month) : russianHoursId(month);
                            break;
                        case 3:
                            id = russianReturnVisitsId(month);
                            break;
                        case 4:
                            id = russianStudiesId(month);
                            break;
                        case 5:
                            id = russianRemarksId(month);
                            break;
                    }
                    break;
                case russian3: {
                    // numbered fields, 13 per column
                    int base = 0;
                    switch (col) {
                        case 0:
                            base = 13;
                            break;
                        case 1:
                            base = 26;
                            break;
                        case 2:
                            base = 39;
                            break;
                        case 3:
                            base = 52;
                            break;
                        case 4:
                            base = 65;
                            break;
                        case 5:
                            base = 78;
                            break;
                    }
                    // Totals sit at base + 12, and months are shifted so month 8 is at base and
                    // month 7 at base + 11. For example, with column 2 (base 39), month 9 gives
                    // 40, month 0 gives 43 and the total gives 51.
                    if (month == -1) return String.valueOf(base + 12);
                    int index = base + month;
                    if (month >= 8)
                        return String.valueOf(index - 8);
                    else
                        return String.valueOf(index + 4);
                }
                case spain2:
                case spain3:
                    switch (col) {
                        case 0:
                            id = spainPlacementsId(month);
                            break;
                        case 1:
                            id = spainVideoId(month);
                            break;
                        case 2:
                            id = spainHoursId(month);
                            break;
                        case 3:
                            id = spainReturnVisitsId(month);
                            break;
                        case 4:
                            id = spainStudiesId(month);
                            break;
                        case 5:
                            id = spainRemarksId(month);
                            break;
                    }
                    break;
                default:
                    switch (col) {
                        case 0:
                            id = placementsId(month);
                            break;
                        case 1:
                            id = videoId(month);
                            break;
                        case 2:
                            id = hoursId(month);
                            break;
                        case 3:
                            id = returnVisitsId(month);
                            break;
                        case 4:
                            id = studiesId(month);
                            break;
                        case 5:
                            id = remarksId(month);
                            break;
                    }
                    break;
            }
            return context.getString(id);
        }

        public String averageField(int col) {
            return cellField(-2, col);
        }
    }

    /**
     * Result of fillS21Card: file is an open filler on success and null otherwise, and hasNext
     * asks buildS21Pdf for another card.
     */
    private static class ExportResult {
        private boolean hasNext;
        private PdfFormFiller file;
    }

    /**
     * Variants shared by all four layout classes. Each class assigns and switches on its own
     * subset, and notRecognized marks a template that none of its tests matched.
     */
    public enum FormVariant {
        normal,
        russian1,
        russian3,
        spain1,
        spain2,
        spain3,
        greek,
        notRecognized,
        normal2019,
        normal2019Al,
        normal2020,
        normal2020PT
    }
}
