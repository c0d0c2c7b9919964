/*
 * Shows a summary card of counts from a ReportDatabase.GoalRecord. setSummary hides the card for
 * null, hides the week-end and mid-week rows when their values are null, and fills the other rows.
 * It then hides the territory rows and sends an ordered broadcast to another app's receiver with
 * the record's service year. The result receiver fills in the territory rows, and stores the
 * values in the record, only when the reply carries the keys and the card still shows the same
 * record.
 */
package com.service.reports;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardReportS10 extends LinearLayout {

	/**
	 * Kept for string formatting and for sending the broadcast.
	 */
	private Context context;
	private TextView weekEndText;
	private TextView midWeekView;
	private TextView activeView;
	private TextView inactiveView;
	private TextView reactivatedView;
	private TextView deafView;
	private TextView blindView;
	private TextView territoriesTotalView;
	private TextView territoriesNotWorkedView;
	private TextView titleView;
	/**
	 * Current record; its identity also tells replies for an older record apart from the current
	 * one.
	 */
	private ReportDatabase.GoalRecord summary = null;

	public CardReportS10(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.card_report_s10, this, true);
		this.context = context;
		weekEndText = (TextView)findViewById(R.id.txtWeekEnd);
		midWeekView = (TextView)findViewById(R.id.txtMidWeek);
		activeView = (TextView)findViewById(R.id.txtPublishersActive);
		inactiveView = (TextView)findViewById(R.id.txtPublishersInactive);
		reactivatedView = (TextView)findViewById(R.id.txtPublishersReactivated);
		deafView = (TextView)findViewById(R.id.txtPublishersDeaf);
		blindView = (TextView)findViewById(R.id.txtPublishersBlind);
		territoriesTotalView = (TextView)findViewById(R.id.txtTerritoriesTotal);
		territoriesNotWorkedView = (TextView)findViewById(R.id.txtTerritoriesNotWorked);
		titleView = (TextView)findViewById(R.id.txtTitle);
		TextView notesView = (TextView)findViewById(R.id.txtNotes);
	}

	/**
	 * The reply arrives asynchronously through the result receiver, after the other app's receiver
	 * has had a chance to fill in the result extras.
	 */
	private void requestTerritoryCounts() {
		// Captured so that a reply arriving after setSummary has switched records is dropped.
		final ReportDatabase.GoalRecord requested = summary;
		Intent myIntent = new Intent();
		myIntent.setClassName("com.servico.territorios", "com.servico.territorios.AlarmReceiver");
		myIntent.setAction("com.servico.territorios.S10");
		myIntent.putExtra("ServiceYear", summary.serviceYear);
		// Replaces a matching pending broadcast that has not been delivered yet, instead of
		// queueing another one.
		myIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		BroadcastReceiver result = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (summary != requested)
					return;
				// getResultExtras(true) gives an empty bundle when no extras were set, so missing
				// keys just leave the territory rows hidden.
				Bundle bundle = getResultExtras(true);

				if (bundle.containsKey("S10_TERRITORIES_TOTAL")) {
					if (territoriesTotalView != null) {
						// The count is written into the record as well as shown.
						summary.territoriesTotal = bundle.getInt("S10_TERRITORIES_TOTAL");
						territoriesTotalView.setVisibility(View.VISIBLE);
						territoriesTotalView.setText(formatCount(R.string.label_territories_worked, summary.territoriesTotal));
					}
				}

				if (bundle.containsKey("S10_TERRITORIES_NOTWORKED")) {
					if (territoriesNotWorkedView != null) {
						summary.territoriesNotWorked = bundle.getInt("S10_TERRITORIES_NOTWORKED");
						territoriesNotWorkedView.setVisibility(View.VISIBLE);
						territoriesNotWorkedView.setText(formatCount(R.string.label_territories_notworked, summary.territoriesNotWorked));
					}
				}
			}
		};
		// Starts with RESULT_OK and no initial data or extras; the result receiver runs last, on
		// the main thread.
		context.sendOrderedBroadcast(myIntent, null, result, null, Activity.RESULT_OK, null, null);
	}

	private String formatCount(int resId, int value) {
		return ReportCardView.formatLabeledCount(context, resId, value);
	}

	/**
	 * Every call, including one with null, replaces the record, so replies still pending for the
	 * previous one are ignored.
	 */
	public void setSummary(final ReportDatabase.GoalRecord summary) {
		this.summary = summary;
		if (summary == null)
			setVisibility(View.GONE);
		else {
			setVisibility(View.VISIBLE);
			// weekEnd and midWeek can be null, and that hides their rows; the other counts are
			// always shown.
			if (summary.weekEnd == null)
				weekEndText.setVisibility(View.GONE);
			else {
				weekEndText.setVisibility(View.VISIBLE);
				weekEndText.setText(formatCount(R.string.label_account_week, summary.weekEnd));
			}
			if (summary.midWeek == null)
				midWeekView.setVisibility(View.GONE);
			else {
				midWeekView.setVisibility(View.VISIBLE);
				midWeekView.setText(formatCount(R.string.label_bible_course, summary.midWeek));
			}	
			activeView.setText(formatCount(R.string.label_report_active, summary.active));
			inactiveView.setText(formatCount(R.string.label_report_inactive, summary.inactive));
			reactivatedView.setText(formatCount(R.string.label_report_reactivated, summary.reactivated));
			deafView.setText(formatCount(R.string.label_publishers_deaf, summary.deaf));
			blindView.setText(formatCount(R.string.label_publishers_blind, summary.blind));
			titleView.setText(summary.getTitle());
			// The territory rows stay hidden until a reply provides their values.
			territoriesTotalView.setVisibility(View.GONE);
			territoriesNotWorkedView.setVisibility(View.GONE);
			requestTerritoryCounts();
		}
	}

}
