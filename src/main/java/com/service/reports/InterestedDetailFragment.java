/*
 * Shows one interested person's record in a detail screen and builds a shareable report from it.
 * onCreateView looks up every field view, then calls loadData, which fetches the record bundle for
 * itemId through ReportHelper and fills the views. loadData also hides each caption whose section
 * turned out empty. The bundle is kept in args, which shareDetails later reads together with the
 * phone and email views' displayed text, so shareDetails relies on loadData having filled args.
 * Tapping a phone line dials it and tapping the email line copies it.
 */
package com.service.reports;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.HtmlReportBuilder;
import com.service.common.IdKeyedFragment;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;

public class InterestedDetailFragment extends IdKeyedFragment {
	private QuickContactBadge contactBadge;
	private TextView firstNameView;
	private TextView lastNameView;
	private TextView disabledView;
	private ViewCaption groupCaption;
	private TextView groupView;
	private ViewCaption phonesCaption;
	private TextView mobileView;
	private TextView homeView;
	private TextView workView;
	private TextView emailView;
	private ViewPlace placeView;
	private ViewCaption notesCaption;
	private TextView notesView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View result = inflater.inflate(
				R.layout.fragment_interested_detail, container, false);

		firstNameView = (TextView) result.findViewById(R.id.txtFirstName);
		lastNameView = (TextView) result.findViewById(R.id.txtLastName);
		contactBadge = (QuickContactBadge) result
				.findViewById(R.id.quickContactBg);
		disabledView = (TextView) result.findViewById(R.id.txtDisabled);
		groupCaption = (ViewCaption) result.findViewById(R.id.ViewGroupCaption);
		groupView = (TextView) result.findViewById(R.id.txtGroup);
		phonesCaption = (ViewCaption) result
				.findViewById(R.id.ViewPhonesCaption);
		mobileView = (TextView) result.findViewById(R.id.txtMobile);
		homeView = (TextView) result.findViewById(R.id.txtHome);
		workView = (TextView) result.findViewById(R.id.txtWork);
		emailView = (TextView) result.findViewById(R.id.txtEmail);
		placeView = (ViewPlace) result.findViewById(R.id.viewPlace);
		notesCaption = (ViewCaption) result.findViewById(R.id.ViewNotesCaption);
		notesView = (TextView) result.findViewById(R.id.txtNotes);

		// loadData must run after every view lookup above, since it writes straight into those
		// fields.
		loadData();
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The clicked view is passed so the helper works on that particular line; the
				// mobile, home and work views share this one listener.
				CommonHelper.dialPhone(context, view);
			}
		};
		mobileView.setOnClickListener(listener);
		homeView.setOnClickListener(listener);
		workView.setOnClickListener(listener);
		emailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonHelper.copyPhoneFromView(context, view);
			}
		});

		return result;
	}

	@Override
	protected void loadData() {
		args = ReportHelper.loadRecordBundle(itemId, context);

		// With no record for itemId the views keep their layout defaults and args stays null.
		if (args == null) {
			Log.e("TAG", "FillData: ");
			return;
		}

		firstNameView.setText(args.getString("FirstName"));
		CommonHelper.setTextOrHide(lastNameView, args.getString("LastName"));

		// Any non-zero Disabled value shows the marker.
		if (args.getInt("Disabled") == 0)
			disabledView.setVisibility(View.GONE);
		else
			disabledView.setVisibility(View.VISIBLE);

		boolean hasGroup = CommonHelper.setTextOrHide(groupView, args.getString("GroupDesc"));
		groupCaption.setVisibility(hasGroup ? View.VISIBLE : View.GONE);
		// Each call stands before the || so every phone and email view is still filled after an
		// earlier one has returned true; with the operands swapped, short-circuiting would skip
		// the remaining setters. The caption shows if at least one of the four had content.
		hasGroup = CommonHelper.setFormattedText(mobileView, args.getString("PhoneMobile"), context, R.string.label_phone_mobile);
		hasGroup = CommonHelper.setFormattedText(homeView, args.getString("PhoneHome"), context, R.string.label_phone_home) || hasGroup;
		hasGroup = CommonHelper.setFormattedText(workView, args.getString("PhoneWork"), context, R.string.label_phone_work) || hasGroup;
		hasGroup = CommonHelper.setFormattedText(emailView, args.getString("Email"), context, R.string.label_email_address) || hasGroup;
		phonesCaption.setVisibility(hasGroup ? View.VISIBLE : View.GONE);

		// The place view receives the whole bundle and reads what it needs from it.
		placeView.setText(args);

		hasGroup = CommonHelper.setTextOrHide(notesView, args.getString("Notes"));
		notesCaption.setVisibility(hasGroup ? View.VISIBLE : View.GONE);

		ButtonContact.showContactBadge(context, contactBadge,
				args.getString("IdContact"), args.getString("thumbnailUri"));
	}

	public void shareDetails(ShareAction action, String text) {
		final HtmlReportBuilder sb = new HtmlReportBuilder(context);
		sb.addSectionTitleRes(R.string.label_details);

		sb.addBullet(args.getString("FirstName"));
		sb.addBullet(args.getString("LastName"));
		sb.addListIfFilled(R.string.label_group, args.getString("GroupDesc"));
		// Uses the views' formatted text rather than the raw bundle values, so the shared contact
		// lines match what the screen displays.
		sb.addListIfFilled(R.string.title_contact, mobileView.getText().toString(), homeView.getText().toString(), workView.getText().toString(), emailView.getText().toString());
		placeView.fillInfo(sb);
		sb.addWarning(args.getString("Notes"));

		sb.sendReportNoUri(action, text);
	}
}
