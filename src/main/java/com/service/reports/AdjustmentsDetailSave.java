/*
 * Edits one month's adjustment counters and notes, then saves or deletes them through
 * ReportDatabase. There are three groups of counters: base keys, keys ending in PA_SUFFIX and keys
 * ending in PR_SUFFIX. savedValues is the baseline: it is loaded from the database on a fresh
 * start, raised by counts passed in the intent, and kept across recreation, and
 * hasUnsavedChanges() compares every field against it. Save and delete finish with RESULT_OK and a
 * HasData flag, while discarding finishes with RESULT_CANCELED. The database is opened on first
 * use and closed in onDestroy().
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;

public class AdjustmentsDetailSave extends AppCompatActivity {
	/**
	 * The month being edited, built from the launching intent's extras; it is used for loading,
	 * saving, deleting and the subtitle.
	 */
	private DateUtils.CalendarDate reportRequest;
	private EditPlacement reportCount, placements, videos, hours;
	private EditPlacement returnVisits, bibleStudies;
	/**
	 * Only the base group has a minutes field; the PA and PR groups have six counters each, 19
	 * counters in all.
	 */
	private EditPlacement minutes;
	private EditPlacement reportCountPA, placementsPA, videosPA, hoursPA;
	private EditPlacement returnVisitsPA, bibleStudiesPA;
	private EditPlacement reportCountPR, placementsPR, videosPR, hoursPR;
	private EditPlacement returnVisitsPR, bibleStudiesPR;

	private EditText notesField;
	/**
	 * Baseline values keyed by names such as Hours or Hours plus PA_SUFFIX; a missing key reads as
	 * 0.
	 */
	private Bundle savedValues;
	private ReportDatabase reportService;
	/**
	 * Set by the last save to whether any counter is non-zero, and to false after a delete; it is
	 * returned to the caller as HasData.
	 */
	private boolean hasValues = true;

	/**
	 * Cleared when no stored row exists or when intent counts were merged in, which hides the
	 * delete item.
	 */
	private boolean showDeleteMenu = true;

	private void finishCancelled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Deletes the month's stored adjustments. It returns the database's result, or false after
	 * reporting an exception.
	 */
	private boolean saveRecord() {
		try {
			return getReportService().deleteAdjustments(reportRequest);
		} catch (Exception ex) {
			ErrorHandler.handleError(ex, this);
		}
		return false;
	}

	private void confirmDelete() {
		// The dialog shows the month label. Only a successful delete sets hasValues to false and
		// finishes with HasData false.
		CommonHelper.showInfoDialog(this, reportRequest.getMonthYearLabel(this), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (saveRecord()) {
					hasValues = false;
					returnResult();
				}
			}
		});
	}

	/**
	 * When there are unsaved changes, it asks before discarding and returns false, because the
	 * activity stays open until Yes is pressed. Otherwise it finishes at once as cancelled and
	 * returns true.
	 */
	private boolean confirmDiscard() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(AdjustmentsDetailSave.this).setTitle(getTitle()).setIcon(CommonHelper.resolveAttributeResourceId(this, R.attr.com_ic_warning)).setMessage(R.string.message_data_modified)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finishCancelled();
						}
					}).setNegativeButton(R.string.cancel, null).show();
			return false;
		} else {
			finishCancelled();
			return true;
		}
	}

	private boolean saveReport() {
		try {
			// updateHasValues() runs first for its side effect and always returns true, so the
			// save always runs with a fresh hasValues. The notes text is passed as the last
			// argument.
			if (updateHasValues() && getReportService().saveAdjustment(reportRequest, hasValues, reportCount.getValue(), placements.getValue(), videos.getValue(), hours.getValue(), minutes.getValue(),
					returnVisits.getValue(), bibleStudies.getValue(), reportCountPA.getValue(), placementsPA.getValue(), videosPA.getValue(), hoursPA.getValue(), returnVisitsPA.getValue(),
					bibleStudiesPA.getValue(), reportCountPR.getValue(), placementsPR.getValue(), videosPR.getValue(), hoursPR.getValue(), returnVisitsPR.getValue(), bibleStudiesPR.getValue(),
					notesField.getText().toString())) {
				return true;
			}
		} catch (Exception ex) {
			ErrorHandler.handleError(ex, this);
		}
		return false;
	}

	private boolean updateHasValues() {
		// True if any of the 19 counters is non-zero; for example, all zero except Minutes 15
		// still gives true.
		hasValues = (reportCount.getValue() != 0 || placements.getValue() != 0 || videos.getValue() != 0 || hours.getValue() != 0 || minutes.getValue() != 0 || returnVisits.getValue() != 0
				|| bibleStudies.getValue() != 0 || reportCountPA.getValue() != 0 || placementsPA.getValue() != 0 || videosPA.getValue() != 0 || hoursPA.getValue() != 0
				|| returnVisitsPA.getValue() != 0 || bibleStudiesPA.getValue() != 0 || reportCountPR.getValue() != 0 || placementsPR.getValue() != 0 || videosPR.getValue() != 0 || hoursPR.getValue() != 0
				|| returnVisitsPR.getValue() != 0 || bibleStudiesPR.getValue() != 0);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.setTitleWithLanguage(this, R.string.adjustments);
		setContentView(R.layout.activity_adjustments_save);
		reportCount = (EditPlacement) findViewById(R.id.reportReportCount);
		placements = (EditPlacement) findViewById(R.id.reportPlacements);
		videos = (EditPlacement) findViewById(R.id.reportVideos);
		hours = (EditPlacement) findViewById(R.id.reportHours);
		minutes = (EditPlacement) findViewById(R.id.reportMinutes);
		returnVisits = (EditPlacement) findViewById(R.id.reportReturnVisits);
		bibleStudies = (EditPlacement) findViewById(R.id.reportBibleStudies);
		// Minutes change by 15 per tap: 30 becomes 45 on plus and 15 on minus. The long-press
		// listener on plus is set to null.
		minutes.setOnBtnPlusClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minutes.setValue(minutes.getValue() + 15);
			}
		});
		minutes.setOnBtnPlusLongClickListener(null);
		minutes.setOnBtnMinusClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minutes.setValue(minutes.getValue() - 15);
			}
		});


		reportCountPA = (EditPlacement) findViewById(R.id.reportReportCountPA);
		placementsPA = (EditPlacement) findViewById(R.id.reportPlacementsPA);
		videosPA = (EditPlacement) findViewById(R.id.reportVideosPA);
		hoursPA = (EditPlacement) findViewById(R.id.reportHoursPA);
		returnVisitsPA = (EditPlacement) findViewById(R.id.reportReturnVisitsPA);
		bibleStudiesPA = (EditPlacement) findViewById(R.id.reportBibleStudiesPA);

		reportCountPR = (EditPlacement) findViewById(R.id.reportReportCountPR);
		placementsPR = (EditPlacement) findViewById(R.id.reportPlacementsPR);
		videosPR = (EditPlacement) findViewById(R.id.reportVideosPR);
		hoursPR = (EditPlacement) findViewById(R.id.reportHoursPR);
		returnVisitsPR = (EditPlacement) findViewById(R.id.reportReturnVisitsPR);
		bibleStudiesPR = (EditPlacement) findViewById(R.id.reportBibleStudiesPR);

		notesField = (EditText) findViewById(R.id.TxtNotes);

		Bundle extras = getIntent().getExtras();
		// The same extras hold the month and, when HasData is set, counts to add to the stored
		// values.
		reportRequest = new DateUtils.CalendarDate(extras);

		// Loading runs only on a fresh start. After recreation, onRestoreInstanceState() brings
		// back the baseline and the counters instead.
		if (savedInstanceState == null) {
			// A null result means there is no stored row: the baseline becomes an empty Bundle, so
			// every field starts at 0, and the delete item is hidden.
			savedValues = CommonHelper.cursorToBundleClosing(getReportService().getAdjustments(reportRequest), true);
			if (savedValues == null) {
				savedValues = new Bundle();
				showDeleteMenu = false;
			}
			// The sums are merged into the baseline itself, so they also count as unchanged. For
			// example, stored Hours 3 plus an extra Hours 2 shows 5, and pressing back then leaves
			// without a prompt.
			mergeExtraValues(savedValues, extras);
			restoreValues(savedValues);
			notesField.setText(savedValues.getString("Notes"));
		}

		getSupportActionBar().setSubtitle(reportRequest.getMonthYearLabel(this));
		CommonHelper.showDontAskIfNeeded(this, R.string.adjustments, StringUtils.joinResources(this, R.string.info_adjustments, R.string.info_instructions, R.string.info_categories_ja),
				"KEY_ADJUSTEMENTS");
	}

	/**
	 * Bundle.getInt returns 0 for a missing key, so with an empty baseline any non-zero field
	 * counts as changed.
	 */
	public boolean isFieldChanged(EditPlacement placement, String name) {
		return placement.getValue() != savedValues.getInt(name);
	}

	public boolean hasUnsavedChanges() {
		// Evaluation stops at the first changed field. Notes are compared by
		// CommonHelper.textChanged against the Notes entry of the baseline.
		return isFieldChanged(reportCount, "ReportCount") || isFieldChanged(placements, "Placements") || isFieldChanged(videos, "Video")
				|| isFieldChanged(hours, "Hours") || isFieldChanged(minutes, "Minutes") || isFieldChanged(returnVisits, "ReturnVisits")
				|| isFieldChanged(bibleStudies, "BibleStudies")

				|| isFieldChanged(reportCountPA, "ReportCount".concat(ReportDatabase.PA_SUFFIX))
				|| isFieldChanged(placementsPA, "Placements".concat(ReportDatabase.PA_SUFFIX)) || isFieldChanged(videosPA, "Video".concat(ReportDatabase.PA_SUFFIX))
				|| isFieldChanged(hoursPA, "Hours".concat(ReportDatabase.PA_SUFFIX))
				|| isFieldChanged(returnVisitsPA, "ReturnVisits".concat(ReportDatabase.PA_SUFFIX)) || isFieldChanged(bibleStudiesPA, "BibleStudies".concat(ReportDatabase.PA_SUFFIX))

				|| isFieldChanged(reportCountPR, "ReportCount".concat(ReportDatabase.PR_SUFFIX))
				|| isFieldChanged(placementsPR, "Placements".concat(ReportDatabase.PR_SUFFIX)) || isFieldChanged(videosPR, "Video".concat(ReportDatabase.PR_SUFFIX))
				|| isFieldChanged(hoursPR, "Hours".concat(ReportDatabase.PR_SUFFIX))
				|| isFieldChanged(returnVisitsPR, "ReturnVisits".concat(ReportDatabase.PR_SUFFIX)) || isFieldChanged(bibleStudiesPR, "BibleStudies".concat(ReportDatabase.PR_SUFFIX))

				|| CommonHelper.textChanged(notesField, "Notes", savedValues);
	}

	/**
	 * This runs only when the intent's HasData is true. Each counter becomes the baseline value
	 * plus the intent value, with missing keys counted as 0, and the delete item is hidden.
	 */
	private void mergeExtraValues(Bundle savedValues, Bundle newValues) {
		if (newValues.getBoolean("HasData", false)) {
			showDeleteMenu = false;
			addIntValue(savedValues, newValues, "ReportCount");
			addIntValue(savedValues, newValues, "Placements");
			addIntValue(savedValues, newValues, "Video");
			addIntValue(savedValues, newValues, "Hours");
			addIntValue(savedValues, newValues, "Minutes");
			addIntValue(savedValues, newValues, "ReturnVisits");
			addIntValue(savedValues, newValues, "BibleStudies");

			addIntValue(savedValues, newValues, "ReportCount".concat(ReportDatabase.PA_SUFFIX));
			addIntValue(savedValues, newValues, "Placements".concat(ReportDatabase.PA_SUFFIX));
			addIntValue(savedValues, newValues, "Video".concat(ReportDatabase.PA_SUFFIX));
			addIntValue(savedValues, newValues, "Hours".concat(ReportDatabase.PA_SUFFIX));
			addIntValue(savedValues, newValues, "ReturnVisits".concat(ReportDatabase.PA_SUFFIX));
			addIntValue(savedValues, newValues, "BibleStudies".concat(ReportDatabase.PA_SUFFIX));

			addIntValue(savedValues, newValues, "ReportCount".concat(ReportDatabase.PR_SUFFIX));
			addIntValue(savedValues, newValues, "Placements".concat(ReportDatabase.PR_SUFFIX));
			addIntValue(savedValues, newValues, "Video".concat(ReportDatabase.PR_SUFFIX));
			addIntValue(savedValues, newValues, "Hours".concat(ReportDatabase.PR_SUFFIX));
			addIntValue(savedValues, newValues, "ReturnVisits".concat(ReportDatabase.PR_SUFFIX));
			addIntValue(savedValues, newValues, "BibleStudies".concat(ReportDatabase.PR_SUFFIX));
		}
	}

	/**
	 * For example, a baseline Video of 4 and a new Video of 1 store 5; if both are absent, 0 is
	 * stored.
	 */
	private void addIntValue(Bundle savedValues, Bundle newValues, String name) {
		savedValues.putInt(name, savedValues.getInt(name, 0) + newValues.getInt(name, 0));
	}

	/**
	 * Reads from either the baseline or the saved instance state, since the two use the same keys.
	 */
	private void restoreValues(Bundle savedValues) {
		reportCount.setValue(savedValues.getInt("ReportCount"));
		placements.setValue(savedValues.getInt("Placements"));
		videos.setValue(savedValues.getInt("Video"));
		hours.setValue(savedValues.getInt("Hours"));
		minutes.setValue(savedValues.getInt("Minutes"));
		returnVisits.setValue(savedValues.getInt("ReturnVisits"));
		bibleStudies.setValue(savedValues.getInt("BibleStudies"));

		reportCountPA.setValue(savedValues.getInt("ReportCount".concat(ReportDatabase.PA_SUFFIX)));
		placementsPA.setValue(savedValues.getInt("Placements".concat(ReportDatabase.PA_SUFFIX)));
		videosPA.setValue(savedValues.getInt("Video".concat(ReportDatabase.PA_SUFFIX)));
		hoursPA.setValue(savedValues.getInt("Hours".concat(ReportDatabase.PA_SUFFIX)));
		returnVisitsPA.setValue(savedValues.getInt("ReturnVisits".concat(ReportDatabase.PA_SUFFIX)));
		bibleStudiesPA.setValue(savedValues.getInt("BibleStudies".concat(ReportDatabase.PA_SUFFIX)));

		reportCountPR.setValue(savedValues.getInt("ReportCount".concat(ReportDatabase.PR_SUFFIX)));
		placementsPR.setValue(savedValues.getInt("Placements".concat(ReportDatabase.PR_SUFFIX)));
		videosPR.setValue(savedValues.getInt("Video".concat(ReportDatabase.PR_SUFFIX)));
		hoursPR.setValue(savedValues.getInt("Hours".concat(ReportDatabase.PR_SUFFIX)));
		returnVisitsPR.setValue(savedValues.getInt("ReturnVisits".concat(ReportDatabase.PR_SUFFIX)));
		bibleStudiesPR.setValue(savedValues.getInt("BibleStudies".concat(ReportDatabase.PR_SUFFIX)));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Counters are saved under the same keys as the baseline so that restoreValues() can read
		// this Bundle directly. The notes text is not written here.
		outState.putBoolean("ShowDeleteMenu", showDeleteMenu);
		// keeps the baseline for change detection across recreation
		outState.putBundle("SavedValues", savedValues);
		outState.putInt("ReportCount", reportCount.getValue());
		outState.putInt("Placements", placements.getValue());
		outState.putInt("Video", videos.getValue());
		outState.putInt("Hours", hours.getValue());
		outState.putInt("Minutes", minutes.getValue());
		outState.putInt("ReturnVisits", returnVisits.getValue());
		outState.putInt("BibleStudies", bibleStudies.getValue());

		outState.putInt("ReportCount".concat(ReportDatabase.PA_SUFFIX), reportCountPA.getValue());
		outState.putInt("Placements".concat(ReportDatabase.PA_SUFFIX), placementsPA.getValue());
		outState.putInt("Video".concat(ReportDatabase.PA_SUFFIX), videosPA.getValue());
		outState.putInt("Hours".concat(ReportDatabase.PA_SUFFIX), hoursPA.getValue());
		outState.putInt("ReturnVisits".concat(ReportDatabase.PA_SUFFIX), returnVisitsPA.getValue());
		outState.putInt("BibleStudies".concat(ReportDatabase.PA_SUFFIX), bibleStudiesPA.getValue());

		outState.putInt("ReportCount".concat(ReportDatabase.PR_SUFFIX), reportCountPR.getValue());
		outState.putInt("Placements".concat(ReportDatabase.PR_SUFFIX), placementsPR.getValue());
		outState.putInt("Video".concat(ReportDatabase.PR_SUFFIX), videosPR.getValue());
		outState.putInt("Hours".concat(ReportDatabase.PR_SUFFIX), hoursPR.getValue());
		outState.putInt("ReturnVisits".concat(ReportDatabase.PR_SUFFIX), returnVisitsPR.getValue());
		outState.putInt("BibleStudies".concat(ReportDatabase.PR_SUFFIX), bibleStudiesPR.getValue());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the delete-item flag and the baseline that onSaveInstanceState() stored, then
		// reads the counters from their own keys.
		showDeleteMenu = savedInstanceState.getBoolean("ShowDeleteMenu");
		savedValues = savedInstanceState.getBundle("SavedValues");
		restoreValues(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
		MenuItem delete = menu.findItem(R.id.com_menu_delete);
		// When shown, the delete item is relabelled with the screen name; otherwise it is hidden.
		// Item 11, with order 150, opens the information dialog.
		if (showDeleteMenu) {
			delete.setTitle(getString(R.string.delete_named, getString(R.string.adjustments)));
		} else {
			delete.setVisible(false);
		}
		menu.add(0, 11, 150, R.string.information);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back goes through the discard check, which returns true only when the activity has
			// already finished.
			return confirmDiscard();
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.com_menu_save:
			// A failed save leaves the activity open and shows a save error.
			if (saveReport()) {
				returnResult();
			} else {
				ErrorHandler.showSaveError(this);
			}
			return true;
		case R.id.com_menu_cancel:
			confirmDiscard();
			return true;
		case 11:
			new AlertDialog.Builder(AdjustmentsDetailSave.this).setTitle(R.string.adjustments)
					.setIcon(CommonHelper.resolveAttributeResourceId(this, R.attr.com_ic_info)).setMessage(StringUtils.joinResources(this, R.string.info_adjustments, R.string.info_instructions, R.string.info_categories_ja))
					.setPositiveButton(android.R.string.ok, null).show();
			return true;
		case R.id.com_menu_delete:
			confirmDelete();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void returnResult() {
		Intent returnIntent = new Intent();
		// HasData carries hasValues, which is its value from the last save, or false after a
		// delete.
		returnIntent.putExtra("HasData", hasValues);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private ReportDatabase getReportService() {
		// The database is created and opened on first use, and later calls share that one instance
		// until onDestroy() closes it.
		if (reportService == null) {
			reportService = new ReportDatabase(this, false);
			reportService.open();
		}
		return reportService;
	}

	@Override
	public void onDestroy() {
		// Closes the database only if it was opened, then clears the field so the closed instance
		// is not reused.
		if (reportService != null) {
			reportService.close();
			reportService = null;
		}
		super.onDestroy();
	}
}
