package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.errors.ErrorHandler;
import com.service.common.ServiceDate;
import com.service.common.Utils;
import com.service.common.db.BaseDatabase;
import com.service.common.db.Filters;
import com.service.reports.model.Publisher;
import com.service.reports.model.PublisherPeriod;

import java.util.ArrayList;
import java.util.List;

public class ReportsDatabase extends BaseDatabase {
    public static String SUFFIX_PA = "PA";
    public static String SUFFIX_PR = "PR";
    private Publisher currentPublisher;

    /**
     * Holds six slots per series; count is set by the caller and used only as the divisor.
     */
    public static class WeeklyTotals {
        public Integer[] firstValues = new Integer[6];
        public Integer[] secondValues = new Integer[6];
        public int count = 0;

        /**
         * Returns null when count is 0 instead of dividing. The divisor is count, not the number
         * of non-null slots. For example, first values {4, null, 8} with count 3 divide a total of
         * 12 by 3.
         */
        public Integer getFirstAverage() {
            int divisor = count;
            if (divisor == 0) {
                return null;
            }
            return Utils.divide(getFirstTotal(), divisor);
        }

        public Integer getSecondAverage() {
            int divisor = count;
            if (divisor == 0) {
                return null;
            }
            return Utils.divide(getSecondTotal(), divisor);
        }

        /**
         * Null slots are skipped, so the total of an empty array is 0.
         */
        public int getFirstTotal() {
            Integer[] values = firstValues;
            int total = 0;
            for (Integer value : values) {
                if (value != null) {
                    total += value.intValue();
                }
            }
            return total;
        }

        public int getSecondTotal() {
            Integer[] values = secondValues;
            int total = 0;
            for (Integer value : values) {
                if (value != null) {
                    total += value.intValue();
                }
            }
            return total;
        }
    }

    /**
     * One failing statement skips every later statement, and the SQLException is only printed, not
     * rethrown.
     */
    private void createTables(SQLiteDatabase database) {
        try {
            database.execSQL("create table publishers_groups(_id integer primary key autoincrement, Name text not null collate nocase)");
            database.execSQL("create table publishers(_id integer primary key autoincrement, FirstName text not null collate nocase,MiddleName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Pioneer integer null,Servant integer null,Elder integer null,Irregular integer not null DEFAULT 0,Favorite integer null,DayBirth int null,MonthBirth int null,YearBirth int null,SexMF int null,Deaf integer null,Blind integer null,DayBapt int null,MonthBapt int null,YearBapt int null,TurnedOffNotif int null,Anointed integer null,disfellowshipped integer null,DayLast int null,MonthLast int null,YearLast int null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, IsMonthly integer null, Report15Increments integer null, Notes text null, Numero int null, FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ");
            database.execSQL("create table service(_id integer primary key autoincrement, idPublisher integer not null, idGroup integer null, Day int not null,Month int not null,Year int not null,Hours integer not null, Minutes integer not null, IsRounding integer null, HoursLDC integer null, MinutesLDC integer null, Miles integer null, Magazines integer null, Brochures integer null, Books integer null, ReturnVisits integer null, ReturnVisitsNames text null, BibleStudies integer null, BibleStudiesNames text null, Placements integer null, Video integer null, IsMonthly integer null, IsNew int null,Notes text not null, PioneerReport int null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ");
            database.execSQL("create table interested_groups (_id integer primary key autoincrement, Name text not null collate nocase,Disabled integer null)");
            database.execSQL("create table interested(_id integer primary key autoincrement, idPublisher integer not null, FirstName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Student integer not null,Favorite integer null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, LastReturnVisit integer null,Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES interested_groups(_id) ON DELETE SET NULL );");
            database.execSQL("create table returnvisits(_id integer primary key autoincrement, idPublisher integer not null, idInterested integer not null, idService integer null, IsNew int null,Day int not null,Month int not null,Year int not null,Hour text null,Description text null collate nocase,BibleStudy integer not null,ReturnVisit integer not null,DayNext int null,MonthNext int null,YearNext int null,HourNext text null,DescriptionNext text null collate nocase,TurnedOffNotif int null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idInterested) REFERENCES interested(_id) ON DELETE CASCADE) ");
            database.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, IncludeLDC integer null, Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
            database.execSQL("create table notes (idPublisher integer not null, Year integer not null, Month integer not null, Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
            database.execSQL("create table attendance(_id integer primary key autoincrement, idGroup int not null,Day int not null,Month int not null,Year int not null,Meeting int not null, Attendance int not null, Attendance2 int null, Notes text null, UNIQUE (Year, Month, Day, idGroup)); ");
            database.execSQL("create table months_locked (Year integer not null, Month integer not null, PRIMARY KEY (Year, Month)); ");
            database.execSQL("create table adjustments (Year integer not null, Month integer not null, HasData integer not null,ReportCount integer null, Placements integer null, Video integer null, Hours integer null, Minutes integer null, ReturnVisits integer null, BibleStudies integer null, ReportCountPA integer null, PlacementsPA integer null, VideoPA integer null, HoursPA integer null, ReturnVisitsPA integer null, BibleStudiesPA integer null, ReportCountPR integer null, PlacementsPR integer null, VideoPR integer null, HoursPR integer null, ReturnVisitsPR integer null, BibleStudiesPR integer null, Notes text null, PRIMARY KEY (Year, Month)); ");
            // Default publisher with id 0 and a few sample interested persons
            database.execSQL("INSERT INTO publishers (_id,FirstName,Favorite,IsMonthly,disfellowshipped,Pioneer,Disabled) VALUES (0, ?, 1, 0, 0, 0, 0)",
                    new Object[]{context.getString(2131624695)});
            Publisher publisher = new Publisher(0L, context.getString(2131624695), 0, 0, 0, 1, true,
                    false);
            setPublisher(publisher);
            storePublisher(publisher);
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(2131624541)});
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(2131624542)});
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(2131624540)});
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 0, 0)",
                    new Object[]{context.getString(2131624543)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A selected value of 0 is read as no matching service row.
     */
    private boolean existsService(ServiceDate.Period period, long publisherId) {
        return selectLong("service", "_id", getPeriodWhere(period, 1), getPeriodPublisherArgs(period, 1, publisherId)) != 0L;
    }

    /**
     * Requires currentPublisher to be set.
     */
    private String[] getCurrentPublisherMonthArgs(int year, int month) {
        return getPublisherMonthArgs(year, month, currentPublisher.getId());
    }

    // Ids at or below -100 are reserved
    public static boolean isReservedId(long id) {
        return id <= -100L;
    }

    /**
     * The order of the arguments is publisher id, year, month. It must match the order of the
     * placeholders in any where clause they are used with.
     */
    private String[] getPublisherMonthArgs(int year, int month, long publisherId) {
        return new String[]{Utils.longToString(publisherId), String.valueOf(year), String.valueOf(month)};
    }

    /**
     * A null cursor, or one not yet moved to a row, gives false. A stored Pioneer of 0 still
     * counts, since only null is tested.
     */
    private boolean hasPioneer(Cursor cursor) {
        if (cursor != null && !cursor.isBeforeFirst()) {
            return !cursor.isNull(cursor.getColumnIndex("Pioneer"));
        }
        return false;
    }

    /**
     * The suffixes build column names such as "HoursPA" and "HoursPR". SUFFIX_PA and SUFFIX_PR are
     * assignable, so changing them breaks the match with the adjustments table. Minutes has no
     * suffixed form.
     */
    private static BaseDatabase.SelectBuilder getAdjustmentsSelect() {
        BaseDatabase.SelectBuilder select = new BaseDatabase.SelectBuilder("adjustments");
        select.addColumn("Year");
        select.addColumn("Month");
        select.addColumn("ReportCount");
        select.addColumn("Placements");
        select.addColumn("Video");
        select.addColumn("Hours");
        select.addColumn("Minutes");
        select.addColumn("ReturnVisits");
        select.addColumn("BibleStudies");
        select.addColumn("ReportCount".concat(SUFFIX_PA));
        select.addColumn("Placements".concat(SUFFIX_PA));
        select.addColumn("Video".concat(SUFFIX_PA));
        select.addColumn("Hours".concat(SUFFIX_PA));
        select.addColumn("ReturnVisits".concat(SUFFIX_PA));
        select.addColumn("BibleStudies".concat(SUFFIX_PA));
        select.addColumn("ReportCount".concat(SUFFIX_PR));
        select.addColumn("Placements".concat(SUFFIX_PR));
        select.addColumn("Video".concat(SUFFIX_PR));
        select.addColumn("Hours".concat(SUFFIX_PR));
        select.addColumn("ReturnVisits".concat(SUFFIX_PR));
        select.addColumn("BibleStudies".concat(SUFFIX_PR));
        select.addColumn("Notes");
        return select;
    }

    // Copies the data of the old tables into the current schema and drops the old tables
    private void migrateOldTables(SQLiteDatabase database) {
        try {
            // Months are stored zero-based: the day-of-month text from strftime has 1 subtracted,
            // so a March date ('03') is stored as Month 2. The source column holds Unix seconds,
            // read in local time.
            database.execSQL("INSERT INTO service(_id,idPublisher,Day,Month,Year,Hours,Minutes,HoursLDC,MinutesLDC,IsRounding,"
                    + "Miles,Books,Brochures,Magazines,Placements,Video,ReturnVisits,BibleStudies,BibleStudiesNames,Notes)"
                    + " Select _id,0,"
                    + "strftime('%d',data, 'unixepoch', 'localtime'),"
                    + "strftime('%m',data, 'unixepoch', 'localtime')-1,"
                    + "strftime('%Y',data, 'unixepoch', 'localtime'),"
                    + "Case When IFNULL(IsRBC, 0)=0 Then NumHoras Else 0 End, "
                    + "Case When IFNULL(IsRBC, 0)=0 Then NumMinutos Else 0 End, "
                    + "Case When IFNULL(IsRBC, 0)=1 Then NumHoras Else 0 End, "
                    + "Case When IFNULL(IsRBC, 0)=1 Then NumMinutos Else 0 End, "
                    + "IFNULL(IsRounding, 0), miles, livros, "
                    + "IFNULL(brochuras, 0) + IFNULL(tratados, 0), revistas, Placements, "
                    + "Video, revisitas, estudos, estudosNomes, "
                    + "observacoes  FROM relatorios ");
            // Copied ids are shifted by 10, and every copied row belongs to publisher 0. Activo 1
            // gives Favorite 1 and Disabled 0, Activo 0 gives Favorite 0 and Disabled 1, and any
            // other value gives both 1.
            database.execSQL("INSERT INTO interested(_id,idPublisher,FirstName,Student,Favorite,Disabled)"
                    + " Select _id+10,0,Nome, 1, "
                    + "Case Activo When 0 Then 0 Else 1 END, Case Activo When 1 Then 0 Else 1 END "
                    + " FROM estudantes");
            // The join reuses the _id+10 shift from the interested copy, so the two offsets must
            // stay equal or return visits point at the wrong person.
            database.execSQL("INSERT INTO returnvisits(idPublisher,idInterested,idService,Day,Month,Year,BibleStudy,ReturnVisit)"
                    + " Select 0,estudantes._id+10,relatorios._id,"
                    + "strftime('%d',data, 'unixepoch', 'localtime'),"
                    + "strftime('%m',data, 'unixepoch', 'localtime')-1,"
                    + "strftime('%Y',data, 'unixepoch', 'localtime'),1, 1  "
                    + " FROM relatorios    INNER JOIN estudantes "
                    + " On relatorios.estudosIds like '% ' || estudantes._id|| ' %'"
                    + " Or relatorios.estudosIds like '%,' || estudantes._id|| ',%'"
                    + " Or relatorios.estudosIds like '%,' || estudantes._id"
                    + " Or relatorios.estudosIds like estudantes._id|| ',%'"
                    + " Or relatorios.estudosIds = '' || estudantes._id");
            // For rows with NumMonth -1 and Tipo 2, Hours is forced to 840. All other rows keep
            // NumHoras, and the month -1 value is copied unchanged.
            database.execSQL("INSERT INTO goals(idPublisher,Year,Month,Hours,Pioneer,Sunday,Monday,Tuesday,Wednesday,"
                    + "Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,"
                    + "FridayHours,SaturdayHours) Select  0,NumYear,NumMonth,"
                    + "Case When NumMonth=-1 And Tipo=2 Then 840 Else NumHoras End,Tipo,"
                    + "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,"
                    + "TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours FROM Objectivos ");
            // The drops come last, so a failing copy throws before any old table is removed. Any
            // exception skips the remaining statements and is only logged.
            database.execSQL("drop table relatorios ");
            database.execSQL("drop table estudantes ");
            database.execSQL("drop table Objectivos ");
            database.execSQL("drop table configuracoes ");
        } catch (Exception e) {
            ErrorHandler.logException(e);
        }
    }

    private BaseDatabase.SelectBuilder getAttendanceSelect() {
        BaseDatabase.SelectBuilder select = new BaseDatabase.SelectBuilder("attendance");
        select.addColumn("_id");
        select.addColumn("idGroup");
        select.addColumn("Day");
        select.addColumn("Month");
        select.addColumn("Year");
        select.addColumn("Meeting");
        select.addColumn("Attendance");
        select.addColumn("Attendance2");
        select.addColumn("Notes");
        return select;
    }

    /**
     * Updates the existing goal first and inserts only when no row was changed. The insert reuses
     * values, so Pioneer is kept, and Hours is set to 0 because that column is not null.
     */
    private boolean setGoalPioneer(int year, int month, int pioneer, long publisherId) {
        ContentValues values = new ContentValues();
        values.put("Pioneer", Integer.valueOf(pioneer));
        if (updateRows("goals", values, getGoalsWhere(), getPublisherMonthArgs(year, month, publisherId))) {
            return true;
        }
        // No goal for this month yet: create one
        putPublisherMonth(values, year, month, publisherId);
        values.put("Hours", Integer.valueOf(0));
        values.put("Notes", "");
        return insertRow("goals", values) != -1L;
    }

    private BaseDatabase.SelectBuilder getGoalsSelect() {
        BaseDatabase.SelectBuilder select = new BaseDatabase.SelectBuilder("goals");
        select.addColumn("Year");
        select.addColumn("Month");
        select.addColumn("Hours");
        select.addColumn("Pioneer");
        select.addColumn("Sunday");
        select.addColumn("Monday");
        select.addColumn("Tuesday");
        select.addColumn("Wednesday");
        select.addColumn("Thursday");
        select.addColumn("Friday");
        select.addColumn("Saturday");
        select.addColumn("SundayHours");
        select.addColumn("MondayHours");
        select.addColumn("TuesdayHours");
        select.addColumn("WednesdayHours");
        select.addColumn("ThursdayHours");
        select.addColumn("FridayHours");
        select.addColumn("SaturdayHours");
        select.addColumn("Notes");
        return select;
    }

    private BaseDatabase.SelectBuilder getInterestedSelect() {
        BaseDatabase.SelectBuilder select = new BaseDatabase.SelectBuilder("interested");
        select.addColumn("_id");
        select.addExpression(null, getInterestedFullNameExpression(), "FullName");
        select.addColumn("FirstName");
        select.addColumn("LastName");
        select.addColumn("PhoneMobile");
        select.addColumn("PhoneHome");
        select.addColumn("PhoneWork");
        select.addColumn("Email");
        select.addAddressColumns();
        select.addColumn("idGroup");
        select.addColumn("Student");
        select.addColumn("Favorite");
        select.addColumn("Disabled");
        select.addColumn("IdContact");
        select.addColumn("thumbnailUri");
        select.addColumn("LastReturnVisit");
        select.addColumn("Notes");
        return select;
    }

    /**
     * A group id of 0 adds no argument. The where clause must add its group placeholder under the
     * same condition, after the period arguments.
     */
    private String[] getServiceArgs(Filters.GroupFilter filter, ServiceDate.Period period, int type) {
        String[] args = getPeriodArgs(period, type);
        return filter.getGroupId() != 0 ? BaseDatabase.appendArg(args, String.valueOf(filter.getGroupId())) : args;
    }

    /**
     * A null lastNameFirst selects both name orders, as FullName and FullName3. When minimal is
     * true, only id, name, pioneer and contact-photo columns are selected.
     */
    private static BaseDatabase.SelectBuilder getPublishersSelect(Context context, Boolean lastNameFirst, boolean minimal) {
        BaseDatabase.SelectBuilder select = new BaseDatabase.SelectBuilder("publishers");
        select.addColumn("_id");
        if (lastNameFirst == null) {
            select.addExpression(null, getPublisherFullNameExpression(context, false), "FullName");
            select.addExpression(null, getPublisherFullNameExpression(context, true), "FullName3");
        } else {
            select.addExpression(null, getPublisherFullNameExpression(context, lastNameFirst), "FullName");
        }
        select.addColumn("IsMonthly");
        select.addColumn("Pioneer");
        select.addColumn("Report15Increments");
        select.addColumn("IdContact");
        select.addColumn("thumbnailUri");
        if (!minimal) {
            select.addColumn("FirstName");
            select.addColumn("MiddleName");
            select.addColumn("LastName");
            select.addColumn("PhoneMobile");
            select.addColumn("PhoneHome");
            select.addColumn("PhoneWork");
            select.addColumn("Email");
            select.addAddressColumns();
            select.addColumn("Favorite");
            select.addColumn("idGroup");
            select.addColumn("Servant");
            select.addColumn("Elder");
            select.addColumn("Anointed");
            select.addColumn("disfellowshipped");
            select.addColumn("SexMF");
            select.addColumn("Deaf");
            select.addColumn("Blind");
            select.addColumn("Numero");
            select.addDateColumns("Bapt");
            select.addDateColumns("Birth");
            select.addDateColumns("Last");
            select.addColumn("Irregular");
            select.addColumn("Disabled");
            select.addColumn("Notes");
        }
        return select;
    }

    private boolean hasMonthValueForCurrentPublisher(int year, int month, String column) {
        return hasMonthValue(year, month, column, currentPublisher.getId());
    }

    /**
     * Arguments are ordered "1" (for type 1 only), then the flag, then whatever buildArgs adds for
     * the search. This must match the order of the placeholders.
     */
    private String[] getFilterArgs(String search, Utils.FilterMode filterMode, int type, Boolean flag) {
        List<String> list = new ArrayList<>();
        if (type == 1) {
            list.add("1");
        }
        if (flag != null) {
            list.add(Utils.booleanToString(flag));
        }
        return buildArgs(search, filterMode, list.toArray(new String[0]));
    }

    /**
     * The current month uses the in-memory publisher's type, later months are never counted, and
     * earlier months read the stored pioneer type for that period. Only type 2 returns true.
     */
    private boolean isRegularPioneer(int month) {
        int currentMonth = ServiceDate.today().getMonthIndex();
        if (month == currentMonth) {
            return currentPublisher.getPioneerType() == 2;
        }
        if (month > currentMonth) {
            return false;
        }
        ServiceDate.Period period = getPeriod(month);
        return getPioneerType(new PublisherPeriod(period, 1)) == 2;
    }
}
