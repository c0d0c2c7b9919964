/*
 * Base class for a card that shows one group's report totals and lets the user share them. A
 * subclass calls initViews with its layout to look up the count views and wire the publisher line,
 * share and options buttons to the abstract hooks. It then calls bind with a GroupRow to fill the
 * card, and settings must be assigned before that call. loadSettings builds ReportSettings from
 * shared preferences, which set recipients, message framing and whether the distance line shows.
 * The remaining helpers format label and value lines into a plain StringBuilder or as
 * HtmlReportBuilder bullets, skipping zero counts.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.ListItem;
import com.service.common.HtmlReportBuilder;
import com.service.common.DateUtils.TimeSpan;
import com.service.reports.ReportDatabase.GroupRow;

import java.util.ArrayList;
import java.util.List;

public abstract class ReportCardView extends LinearLayout {
	protected TextView publisherView;
	protected TextView timeView;
	protected TextView timeLdcView;
	protected TextView milesView;
	protected TextView placementsView;
	protected TextView videoView;
	protected TextView booksView;
	protected TextView tractsView;
	protected TextView magazinesView;
	protected TextView returnVisitsView;
	protected TextView bibleStudiesView;
	protected Button shareButton;
	protected Button optionsButton;
	protected View buttonSeparator;
	/**
	 * Read by bind for periodType and the distance label, so it must be set before bind runs.
	 */
	public ReportSettings settings;
	public GroupRow item;
	protected Context context;
	protected Activity activity;
	/**
	 * Receives card clicks, which come from the publisher line rather than the whole card; null
	 * means taps do nothing.
	 */
	private OnClickListener clickListener = null;

	/**
	 * Preference-backed report options filled by loadSettings; the fields are package-private, so
	 * only code in this package sets them.
	 */
	public static class ReportSettings implements ReportLabels.CountLabel {
		boolean sendEmail;
		boolean sendSms;
		boolean sendText;
		String emailAddress;
		String smsNumber;
		String messageBegin;
		String messageEnd;
		int periodType;
		boolean includeS4;
		String extraInfo;
		boolean sendWhatsApp;
		String whatsAppNumber;

		public int getPeriod() {
			// periodType selects which distance-unit label resource is used; bind hides the
			// distance line when it is 0.
			return ReportHelper.getDistanceUnitsLabel(periodType);
		}

		/** The distance label is also the label of the S-4's count. */
		public int getFormatId() {
			return getPeriod();
		}
	}

	protected abstract void onShareOption(int idString);

	protected abstract void onOptions();

	protected abstract void onShare();

	public ReportCardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// The cast requires the view to be created with an Activity context; any other Context
		// throws ClassCastException here.
		activity = (Activity) context;
	}

	protected void initViews(int layoutId) {
		// Inflates into this layout itself, so the layout must contain each id looked up below or
		// the listener setup hits a null view.
		LayoutInflater.from(context).inflate(layoutId, this, true);

		publisherView = (TextView) findViewById(R.id.txtPublisher);
		milesView = (TextView) findViewById(R.id.txtMiles);
		timeView = (TextView) findViewById(R.id.txtTime);
		timeLdcView = (TextView) findViewById(R.id.txtTimeLDC);
		placementsView = (TextView) findViewById(R.id.txtPlacements);
		videoView = (TextView) findViewById(R.id.txtVideo);
		booksView = (TextView) findViewById(R.id.txtBooks);
		tractsView = (TextView) findViewById(R.id.txtTracts);
		magazinesView = (TextView) findViewById(R.id.txtMagazines);
		returnVisitsView = (TextView) findViewById(R.id.txtReturnVisits);
		bibleStudiesView = (TextView) findViewById(R.id.txtBibleStudies);

		publisherView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCardClick();
			}
		});

		buttonSeparator = findViewById(R.id.sepButtons);
		shareButton = (Button) findViewById(R.id.btnShare);
		// Any "..." in the share label is stripped for the button text.
		shareButton.setText(context.getString(R.string.label_share).replace("...", ""));
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onShare();
			}
		});

		optionsButton = (Button) findViewById(R.id.btnOptions);
		optionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptions();
			}
		});
	}

	protected void onCardClick() {
		if (clickListener != null)
			clickListener.onClick(this);
	}

	public void setOnClickCardListener(OnClickListener l) {
		clickListener = l;
	}

	protected void addPositiveCount(HtmlReportBuilder sb, int rid, int value) {
		// Zero and negative counts are left out of the report.
		if (value > 0)
			sb.addLabelValue(context.getString(rid), String.valueOf(value));
	}

	/**
	 * Appends one "label: value" line ending in a newline, only for a positive count.
	 */
	protected void appendCount(StringBuilder sb, int rid, int value) {
		if (value > 0) {
			sb.append(context.getString(rid));
			sb.append(context.getString(R.string.punct_colon));
			sb.append(" ");
			sb.append(value);
			sb.append("\n");
		}
	}

	protected void appendText(StringBuilder sb, int rid, String value) {
		// Skips empty values so the plain-text message has no blank labelled lines.
		if (!StringUtils.isEmpty(value)) {
			sb.append(context.getString(rid));
			sb.append(context.getString(R.string.punct_colon));
			sb.append(" ");
			sb.append(value);
			sb.append("\n");
		}
	}

	protected void addAverage(HtmlReportBuilder sb, int label, float value) {
		// A positive average is written with one decimal through CardAverage.
		if (value > 0)
			addText(sb, label, CardAverage.formatOneDecimal(value));
	}

	protected void addCount(HtmlReportBuilder sb, int label, int value) {
		if (value > 0)
			addText(sb, label, String.valueOf(value));
	}

	protected void addText(HtmlReportBuilder sb, int label, String value) {
		sb.addBullet(StringUtils.joinWithLabel(context, label, value));
	}

	protected void addPair(HtmlReportBuilder sb, String label, String value) {
		sb.addBullet(StringUtils.joinWithLabel(context, label, value));
	}

	protected ArrayAdapter createAdapter(final List<ListItem> items) {
		return CommonHelper.createCategoryAdapter(context, items);
	}

	protected void showShareDialog(ListItem... more) {
		// The two built-in entries come first, then each non-null extra in order; dialog positions
		// index into this list.
		final List<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(2131624842, context.getString(R.string.label_report)));
		items.add(new ListItem(2131624670, context.getString(R.string.label_social_media)));

		if (more != null)
			for (ListItem li : more)
				if (li != null)
					items.add(li);

		// The title reuses the share button's text, so initViews must have run first.
		new AlertDialog.Builder(context)
				.setTitle(shareButton.getText())
				.setIcon(R.drawable.ic_share_grey400_24dp)
				.setAdapter(createAdapter(items),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								// The chosen entry's title resource id is what onShareOption
								// receives, so subclasses tell the options apart by that id.
								final int idString = items.get(item).getTitleRes();
								onShareOption(idString);
							}
						}).setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	protected String getLabeledCount(int labelId, int count) {
		return formatLabeledCount(context, labelId, count);
	}

	public static String formatLabeledCount(Context context, int labelId,
			int count) {
		return formatLabel(context, labelId, String.valueOf(count));
	}

	protected static String formatLabel(Context context, int labelId,
			String value) {
		return joinLabel(context, context.getString(labelId), value);
	}

	public static String joinLabel(Context context, String label, String value) {
		// For example, label "Hours" and value "12" give "Hours", then the localized colon, a
		// space and "12".
		return label + context.getString(R.string.punct_colon) + " " + value;
	}

	protected String formatWithValue(String label, TimeSpan time) {
		return label + context.getString(R.string.punct_colon) + " "
				+ time.format3(context);
	}

	protected void bind(GroupRow item, String timeText, boolean forUser) {
		setVisibility(View.VISIBLE);

		this.item = item;
		publisherView.setText(item.title);
		// Inactive rows hide the publisher name.
		publisherView.setVisibility(item.active ? View.VISIBLE : View.GONE);

		// The LDC time line is hidden entirely when the time span is zero.
		if (!item.otherTime.isZero()) {
			timeLdcView.setText(formatWithValue(timeText, item.otherTime));
			timeLdcView.setVisibility(View.VISIBLE);
		} else
			timeLdcView.setVisibility(View.GONE);

		// The distance line shows only for the user's own report and only when a distance type is
		// set.
		if (settings.periodType != 0 && forUser) {
			milesView.setVisibility(View.VISIBLE);
			milesView.setText(getLabeledCount(settings.getPeriod(), item.miles));
		} else
			milesView.setVisibility(View.GONE);
		// The placements total adds books, tracts and magazines: 2 placements, 1 book, 3 tracts
		// and 4 magazines show as 10.
		placementsView.setText(getLabeledCount(R.string.label_placementsABC, item.placements+item.books+item.tracts+item.magazines));
		videoView.setText(getLabeledCount(R.string.label_videos, item.video));

		booksView.setText(getLabeledCount(R.string.label_books, item.books));
		tractsView.setText(getLabeledCount(R.string.label_tracts, item.tracts));
		magazinesView
				.setText(getLabeledCount(R.string.label_magazines, item.magazines));

		// The cut-off year depends on reportType: for type 1 a 2015 report counts as old, while
		// for any other type it does not, since only years before 2015 are old there.
		final boolean old;
		if (item.reportType == 1)
			old = item.date.year < 2016;
		else
			old = item.date.year < 2015;
		// old reports have books/tracts/magazines instead of placements/videos
		placementsView.setVisibility(old ? View.GONE : View.VISIBLE);
		videoView.setVisibility(old ? View.GONE : View.VISIBLE);
		booksView.setVisibility(old ? View.VISIBLE : View.GONE);
		tractsView.setVisibility(old ? View.VISIBLE : View.GONE);
		magazinesView.setVisibility(old ? View.VISIBLE : View.GONE);

		// Return visits and Bible studies are filled for both old and new reports.
		returnVisitsView.setText(getLabeledCount(R.string.label_return_visitsA,
				item.returnVisits));
		bibleStudiesView.setText(getLabeledCount(R.string.label_bible_studies,
				item.bibleStudies));
	}

	public static ReportSettings loadSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		ReportSettings result = new ReportSettings();
		result.sendEmail = prefs.getBoolean("prefReportsSendEmail", false);
		result.sendSms = prefs.getBoolean("prefReportsSendSMS", false);

		// WhatsApp sending is on only if the preference is set and the app is installed, so
		// without the app the option reads as off while the stored preference stays unchanged.
		result.sendWhatsApp = prefs.getBoolean("prefReportsSendWhatsApp", false) && CommonHelper.isWhatsAppInstalled(context);
		result.sendText = prefs.getBoolean("prefReportsSendText", true);

		result.emailAddress = prefs.getString("prefReportsEmail", "");
		result.smsNumber = prefs.getString("prefReportsSMS", "");
		result.whatsAppNumber = prefs.getString("prefReportsWhatsApp", "");

		// The default opening text gets a trailing newline so the body starts on its own line; a
		// saved value is used as stored.
		result.messageBegin = prefs.getString("prefReportsMessageBegin",
				context.getString(R.string.pref_report_msg_begin_default)
						+ "\n");
		result.messageEnd = prefs.getString("prefReportsMessageEnd",
				context.getString(R.string.pref_report_msg_end_default));
		result.includeS4 = prefs.getBoolean("prefReportS4", false);
		result.extraInfo = ReportHelper.getTpUser(prefs, context);
		// A value of 0 hides the distance line in bind.
		result.periodType = ReportHelper.getDistancePref(prefs);

		return result;
	}
}
