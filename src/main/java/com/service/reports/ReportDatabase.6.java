package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.DatabaseHelper;
import com.service.placepicker.EditTextPlace;
import base.core.util.ErrorHandler;
import base.core.util.StringUtils;

public class ReportDatabase extends DatabaseHelper {
    /**
     * Each array has six slots, and the sums skip null slots.
     */
    public static class ReportTotals {
        public Integer[] firstValues;
        public Integer[] secondValues;
        public int count;

        public ReportTotals() {
            firstValues = new Integer[6];
            secondValues = new Integer[6];
            count = 0;
        }

        /**
         * This returns null instead of dividing when count is 0.
         */
        public Integer averageHours() {
            if (count == 0) {
                return null;
            }
            return CommonHelper.divideInt(sumHours(), count);
        }

        public Integer averageMinutes() {
            if (count == 0) {
                return null;
            }
            return CommonHelper.divideInt(secondSum(), count);
        }

        public int sumHours() {
            int result = 0;
            for (Integer value : firstValues) {
                if (value != null) {
                    result += value;
                }
            }
            return result;
        }

        public int secondSum() {
            int result = 0;
            for (Integer value : secondValues) {
                if (value != null) {
                    result += value;
                }
            }
            return result;
        }
    }

    public static String suffixPA = "PA";

    private boolean existsRecord(int year, int month) {
        return existsRows(
                "goals",
                buildWhereClause(),
                buildDefaultArgs(year, month));
    }

    private static ShortcutInfo createShortcut(
            Context context,
            PublisherData.PublisherInfo publisherInfo) {
        Intent addIntent = new Intent(context, MainActivity.class);
        addIntent.setAction(Intent.ACTION_VIEW);
        addIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        publisherInfo.putExtras(addIntent);

        Intent reportIntent = new Intent(context, ServiceDetailSave.class);
        reportIntent.setAction(Intent.ACTION_VIEW);
        reportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        publisherInfo.putExtras(reportIntent);

        // ShortcutInfo launches the last intent and puts the earlier ones beneath it on the back
        // stack, so pressing back from ServiceDetailSave returns to MainActivity.
        Intent[] intents = new Intent[]{addIntent, reportIntent};

        // The id is the publisher id itself, so publishing another shortcut with the same id
        // replaces this one.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, String.valueOf(publisherInfo.getId()))
                .setShortLabel(publisherInfo.getName())
                .setLongLabel(publisherInfo.getName())
                .setIcon(Icon.createWithResource(context, R.drawable.ic_add_accent_24px))
                .setIntents(intents)
                .build();

        return shortcut;
    }

    private static ShortcutInfo createNotifyShortcut(
            Context context,
            PublisherData.PublisherInfo publisherInfo) {
        Intent addIntent = new Intent(context, MainActivity.class);
        addIntent.setAction(Intent.ACTION_VIEW);
        addIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        publisherInfo.putExtras(addIntent);
        addIntent.putExtra("com.service.report.notify", true);

        Intent[] intents = new Intent[]{addIntent};

        // Taking -1000 minus the publisher id keeps this id apart from the plain shortcut's id for
        // any id >= 0; id 5 gives "-1005" next to "5".
        ShortcutInfo shortcut = new ShortcutInfo
                .Builder(context, String.valueOf(-1000L - publisherInfo.getId()))
                .setShortLabel(context.getString(R.string.shortcut_notify))
                .setLongLabel(context.getString(R.string.shortcut_notify))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_export_accent_24dp))
                .setIntents(intents)
                .build();

        return shortcut;
    }

    private StringBuilder buildSelectQuery(String connect) {
        return buildSelectJoin(buildReturnVisitsQuery().toString(), connect);
    }

    /**
     * query supplies the leading columns, and connect is pasted raw after thumbnailUri, so it must
     * be empty or start with a comma.
     */
    private StringBuilder buildSelectJoin(String query, String connect) {
        StringBuilder select = new StringBuilder();
        select.append(" SELECT ");
        select.append(query);
        select.append(",");
        select.append(queryInterested());
        select.append(" AS ");
        select.append("FullName");
        select.append(",");
        select.append("interested");
        select.append(".");
        select.append("IdContact");
        select.append(" AS ");
        select.append("IdContact");
        select.append(",");
        select.append("interested");
        select.append(".");
        select.append("thumbnailUri");
        select.append(" AS ");
        select.append("thumbnailUri");
        select.append(connect);
        select.append(" FROM ");
        select.append("returnvisits");
        select.append("  ");
        // The LEFT OUTER JOIN keeps return visits without a matching interested row; for those,
        // FullName, IdContact and thumbnailUri are NULL.
        select.append("LEFT OUTER JOIN");
        select.append(" ");
        select.append("interested");
        select.append(" ON ");
        select.append("returnvisits");
        select.append(".");
        select.append("idInterested");
        select.append("=");
        select.append("interested");
        select.append(".");
        select.append("_id");
        return select;
    }

    private ContentValues buildMonthValues(
            CalendarDate date,
            Integer books,
            Integer brochures,
            Integer magazines,
            Integer placements,
            Integer video,
            int hours,
            int minutes,
            Integer returnVisits,
            Integer bibleStudies,
            int pioneerReport,
            String notes) {
        ContentValues values = new ContentValues();
        // Before 2016 only placements and video are zeroed, and null books, brochures or magazines
        // are stored as NULL. From 2016 the three are folded into placements when placements is
        // null or 0, then zeroed. For example, books 2, brochures 3 and magazines 1 with
        // placements 0 give placements 6, while a nonzero placements is kept and the three are
        // dropped.
        if (date.year < 2016) {
            placements = 0;
            video = 0;
        } else {
            if (books == null) {
                books = 0;
            }
            if (brochures == null) {
                brochures = 0;
            }
            if (magazines == null) {
                magazines = 0;
            }
            if (placements == null || placements == 0) {
                placements = books + brochures + magazines;
            }
            books = 0;
            brochures = 0;
            magazines = 0;
        }

        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("Books", books);
        values.put("Brochures", brochures);
        values.put("Magazines", magazines);
        values.put("Placements", placements);
        values.put("Video", video);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);
        values.put("PioneerReport", pioneerReport);
        // Notes is never stored as NULL here, but ReturnVisits and BibleStudies may be.
        values.put("Notes", notes == null ? "" : notes);
        return values;
    }

    private ContentValues buildReturnVisitValues(
            Long idInterested,
            CalendarDate date,
            String hour,
            String description,
            int returnVisit,
            int bibleStudy,
            CalendarDate next,
            String hourNext,
            String descriptionNext,
            String notes) {
        ContentValues values = new ContentValues();
        values.put("idInterested", idInterested);
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);

        date.putValues(values);
        values.put("Hour", hour);
        values.put("Description", description);

        next.putPrefixedValues(values, "Next");
        values.put("HourNext", hourNext);
        values.put("DescriptionNext", descriptionNext);

        values.put("Notes", notes);

        return values;
    }

    private ContentValues buildServiceValues(
            long idPublisher,
            CalendarDate date,
            int hours,
            int minutes,
            int hoursLdc,
            int minutesLdc,
            int miles,
            int books,
            int brochures,
            int magazines,
            int placements,
            int video,
            int returnVisits,
            int bibleStudies,
            int isMonthly,
            int pioneerReport,
            String notes) {
        ContentValues values = new ContentValues();

        // DATA
        date.putValues(values);

        // IF LDC FILLED THEN THE OTHER VALUES ARE ZERO
        final boolean filledLdc = isMonthly == 0 && (hoursLdc > 0 || minutesLdc > 0);
        // LDC time only counts for rows that are not monthly, and when it is set every count is
        // forced to zero. Otherwise, before 2016 placements and video are zeroed, and from 2016 on
        // books, brochures and magazines are zeroed.
        if (filledLdc) {
            returnVisits = 0;
            bibleStudies = 0;
            books = 0;
            brochures = 0;
            magazines = 0;
            placements = 0;
            video = 0;
        } else if (date.year < 2016) {
            placements = 0;
            video = 0;
        } else {
            books = 0;
            brochures = 0;
            magazines = 0;
        }

        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("HoursLDC", hoursLdc);
        values.put("MinutesLDC", minutesLdc);
        values.put("Miles", miles);

        values.put("Books", books);
        values.put("Brochures", brochures);
        values.put("Magazines", magazines);
        values.put("Placements", placements);
        values.put("Video", video);

        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);

        values.put("PioneerReport", pioneerReport);
        // Monthly rows write notes and the goal to other storage while the values are being built,
        // so calling this method writes even if the returned values are never stored.
        if (isMonthly == 1) {
            saveMonthNotes(date.year, date.month, notes);
            saveGoal(date.year, date.month, pioneerReport);
        } else if (idPublisher != -1 || returnVisits > 0 || bibleStudies > 0) {
            // This runs for any idPublisher other than -1, or when counts survive the zeroing
            // above, so with idPublisher -1 and LDC time no names are collected. Rows with
            // BibleStudy 1 go to studies and all others to visits; each name is added as ", name"
            // and the leading separator is cut afterwards.
            StringBuilder visits = new StringBuilder();
            StringBuilder studies = new StringBuilder();
            Cursor cursor = queryReturnVisits(idPublisher, "BibleStudy");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int indexStudy = cursor.getColumnIndex("BibleStudy");
                    int indexName = cursor.getColumnIndex("FullName");
                    do {
                        int study = cursor.getInt(indexStudy);
                        if (study == 1) {
                            studies.append(", ");
                            studies.append(cursor.getString(indexName));
                        } else {
                            visits.append(", ");
                            visits.append(cursor.getString(indexName));
                        }
                    } while (cursor.moveToNext());
                }
                values.put("ReturnVisitsNames", trimLeadingSeparator(visits));
                values.put("BibleStudiesNames", trimLeadingSeparator(studies));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        values.put("IsMonthly", isMonthly);
        values.put("Notes", notes);

        // VALORES PRONTOS
        return values;
    }

    private Cursor queryReturnVisits(long idPublisher, String columns) {
        // connect adds a constant Next column of 0 after the joined columns.
        StringBuilder query = buildSelectJoin(columns, ", 0 AS " + "Next");
        query.append(" WHERE ");
        query.append("returnvisits");
        query.append(".");
        query.append("idService");
        query.append("=?");

        String[] params;
        // With -1 only rows whose idService equals -1 match. Any other id also matches rows with
        // idService -1, which is bound as the second parameter.
        if (idPublisher == -1) {
            params = new String[1];
        } else {
            params = new String[2];

            params[1] = CommonHelper.integerToString(-1);

            query.append(" OR ");
            query.append("returnvisits");
            query.append(".");
            query.append("idService");
            query.append("=?");
        }

        // params[0] binds the first placeholder in both query shapes.
        params[0] = CommonHelper.longToString(idPublisher);

        // The newest Hour comes first, and rows with equal Hour fall back to the higher _id.
        query.append(" ORDER BY ");
        query.append("Hour");
        query.append(" DESC, ");
        query.append("returnvisits");
        query.append(".");
        query.append("_id");
        query.append(" DESC");

        return rawQuery(query.toString(), params);
    }

    private Cursor queryReports(
            CalendarDate date,
            int tipoRelatorio,
            boolean withBaptized,
            boolean withAppointed,
            boolean withOthers) {
        CalendarDate linkPeriod = null;
        // For type 11 the window starts 36 months before today, with month forced to 8 and day to
        // 1. The year is not adjusted here, unlike the fallback below.
        if (tipoRelatorio == 11) {
            linkPeriod = DateUtils.today();
            linkPeriod.addMonths(-36);
            linkPeriod.month = 8;
            linkPeriod.day = 1;
        }

        Cursor cursor = queryMonthlyReport(date, tipoRelatorio, withBaptized, withAppointed, withOthers, linkPeriod);
        // A null cursor is returned as is, with no fallback.
        if (cursor != null && cursor.getCount() == 0) {
            if (tipoRelatorio == 11) {
                // For example, a latest period of year 2020 month 5 becomes 2019 month 5, and
                // since 5 < 8 it becomes year 2018 month 8 day 1. If no latest period exists, the
                // empty cursor is returned.
                linkPeriod = getLatestPeriod();
                if (!linkPeriod.isEmpty()) {
                    linkPeriod.addMonths(-12);
                    if (linkPeriod.month < 8) {
                        linkPeriod.year--;
                    }
                    linkPeriod.month = 8;
                    linkPeriod.day = 1;

                    // The first cursor is closed before it is replaced so it does not stay open.
                    cursor.close();
                    cursor = queryMonthlyReport(date, tipoRelatorio, withBaptized, withAppointed, withOthers, linkPeriod);
                }
            }
        }
        return cursor;
    }

    private boolean hasBaseTables(Context context, SQLiteDatabase database) {
        boolean result = checkTable(context, database, "publishers");
        // &= does not short-circuit, so the interested table is checked even when the publishers
        // check fails.
        result &= checkTable(context, database, "interested");

        return result;
    }

    private ContentValues buildInterestedValues(
            String firstName,
            String lastName,
            String idContact,
            String thumbnailUri,
            Long idGroup,
            Integer notifyInterested,
            Integer favorite,
            Integer disabled,
            String mobileNumber,
            String homeNumber,
            String workNumber,
            String email,
            EditTextPlace mailingPlace,
            String notes) {
        // A group id of 0 is stored as NULL.
        if (idGroup == 0) {
            idGroup = null;
        }

        ContentValues values = new ContentValues();
        values.put("FirstName", formatName(firstName));
        values.put("LastName", formatName(lastName));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnailUri);
        values.put("idGroup", idGroup);
        values.put("Disabled", disabled);
        values.put("Student", notifyInterested);
        values.put("Favorite", favorite);
        values.put("PhoneMobile", mobileNumber);
        values.put("PhoneHome", homeNumber);
        values.put("PhoneWork", workNumber);
        values.put("Email", email);

        // mailingPlace writes its own columns into the same values.
        mailingPlace.fillValues(values);

        values.put("Notes", notes);

        return values;
    }

    /**
     * This binds five parameters in order: publisher id, first year, first month, second year,
     * second month. Rows match from the first month onward in the first year, or before the second
     * month in the second year; with 2020, 8, 2021, 8 that covers month 8 of 2020 through month 7
     * of 2021.
     */
    private StringBuilder serviceWhereClause() {
        StringBuilder where = new StringBuilder();

        // MESMO PUBLICANTE
        // TODOS OS REGISTROS NO MES DA DATA AFTER
        // + TODOS OS REGISTROS NO MES DA DATA BEFORE
        where.append("service");
        where.append(".");
        where.append("idPublisher");
        where.append("=?");

        where.append(" AND (");

        where.append("(");
        where.append("service");
        where.append(".");
        where.append("Year");
        where.append("=?");
        where.append(" AND ");
        where.append("service");
        where.append(".");
        where.append("Month");
        where.append(">=?");
        where.append(")");

        where.append(" OR ");

        where.append("(");
        where.append("service");
        where.append(".");
        where.append("Year");
        where.append("=?");
        where.append(" AND ");
        where.append("service");
        where.append(".");
        where.append("Month");
        where.append("<?");
        where.append(")");

        where.append(")");

        return where;
    }

    // true when at least one of the last six reports before September of the year exists
    // and every one of them has PioneerReport -1
    private boolean hasPioneerReport(int year, long idPublisher) {
        boolean result = false;
        Cursor cursor = null;
        try {
            SelectBuilder select = new SelectBuilder("service");
            select.addColumn("service", "PioneerReport", "PioneerReport");
            select.addColumn("service", "Month", "Month");
            select.addColumn("service", "Year", "Year");
            String query = select.toString();

            // GROUP BY keeps one row for each distinct PioneerReport, Year and Month, so a month
            // holding two different PioneerReport values takes two of the six slots. The
            // parameters bind in order: publisher, year, year, then 8 as the month bound.
            cursor = rawQuery(
                    " SELECT " + query +
                            " FROM service" +
                            " WHERE idPublisher=? " +
                            "  AND (Year<? " +
                            " Or (Year=? And Month<?)) " +
                            " GROUP BY service.PioneerReport,service.Year,service.Month" +
                            " ORDER BY service.Year DESC,service.Month DESC " +
                            " LIMIT 6",
                    new String[]{
                            String.valueOf(idPublisher),
                            String.valueOf(year),
                            String.valueOf(year),
                            String.valueOf(8)});
            // Walking backward from the last row starts at the oldest of the six newest months.
            // The first row whose PioneerReport is not -1 returns false, and an empty result
            // leaves result false.
            if (cursor != null && cursor.moveToLast()) {
                int indexPioneer = cursor.getColumnIndex("PioneerReport");
                do {
                    int pioneer = cursor.getInt(indexPioneer);
                    if (pioneer != -1) {
                        return false;
                    }
                    result = true;
                } while (cursor.moveToPrevious());
            }
        } catch (Exception exception) {
            ErrorHandler.handle(exception, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private ContentValues buildContactValues(
            Integer idChat,
            String firstName,
            String lastName,
            String idContact,
            String thumbnailUri,
            Long idGroup,
            Integer pioneer,
            Integer servant,
            Integer elder,
            CalendarDate birth,
            Integer female,
            CalendarDate baptism,
            Integer anointed,
            Integer disfellowshipped,
            int disabled,
            String mobilePhone,
            String homePhone,
            String workPhone,
            String email,
            String street,
            String suburb,
            String notes) {
        ContentValues values = new ContentValues();

        if (idChat != null) {
            values.put("Numero", idChat);
        }

        String sortName = CommonHelper.formatTwoStrings(context, firstName, lastName);
        String firstNameSql = null;
        String middleNameSql = null;
        String lastNameSql = null;

        // Splitting on single spaces means doubled spaces produce empty name parts.
        String[] names = sortName.split(" ");

        // In last-name-first order, "Silva Ana Maria" gives last Silva, middle Ana and first
        // Maria. In given-name-first order, "Ana Maria Silva" gives first Ana, middle Maria and
        // last Silva.
        if (isLastNameFirst(context)) {
            if (names.length == 1) {
                lastNameSql = names[0];
            } else if (names.length == 2) {
                firstNameSql = names[1];
                lastNameSql = names[0];
            } else {
                // last name first, given name last, middle names between
                firstNameSql = names[names.length - 1];
                StringBuilder middleNamesSql = new StringBuilder();
                for (int i = 1; i < names.length - 1; i++) {
                    middleNamesSql.append(names[i]);
                    middleNamesSql.append(" ");
                }
                middleNameSql = middleNamesSql.toString().trim();
                lastNameSql = names[0];
            }
        } else {
            if (names.length == 1) {
                firstNameSql = names[0];
            } else if (names.length == 2) {
                firstNameSql = names[0];
                lastNameSql = names[1];
            } else {
                // given name first, last name last, middle names between
                firstNameSql = names[0];
                StringBuilder middleNamesSql = new StringBuilder();
                for (int i = 1; i < names.length - 1; i++) {
                    middleNamesSql.append(names[i]);
                    middleNamesSql.append(" ");
                }
                middleNameSql = middleNamesSql.toString().trim();
                lastNameSql = names[names.length - 1];
            }
        }
        firstNameSql = formatName(firstNameSql);
        middleNameSql = formatName(middleNameSql);
        lastNameSql = formatName(lastNameSql);

        values.put("FirstName", firstNameSql);
        values.put("MiddleName", middleNameSql);
        values.put("LastName", lastNameSql);

        // Optional fields are put only when set, so on update the stored column keeps its value
        // and on insert it takes the column default.
        if (idContact != null) {
            values.put("IdContact", idContact);
        }
        if (thumbnailUri != null) {
            values.put("thumbnailUri", thumbnailUri);
        }
        if (idGroup == 0) {
            idGroup = null;
        }
        if (idGroup != null) {
            values.put("idGroup", idGroup);
        }
        if (pioneer != null) {
            values.put("Pioneer", pioneer);
        }
        if (servant != null) {
            values.put("Servant", servant);
        }
        if (elder != null) {
            values.put("Elder", elder);
        }
        if (anointed != null) {
            values.put("Anointed", anointed);
        }
        if (disfellowshipped != null) {
            values.put("disfellowshipped", disfellowshipped);
        }
        values.put("Disabled", disabled);
        // Deaf and Blind are always written as 0, replacing any stored value.
        values.put("Deaf", 0);
        values.put("Blind", 0);
        if (!birth.isEmpty()) {
            birth.putPrefixedValues(values, "Birth");
        }
        if (!baptism.isEmpty()) {
            baptism.putPrefixedValues(values, "Bapt");
        }
        if (female != null) {
            values.put("SexMF", female);
        }
        if (!StringUtils.isNullOrEmpty(mobilePhone)) {
            values.put("PhoneMobile", mobilePhone);
        }
        if (!StringUtils.isNullOrEmpty(homePhone)) {
            values.put("PhoneHome", homePhone);
        }
        if (!StringUtils.isNullOrEmpty(workPhone)) {
            values.put("PhoneWork", workPhone);
        }
        if (!StringUtils.isNullOrEmpty(email)) {
            values.put("Email", email);
        }
        if (!StringUtils.isNullOrEmpty(street)) {
            values.put("Street", street);
        }
        if (!StringUtils.isNullOrEmpty(suburb)) {
            values.put("City", suburb);
        }
        if (!StringUtils.isNullOrEmpty(notes)) {
            values.put("Notes", notes);
        }
        return values;
    }
}
