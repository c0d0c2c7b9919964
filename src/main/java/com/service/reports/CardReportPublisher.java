/*
 * Renders one publisher's report card and handles its send, share and options actions. bindData
 * stores the goal and average details and decides which of the send, share and goal views show.
 * The send button calls showExportMenu, which may first offer to round the hours. applyRoundChange
 * writes the rounding into ReportDatabase and then reopens the menu without the round step. The
 * menu then either runs the only available channel directly or shows a chooser that feeds
 * performExportAction. Share options build text or HTML bodies or start PDF and file exports, and
 * the last one chosen is kept so refresh can repeat it.
 */
package com.service.reports;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.form.PdfFormFiller;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.HtmlReportBuilder;
import com.service.common.PopupMenuHelper;
import com.service.common.file.FileExportUtils;
import com.service.reports.preferences.ReportsPreference;

import java.io.File;
import java.util.ArrayList;

public class CardReportPublisher extends ReportCardView {

	/**
	 * Host callbacks; while either is null, notifyChanged and fireNotesClick do nothing.
	 */
	private CommonHelper.ViewBinder changedListener = null;
	private View.OnClickListener notesClickListener = null;
	private ReportHelper.PublisherInfo publisher;
	/**
	 * Id of the last share option passed to onShareOption; it stays 0 until then, and 0 matches
	 * none of that method's cases.
	 */
	private int pendingAction;
	protected TextView notesView;
	private TextView goalView;
	private Button sendButton;
	/**
	 * Goal state and average row from the last bindData; the share body adds their sections only
	 * when they are non-null.
	 */
	private ReportDatabase.ReportState reportDetails;
	private ReportDatabase.ReportRow extraReport;
	
	/**
	 * The notes, goal and send views only forward their clicks to the private handlers below.
	 */
	public CardReportPublisher(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(R.layout.card_report);
		notesView = (TextView)findViewById(R.id.txtNotes);
		notesView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fireNotesClick();				
			}
		});
		goalView = (TextView)findViewById(R.id.txtGoal);
		goalView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openGoalSave();				
			}
		});
		sendButton = (Button) findViewById(R.id.btnSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSendClicked();
			}
		});
	}
	
	/**
	 * Does nothing unless the publisher passes checkAccess; otherwise passes publisher, date and
	 * report type to GoalSave, whose result arrives in the activity under request code 11.
	 */
	private void openGoalSave() {
		if (!publisher.checkAccess(activity))
			return;
		Intent intent = new Intent(activity, GoalSave.class);
		publisher.putInIntent(intent);
		item.date.putExtras(intent);
		intent.putExtra(ReportHelper.optionKey, item.reportType);
		activity.startActivityForResult(intent, 11);
	}

	private void exportReport() {
		ServiceReportFragment2.exportInBackground(publisher, FileExportUtils.ShareAction.Export, item.title, activity, item.date, item.reportType);
	}

	private void exportReportFile() {
		ReportExporter.startS21Export(publisher, FileExportUtils.ShareAction.Export, activity, item.date, item.reportType);
	}

	/**
	 * index is the string resource id of the chosen round entry, not its list position; the "round
	 * without adjust" id matches no case, so nothing is written but the listener is still notified
	 * and export continues.
	 */
	private void applyRoundChange(int index, boolean canExport) {
		ReportDatabase db = new ReportDatabase(context, false, publisher);
		try {
			db.open();
			// Both dates start on the 1st; after the steps below start is the report month's last
			// day and end is the next month's first day, e.g. March gives Mar 31 and Apr 1.
			DateUtils.CalendarDate start = new DateUtils.CalendarDate(item.date.year, item.date.month, 1);
			DateUtils.CalendarDate end = new DateUtils.CalendarDate(item.date.year, item.date.month, 1);
			start.addMonths(1);
			start.addDays(-1);
			end.addMonths(1);
			switch (index) {
			// Moves the odd minutes out of this month into the next; with 40 minutes, Mar 31 gets
			// -40, Apr 1 gets +40 and the shown time drops to the whole hour.
			case R.string.text_round_to_previous_hour:
				int minute = item.time.minutes;
				db.adjustCount(start, -minute);
				db.adjustCount(end, minute);
				item.time.minutes = 0;
				break;
			case R.string.text_round_to_next_hour:
				// Pulls the missing minutes in from next month; with 40 minutes, diff is 20, Mar
				// 31 gets +20, Apr 1 gets -20 and the time becomes the next whole hour.
				int diff = 60 - item.time.minutes;
				db.adjustCount(start, diff);
				db.adjustCount(end, -diff);
				item.time.minutes = 0;
				item.time.hours++;
				break;
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		finally {
			db.close();
		}
		// The export menu is reopened with canExport false so it does not offer rounding a second
		// time.
		notifyChanged();
		if (canExport)
			showExportMenu(false);
	}

	/**
	 * For 1:40, the next-hour entry's text is built with 20 and the previous-hour entry's with 40;
	 * the third entry, which exports without any adjustment, is only added when exporting.
	 */
	private void showRoundDialog(final boolean canExport) {
		String nextHour = String.valueOf(60 - item.time.minutes);
		String previousHour = String.valueOf(item.time.minutes);
		ArrayList<CommonHelper.ListItem> items = new ArrayList<>();
		StringUtils utils = null;
		String nextText = utils.orDefault(
				context.getString(2131624585, "    +".concat(nextHour)),
				context.getString(2131624586, "    -".concat(nextHour)));
		items.add(new CommonHelper.ListItem(R.string.text_round_to_next_hour, nextText));
		String previousText = utils.orDefault(
				context.getString(2131624585, "    -".concat(previousHour)),
				context.getString(2131624586, "    +".concat(previousHour)));
		items.add(new CommonHelper.ListItem(R.string.text_round_to_previous_hour, previousText));
		if (canExport)
			items.add(new CommonHelper.ListItem(R.string.text_round_without_adjust, context.getString(2131624587)));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		utils = null;
		String title = utils.formatString(context, R.string.text_round_report, item.time.format3(context));
		builder.setTitle(title).setIcon(R.drawable.ic_history_grey600_24dp)
		.setAdapter(createAdapter(items), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The click maps the position back to the entry's string id, which
				// applyRoundChange switches on.
				applyRoundChange(items.get(which).getTitleRes(), canExport);
			}
		})
		.setCancelable(true)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}

	/**
	 * value is a string resource id taken from a list entry, or -1 when showExportMenu found no
	 * channel.
	 */
	private void performExportAction(int value, boolean includeS4) {
		switch (value) {
		// With -1, this case falls through to the S4 share only when includeS4 is true; otherwise
		// it does nothing.
		case -1:
			if (!includeS4)
				break;
		case R.string.text_export_s4_email:
			shareAction();
			break;
		case R.string.text_export_s4_secretary:
			ReportHelper.sendReportToSecretary(activity, publisher, item, reportDetails);
			break;
		case R.string.text_export_s4_message:
			// A missing SMS number is stored back into settings as an empty string before sending.
			if (settings.smsNumber == null)
				settings.smsNumber = "";
			ErrorHandler.sendSms(context, settings.smsNumber, getBodyReportSMS());
			break;
		case R.string.text_export_s4_whatsapp:
			CommonHelper.shareViaWhatsApp(context, settings.whatsAppNumber, getBodyReportSMS());
			break;
		// Write permission is only requested when a PDF will be attached; only this entry passes
		// the configured email address.
		case R.string.text_export_email:
			if (hasWritePermission(includeS4, 704))
				ErrorHandler.sendEmail(context, getSubject(), getBodyReportEmail(), buildAttachmentUri(includeS4), settings.emailAddress);
			break;
		case R.string.text_export_email_secretary:
			if (hasWritePermission(includeS4, 604))
				ErrorHandler.sendEmail(context, getSubject(), getBodyReportEmail(), buildAttachmentUri(includeS4));
			break;
		}		
	}

	/**
	 * With canExport and leftover minutes, rounding is offered first, and applyRoundChange calls
	 * back here with false.
	 */
	private void showExportMenu(final boolean canExport) {
		if (!publisher.checkAccess(activity))
			return;
		if (canExport && item.time.minutes > 0)
			showRoundDialog(true);
		else {
			int count;
			ArrayList<CommonHelper.ListItem> items = new ArrayList<>();
			// count tallies every entry except the plain email one, so the S4 PDF entry is only
			// added when one of those other channels exists.
			if (ReportHelper.isSecretaryInstalled(context)) {
				items.add(new CommonHelper.ListItem(R.string.text_export_s4_secretary, context.getString(2131624869)));
				count = 1;
			}
			else
				count = 0;
			if (settings.sendEmail) {
				String left = StringUtils.isBlank(settings.emailAddress) ? context.getString(2131624851) : settings.emailAddress;
				items.add(new CommonHelper.ListItem(R.string.text_export_email, left));
			}
			if (settings.sendSms) {
				items.add(new CommonHelper.ListItem(R.string.text_export_s4_message, settings.smsNumber));
				count++;
			}
			if (settings.sendWhatsApp) {
				items.add(new CommonHelper.ListItem(R.string.text_export_s4_whatsapp, settings.whatsAppNumber));
				count++;
			}
			if (settings.sendText) {
				items.add(new CommonHelper.ListItem(R.string.text_export_email_secretary, context.getString(2131624866)));
				count++;
			}
			if (settings.includeS4 && (count > 0))
				items.add(new CommonHelper.ListItem(R.string.text_export_s4_email, context.getString(R.string.title_activity_report_pdf)));
			int value;
			// Zero entries sends -1, one entry runs its action without a dialog, and more show a
			// chooser; the return stops the direct call below from also running.
			switch (items.size()) {
			case 0:
				value = -1;
				break;
			case 1:
				value = items.get(0).getTitleRes();
				break;
			default:
				new AlertDialog.Builder(context).setTitle(R.string.text_report_to_secretary).setIcon(R.drawable.ic_export_grey400_24dp)
				.setAdapter(createAdapter(items), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						performExportAction(items.get(which).getTitleRes(), settings.includeS4);
					}
				})
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
				return;
			}
			performExportAction(value, settings.includeS4);
		}
	}

	/**
	 * Builds the HTML email body: optional opening text, the title for active items only, the
	 * month label, then counts, hours, optional other time and notes, and finally the closing text
	 * appended raw.
	 */
	private String getBodyReportEmail() {
		HtmlReportBuilder builder = new HtmlReportBuilder(context);
		if (!StringUtils.isBlank(settings.messageBegin))
			builder.appendLine(settings.messageBegin);

		if (item.active)
			builder.addLabelValue(context.getString(R.string.text_title), item.title);
		builder.addLabelValue(context.getString(R.string.label_month), item.date.getMonthYearLabel(context));
		builder.addLineBreak();
		addCount(builder, R.string.text_placements, item.placements);
		addCount(builder, R.string.text_video_shows, item.video);
		addCount(builder, R.string.text_bible_course, item.books);
		addCount(builder, R.string.text_tracts, item.tracts);
		addPair(builder, context.getString(R.string.label_hours), item.time.format3(context));
		addCount(builder, R.string.text_return_visit, item.returnVisits);
		addCount(builder, R.string.text_kilometers, item.miles);
		addCount(builder, R.string.text_bible_studies, item.bibleStudies);
		// When miles is above zero it is listed again under the label from settings.getPeriod().
		if(item.miles > 0)
			addCount(builder, settings.getPeriod(), item.miles);
		if(!item.otherTime.isZero())
			addPair(builder, ReportHelper.getOtherUserLabelFor(publisher, context), item.otherTime.format3(context));

		if (!StringUtils.isBlank(item.notes))
			addText(builder, R.string.label_notes, item.notes);
		builder.addLineBreak();
		builder.appendRaw(settings.messageEnd);
		return builder.toString();
	}

	/**
	 * Plain-text variant for SMS and WhatsApp, one "label: value" line each; the month line
	 * carries only the month name, with no year.
	 */
	private String getBodyReportSMS() {
		StringBuilder body = new StringBuilder();
		if (!StringUtils.isBlank(settings.messageBegin)) {
			body.append(settings.messageBegin).append("\n");
		}
		if (item.active)
			body.append(context.getString(R.string.label_report_title)).append(context.getString(R.string.label_colon)).append(" ").append(item.title).append("\n");
		body.append(context.getString(R.string.label_report_month)).append(context.getString(R.string.label_colon)).append(" ").append(DateUtils.getMonthName(context, item.date.month)).append("\n");
		appendCount(body, R.string.label_report_placements, item.placements);
		appendCount(body, R.string.label_report_video, item.video);
		appendCount(body, R.string.text_bible_course, item.books);
		appendCount(body, R.string.text_tracts, item.tracts);
		body.append(context.getString(R.string.label_report_time)).append(context.getString(R.string.label_colon)).append(" ").append(item.time.format3(context)).append("\n");
		appendCount(body, R.string.text_return_visit, item.returnVisits);
		appendCount(body, R.string.label_report_miles, item.miles);
		appendCount(body, R.string.label_report_bible_studies, item.bibleStudies);
		// Adds the text currently shown in milesView by the base card, rather than a freshly
		// formatted value.
		if (item.miles > 0)
			body.append(milesView.getText()).append("\n");
		if (!item.otherTime.isZero())
			body.append(ReportHelper.getOtherUserLabelFor(publisher, context)).append(context.getString(R.string.label_colon)).append(" ").append(item.otherTime.format3(context)).append("\n");

		appendText(body, R.string.label_notes, item.notes);
		return body.append(settings.messageEnd).toString();
	}

	/**
	 * Builds the share body; report type 5 labels the period with the academic year range instead
	 * of month and year.
	 */
	private String getBodyReportShare() {
		HtmlReportBuilder builder = new HtmlReportBuilder(context);

		if (item.active)
			builder.addLabelValue(context.getString(R.string.text_title), item.title);
		String label;
		String value;
		if (item.reportType == 5) {
			label = context.getString(R.string.label_anual_year);
			value = item.date.getAcademicYearRange();
		}
		else {
			label = context.getString(R.string.label_month);
			value = item.date.getMonthYearLabel(context);
		}
		builder.addLabelValue(label, value);
		addCount(builder, R.string.text_placements, item.placements);
		addCount(builder, R.string.text_video_shows, item.video);
		addCount(builder, R.string.text_bible_course, item.books);
		addCount(builder, R.string.text_tracts, item.tracts);
		addText(builder, R.string.label_hours, item.time.format3(context));
		addCount(builder, R.string.text_return_visit, item.returnVisits);
		addCount(builder, R.string.text_kilometers, item.miles);
		addCount(builder, R.string.text_bible_studies, item.bibleStudies);
		addCount(builder, settings.getPeriod(), item.miles);
		if (!item.otherTime.isZero())
			addPair(builder, ReportHelper.getOtherUserLabelFor(publisher, context), item.otherTime.format3(context));
		builder.addLineBreak();
		// The goal section is only written when both the details and their time are present.
		if (reportDetails != null) {
			DateUtils.TimeSpan serviceTime = reportDetails.time;
			if (serviceTime != null) {
				Context ctx = context;
				String label1 = StringUtils.formatString(ctx, R.string.label_s4_general_time, serviceTime.format3(ctx));
				builder.addBoldLine(label1);
				label = reportDetails.getGoalText(ctx);
				builder.addBullet(label);
				boolean isSingle;
				// When getIsMonthly returns 1, a visits count can follow if dueMonths is above 1
				// and showDueMonths allows it; otherwise a credit count appears when dueDays is
				// positive.
				if (publisher.getIsMonthly() == 1)
					isSingle = true;
				else
					isSingle = false;
				addText(builder, R.string.label_s4_credit_time, reportDetails.dueHours.format3(ctx));
				if (!isSingle && (reportDetails.dueDays > 0))
					addCount(builder, R.string.label_s4_credit, reportDetails.dueDays);
				if (isSingle && (reportDetails.dueMonths > 1) && reportDetails.showDueMonths())
					addCount(builder, R.string.label_s4_visits, reportDetails.dueMonths);
				if ((reportDetails.dueDayAverage != null) && (reportDetails.dueDays > 0))
					addText(builder, R.string.label_s4_publisher_report_average, reportDetails.dueDayAverage.format3(ctx));
				if (reportDetails.dueMonthAverage != null)
					addText(builder, R.string.label_s4_publisher_report_month, reportDetails.dueMonthAverage.format3(ctx));
				if (reportDetails.advance != null) {
					int resId1;
					// A negative advance picks the text_s4_been_monthly wording, and zero or
					// positive picks text_s4_need_monthly.
					if (reportDetails.advance.isNegative())
						resId1 = R.string.text_s4_been_monthly;
					else
						resId1 = R.string.text_s4_need_monthly;
					addText(builder, resId1, reportDetails.advance.format3(ctx));
				}
				builder.addLineBreak();
			}
		}
		// Lists the average row's values under its title.
		if (extraReport != null) {
			builder.addLabelValue(context.getString(R.string.label_activity_extra_report), extraReport.title);
			addAverage(builder, R.string.text_placements, extraReport.placements);
			addAverage(builder, R.string.text_video_shows, extraReport.video);
			addAverage(builder, R.string.text_bible_course, extraReport.books);
			addAverage(builder, R.string.text_tracts, extraReport.tracts);
			addText(builder, R.string.label_hours, extraReport.time.format3(context));
			addAverage(builder, R.string.text_return_visit, extraReport.returnVisits);
			addAverage(builder, R.string.text_kilometers, extraReport.miles);
			addAverage(builder, R.string.text_bible_studies, extraReport.bibleStudies);
			addAverage(builder, settings.getPeriod(), extraReport.miles);
			if (!extraReport.ldcTime.isZero())
				addPair(builder, ReportHelper.getOtherUserLabelFor(publisher, context), extraReport.ldcTime.format3(context));
			builder.addLineBreak();
		}
		return builder.toString();
	}

	/**
	 * The subject holds month name, year and the title for active items; for inactive ones
	 * getSubjectNamePublisher supplies an empty string.
	 */
	private String getSubject() {
		return context.getString(R.string.subject_report_activity, DateUtils.getMonthName(context, item.date.month), item.date.year, getSubjectNamePublisher());
	}

	private String getSubjectNamePublisher() {
		if (this.item.active)
			return this.item.title;
		return "";
	}

	/**
	 * The title is added only for active items; report type 5 uses the academic year range instead
	 * of month and year.
	 */
	private String getSubjectShare() {
		StringBuilder builder = new StringBuilder();
		if (this.item.active) {
			builder.append(this.item.title).append(" ");
		}
		ReportDatabase.GroupRow row = this.item;
		int type = row.reportType;
		DateUtils.CalendarDate date = row.date;
		String label;
		if (type == 5)
			label = date.getAcademicYearRange();
		else
			label = date.getMonthYearLabel(this.context);
		builder.append(label);
		return builder.toString();
	}

	/**
	 * Returns true at once when no PDF is involved; otherwise it returns the
	 * CommonHelper.checkPermissions result for that request code.
	 */
	private boolean hasWritePermission(boolean includeS4, int requestCode) {
		if (includeS4)
			return CommonHelper.checkPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return true;
	}

	/**
	 * Returns null when no PDF is wanted, when the template file fails PdfFormFiller.isValidFile,
	 * when building returns null, or when an exception is logged.
	 */
	private Uri buildAttachmentUri(boolean includeS4) {
		Uri attachmentUri = null;
		if (includeS4) {
			try {
				File pdfFile = ReportsPreference.GetS4File(activity);
				if (PdfFormFiller.isValidFile(activity, pdfFile)) {
					File file = ReportExporter.buildS4Pdf(publisher, activity, item, reportDetails, settings, pdfFile);
					if (file != null) {
						attachmentUri = FileExportUtils.getFileUri(activity, file);
					}
				}
			}
			catch (Exception exc) {
				ErrorHandler.logException(exc, context);
			}
		}
		return attachmentUri;
	}

	private void notifyChanged() {
		if (this.changedListener != null)
			this.changedListener.bindView(this);
	}

	private void fireNotesClick() {
		if (this.notesClickListener != null)
			this.notesClickListener.onClick(this);
	}

	/**
	 * Publisher and detail fields are set before bind and the text views, since the visibility and
	 * label code reads them.
	 */
	public void bindData(ReportDatabase.ChartData paylod) {
		this.reportDetails = paylod.goal;
		this.extraReport = paylod.average;
		setPublisherChanged(paylod.publisher);
		if (this.publisher.hasId() && paylod.group.checked) {
			// The send button shows only for a publisher with an id in a checked group and at
			// least one send option enabled; the bitwise | on booleans evaluates every flag but
			// gives the same result as ||.
			this.sendButton.setVisibility(this.settings.sendEmail | this.settings.sendSms | this.settings.sendWhatsApp | this.settings.sendText | this.settings.includeS4 ? View.VISIBLE : View.GONE);
			this.shareButton.setVisibility(View.GONE);
		}
		else {
			this.sendButton.setVisibility(View.GONE);
			this.shareButton.setVisibility(View.VISIBLE);
		}
		// The last argument tells bind whether a period type is set (periodType not 0).
		bind(paylod.group, ReportHelper.getOtherUserLabelFor(this.publisher, this.context), this.settings.periodType != 0);
		this.timeView.setText(this.item.time.format3(this.context));
		this.notesView.setText(this.item.notes);
		this.notesView.setVisibility(StringUtils.isBlank(this.item.notes) ? View.GONE : View.VISIBLE);
		// paylod.goal is the same object stored in reportDetails, so the goal text and status
		// colour come from it.
		if (paylod.goal.hasGoal()) {
			this.goalView.setVisibility(View.VISIBLE);
			this.goalView.setText(this.reportDetails.getGoalText(this.context));
			CardGoal.setStatusColor(this.goalView, this.reportDetails.status, this.context);
		}
		else
			this.goalView.setVisibility(View.GONE);
	}

	/**
	 * Starts an S4 export; when includeS4 is on, it does nothing unless write permission is
	 * granted under 904.
	 */
	public void exportPdf() {
		if (hasWritePermission(settings.includeS4, 904))
			ReportExporter.startS4Export(publisher, FileExportUtils.ShareAction.Export, activity, item, reportDetails, settings);
	}

	/**
	 * Same as exportPdf but with the Share action and request code 804.
	 */
	public void shareAction() {
		if (hasWritePermission(settings.includeS4, 804))
			ReportExporter.startS4Export(publisher, FileExportUtils.ShareAction.Share, activity, item, reportDetails, settings);
	}

	public void onSendClicked() {
		showExportMenu(true);
	}

	/**
	 * A PDF is attached only when the caller allows export and settings.includeS4 is on.
	 */
	public void handleOptionSelected(int optionId, boolean canExport) {
		boolean includeS4;
		if (canExport && settings.includeS4)
			includeS4 = true;
		else
			includeS4 = false;
		performExportAction(optionId, includeS4);
	}

	@Override
	protected void onShare() {
		CommonHelper.ListItem extra;
		if (this.item.reportType == 5)
			extra = new CommonHelper.ListItem(R.string.text_export_log, context.getString(R.string.title_activity_report_pdf));
		else {
			if (this.settings.includeS4)
				extra = new CommonHelper.ListItem(R.string.text_export_s4_email, context.getString(R.string.title_activity_report_pdf));
			else
				extra = null;
		}
		showShareDialog(extra);
	}

	public void setOnChangedListener(CommonHelper.ViewBinder listener) {
		this.changedListener = listener;
	}

	public void setOnClickNotesListener(View.OnClickListener listener) {
		this.notesClickListener = listener;
	}

	/**
	 * INVISIBLE rather than GONE keeps the options button's space in the layout for monthly
	 * publishers.
	 */
	public void setPublisherChanged(ReportHelper.PublisherInfo publisher) {
		this.publisher = publisher;
		this.optionsButton.setVisibility(publisher.getIsMonthly() == 1 ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	protected void onShareOption(int optionId) {
		pendingAction = optionId;
		switch (optionId) {
		case R.string.text_export_s4_email:
			exportPdf();
			break;
		case R.string.rpt_SimpleText:
			ErrorHandler.shareText(context, getSubjectShare(), getBodyReportShare());
			break;
		case R.string.text_export_log:
			exportReportFile();
			break;
		case R.string.loc_excel:
			exportReport();
			break;
		}
	}
	
	public void refresh() {
		onShareOption(pendingAction);
	}

	/**
	 * Called through ReportSummaryFragment's resume, pause and chart-time methods. This card holds
	 * no running state or chart, so there is nothing to resume, pause or retime.
	 */
	public void onResumeCard() {
	}

	public void onPauseCard() {
	}

	public void setChartTime(int chartTime, boolean animate) {
	}
	
	@Override
	protected void onOptions() {
		PopupMenuHelper menu = new PopupMenuHelper(context, optionsButton, R.menu.report_options, Gravity.END);
		MenuItem item = menu.getMenu().findItem(R.id.menu_round);
		if (this.item.reportType == 1) {
			item.setVisible(true);
			if (this.item.time.minutes == 0) {
				item.setEnabled(false);
				item.setIcon(CommonHelper.getTintedDrawable(context, R.drawable.ic_history_grey600_24dp, false));
			}
		}
		menu.setOnMenuItemClickListener(new PopupMenuHelper.MenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_round:
					showRoundDialog(false);
					break;
				case R.id.menu_goal:
					openGoalSave();
					break;
				case R.id.menu_notes:
					fireNotesClick();
					break;
				}
				return true;
			}
		});
		menu.show();
	}
}
