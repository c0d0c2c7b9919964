/*
 * Shows a month's report totals as cards: one combined total card, five category cards and an S10
 * summary card. The day, report type and group id are the query state; saveStateExtras writes them
 * to a bundle, and TotalLoader and restoreState read them back under the same keys. TotalLoader
 * calls ReportDatabase.buildMonthReport through the fragment's shared database. onLoadFinished
 * fills the category cards and hides them all if only one stays visible. It then sums groups into
 * a month row and builds a weighted-average total row for the total card. Card taps go to the host
 * activity, which must implement CardClickListener.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.service.common.ChangeAwareLoader;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.ScrollTabFragment;
import com.service.reports.ReportDatabase.GroupRow;
import com.service.reports.ReportDatabase.MonthReports;
import com.service.reports.ReportDatabase.ReportRow;

public class PublishersTotalFragment extends ScrollTabFragment implements LoaderCallbacks<MonthReports> {

    /**
     * No-op listener used before attach and after detach, so a card tap at those times calls
     * nothing.
     */
    private static CardClickListener DEFAULT_CALLBACK = new CardClickListener() {
	@Override
	public void onCardClick(int id) {}
    };
    private CardClickListener callback = DEFAULT_CALLBACK;
    /**
     * Opened lazily by getCalculator, passed to every TotalLoader, and closed and cleared in
     * onDestroy.
     */
    private ReportDatabase calculator;
    /**
     * reportType, day and groupId together select the month report; changing them only takes
     * effect once reloadData starts a new load.
     */
    private int reportType;
    private long groupId;
    private CalendarDate day;
    private CardReportTotal cardTotal;
    private CardReportTotal cardPublishers;
    private CardReportTotal cardPioneerAux;
    private CardReportTotal cardPioneerReg;
    private CardReportTotal cardPioneerSpe;
    private CardReportTotal cardDeaf;
    private CardReportS10 cardS10;

    /**
     * Each source field is treated as a per-report average and multiplied by reportCount before
     * adding, so the sum is a total over reports. For example, a row with time 10h and 3 reports
     * adds 30h to dest. A null row or a row with null time is skipped. dest.time and dest.ldcTime
     * must already be non-null.
     */
    private void accumulateRow(ReportRow source, ReportRow dest) {
	if (source != null && source.time != null) {
	    dest.time = new TimeSpan(dest.time.toTotalMinutes() + source.time.toTotalMinutes() * source.reportCount);
	    dest.ldcTime = new TimeSpan(dest.ldcTime.toTotalMinutes() + source.ldcTime.toTotalMinutes() * source.reportCount);
	    dest.credit += source.credit * source.reportCount;
	    dest.miles += source.miles * source.reportCount;
	    dest.books += source.books * source.reportCount;
	    dest.tracts += source.tracts * source.reportCount;
	    dest.magazines += source.magazines * source.reportCount;
	    dest.placements += source.placements * source.reportCount;
	    dest.video += source.video * source.reportCount;
	    dest.returnVisits += source.returnVisits * source.reportCount;
	    dest.bibleStudies += source.bibleStudies * source.reportCount;
	    dest.reportCount += source.reportCount;
	}
    }

    /**
     * Unlike accumulateRow, the group fields are added as plain sums with no weighting by report
     * count. A null group or one with null time is skipped. dest.time and dest.otherTime must be
     * non-null.
     */
    private void accumulateGroup(GroupRow source, GroupRow dest) {
	if (source != null && source.time != null) {
	    dest.time = new TimeSpan(dest.time.toTotalMinutes() + source.time.toTotalMinutes());
	    dest.otherTime = new TimeSpan(dest.otherTime.toTotalMinutes() + source.otherTime.toTotalMinutes());
	    dest.books += source.books;
	    dest.tracts += source.tracts;
	    dest.magazines += source.magazines;
	    dest.placements += source.placements;
	    dest.video += source.video;
	    dest.returnVisits += (source.returnVisits);
	    dest.bibleStudies += source.bibleStudies;
	    dest.miles += source.miles;
	    dest.reports += source.reports;
	}
    }

    // Weighted average of the per-category rows
    private ReportRow buildCombinedRow(MonthReports result) {
	// Only the first four rows are combined; fifthRow, shown on the deaf card, is left out.
	// Example: 2 reports averaging 10h and 3 averaging 5h sum to 20h + 15h = 35h over 5 reports,
	// which divides to 7h.
	ReportRow combined = new ReportRow();
	combined.time = new TimeSpan();
	combined.ldcTime = new TimeSpan();
	combined.reportCount = 0;
	combined.title = this.context.getString(R.string.main_total_publishers);
	accumulateRow(result.firstRow, combined);
	accumulateRow(result.secondRow, combined);
	accumulateRow(result.thirdRow, combined);
	accumulateRow(result.fourthRow, combined);
	// With zero reports every field stays zero and periodLabel is left unset, which avoids
	// dividing by zero.
	if (combined.reportCount != 0) {
	    combined.time = new TimeSpan(combined.time.toTotalMinutes() / combined.reportCount);
	    combined.ldcTime = new TimeSpan(combined.ldcTime.toTotalMinutes() / combined.reportCount);
	    combined.credit /= combined.reportCount;
	    combined.miles /= combined.reportCount;
	    combined.books /= combined.reportCount;
	    combined.tracts /= combined.reportCount;
	    combined.magazines /= combined.reportCount;
	    combined.placements /= combined.reportCount;
	    combined.video /= combined.reportCount;
	    combined.returnVisits /= combined.reportCount;
	    combined.bibleStudies /= combined.reportCount;
	    combined.periodLabel = ReportDatabase.describePeriod(context, day, reportType);
	}
	return combined;
    }

    private ReportDatabase getCalculator() {
	// The database is opened once on first use and reused by later loaders until onDestroy closes
	// it.
	if (calculator == null) {
	    calculator = new ReportDatabase(this.context, true);
	    calculator.open();
	}
	return calculator;
    }

    private void setDayAndType(int type, CalendarDate value) {
	reportType = type;
	// Stores a copy, so later changes to the caller's date object do not change the fragment's
	// query.
	day = value.copy();
    }

    private void applyDisplayState() {
	// One settings object is loaded and shared by the six total-style cards; cardS10 does not get
	// it. The cards must already be bound, so this runs after the lookups in onCreateView.
	ReportCardView.ReportSettings settings = ReportCardView.loadSettings(context);
	cardTotal.settings = settings;
	cardPublishers.settings = settings;
	cardPioneerAux.settings = settings;
	cardPioneerReg.settings = settings;
	cardPioneerSpe.settings = settings;
	cardDeaf.settings = settings;
    }

    public void setDate(CalendarDate value) {
	// Keeps the current report type and reloads at once.
	setDayAndType(reportType, value);
	reloadData();
    }

    public void reload() {
	// Settings are reapplied before the reload so the new data is drawn with them.
	applyDisplayState();
	reloadData();
    }

    @Override
    public void onLoadFinished(Loader<MonthReports> loader, MonthReports data) {
	// Only loader id 0 is handled; results from any other id are ignored.
	if (loader.getId() == 0) {
	    cardPublishers.setReportData(data.groupOne, data.firstRow);
	    cardPioneerAux.setReportData(data.groupTwo, data.secondRow);
	    cardPioneerReg.setReportData(data.groupThree, data.thirdRow);
	    cardPioneerSpe.setReportData(data.groupFour, data.fourthRow);
	    cardDeaf.setReportData(data.groupFive, data.fifthRow);
	    cardS10.setSummary(data.s10);
	
	    // Counts how many category cards are still visible after setReportData.
	    int visibilityCount = 0;
	    if (cardPublishers.getVisibility() == View.VISIBLE)
		visibilityCount++;
	    if (cardPioneerAux.getVisibility() == View.VISIBLE)
		visibilityCount++;
	    if (cardPioneerReg.getVisibility() == View.VISIBLE)
		visibilityCount++;
	    if (cardPioneerSpe.getVisibility() == View.VISIBLE)
		visibilityCount++;
	    if (cardDeaf.getVisibility() == View.VISIBLE)
		visibilityCount++;

	    // A single category would only repeat the total card
	    if (visibilityCount == 1) {
		cardPublishers.setVisibility(View.GONE);
		cardPioneerAux.setVisibility(View.GONE);
		cardPioneerReg.setVisibility(View.GONE);
		cardPioneerSpe.setVisibility(View.GONE);
		cardDeaf.setVisibility(View.GONE);
	    }
	    
	    // A fresh month row is built on each load from the fragment's day and type. Only groups
	    // one to three are summed, so groups four and five do not count toward it.
	    data.monthRow = new GroupRow();
	    data.monthRow.date = day;
	    data.monthRow.reportType = reportType;
	    data.monthRow.time = new TimeSpan();
	    data.monthRow.otherTime = new TimeSpan();
	    data.monthRow.reports = 0;
	    data.monthRow.title = day.getMonthYearLabel(context);
	    data.monthRow.active = true;
	    accumulateGroup(data.groupOne, data.monthRow);
	    accumulateGroup(data.groupTwo, data.monthRow);
	    accumulateGroup(data.groupThree, data.monthRow);
	    // totalRow must be set before setReport, which receives the whole data object.
	    data.totalRow = buildCombinedRow(data);
	    cardTotal.setReport(data, groupId);
	}
    }

    @Override
    public void onLoaderReset(Loader<MonthReports> loader) {
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// Fails fast, because every card tap is sent to the activity as a CardClickListener.
	if (!(activity instanceof CardClickListener)) {
	    throw new IllegalStateException("Activity must implement fragment's callbacks.");
	}
	callback = (CardClickListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Registers this fragment as the receiver of loader creation and result callbacks.
	loaderCallbacks = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View rootView = inflater.inflate(R.layout.fragment_publishers_total, container, false);
	bindScrollView(rootView, R.id.scrollView);
	cardTotal = (CardReportTotal) rootView.findViewById(R.id.ReportTotal);
	cardPublishers = (CardReportTotal) rootView.findViewById(R.id.ReportPublishers);
	cardPioneerAux = (CardReportTotal) rootView.findViewById(R.id.ReportPioneerAux);
	cardPioneerReg = (CardReportTotal) rootView.findViewById(R.id.ReportPioneerReg);
	cardPioneerSpe = (CardReportTotal) rootView.findViewById(R.id.ReportPioneerSpe);
	cardDeaf = (CardReportTotal) rootView.findViewById(R.id.ReportDeaf);
	cardS10 = (CardReportS10) rootView.findViewById(R.id.ReportS10);
	applyDisplayState();
	cardTotal.setButtonVisible(true);
	cardTotal.setOnClickCardListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCardClick(CardClickListener.CARD_FRAGMENT_TOTAL);	    	
	    }
	});
	cardPublishers.setOnClickCardListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCardClick(CardClickListener.CARD_FRAGMENT_PUBLISHERS);	    	
	    }
	});
	cardPioneerAux.setOnClickCardListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCardClick(CardClickListener.CARD_FRAGMENT_PIONEERAUX);	    	
	    }
	});
	cardPioneerReg.setOnClickCardListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCardClick(CardClickListener.CARD_FRAGMENT_PIONEERREG);	    	
	    }
	});
	cardPioneerSpe.setOnClickCardListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCardClick(CardClickListener.CARD_FRAGMENT_PIONEERSPE);	    	
	    }
	});
	cardDeaf.setOnClickCardListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCardClick(CardClickListener.CARD_FRAGMENT_DEAF);	    	
	    }
	});
	// Starts loading with the current state as soon as the views exist, so day must already be set
	// by setup or restoreState.
	initLoader(createSaveState());
	return rootView;
    }

    @Override
    public void onDestroy() {
	if (calculator != null) {
	    // Clearing the field makes a later getCalculator open a new database instead of reusing
	    // the closed one.
	    calculator.close();
	    calculator = null;
	}
	super.onDestroy();
    }

    @Override
    public void onDetach() {
	super.onDetach();
	callback = DEFAULT_CALLBACK;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
	// Day and type are restored only when their keys are present. groupId comes from
	// Bundle.getLong, which gives 0 when "idGroup" is missing.
	if (savedInstanceState.containsKey("Day"))
	    day = new CalendarDate(savedInstanceState);
	if (savedInstanceState.containsKey(ReportHelper.optionKey))
	    reportType = savedInstanceState.getInt(ReportHelper.optionKey);
	groupId = savedInstanceState.getLong("idGroup");
    }

    @Override
    public Loader<MonthReports> onCreateLoader(int id, Bundle args) {
	// Every loader gets the same database instance that onDestroy closes.
	return new TotalLoader(context, getCalculator(), args);
    }

    /**
     * Reads its parameters once, when constructed. The first result is cached, so later
     * loadInBackground calls return that same object without running the query again. New
     * parameters therefore need a new loader.
     */
    static public final class TotalLoader extends ChangeAwareLoader<MonthReports> {

	private MonthReports result;
	private ReportDatabase calculator;
	private CalendarDate day;
	private int reportType;
	private long groupId;

	public TotalLoader(Context context, ReportDatabase calculator, Bundle params) {
	    super(context);
	    this.calculator = calculator;
	    this.result = null;
	    this.day = new CalendarDate(params);
	    this.reportType = params.getInt(ReportHelper.optionKey);
	    this.groupId = params.getLong("idGroup");
	}

	@Override
	public MonthReports loadInBackground() {
	    if (result == null)
		result = calculator.buildMonthReport(day, reportType, groupId);
	    return result;
	}

    };

    @Override
    public void saveStateExtras(Bundle args) {
	// day must be non-null here, or saveToBundle throws.
	day.saveToBundle(args);
	args.putInt(ReportHelper.optionKey, reportType);
	args.putLong("idGroup", groupId);
    }

    public void reloadData() {
	// Passes the current day, type and group to a fresh load through the saved-state bundle.
	startLoader(createSaveState());
    };

    /**
     * Codes passed to onCardClick to tell the host which card was tapped.
     */
    public static interface CardClickListener {
	public static final int CARD_FRAGMENT_TOTAL = 10;
	public static final int CARD_FRAGMENT_PUBLISHERS = 13;
	public static final int CARD_FRAGMENT_PIONEERAUX = 14;
	public static final int CARD_FRAGMENT_PIONEERREG = 15;
	public static final int CARD_FRAGMENT_PIONEERSPE = 16;
	public static final int CARD_FRAGMENT_DEAF = 23;

	public void onCardClick(int id);
    };

    public void update(long newGroupId, CalendarDate newSelectedDay, int newReportType) {
	// Days are compared with isSameDay, so a new date object for the same day does not trigger a
	// reload.
	if (reportType != newReportType || !day.isSameDay(newSelectedDay) || groupId != newGroupId) {
	    setDayAndType(newReportType, newSelectedDay);
	    groupId = newGroupId;
	    reloadData();
	}
    }

    public void setup(long newGroupId, CalendarDate newSelectedDay, int newReportType) {
	// Stores the state without loading. It is meant to run before the view is created, whose
	// onCreateView starts the first load.
	setDayAndType(newReportType, newSelectedDay);
	groupId = newGroupId;
    }

    public void clearAdjustments() {
	// The null check lets this be called before the view is created.
	if (cardTotal != null)
	    cardTotal.applySelection();
    }

    public void setHasData(boolean hasAdjustments) {
	cardTotal.setHasAdjustments(hasAdjustments);
    }
}
