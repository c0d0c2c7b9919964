package com.service.reports;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.DatabaseHelper;
import com.service.placepicker.EditTextPlace;
import com.service.reports.PublisherInfo;

public class ReportDatabase extends DatabaseHelper {
    private static final String SEXMF = "SexMF";
    private static final String SERVANT = "Servant";
    private static final String ELDER = "Elder";
    private static final String ANOINTED = "Anointed";
    private static final String DISFELLOWSHIPPED = "disfellowshipped";

    private static final String DEAF = "Deaf";
    private static final String BLIND = "Blind";

    public static final String NUMERO = "Numero";
    public static final String PHONE_WORK = "PhoneWork";
    private static final String PHONE_MOBILE = "PhoneMobile";
    private static final String PHONE_HOME = "PhoneHome";
    private static final String IRREGULAR = "Irregular";
    private static final String USE_LDC = "UseLDC";
    private static final String TITLE_LDC = "TitleLDC";
    public static final String USE_DISTANCE = "UseDistance";
    private static final String DAY_LAST = "DayLast";

    private static final String DayNext = "DayNext";
    private static final String MonthNext = "MonthNext";
    private static final String YearNext = "YearNext";
    private static final String HourNext = "HourNext";
    private static final String DescriptionNext = "DescriptionNext";

    public static final String REPORT15INCREMENTS = "Report15Increments";
    private static final String HOURS_LDC = "HoursLDC";
    private static final String MINUTES_LDC = "MinutesLDC";
    private static final String PIONEER_REPORT = "PioneerReport";
    private static final String HOURS = "Hours";
    private static final String MINUTES = "Minutes";
    private static final String LDC = "IsLDC";

    private static final String dbl_SW_Latitude = "dbl_SW_Latitude";
    private static final String dbl_SW_Longitude = "dbl_SW_Longitude";
    private static final String dbl_NE_Latitude = "dbl_NE_Latitude";
    private static final String dbl_NE_Longitude = "dbl_NE_Longitude";

    private static final String YEAR_LAST = "YearLast";
    private static final String MONTH_LAST = "MonthLast";

    private static final String MEETING = "Meeting";
    private static final String ATTENDANCE = "Attendance";
    private static final String ATTENDANCE_2 = "Attendance2";

    public static final String EMAIL = "Email";
    public static final String MIDDLE_NAME = "MiddleName";
    public static final String THUMBNAIL_URI = "thumbnailUri";
    private static final String FIRST_NAME = "FirstName";
    private static final String LAST_NAME = "LastName";

    private static final String TERRITORY = "IsNew";
    private static final String MONTHLY = "IsMonthly";
    private static final String TURNEDOFF_NOTIF = "TurnedOffNotif";

    private static final String REPORTS = "Placements";
    public static final String VIDEOS = "Video";

    private static final String HAS_DATA = "HasData";
    private static final String PUBLISHERS = "ReportCount";
    private static final String RETURN_VISITS = "ReturnVisits";
    private static final String BIBLE_STUDIES = "BibleStudies";
    private static final String RETURN_VISIT = "ReturnVisit";
    private static final String BIBLE_STUDY = "BibleStudy";
    private static final String REMARKS = "Notes";

    private static final String LAST_RETURN_VISIT = "LastReturnVisit";
    private static final String HOUR = "Hour";

    private static final String INCLUDE_LDC = "IncludeLDC";
    private static final String SUNDAY = "Sunday";
    private static final String MONDAY = "Monday";
    private static final String TUESDAY = "Tuesday";
    private static final String WEDNESDAY = "Wednesday";
    private static final String THURSDAY = "Thursday";
    private static final String FRIDAY = "Friday";
    private static final String SATURDAY = "Saturday";
    private static final String SUNDAY_HOURS = "SundayHours";
    private static final String MONDAY_HOURS = "MondayHours";
    private static final String TUESDAY_HOURS = "TuesdayHours";
    private static final String WEDNESDAY_HOURS = "WednesdayHours";
    private static final String THURSDAY_HOURS = "ThursdayHours";
    private static final String FRIDAY_HOURS = "FridayHours";
    private static final String SATURDAY_HOURS = "SaturdayHours";

    private static final String BAPTISM_YEAR = "Year";
    /**
     * Evaluates to "YearBapt". BAPTISM_YEAR shares the text "Year" with YEAR_COLUMN.
     */
    public static final String BAPTISM_YEAR_KEY = BAPTISM_YEAR + "Bapt";
    /**
     * These suffixes are public and not final. Step 1102 reads them at upgrade time to name the
     * adjustments columns.
     */
    public static String suffixPA = "PA";
    public static String suffixPR = "PR";

    public static final String TABLE_PUBLISHERS = "publishers";
    public static final String TABLE_INTERESTED = "interested";
    public static final String TABLE_RETURNVISITS = "returnvisits";
    public static final String TABLE_SERVICE = "service";
    public static final String TABLE_GOALS = "goals";
    public static final String TABLE_ATTENDANCE = "attendance";
    public static final String TABLE_ADJUSTMENTS = "adjustments";
    public static final String TABLE_MONTHLOCKS = "months_locked";

    public static final String TABLE_SECURITY = "security";
    public static final String TABLE_DATARESET = "datareset";
    public static final String COLUMN_PASSWORD = "Password";
    public static final String COLUMN_SALT = "Salt";

    public static final String ROWID_COLUMN = "_id";
    public static final String DAY_COLUMN = "Day";
    public static final String MONTH_COLUMN = "Month";
    public static final String YEAR_COLUMN = "Year";

    private static final String PIONEER = "Pioneer";
    public static final String FAVORITE = "Favorite";
    public static final String DISABLED = "Disabled";

    private static final String SERVICE_ID_COLUMN = "idService";
    private static final String PUBLISHER_ID = "idPublisher";
    private static final String INTERESTED_ID = "idInterested";
    private static final String GROUP_ID = "idGroup";
    private PublisherInfo publisher;

    @Override
    public boolean onLegacyUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions up to 1000 are rebuilt instead of being upgraded step by step
        if (oldVersion <= 1000) {
            // Base tables are created before the schema and the data migration, so the later steps
            // run against tables that already exist.
            createBaseTables(db);
            createSchema(db);
            migrateLegacyData(db);
            // Returns false once an old database has been rebuilt and its data moved. Any version
            // above 1000 returns true without changes.
            return false;
        }

        return true;
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase db) {
        createSchema(db);

        finishCreate();
    }

    @Override
    public void applyUpgradeSteps(SQLiteDatabase db, int oldVersion) {
        // Each case handles exactly one source version and ends in break, so one call applies only
        // that version's step. Versions with no case change nothing. Cases that share a body, such
        // as 1028 and 1049, run the same statements.
        switch (oldVersion) {
            case 1006:
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + DayNext + " int null");
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + MonthNext + " int null");
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + YearNext + " int null");
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + HourNext + " text null");
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + DescriptionNext + " text null collate nocase");
                break;
            case 1007:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + DayNext + " int null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + SERVANT + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + ELDER + " integer null");
                break;
            case 1008:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + NUMERO + " int null");
                break;
            case 1009:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + PHONE_MOBILE + " text null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + PHONE_HOME + " text null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + PHONE_WORK + " text null");
                break;
            case 1010:
                // SQLite only allows adding a NOT NULL column when it has a default, so existing
                // rows start at 0.
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + IRREGULAR + " integer not null DEFAULT 0");
                break;
            case 1018:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + IRREGULAR + "= 0 ");
                break;
            case 1020:
                // The name is bound as a parameter, so a translated string containing quotes
                // cannot break the statement. Only the row with _id 0 is touched.
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + FIRST_NAME + "= ? , " + FAVORITE + "= 1 , " + DISABLED + "= 0 Where " + ROWID_COLUMN + "= 0",
                        new Object[]{context.getString(R.string.name_return_visit)});
                break;
            case 1021:
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + REPORTS + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + VIDEOS + " integer null");
                break;
            case 1022:
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + MONTHLY + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + MONTHLY + " integer null");
                break;
            case 1025:
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + HOURS_LDC + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + MINUTES_LDC + " integer null");
                break;
            case 1027:
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + HOURS_LDC + "= " + HOURS + " " +
                        "  , " + MINUTES_LDC + "= " + MINUTES + " Where " + LDC + " = 1 ");
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + HOURS + "= 0 " +
                        "   , " + MINUTES + "= 0 " +
                        " Where " + LDC + " = 1 ");
                break;
            case 1028:
            case 1049:
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + MONTHLY + "= 0 " +
                        " Where " + MONTHLY + " is Null ");
                break;
            case 1029:
                db.execSQL("UPDATE " + TABLE_INTERESTED +
                        " Set " + LAST_RETURN_VISIT + " = " +
                        "(SELECT " + ROWID_COLUMN + " FROM " + TABLE_RETURNVISITS +
                        " WHERE " + INTERESTED_ID + "=" + TABLE_INTERESTED + "." + ROWID_COLUMN +
                        " ORDER BY " + YEAR_COLUMN + " DESC," + MONTH_COLUMN + " DESC," + DAY_COLUMN + " DESC," + HOUR + " DESC " +
                        " LIMIT 1)");
                break;
            case 1030:
                // A publisher whose Favorite is null or 0 becomes monthly (1). A favorite becomes
                // 0.
                db.execSQL("UPDATE " + TABLE_PUBLISHERS +
                        " Set " + MONTHLY +
                        " = Case When IFNULL(" + FAVORITE + ", 0)=0 Then 1 Else 0 End ");
                break;
            case 1031:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + REPORT15INCREMENTS + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + USE_LDC + "  integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + TITLE_LDC + " text null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + USE_DISTANCE + " integer null");

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);

                // The LDC flag and the distance are written into the SQL as literal numbers, and
                // the title is bound. Only the row with _id 0 receives these preferences.
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " +
                        USE_LDC + " = " + (preferences.getBoolean("prefLDC", false) ? "1" : "0") +
                        "   , " + TITLE_LDC + " = ?" +
                        "   , " + USE_DISTANCE + " = " + preferences.getInt("prefDistance", 0) +
                        " Where " + ReportDatabase.ROWID_COLUMN + "=0",
                        new Object[]{preferences.getString("prefTPUser", "")});
                break;
            case 1038:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + DISFELLOWSHIPPED + " integer null");
                break;
            case 1039:
                // Sets every publisher to 0. Steps 1041 and 1046 later only fill rows that are
                // still null.
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + DISFELLOWSHIPPED + "=0");
                break;
            case 1040:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // When prefLDC is false or was never stored, every publisher gets UseLDC = 1. When
                // prefDistance is 0 or missing, every publisher gets UseDistance = 1. Otherwise
                // these columns are left as step 1031 set them.
                if (!prefs.getBoolean("prefLDC", false))
                    db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + USE_LDC + " = 1 ");
                if (prefs.getInt("prefDistance", 0) == 0)
                    db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + USE_DISTANCE + " = 1 ");
                break;
            case 1041:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + DISFELLOWSHIPPED + "=0 Where " + DISFELLOWSHIPPED + " is Null");
                break;
            case 1042:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + DAY_LAST + " int null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + MONTH_LAST + " int null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + YEAR_LAST + " int null");

                refreshAllIrregularCounts(context, db);
                break;
            case 1043:
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " RENAME TO tempGoal; ");

                db.execSQL("create table " + TABLE_GOALS +
                        " (" + PUBLISHER_ID + " integer not null, " +
                        YEAR_COLUMN + " integer not null, " +
                        MONTH_COLUMN + " integer not null, " +
                        HOURS + " integer not null, " +
                        PIONEER + " integer null, " +
                        INCLUDE_LDC + " integer null, " +
                        SUNDAY + " integer null," +
                        MONDAY + " integer null," +
                        TUESDAY + " integer null," +
                        WEDNESDAY + " integer null," +
                        THURSDAY + " integer null," +
                        FRIDAY + " integer null," +
                        SATURDAY + " integer null," +
                        SUNDAY_HOURS + " real null," +
                        MONDAY_HOURS + " real null," +
                        TUESDAY_HOURS + " real null," +
                        WEDNESDAY_HOURS + " real null," +
                        THURSDAY_HOURS + " real null," +
                        FRIDAY_HOURS + " real null," +
                        SATURDAY_HOURS + " real null," +
                        REMARKS + " text null," +
                        "FOREIGN KEY(" + PUBLISHER_ID + ") REFERENCES " + TABLE_PUBLISHERS + "(" + ROWID_COLUMN + ") ON DELETE CASCADE, " +
                        "PRIMARY KEY (" + PUBLISHER_ID + ", " + YEAR_COLUMN + ", " + MONTH_COLUMN + ")); ");

                db.execSQL("INSERT INTO " + TABLE_GOALS +
                        " SELECT * FROM tempGoal; ");

                db.execSQL("DROP TABLE tempGoal; ");

                // Goals whose Pioneer value is 4 are cleared to null after the copy, so the new
                // table never keeps 4 from old data.
                db.execSQL("UPDATE " + TABLE_GOALS + " Set " + PIONEER + "=null Where " + PIONEER + "=4; ");
                break;
            case 1044:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + DISABLED + " = 0 " +
                        " Where " + DISABLED + " Is Null ");
                break;
            case 1045:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + IRREGULAR + " = 0 " +
                        " Where " + IRREGULAR + " Is Null ");
                break;
            case 1046:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + DISFELLOWSHIPPED + " = 0 " +
                        " Where " + DISFELLOWSHIPPED + " Is Null ");
                break;
            case 1048:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + EMAIL + " text null");

                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + PHONE_MOBILE + " text null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + PHONE_HOME + " text null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + PHONE_WORK + " text null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + EMAIL + " text null");
                break;
            case 1050:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + MIDDLE_NAME + " text null collate nocase");
                break;
            case 1051:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + THUMBNAIL_URI + " text null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + THUMBNAIL_URI + " text null");
                break;
            case 1057:
                hasBaseTables(context, db);

                refreshNotifications(context, db);
                break;
            case 1058:
                db.execSQL("create table " + TABLE_ATTENDANCE + "(" +
                        ROWID_COLUMN + " integer primary key autoincrement, " +
                        DAY_COLUMN + " int not null," +
                        MONTH_COLUMN + " int not null," +
                        YEAR_COLUMN + " int not null," +
                        MEETING + " int not null, " +
                        ATTENDANCE + " int not null, " +
                        REMARKS + " text null, " +
                        "UNIQUE" + " (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ", " + DAY_COLUMN + ")" +
                        "); ");
                break;
            case 1060:
                db.execSQL("ALTER TABLE " + TABLE_ATTENDANCE + " ADD " + ATTENDANCE_2 + " int null");
                break;
            case 1061:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + DEAF + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + BLIND + " integer null");
                break;
            case 1062:
                db.execSQL("create table " + TABLE_MONTHLOCKS + " (" +
                        YEAR_COLUMN + " integer not null, " +
                        MONTH_COLUMN + " integer not null, " +
                        "PRIMARY KEY (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ")); ");
                break;
            case 1063:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + MIDDLE_NAME + "= null " +
                        " Where " + MIDDLE_NAME + " = '' ");
                break;
            case 1064:
                db.execSQL("create table " + TABLE_ADJUSTMENTS + " (" +
                        YEAR_COLUMN + " integer not null, " +
                        MONTH_COLUMN + " integer not null, " +
                        "PRIMARY KEY (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ")); ");
                break;
            case 1067:
                db.execSQL("drop table " + TABLE_ADJUSTMENTS);
                break;
            case 1069:
                db.execSQL("create table " + TABLE_ADJUSTMENTS + " (" +
                        YEAR_COLUMN + " integer not null, " +
                        MONTH_COLUMN + " integer not null, " +
                        HAS_DATA + " integer not null," +
                        PUBLISHERS + " integer null, " +
                        HOURS + " integer null, " +
                        MINUTES + " integer null, " +
                        RETURN_VISITS + " integer null, " +
                        BIBLE_STUDIES + " integer null, " +
                        PUBLISHERS + "PA" + " integer null, " +
                        HOURS + "PA" + " integer null, " +
                        RETURN_VISITS + "PA" + " integer null, " +
                        BIBLE_STUDIES + "PA" + " integer null, " +
                        PUBLISHERS + "PR" + " integer null, " +
                        HOURS + "PR" + " integer null, " +
                        RETURN_VISITS + "PR" + " integer null, " +
                        BIBLE_STUDIES + "PR" + " integer null, " +
                        REMARKS + " text null, " +
                        "PRIMARY KEY (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ")); ");
                break;
            case 1072:
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + dbl_NE_Latitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + dbl_NE_Longitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + dbl_SW_Latitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + dbl_SW_Longitude + " real null");
                break;
            case 1073:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + dbl_NE_Latitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + dbl_NE_Longitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + dbl_SW_Latitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + dbl_SW_Longitude + " real null");
                break;
            case 1077:
                execSqlQuietly(db, "create table " + TABLE_SECURITY + "(" +
                        COLUMN_PASSWORD + " text not null, " +
                        COLUMN_SALT + " text not null)");
                break;
            case 1078:
                execSqlQuietly(db, "create table " + TABLE_DATARESET + "(" +
                        COLUMN_PASSWORD + " text not null, " +
                        COLUMN_SALT + " text not null)");
                break;
            case 1079:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + PIONEER + " =0 Where " + PIONEER + " is Null");
                break;
            case 1080:
                StringBuilder updateSql = buildLastReturnVisitUpdate();

                db.execSQL(updateSql.toString(), new String[]{CommonHelper.integerToString(0)});
                break;
            case 1081:
                applyFlagToTable(context, db, TABLE_PUBLISHERS, true);
                applyFlagToTable(context, db, TABLE_INTERESTED, false);

                hasBaseTables(context, db);
                break;
            case 1082:
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + FAVORITE + " " + FAVORITE + " integer null");
                break;
            case 1084:
                insertDefaultInterested(context, db, R.string.name_interested_first, 1);
                insertDefaultInterested(context, db, R.string.name_interested_second, 1);
                insertDefaultInterested(context, db, R.string.name_interested_third, 1);
                insertDefaultInterested(context, db, R.string.name_interested_fourth, 0);
                break;
            case 1085:
                markFavoriteIfFew(context, db);
                break;
            case 1088:
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + SUNDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + MONDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + TUESDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + WEDNESDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + THURSDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + FRIDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + SATURDAY_HOURS + " real null");
                break;
            case 1089:
                addColumn(db, TABLE_GOALS, INCLUDE_LDC);
                break;
            case 1090:
                recreateTable(db, TABLE_ATTENDANCE,
                        "0, " +
                                DAY_COLUMN + ", " +
                                MONTH_COLUMN + ", " +
                                YEAR_COLUMN + ", " +
                                MEETING + ", " +
                                ATTENDANCE + ", " +
                                ATTENDANCE_2 + ", " +
                                REMARKS,

                        // Columns expected in new table
                        GROUP_ID + ", " +
                                DAY_COLUMN + ", " + MONTH_COLUMN + ", " + YEAR_COLUMN + ", " + MEETING + ", " + ATTENDANCE + ", " + ATTENDANCE_2 + ", " + REMARKS,

                        // Create Table Statement
                        "(" +
                                ROWID_COLUMN + " integer primary key autoincrement, " +
                                GROUP_ID + " int not null," +
                                DAY_COLUMN + " int not null," +
                                MONTH_COLUMN + " int not null," +
                                YEAR_COLUMN + " int not null," +
                                MEETING + " int not null, " +
                                ATTENDANCE + " int not null, " +
                                ATTENDANCE_2 + " int null, " +
                                REMARKS + " text null, " +
                                "UNIQUE (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ", " + DAY_COLUMN + ", " + GROUP_ID + ")" +
                                "); ");
                break;
            case 1092:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + MONTHLY + "= 0 " +
                        " Where " + MONTHLY + " is Null ");
                break;
            case 1093:
            case 1111:
                updateShortcuts(context, db);
                break;
            case 1094:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + SEXMF + "= 0 " +
                        " Where " + SEXMF + " is Null ");
                break;
            case 1095:
                CommonHelper.clearPreferences(context);
                break;
            case 1096:
                addColumn(db, TABLE_PUBLISHERS, TURNEDOFF_NOTIF);
                addColumn(db, TABLE_RETURNVISITS, TURNEDOFF_NOTIF);
                break;
            case 1098:
                addColumn(db, TABLE_RETURNVISITS, TERRITORY);
                break;
            case 1099:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + PIONEER + "= 2 " +
                        " Where " + PIONEER + " = 1 ");
                break;
            case 1100:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + FAVORITE + "= 1 " +
                        " Where " + ROWID_COLUMN + " = 0 ");
                break;
            case 1101:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + MONTHLY + "= 0 " +
                        " Where " + ROWID_COLUMN + " = 0 ");
                break;
            case 1102:
                addColumn(db, TABLE_ADJUSTMENTS, REPORTS);
                addColumn(db, TABLE_ADJUSTMENTS, VIDEOS);
                addColumn(db, TABLE_ADJUSTMENTS, REPORTS + suffixPA);
                addColumn(db, TABLE_ADJUSTMENTS, VIDEOS + suffixPA);
                addColumn(db, TABLE_ADJUSTMENTS, REPORTS + suffixPR);
                addColumn(db, TABLE_ADJUSTMENTS, VIDEOS + suffixPR);
                break;
            case 1103:
                addColumn(db, TABLE_SERVICE, TERRITORY);
                break;
            case 1106:
                db.execSQL("DELETE FROM " + TABLE_GOALS +
                        " WHERE ROWID IN (" +
                        "Select " + TABLE_GOALS + ".ROWID" +
                        " From " + TABLE_GOALS +
                        " Inner Join " + TABLE_SERVICE +
                        "   On " + TABLE_GOALS + "." + PUBLISHER_ID + "=" + TABLE_SERVICE + "." + PUBLISHER_ID +
                        "  And " + TABLE_GOALS + "." + MONTH_COLUMN + "=" + TABLE_SERVICE + "." + MONTH_COLUMN +
                        "  And " + TABLE_GOALS + "." + YEAR_COLUMN + "=" + TABLE_SERVICE + "." + YEAR_COLUMN +
                        " Where " + TABLE_SERVICE + "." + MONTHLY + " = 1 " +
                        "   And " + TABLE_SERVICE + "." + HOURS + " = 0 " +
                        "   And " + TABLE_SERVICE + "." + MINUTES + " = 0 ) ");
                break;
            case 1107:
                db.execSQL("INSERT INTO " + TABLE_GOALS + "(" + PUBLISHER_ID + ", " + YEAR_COLUMN + ", " + MONTH_COLUMN + ", " + HOURS + ", " + PIONEER + ")" +
                        "  Select " + PUBLISHER_ID + ", " + YEAR_COLUMN + ", " + MONTH_COLUMN + ", 0" + "," + "-1" +
                        " From " + TABLE_SERVICE +
                        " Where " + MONTHLY + " = 1 " +
                        "   And " + HOURS + " = 0 " +
                        "   And " + MINUTES + " = 0 ");
                break;
            case 1108:
                addColumn(db, TABLE_SERVICE, PIONEER_REPORT);
                break;
            case 1109:
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + PIONEER_REPORT + "= 0");

                db.execSQL("UPDATE " + TABLE_SERVICE +
                        " Set " + PIONEER_REPORT + "=" +
                        " (Select " + TABLE_GOALS + "." + PIONEER +
                        " From " + TABLE_GOALS +
                        " Where " + TABLE_GOALS + "." + PUBLISHER_ID + "=" + TABLE_SERVICE + "." + PUBLISHER_ID +
                        "   And " + TABLE_GOALS + "." + MONTH_COLUMN + "=" + TABLE_SERVICE + "." + MONTH_COLUMN +
                        "   And " + TABLE_GOALS + "." + YEAR_COLUMN + "=" + TABLE_SERVICE + "." + YEAR_COLUMN +
                        " Limit 1)" +
                        "  Where " + MONTHLY + " = 1 ");
                break;
            case 1110:
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + PIONEER_REPORT + "= 0" +
                        " Where " + PIONEER_REPORT + " Is Null ");
                break;
        }
    }

    public boolean updateReturnVisit(long id, long idService, int returnVisit, int bibleStudy) {
        ContentValues values = new ContentValues();

        // The stored service id is always -1, the same marker insertReturnVisit writes for visits
        // tied to a service.
        values.put(SERVICE_ID_COLUMN, -1);
        values.put(RETURN_VISIT, returnVisit);
        values.put(BIBLE_STUDY, bibleStudy);

        return update(TABLE_RETURNVISITS, values, id);
    }

    public long insertInterested(String firstname,
                                 String middleName,
                                 String lastName,
                                 String phoneMobile,
                                 Long idLocation,
                                 Integer dayNext,
                                 Integer monthNext,
                                 Integer yearNext,
                                 String mobileHome,
                                 String phoneWork,
                                 String email,
                                 String thumbnailUri,
                                 EditTextPlace place,
                                 String description) {
        ContentValues values = buildInterestedValues(firstname, middleName, lastName,
                phoneMobile, idLocation, dayNext, monthNext, yearNext, mobileHome, phoneWork, email,
                thumbnailUri, place, description);

        // The interested row belongs to the current publisher, which must be set before this call
        // or a NullPointerException is thrown.
        values.put(PUBLISHER_ID, publisher.getId());

        return insert(TABLE_INTERESTED, values);
    }

    public Cursor queryPublishers(String projection,
                                  String filter,
                                  GroupFilter groupFilter,
                                  int pioneerType,
                                  CalendarDate date) {
        // The clause and its arguments are built from the same inputs, so each placeholder lines
        // up with its argument.
        return queryServiceReport(projection, date, buildFilterClause(
                filter, groupFilter, pioneerType, date, true),
                buildSelectionArgs(filter, groupFilter, pioneerType, date, true));
    }

    public Cursor queryPublishersByIds(String projection,
                                       String filter,
                                       CalendarDate date) {
        // The filter is placed into the SQL text as is and no arguments are bound, so it must
        // already be a comma-separated list of ids.
        StringBuilder where = new StringBuilder(TABLE_PUBLISHERS + "." + ROWID_COLUMN + " IN ").
                append("(").append(filter).append(")");

        return queryServiceReport(projection, date, where, null);
    }

    public Cursor queryPublisherById(long id, CalendarDate date) {
        StringBuilder where = new StringBuilder(TABLE_PUBLISHERS + "." + ROWID_COLUMN + "=?");

        String[] whereArgs = {CommonHelper.longToString(id)};

        Cursor cursor = queryServiceReport(TABLE_PUBLISHERS + "." + ROWID_COLUMN, date, where, whereArgs);

        // The cursor is positioned on the first row when there is one. With no matching publisher
        // moveToFirst leaves it empty, so callers must check the count before reading.
        if (cursor != null)
            cursor.moveToFirst();

        return cursor;
    }

    public long insertReturnVisit(Long idInterested,
                                  Long idService,
                                  boolean isNew,
                                  CalendarDate date,
                                  String hour,
                                  String description,
                                  int returnVisit,
                                  int bibleStudy,
                                  CalendarDate dateNext,
                                  String hourNext,
                                  String descriptionNext,
                                  String message) {
        ContentValues values = buildReturnVisitValues(idInterested,
                date, hour, description, returnVisit, bibleStudy, dateNext,
                hourNext, descriptionNext, message);

        // The owner is the current publisher, which must be non-null here.
        values.put(PUBLISHER_ID, publisher.getId());

        // Only a visit with a nonzero service id is stored with service id -1.
        if (idService != 0)
            values.put(SERVICE_ID_COLUMN, -1);

        values.put(TERRITORY, isNew ? 1 : 0);

        long id = insert(TABLE_RETURNVISITS, values);

        // The interested person is marked only when the visit counts both as a return visit and as
        // a bible study, each equal to 1.
        if (returnVisit == 1 && bibleStudy == 1)
            markInterested(idInterested);

        // The delete runs after the insert and the marking, so the visit row has already been
        // written when the interested record is removed.
        if (idService == 0)
            deleteRecordById(idInterested);

        return id;
    }

    public long insertPublisher(ContentValues values) {
        long id = insert(TABLE_PUBLISHERS, values);

        String firstName = values.getAsString(FIRST_NAME);
        String lastName = values.getAsString(LAST_NAME);

        // These values are unboxed into int, so the map must contain Favorite, IsMonthly, Pioneer
        // and Report15Increments. A missing key throws NullPointerException, and because the
        // insert has already run, the row stays in the table.
        int idFavorite = values.getAsInteger(FAVORITE);
        int idMonthly = values.getAsInteger(MONTHLY);
        int idPioneer = values.getAsInteger(PIONEER);
        int report15Increments = values.getAsInteger(REPORT15INCREMENTS);

        // A shortcut is pinned only for a successful insert (id not -1) of a favorite, non-monthly
        // publisher.
        if (id != -1 && idFavorite == 1 && idMonthly == 0) {
            PublisherInfo publisherInfo = new PublisherInfo(id, CommonHelper.formatTwoStrings(context, firstName, lastName),
                    idMonthly, idPioneer, report15Increments, idFavorite, true, true);

            pinReportShortcut(publisherInfo);
        }

        return id;
    }

    public long insertPublisherByName(String name) {
        ContentValues values = new ContentValues();
        NameParts nameParts = new NameParts(context, name, true);

        values.put(FIRST_NAME, textOrNull(nameParts.firstName));
        values.put(MIDDLE_NAME, textOrNull(nameParts.middleName));
        values.put(LAST_NAME, textOrNull(nameParts.lastName));

        values.put(FAVORITE, 0);
        values.put(PIONEER, 0);
        values.put(SERVANT, 0);
        values.put(ELDER, 0);
        values.put(ANOINTED, 0);
        values.put(DISFELLOWSHIPPED, 0);
        values.put(DEAF, 0);
        values.put(BLIND, 0);
        values.put(DISABLED, 0);
        // A publisher added by name is monthly, not a favorite, and has every status flag cleared.
        // Unlike insertPublisher, no shortcut is pinned.
        values.put(MONTHLY, 1);
        values.put(REPORT15INCREMENTS, 0);

        return insert(TABLE_PUBLISHERS, values);
    }

    public boolean updateService(long id,
                                 CalendarDate date,
                                 int reports,
                                 int videos,
                                 int hours,
                                 int minutes,
                                 int returnVisits,
                                 int bibleStudies,
                                 int hoursLdc,
                                 int minutesLdc,
                                 int reportPA,
                                 int videosPA,
                                 int hoursPA,
                                 int returnVisitsPA,
                                 int bibleStudiesPA,
                                 int pioneerReport,
                                 String comment) {
        ContentValues serviceValues = buildServiceValues(id, date,
                reports, videos, hours, minutes, returnVisits, bibleStudies,
                hoursLdc, minutesLdc, reportPA, videosPA, hoursPA, returnVisitsPA,
                bibleStudiesPA, pioneerReport, comment);

        boolean serviceCreated;

        // Unset ids are updated by their period instead of by row id
        if (isUnset(id)) {
            CalendarDate nextDate = getNextPeriod(id, date);
            serviceCreated = updateWhere(TABLE_SERVICE, serviceValues,
                    serviceClause(nextDate, 1), getDateArgs(nextDate, 1));

            if (serviceCreated) {
                refreshCurrentIrregularCounts();

                return true;
            }
        } else if (update(TABLE_SERVICE, serviceValues, id)) {
            // Return visits are handled before their service id column is reset to 0, so the reset
            // does not clear the link before insertReturnVisits has used it.
            insertReturnVisits(id, date, false);
            resetColumn(TABLE_RETURNVISITS, SERVICE_ID_COLUMN, 0L);

            refreshCurrentIrregularCounts();

            return true;
        }

        return false;
    }

    /**
     * Inner, not static, so an instance needs an enclosing ReportDatabase. total() adds the two
     * fields as stored, without converting units.
     */
    public class CountPair {
        public int hours;
        public int minutes;

        public int total() {
            return hours + minutes;
        }
    }

    /**
     * Holds up to six values per series. Null entries are skipped in the sums. count is set by the
     * caller and is the divisor for both averages.
     */
    public static class ReportTotals {
        public Integer[] firstValues = new Integer[6];
        public Integer[] secondValues = new Integer[6];

        public int count = 0;

        /**
         * Returns null when count is 0 instead of dividing by zero. Example: firstValues 4, null,
         * 2 with count 2 sums to 6 and divides 6 by 2.
         */
        public Integer averageHours() {
            if (count == 0)
                return null;

            return CommonHelper.divideInt(sumHours(), count);
        }

        public Integer averageMinutes() {
            if (count == 0)
                return null;

            // Averages secondValues over count, which is the same divisor as averageHours and does
            // not depend on how many entries are null.
            return CommonHelper.divideInt(secondSum(), count);
        }

        public int sumHours() {
            int sum = 0;

            for (Integer value : firstValues) {
                if (value != null)
                    sum += value;
            }

            return sum;
        }

        public int secondSum() {
            int sum = 0;

            for (Integer value : secondValues) {
                if (value != null)
                    sum += value;
            }

            return sum;
        }
    }
}
