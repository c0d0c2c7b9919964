/*
 * Shows one return visit by loading its data bundle by itemId and filling the date, hour,
 * description, next-visit and notes views, hiding those with no content. loadData keeps the bundle
 * in args, which shareDetails then reuses to build an HTML report and send it. For that reason
 * shareDetails relies on loadData having run first.
 */
package com.service.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lib.common.util.StringUtils;

import com.service.common.CommonHelper;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.HtmlReportBuilder;
import com.service.common.IdKeyedFragment;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.common.widgets.ViewCaption;

public class ReturnVisitDetailFragment extends IdKeyedFragment {

    private TextView descriptionText;
	private TextView dateText;
	private TextView hourText;
	private View descriptionNextCaption;
	private TextView descriptionNextText;
	private TextView dateNextText;
	private TextView hourNextText;
	private ViewCaption notesCaption;
	private TextView notesText;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All views are looked up before loadData, because loadData writes into every one of them.
		View rootView = inflater.inflate(R.layout.fragment_returnvisit_detail, container, false);
        descriptionText = (TextView) rootView.findViewById(R.id.txtDescription);
        dateText = (TextView) rootView.findViewById(R.id.txtDate);
        hourText = (TextView) rootView.findViewById(R.id.txtHour);
        descriptionNextCaption = rootView.findViewById(R.id.ViewDescriptionNextCaption);
        descriptionNextText = (TextView) rootView.findViewById(R.id.txtDescriptionNext);
        dateNextText = (TextView) rootView.findViewById(R.id.txtDateNext);
        hourNextText = (TextView) rootView.findViewById(R.id.txtHourNext);
        notesCaption = (ViewCaption) rootView.findViewById(R.id.ViewNotesCaption);
        notesText = (TextView) rootView.findViewById(R.id.txtNotes);
		loadData();
		return rootView;
	}

	@Override
	protected void loadData() {
		// A missing record becomes an empty bundle, so every lookup below yields an unset date or
		// an empty string instead of failing.
		args = ReportHelper.loadReturnVisitBundle(itemId, context);
		if (args == null)
			args = new Bundle();
		CalendarDate day = new CalendarDate(args);
		// An unset date clears the text but leaves the view visible, unlike the hour, which is
		// hidden when empty.
		if (day.isUnset()) {
			dateText.setText("");
		} else {
			dateText.setText(StringUtils.formatString(context, R.string.main_date, day.formatDate(context).concat("  ").concat(day.getShortWeekday(context))));
		}
		if (StringUtils.isEmpty(args.getString("Hour"))) {
			hourText.setText("");
			hourText.setVisibility(View.GONE);
		} else {
			hourText.setText(StringUtils.formatString(context, R.string.main_hour, args.getString("Hour")));
			hourText.setVisibility(View.VISIBLE);
		}
		// descriptionNext holds the current visit's "Description" value, not the next-visit one.
		String descriptionNext = args.getString("Description");
		if (StringUtils.isEmpty(descriptionNext)) {
			descriptionText.setVisibility(View.GONE);
		} else {
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(descriptionNext);
		}
		// The "next" caption is shown when any of the next-visit fields has content
		boolean visibleContent = false;
		String daydisplayNext = args.getString("DescriptionNext");
		if (StringUtils.isEmpty(daydisplayNext)) {
			descriptionNextText.setVisibility(View.GONE);
		} else {
			visibleContent = true;
			descriptionNextText.setVisibility(View.VISIBLE);
			descriptionNextText.setText(daydisplayNext);
		}
		// The next-visit date is read with the "Next" argument, kept apart from the first date
		// above.
		CalendarDate dayNext = new CalendarDate(args, "Next");
		if (dayNext.isUnset()) {
			dateNextText.setVisibility(View.GONE);
		} else {
			visibleContent = true;
			dateNextText.setVisibility(View.VISIBLE);
			dateNextText.setText(StringUtils.formatString(context, R.string.main_date, dayNext.formatDate(context).concat("  ").concat(dayNext.getShortWeekday(context))));
		}
		if (StringUtils.isEmpty(args.getString("HourNext"))) {
			hourNextText.setVisibility(View.GONE);
		} else {
			visibleContent = true;
			hourNextText.setVisibility(View.VISIBLE);
			hourNextText.setText(StringUtils.formatString(context, R.string.main_hour, args.getString("HourNext")));
		}
		// The caption shows when at least one of next description, next date or next hour is
		// visible.
		descriptionNextCaption.setVisibility(visibleContent?View.VISIBLE:View.GONE);
		// The notes caption follows whatever setTextOrHide returns: it is shown on true and hidden
		// on false.
		notesCaption.setVisibility(CommonHelper.setTextOrHide(notesText, args.getString("Notes"))?View.VISIBLE:View.GONE);
	}
	
	public void shareDetails(ShareAction action, String fileName) {
		// The publisher's name is looked up by the "idInterested" id stored in args.
		String publisher = ReportHelper.loadPublisherNameById(args.getLong("idInterested"), context);
		HtmlReportBuilder builder = new HtmlReportBuilder(context);
		builder.addSectionTitleRes(R.string.main_publisher);
		builder.addBullet(publisher);
		builder.addSectionTitleRes(R.string.main_place);
		builder.addBullet(args.getString("Description"));
		builder.addResultBundle(args);
		builder.addLabeledLine(args.getString("Hour"));
		String placeNext = args.getString("DescriptionNext");
		CalendarDate dayNext = new CalendarDate(args, "Next");
		// The next-visit section is added only when a next place or next date exists. A next hour
		// alone does not add it, although it does show the caption on screen.
		if (!StringUtils.isEmpty(placeNext) || !dayNext.isUnset()) {
			builder.addSectionTitleRes(R.string.main_place_next);
			builder.addBullet(placeNext);
			builder.addFailedResult(dayNext);
			builder.addLabeledLine(args.getString("HourNext"));
		}
		builder.addWarning(args.getString("Notes"));
		builder.sendReportNoUri(action, fileName);
	}

}
