/*
 * Shows one publisher's record and can share it as an HTML report. onCreateView inflates the
 * layout, binds each widget, hides one block for the default profile, then calls loadData.
 * loadData reads the record into the inherited args bundle by itemId and fills each field, hiding
 * empty ones and showing a section caption only when something under it is shown. shareDetails
 * builds its report partly from args and partly from text the views already hold, so it relies on
 * loadData having filled them. Taps on the three phone fields go to CommonHelper.dialPhone, and
 * taps on the email field go to CommonHelper.copyPhoneFromView.
 */
package com.service.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.HtmlReportBuilder;
import com.service.common.IdKeyedFragment;
import com.service.common.file.FileExportUtils;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;

public class PublisherDetailFragment extends IdKeyedFragment {

    private TextView lastNameView;
    private TextView firstNameView;
    private TextView middleNameView;
    private QuickContactBadge contactBadge;
    private TextView disabledView;
    private ViewCaption groupCaption;
    private TextView groupView;
    private TextView privilegeView;
    private ViewCaption reportsCaption;
    private TextView pioneerView;
    private TextView monthlyView;
    private TextView report15IncrementsView;
    private ViewCaption infoCaption;
    private TextView birthDateView;
    private TextView genderView;
    private TextView baptDateView;
    private TextView numberView;
    private TextView deafBlindView;
    private ViewCaption phonesCaption;
    private TextView mobileView;
    private TextView homeView;
    private TextView workPhoneView;
    private TextView emailView;
    private ViewPlace placeView;
    private ViewCaption notesCaption;
    private TextView notesView;

    /**
     * Profile name set in onCreateView before loadData runs; loadData uses it to decide whether
     * the deaf/blind line is filled.
     */
    private String congregationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publisher_detail, container, false);

        firstNameView = (TextView)view.findViewById(R.id.txtFirstName);
        middleNameView = (TextView)view.findViewById(R.id.txtMiddleName);
        lastNameView = (TextView)view.findViewById(R.id.txtLastName);
        contactBadge = (QuickContactBadge) view.findViewById(R.id.quickContactBg);
        disabledView = (TextView)view.findViewById(R.id.txtDisabled);
        groupCaption = (ViewCaption)view.findViewById(R.id.ViewGroupCaption);
        groupView = (TextView)view.findViewById(R.id.txtGroup);
        privilegeView = (TextView)view.findViewById(R.id.txtPrivilege);
        reportsCaption = (ViewCaption)view.findViewById(R.id.ViewReportsCaption);
        monthlyView = (TextView)view.findViewById(R.id.txtIsMonthly);
        report15IncrementsView = (TextView)view.findViewById(R.id.txtReport15Increments);
        pioneerView = (TextView)view.findViewById(R.id.txtPioneer);
        infoCaption = (ViewCaption)view.findViewById(R.id.ViewInfoCaption);
        baptDateView = (TextView)view.findViewById(R.id.txtDateBapt);
        birthDateView = (TextView)view.findViewById(R.id.txtDateBirth);
        numberView = (TextView)view.findViewById(R.id.txtNumber);
        genderView = (TextView)view.findViewById(R.id.txtGender);
        deafBlindView = (TextView)view.findViewById(R.id.txtDeafBlind);
        phonesCaption = (ViewCaption)view.findViewById(R.id.ViewPhonesCaption);
        mobileView = (TextView)view.findViewById(R.id.txtMobile);
        homeView = (TextView)view.findViewById(R.id.txtHome);
        workPhoneView = (TextView)view.findViewById(R.id.txtWork);
        emailView = (TextView)view.findViewById(R.id.txtEmail);
        placeView = (ViewPlace)view.findViewById(R.id.viewPlace);
        notesCaption = (ViewCaption)view.findViewById(R.id.ViewNotesCaption);
        notesView = (TextView)view.findViewById(R.id.txtNotes);

        // check profile type
        congregationId = ReportHelper.getProfileName(context);
        // When the profile name is the default one, the whole layoutS21 block is hidden.
        if (ReportHelper.isDefaultProfileName(context, congregationId)) {
            view.findViewById(R.id.layoutS21).setVisibility(View.GONE);
        }

        // Called only after every view is bound and congregationId is set, because loadData writes
        // to those views and reads that id.
        this.loadData();

        // One listener is shared by the three phone views; the tapped view is passed on so the
        // helper knows which field was used.
        View.OnClickListener callPhone = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonHelper.dialPhone(context, v);
            }
        };

        mobileView.setOnClickListener(callPhone);
        homeView.setOnClickListener(callPhone);
        workPhoneView.setOnClickListener(callPhone);

        // The email field gets its own listener that calls a different helper from the phone
        // fields.
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonHelper.copyPhoneFromView(context, v);
            }
        });

        return view;
    }

    /**
     * Returns early when no record is found for itemId, leaving every view as it was.
     */
    @Override
    protected void loadData() {
        // load the publisher record
        args = ReportHelper.loadPublisherBundle(itemId, context);

        // abort if the item was not found
        if (args == null) return;

        // first name
        firstNameView.setText(args.getString("FirstName"));

        // middle name
        CommonHelper.setTextOrHide(middleNameView, args.getString("MiddleName"));

        // last name
        CommonHelper.setTextOrHide(lastNameView, args.getString("LastName"));

        // disabled flag
        disabledView.setVisibility(args.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

        // group caption & privileges
        boolean visibleCaption = CommonHelper.setTextOrHide(groupView, args.getString("GroupDesc"));
        // Each set flag appends ", " plus its label, and substring(2) below drops the first
        // separator; for example, Servant and Anointed set gives ", X, Y", trimmed to "X, Y".
        String txtPrivileges = "";
        if (args.getInt("Servant") == 1) txtPrivileges += ", " + getString(2131624608);
        if (args.getInt("Elder") == 1) txtPrivileges += ", " + getString(2131624535);
        if (args.getInt("Anointed") == 1) txtPrivileges += ", " + getString(2131624519);
        if (args.getInt("disfellowshipped") == 1) txtPrivileges += ", " + getString(2131624662);
        // With no flags the line is hidden; otherwise the group caption is forced visible even if
        // the group description was empty.
        if (txtPrivileges.equals("")) {
            privilegeView.setVisibility(View.GONE);
        } else {
            privilegeView.setVisibility(View.VISIBLE);
            privilegeView.setText(txtPrivileges.substring(2));
            visibleCaption = true;
        }
        groupCaption.setVisibility(visibleCaption ? View.VISIBLE : View.GONE);

        // reports caption
        visibleCaption = CommonHelper.setVisibilityByCount(monthlyView, args.getInt("IsMonthly"));
        // The reports caption shows if any of the monthly, 15-increment or pioneer views reports
        // true from its helper.
        if (CommonHelper.setVisibilityByCount(report15IncrementsView, args.getInt("Report15Increments"))) {
            visibleCaption = true;
        }
        String txtPioneer = null;
        // Pioneer values 1 to 3 each pick a label; any other value, including 0, passes null on to
        // setTextOrHide.
        switch (args.getInt("Pioneer")) {
            case 1:
                txtPioneer = getString(2131624831);
                break;
            case 2:
                txtPioneer = getString(2131624832);
                break;
            case 3:
                txtPioneer = getString(2131624833);
                break;
        }
        if (CommonHelper.setTextOrHide(pioneerView, txtPioneer)) visibleCaption = true;
        reportsCaption.setVisibility(visibleCaption ? View.VISIBLE : View.GONE);

        // date of birth
        CommonHelper.bindTextView(birthDateView, new DateUtils.CalendarDate(args, "Birth"), context, 2131624529);

        // baptism date
        CommonHelper.bindTextView(baptDateView, new DateUtils.CalendarDate(args, "Bapt"), context, 2131624521);

        // number
        if (args.containsKey("Numero")) {
            // Shown only when the bundle holds the key, so a stored 0 is still displayed.
            numberView.setText(StringUtils.formatString(context, 2131624303, String.valueOf(args.getInt("Numero"))));
            numberView.setVisibility(View.VISIBLE);
        } else {
            numberView.setVisibility(View.GONE);
        }

        // gender
        int sex = args.getInt("SexMF", -1);
        // getInt returns -1 when SexMF is absent; gender is hidden for that case and for the
        // default profile, and its text is cleared because the info caption and shareDetails read
        // it.
        if (sex == -1 || ReportHelper.isDefaultProfile(context)) {
            genderView.setText("");
            genderView.setVisibility(View.GONE);
        } else {
            // 0 picks the first label, and any other value, not only 1, picks the second.
            genderView.setText(getString(sex == 0 ? 2131624674 : 2131624675));
            genderView.setVisibility(View.VISIBLE);
        }

        // deaf/blind
        if (ReportHelper.isSecondaryProfileName(context, congregationId)) {
            // Same separator pattern as the privileges line; outside the secondary profile this
            // view is left as the layout set it.
            String txtDeafBlind = "";
            if (args.getInt("Deaf") == 1) txtDeafBlind += ", " + getString(2131624656);
            if (args.getInt("Blind") == 1) txtDeafBlind += ", " + getString(2131624646);
            if (txtDeafBlind.equals("")) {
                deafBlindView.setVisibility(View.GONE);
            } else {
                deafBlindView.setVisibility(View.VISIBLE);
                deafBlindView.setText(txtDeafBlind.substring(2));
            }
        }

        // contact info captions - personal information
        //   caption
        visibleCaption = (StringUtils.isEmpty(genderView) &&
                StringUtils.isEmpty(baptDateView) &&
                StringUtils.isEmpty(birthDateView) &&
                StringUtils.isEmpty(deafBlindView));
        // The info caption is hidden only when all four views are empty, judged by their current
        // text rather than by the bundle.
        infoCaption.setVisibility(visibleCaption ? View.GONE : View.VISIBLE);

        // contact info captions - phones
        //   captions
        visibleCaption = CommonHelper.setFormattedText(mobileView, args.getString("PhoneMobile"), context,2131624727);
        // The non-short-circuit |= makes every call run, so each phone and email view is filled
        // even after an earlier one returns true.
        visibleCaption |= CommonHelper.setFormattedText(homeView, args.getString("PhoneHome"), context,2131624726);
        visibleCaption |= CommonHelper.setFormattedText(workPhoneView, args.getString("PhoneWork"), context,2131624729);
        visibleCaption |= CommonHelper.setFormattedText(emailView, args.getString("Email"), context, 2131624850);
        phonesCaption.setVisibility(visibleCaption ? View.VISIBLE : View.GONE);

        // contact info captions - address
        //   address content
        placeView.setText(args);
        //   notes
        boolean visibleNotes = CommonHelper.setTextOrHide(notesView, args.getString("Notes"));
        // The notes caption follows the notes view alone.
        notesCaption.setVisibility(visibleNotes ? View.VISIBLE : View.GONE);

        // The badge is bound from the stored contact id and thumbnail URI.
        ButtonContact.showContactBadge(context, contactBadge, args.getString("IdContact"), args.getString("thumbnailUri"));
    }

    /**
     * Reads args and the current text of several views, so the privilege, date, gender and phone
     * lines come out exactly as displayed.
     */
    public void shareDetails(FileExportUtils.ShareAction action, String chooserTitle) {
        HtmlReportBuilder builder = new HtmlReportBuilder(context);

        // section personal information
        builder.addSectionTitleRes(2131624288);
        builder.addBullet(args.getString("FirstName"));
        builder.addBullet(args.getString("MiddleName"));
        builder.addBullet(args.getString("LastName"));
        // The group list combines the bundle's group description with the already formatted
        // privilege line.
        builder.addListIfFilled(2131624610,
                args.getString("GroupDesc"),
                privilegeView.getText().toString());

        // section information
        builder.addListIfFilled(2131624688,
                baptDateView.getText().toString(),
                birthDateView.getText().toString(),
                genderView.getText().toString());

        // section phones
        builder.addListIfFilled(2131624177,
                mobileView.getText().toString(),
                homeView.getText().toString(),
                workPhoneView.getText().toString(),
                emailView.getText().toString());

        // The place view adds its own address content to the builder.
        placeView.fillInfo(builder);

        // Notes are added as a warning block at the end of the report.
        builder.addWarning(args.getString("Notes"));

        builder.sendReportNoUri(action, chooserTitle);
    }
}
