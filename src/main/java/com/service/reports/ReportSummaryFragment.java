/*
 * Shows a month report summary as four cards (publisher totals, goal, average and bar graph), all
 * filled from one ChartData result that is loaded off the main thread. The hosting activity must
 * implement ReportSummaryListener. Card clicks are forwarded to it, and after detach an empty
 * listener absorbs them. The selection (publisher info, day and option index) is written to a
 * bundle by saveStateExtras and read back by restoreState and by ReportSummaryLoader under the
 * same keys. onLoadFinished binds every card and, when a dialog was requested, fires the publisher
 * card's send action once.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import com.service.common.ChangeAwareLoader;
import com.service.common.CommonHelper.ViewBinder;
import com.service.common.ScrollTabFragment;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.DisplayRequest;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.mpandroidchart.ChartCard;
import com.service.reports.ReportDatabase.ChartData;
import com.service.reports.ReportCardView.ReportSettings;
import com.service.reports.ReportHelper.PublisherInfo;

public class ReportSummaryFragment
	extends ScrollTabFragment
	implements androidx.loader.app.LoaderManager.LoaderCallbacks<ChartData>
{
	public static interface ReportSummaryListener {
		public void onDataClicked(DisplayRequest value);
		public void onChanged();
		public void onNotesClicked(CalendarDate day, int option);
		public void onCardClicked();
	}

	/**
	 * No-op listener used before attach and after detach, so card callbacks never need a null
	 * check.
	 */
	private static ReportSummaryListener EMPTY_LISTENER = new ReportSummaryListener() {
		@Override public void onDataClicked(DisplayRequest value) { }
		@Override public void onChanged() { }
		@Override public void onNotesClicked(CalendarDate day, int option) { }
		@Override public void onCardClicked() { }
	};

	/**
	 * Loads the month report for one day and option index. Each loader instance queries the
	 * database at most once, because later loadInBackground calls return the cached result.
	 */
	public static final class ReportSummaryLoader
		extends ChangeAwareLoader<ChartData>
	{
		private Context context;
		private PublisherInfo params;
		private ChartData result;
		private CalendarDate selectedDate;
		private int selectedIndex;

		public ReportSummaryLoader(Context context, PublisherInfo params, Bundle args) {
			super(context);

			this.context = context;
			this.params = params;
			this.result = null;
			// Day and option come from the bundle built by the fragment, under the keys that
			// saveStateExtras writes.
			this.selectedDate = new CalendarDate(args);
			this.selectedIndex = args.getInt(ReportHelper.optionKey);
		}

		@Override public ChartData loadInBackground() {
			// A non-null result skips the query, so a new selection needs a new loader rather than
			// a second run of this one.
			if (this.result == null) {
				ReportDatabase db = new ReportDatabase(this.context, true, this.params);
				try {
					db.open();
					this.result = db.loadMonthReport(this.selectedDate, this.selectedIndex);
				} finally {
					db.close();
				}
			}
			return this.result;
		}
	}

	private PublisherInfo reportParams;
	private CalendarDate selectedDate;
	private int selectedIndex;
	private CardReportPublisher publisherCard;
	private CardGoal goalCard;
	private CardAverage averageCard;
	private CardReportGraph graphCard;
	/**
	 * Set by setSelectionAndRefresh and setReportArgsWithDialog, and consumed by the next
	 * onLoadFinished for loader 0.
	 */
	private boolean pendingRefresh = false;
	private ReportSummaryListener listener = EMPTY_LISTENER;

	private void setSelection(CalendarDate day, int option) {
		// The copy keeps later changes to the caller's CalendarDate from altering the stored
		// selection.
		this.selectedDate = day.copy();
		this.selectedIndex = option;
	}

	private void updateCardsData() {
		// The same settings object is handed to both the publisher and average cards, so both
		// reflect one read of the saved settings.
		ReportSettings fileSettings = ReportCardView.loadSettings(this.context);
		publisherCard.settings = fileSettings;
		averageCard.stats = fileSettings;
	}

	public void refreshCards() {
		// Without a context the whole call is skipped, including the reload.
		if (this.context != null) {
			updateCardsData();
			startLoader(createSaveState());
		}
	}

	public void changeSelection(CalendarDate day, int option) {
		// Reloads only when the option or the calendar day actually differs. The same day with the
		// same option does nothing.
		if (this.selectedIndex != option || !this.selectedDate.isSameDay(day)) {
			setSelection(day, option);
			startLoader(createSaveState());
		}
	}

	public void scrollToTop() {
		((ScrollView) getView()).smoothScrollTo(0, 0);
	}

	public void setSelectionAndRefresh(CalendarDate day, int option, boolean showDialog) {
		setSelection(day, option);
		// With showDialog the dialog opens after the next result from the reload.
		this.pendingRefresh = showDialog;
		refreshCards();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails during attach, so a host that does not implement the callbacks is caught before
		// any card is clicked.
		if (!(activity instanceof ReportSummaryListener)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
    	listener = (ReportSummaryListener) activity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment as the loader callbacks that initLoader and startLoader use.
		loaderCallbacks = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_total, container, false);

		publisherCard = (CardReportPublisher) view.findViewById(R.id.ReportTotal);
		goalCard = (CardGoal) view.findViewById(R.id.ReportGoal);
		averageCard = (CardAverage) view.findViewById(R.id.ReportAvg);
		graphCard = (CardReportGraph) view.findViewById(R.id.ReportGraph);

		// Settings are applied before the first load, so the cards already hold them when
		// onLoadFinished binds data.
		updateCardsData();

		publisherCard.setOnChangedListener(new ViewBinder() {
			@Override public void bindView(View view) {
				listener.onChanged();
			}
		});
		publisherCard.setOnClickNotesListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Uses the date and report type of the item currently bound to the card, so it
				// reflects the last loaded data.
				listener.onNotesClicked(
						publisherCard.item.date
						, publisherCard.item.reportType
					);
			}
		});
		publisherCard.setOnClickCardListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				listener.onCardClicked();
			}
		});
		graphCard.setOnClickDataListener(new ChartCard.OnChartDataClickListener() {
			@Override public void onDataClick(View view, DisplayRequest month, final int chart) {
				listener.onDataClicked(month);
			}
		});
		// initLoader runs only after every card view has been looked up, because onLoadFinished
		// dereferences all four.
		initLoader(createSaveState());

		return view;
	}

	@Override public void onDetach() {
		super.onDetach();
		listener = EMPTY_LISTENER;
	}

	@Override public void restoreState(Bundle state) {
		this.reportParams = new PublisherInfo(state);
		this.selectedDate = new CalendarDate(state);
		this.selectedIndex = state.getInt(ReportHelper.optionKey);
	}

	@Override public androidx.loader.content.Loader<ChartData> onCreateLoader(int id, Bundle args) {
		// reportParams is taken from the fragment when the loader is created, not from args.
		return new ReportSummaryLoader(context, reportParams, args);
	}

	@Override public void saveStateExtras(Bundle outState) {
		this.reportParams.saveToBundle(outState);
		this.selectedDate.saveToBundle(outState);
		outState.putInt(ReportHelper.optionKey, this.selectedIndex);
	}

	@Override public void onLoaderReset(androidx.loader.content.Loader<ChartData> loader) {
	}

	public void resumePublisherCard() {
		if (this.publisherCard != null) {
			this.publisherCard.onResumeCard();
		}
	}

	public void pausePublisherCard() {
		if (this.publisherCard != null) {
			this.publisherCard.onPauseCard();
		}
	}

	public void setPublisherChartTime(int publisherChartTime, boolean animate) {
		if (this.publisherCard != null) {
			this.publisherCard.setChartTime(publisherChartTime, animate);
		}
	}

	/**
	 * Stores the new arguments without reloading. A later refreshCards call or view creation
	 * starts the load.
	 */
	public void setReportArgs(PublisherInfo args, CalendarDate day, int option) {
		this.reportParams = args;
		setSelection(day, option);
	}

	public void setReportArgsWithDialog(PublisherInfo args, CalendarDate day, int option, boolean showDialog) {
		setReportArgs(args, day, option);
		// The dialog flag waits for the next load and does not start one.
		this.pendingRefresh = showDialog;
	}

	public void setPublisher(PublisherInfo args) {
		this.reportParams = args;
		// Updates the card at once if the view exists. The stored parameters are also used by the
		// next loader.
		if (this.publisherCard != null) {
			this.publisherCard.setPublisherChanged(args);
		}
	}

	@Override public void onLoadFinished(androidx.loader.content.Loader<ChartData> loader, ChartData data) {
		// Results from any loader id other than 0 are ignored.
		if (loader.getId() == 0) {
			// The fragment's current publisher info replaces the one on the loaded data before any
			// card sees it.
			data.publisher = this.reportParams;
			this.publisherCard.bindData(data);
			this.goalCard.bind(data);
			this.averageCard.bind(
					data,
					ReportHelper.getOtherUserLabelFor(
						this.reportParams
						, this.context
					)
				);
			this.graphCard.renderBars(data);
			// The send action runs at most once per request, because the flag is cleared right
			// after it fires.
			if (pendingRefresh) {
				this.publisherCard.onSendClicked();
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Sharing is delegated to the publisher card, which must already exist, so this is only valid
	 * after onCreateView.
	 */
	public void shareReport(PublisherInfo args, ShareAction action, String actionLabel) {
		this.publisherCard.shareAction();
	}

	public void exportReport() {
		this.publisherCard.exportPdf();
	}
}
