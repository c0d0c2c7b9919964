/*
 * Imports data into the report database from spreadsheet files and from filled PDF forms. Picking
 * a file from the file list comes back through onActivityResult with request code 36. A file whose
 * extension is pdf goes to the S21 or S4 form readers. Any other file opens a choice dialog, and
 * the chosen spreadsheet import runs on a worker thread behind a progress dialog. The PDF readers
 * copy the form into Bundles and ask which publisher the data belongs to; choosing search or new
 * opens another activity whose result comes back through onActivityResult to finish the import.
 * The picked path is held in FileNameImport, which is saved and restored with instance state so it
 * survives while those activities run.
 */
package com.service.reports.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import app.form.PdfFormFiller;
import app.export2.Workbook;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonDialogs;
import com.service.common.CommonDialogs.MessageBuilder;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.FileListActivity;
import com.service.common.db.DatabaseHelper.NameParts;
import com.service.common.db.SectionAdapter;
import com.service.common.db.SectionAdapter.SectionItem;
import com.service.common.file.FileExportUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.EditTextPlace.AddressParts;
import com.service.reports.PdfLayouts.S21Layout;
import com.service.reports.PdfLayouts.S4Labels;
import com.service.reports.PublisherDetailSave;
import com.service.reports.PublisherListActivity;
import com.service.reports.R;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportHelper;
import com.service.reports.ServiceDetailSave;
import com.service.reports.ServiceReportFragment2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * mContext, mActivity, fPreference, findPreference and startActivityForResult are not declared in
 * this class, so they come from PreferenceBase. Both constructors wire the preference click
 * listeners once the base has been set up.
 */
public class ImportPreference extends PreferenceBase {
	
	/**
	 * Extra key under which the service Bundle travels inside the Intents sent to the publisher
	 * search and new-publisher screens, so that the result handlers can read it back from the
	 * returned Intent.
	 */
	public final static String KEY_IMPORT = "import";
	/**
	 * Shared key for the file path, both in the file list's result extras and in saved instance
	 * state.
	 */
	private final static String Key_FileName = "FileName";

	/**
	 * Request codes for the READ_CONTACTS check. onRequestPermissionsResult maps each one back to
	 * the import that asked for the permission.
	 */
	private final static int PERMISSION_READ_CONTACT_INTERESTED = 13;
	private final static int PERMISSION_READ_CONTACT_PUBLISHERS = 14;
	
	/**
	 * Positions in the import choice list. They must follow the order of the labels in
	 * getItensImportar and the order of the how-to builders passed in LoadPreferences, because
	 * both dialogs switch on the position.
	 */
	public final static int ItemInterested = 0;
	public final static int ItemPublishers = 1;
	public final static int ItemReports = 2;
	public final static int ItemAttendance = 3;
	public final static int ItemS21 = 4;
	public final static int ItemS4 = 5;
	
	/**
	 * Request codes for screens opened from the S21 flow. They reuse the values of the permission
	 * codes, but they arrive through onActivityResult rather than the permission callback.
	 * RESULT_S21_REPORT is handled before the resultCode check.
	 */
	public final static int RESULT_S21_PUBLISHER_FIND = 12;
	public final static int RESULT_S21_PUBLISHER_NEW = 13;
	public final static int RESULT_S21_REPORT = 14;
	
	/**
	 * Request codes for the publisher search and new-publisher screens opened from the S4 flow.
	 */
	public final static int RESULT_S4_PUBLISHER_FIND = 4010;
	public final static int RESULT_S4_PUBLISHER_NEW = 4011;
	
	/**
	 * Group id of the search entry in the publisher choice list. It keeps that entry apart from
	 * -1, the new-publisher entry, in the click listeners' switch.
	 */
	private final static int FIND_ID = -2;

	/**
	 * Path of the picked file, set in onActivityResult for request code 36. Every instance import
	 * method reads it, so they can only run after a file has been chosen or the path has been
	 * restored.
	 */
	private String FileNameImport;
	
	/**
	 * Builds PublisherInfo from the private "main" shared preferences. It is used only to
	 * configure the database of the interested import.
	 */
	private static ReportHelper.PublisherInfo GetPublisher(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(
			    "main", Context.MODE_PRIVATE);
		
		return new ReportHelper.PublisherInfo(settings);
	}
	
	/**
	 * Help text for the interested import. It opens with that choice's title string and then
	 * appends resource entries in exactly the order of the calls, so the order here is the order
	 * shown.
	 */
	private MessageBuilder GetHowToInterested() {
		MessageBuilder builder = new MessageBuilder(mContext);
		
		builder.appendResource(R.string.loc_interested);
		builder.addItem(2131624283);
		builder.addItem(2131624284);
		builder.addItem(2131624069);
		builder.addItem(2131624613);
		builder.addDefaultLine();
		builder.addItem(2131624727);
		builder.appendNote(2131624177);
		builder.addItem(2131624726);
		builder.appendNote(2131624177);
		builder.addItem(2131624729);
		builder.appendNote(2131624177);
		builder.addItem(2131624850);
		builder.appendNote(2131624177);
		builder.addItem(2131624341);
		builder.addItem(2131624175);
		builder.addItem(2131624302);
		
		return builder;
	}
	
	/**
	 * Help text for the publisher import. It uses the same builder calls as the other guides, with
	 * a title followed by items, lines and notes in display order.
	 */
	private MessageBuilder GetHowToPublishers() {
		MessageBuilder builder = new MessageBuilder(mContext);
		
		builder.appendResource(R.string.loc_publisher_list);
		builder.addItem(2131624254);
		builder.addItem(2131624283);
		builder.addItem(2131624284);
		builder.addItem(2131624610);
		builder.addItem(2131624554);
		builder.addLine(2131624684);
		builder.addItem(2131624608);
		builder.addDefaultLine();
		builder.addItem(2131624535);
		builder.addDefaultLine();
		builder.addItem(R.string.loc_anointed);
		builder.addDefaultLine();
		builder.addItem(2131624662);
		builder.addDefaultLine();
		builder.addItem(2131624199);
		builder.addDefaultLine();
		builder.addItem(2131624529);
		builder.addItem(2131624521);
		builder.addItem(2131624233);
		builder.addDefaultNote();
		builder.addItem(2131624727);
		builder.appendNote(2131624177);
		builder.addItem(2131624726);
		builder.appendNote(2131624177);
		builder.addItem(2131624729);
		builder.appendNote(2131624177);
		builder.addItem(2131624850);
		builder.appendNote(2131624177);
		builder.addItem(2131624341);
		builder.addItem(2131624175);
		builder.addItem(2131624302);
		
		return builder;
	}
	
	/**
	 * Help text for the service report import, built as a title followed by items and lines in
	 * display order.
	 */
	private MessageBuilder GetHowToReports() {
		MessageBuilder builder = new MessageBuilder(mContext);
		
		builder.appendResource(R.string.loc_service_details);
		builder.addItem(2131624834);
		builder.appendNote(2131624288);
		builder.addItem(2131624360);
		builder.addItem(2131624279);
		builder.addLine(2131624683);
		builder.addItem(2131624531);
		builder.addLine(2131624682);
		builder.addItem(2131624618);
		builder.addLine(2131624682);
		builder.addItem(2131624564);
		builder.addLine(2131624681);
		builder.addItem(2131624620);
		builder.addLine(2131624681);
		builder.addItem(2131624349);
		builder.addItem(2131624350);
		builder.addItem(2131624547);
		builder.addLine(2131624682);
		builder.addItem(2131624578);
		builder.addItem(2131624524);
		builder.addItem(2131624554);
		builder.addLine(2131624684);
		builder.addItem(2131624302);
		
		return builder;
	}

	/**
	 * The S4 guide has only its title, with the builder's detailed mode switched on. The S21 guide
	 * below is built the same way.
	 */
	private MessageBuilder GetHowToS4() {
		MessageBuilder builder = new MessageBuilder(mContext);
		
		builder.appendResource(R.string.loc_report_s4);
		builder.setShowDetailed(true);
		
		return builder;
	}
	
	private MessageBuilder GetHowToS21() {
		MessageBuilder builder = new MessageBuilder(mContext);
		
		builder.appendResource(R.string.loc_report_s21);
		builder.setShowDetailed(true);
		
		return builder;
	}
	
	/**
	 * Help text for the attendance import, built as a title followed by items, one line and one
	 * note.
	 */
	private MessageBuilder GetHowToAttendance() {
		MessageBuilder builder = new MessageBuilder(mContext);
		
		builder.appendResource(R.string.loc_attendance);
		builder.addItem(2131624187);
		builder.addItem(2131624610);
		builder.addLine(2131624680);
		builder.addItem(2131624641);
		builder.addItem(2131624697);
		builder.appendNote(2131624552);
		builder.addItem(2131624302);
		
		return builder;
	}

	/**
	 * LoadPreferences runs right after super, because the base must hold the preference screen
	 * before findPreference can return the three entries.
	 */
	public ImportPreference(PreferenceActivity activity) {
		super(activity);
		
		LoadPreferences();
	}

	/**
	 * Fragment-hosted variant. Same order as above: base first, then listener wiring.
	 */
	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
		
		LoadPreferences();
	}
	
	/**
	 * Shows an error when the package named in the check is not installed. Otherwise it asks for
	 * confirmation with a two-part warning, and on OK sends an import broadcast to that package
	 * through CommonDialogs. Cancel does nothing.
	 */
	private void CallingAppImport() {
		
		if (!CommonHelper.isPackageInstalled(mContext, "com.servico.relatorios"))
			ErrorHandler.showMessage(mContext, R.string.msg_error_import_calling);
		else {
			new AlertDialog.Builder(mActivity)
    		.setIcon(CommonHelper.resolveAttributeResourceId(mActivity, R.attr.com_ic_warning))
    		.setTitle(R.string.loc_import)
    		.setMessage(StringUtils.joinResources(mContext, R.string.msg_warning_import_sdcard1,
    				R.string.msg_warning_import_sdcard2)) 
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	    @Override
        	    public void onClick(DialogInterface dialog, int which) {

        	    	CommonDialogs.sendImportBroadcast(mActivity, fPreference, "com.servico.relatorios");
        	    }          
        	 }) 
        	.setNegativeButton(android.R.string.cancel, null).show();
		}
		
	}
	
	/**
	 * Returns true when it has taken the file as a PDF, so that the caller skips the spreadsheet
	 * choice dialog. The extension must compare equal to "pdf".
	 */
	private boolean handlePdf() {
		String extension = FileExportUtils.getFileExtension(FileNameImport);
		if (StringUtils.areEqual(extension, "pdf")) {
			importPdfFile(mActivity, new File(FileNameImport));
			return true;
		}
		return false;
	}

	/**
	 * Labels in the order of the Item constants. Both the file choice dialog and the how-to dialog
	 * index into this array.
	 */
	private CharSequence[] getItensImportar()
	{
		return new CharSequence[] {mContext.getText(R.string.loc_interested),mContext.getText(R.string.loc_publisher_list),
				mContext.getText(R.string.loc_service_details),mContext.getText(R.string.loc_attendance), 
				mContext.getText(R.string.loc_report_s21), mContext.getText(R.string.loc_report_s4)};
	}
	
	/**
	 * The progress dialog is shown before the worker starts, so it is already up when the worker
	 * sets the maximum and sends ticks.
	 */
	private void importAttendance() { 
		Runnable run = GetRunnableAttendance(FileNameImport, mActivity);
		Thread worker = new Thread(run);
		CommonDialogs.showProgressDialog(mActivity, R.string.loc_attendance);
		worker.start(); 
	}
	
	/**
	 * Static so the Runnable holds only the path and the activity, not this preference. Reads the
	 * sheet at index 1 with these columns: 0 date, 1 group name, 2 int, 3 optional int, 4 text.
	 */
	private static Runnable GetRunnableAttendance(final String fileName, final Activity mActivity) 
	{
		return new Runnable() 
		{
			@Override
			public void run()
			{
				// Counts passed to updateProgress in the finally block. They stay at whatever was
				// reached when an exception stops the loop.
				int imported = 0;
				int notImported = 0;
				
				// The database is opened and closed on the worker thread. The finally block closes
				// it and reports the counts even when loading or saving throws.
				ReportDatabase db = new ReportDatabase(mActivity, false);
				try
				{
					db.open();
					
					Workbook workbook = new Workbook();  
			        // If the workbook fails to load, nothing is read and the finally block reports
			        // 0 imported and 0 not imported.
			        if (workbook.load(fileName))
			        {   
			        	final Workbook.Sheet sheet = workbook.getSheet(1);

						// The maximum is the row count, and each row sends one tick, including
						// skipped rows, so the bar can reach its maximum.
						CommonDialogs.setProgressMax(sheet.rowCount());
						
			        	// Caches the last group, so a run of rows with the same group name costs
			        	// one lookup. A blank name resets the id to 0.
			        	String groupName = "";
						long groupId = 0;
						
				    	for (Workbook.Sheet.Row row : sheet.getRows())
				    	{
							CalendarDate date = CommonDialogs.readCell(mActivity, row, 0);
							// Rows without a readable date are skipped entirely but still ticked.
							if (!date.isUnset())
							{
								String tmpGroupName = row.getString(1, "");
								
					    		if (StringUtils.isBlank(tmpGroupName))
					    		{
					    			groupId = 0;
					    			groupName = "";
					    		}
					    		else if (!groupName.equals(tmpGroupName))
					    		{
					    			groupName = tmpGroupName;
									// Looks the name up in publishers_groups. A result of 0 means
									// not found, and the group is inserted and its new id used for
									// this and the following matching rows.
									groupId = db.selectLongByName("publishers_groups", groupName);
									if (groupId == 0)
									{
										groupId = db.insertPublisherGroup(groupName);
									}
					    		}
								
					    		// A true result from saveAttendance2 counts as imported, false as
					    		// not imported. Column 3 becomes null when it cannot be parsed.
					    		if (db.saveAttendance2(groupId, date, row.getInt(2, 0),
					    				CommonHelper.parseIntegerOrNull(row.getString(3, "")),
					    				row.getString(4, "")))
									imported++;
								else
									notImported++;
							}
			        		
			        		CommonDialogs.sendProgressTick();
				    	}
			        }
				}
				catch (Exception ex) 
				{
					ErrorHandler.handleError(ex, mActivity);
				}
				finally 
				{
					db.close();
					CommonDialogs.updateProgress(imported, notImported);
				}
			}
		};
	}
	
	/**
	 * If the permission is still missing, checkPermissions returns false and the import stops
	 * here. onRequestPermissionsResult calls this method again once the permission is granted.
	 */
	private void importInterested() {
		if (!CommonHelper.checkPermissions(mActivity, 
				PERMISSION_READ_CONTACT_INTERESTED, Manifest.permission.READ_CONTACTS))
			return;
		
		Runnable run = GetRunnableInterested(FileNameImport, mActivity);
		Thread worker = new Thread(run);
		CommonDialogs.showProgressDialog(mActivity, R.string.loc_interested);
		worker.start(); 
	}
	
	/**
	 * Column layout on sheet 1: 0 name (required), 1 text, 2 group name, 3 int, 4 to 6 phone
	 * numbers, 7 address, 8 to 10 text. The database is built with the publisher info from shared
	 * preferences.
	 */
	private static Runnable GetRunnableInterested(final String fileName, final Activity mActivity) 
	{
		return new Runnable() 
		{
			@Override
			public void run()
			{
				int imported = 0;
				int notImported = 0;

				ReportDatabase db = new ReportDatabase(mActivity, false, 
						GetPublisher(mActivity));
				try
				{
					db.open();
					
					Workbook workbook = new Workbook();  
			        if (workbook.load(fileName))
			        {   
			        	final Workbook.Sheet sheet = workbook.getSheet(1);
	
						CommonDialogs.setProgressMax(sheet.rowCount());
						
			        	String groupName = "";
						long groupId = 0;
						
						for (Workbook.Sheet.Row row : sheet.getRows())
						{
							String name = row.getString(0, "");
							// Rows with a blank name are not saved and count neither way, but they
							// still tick the progress bar.
							if (!StringUtils.isBlank(name))
							{
								// Phone values are normalised before they are used both for the
								// contact search and for the saved row, so both see the same text.
								String fullPhone = CommonDialogs.normalizeText(row.getString(4, ""));
								String mobilePhone = CommonDialogs.normalizeText(row.getString(5, ""));
								String fax = CommonDialogs.normalizeText(row.getString(6, ""));
								String address = row.getString(7, "");
								
								// Tries to match a device contact by address and phone numbers,
								// then resolves the lookup key into a contact URI. Both values are
								// stored with the row.
								String contactLookupKey = CommonDialogs.findContactLookupUri(mActivity, 
										address, fullPhone, mobilePhone, fax);
								String contactUri = CommonDialogs.resolveContactUri(mActivity, 
										contactLookupKey);
								
								String tmpGroupName = row.getString(2, "");
								
					    		if (StringUtils.isBlank(tmpGroupName))
					    		{
					    			groupId = 0;
					    			groupName = "";
					    		}
					    		else if (!groupName.equals(tmpGroupName))
					    		{
					    			groupName = tmpGroupName;
									// Interested groups come from interested_groups. When the name
									// is not found, getInterestedGroupId supplies the id instead
									// of an explicit insert.
									groupId = db.selectLongByName("interested_groups", groupName);
									if (groupId == 0)
									{
										groupId = db.getInterestedGroupId(groupName);
									}
					    		}
					    		
								if (db.saveInterested(name, row.getString(1, ""), 
										contactLookupKey, contactUri, groupId,
										row.getInt(3, 0), fullPhone, mobilePhone, fax, 
										address, 
										row.getString(8, ""), 
										row.getString(9, ""), 
										row.getString(10, "")))
									imported++;
								else
									notImported++;
							}
							
							CommonDialogs.sendProgressTick();
						}
			        }
				}
				catch (Exception ex) 
				{
					ErrorHandler.handleError(ex, mActivity);
				}
				finally 
				{
					db.close();
					CommonDialogs.updateProgress(imported, notImported);
				}
			}
		};
	}

	/**
	 * Same permission gate as the interested import. A granted request re-enters here through
	 * PERMISSION_READ_CONTACT_PUBLISHERS.
	 */
	private void importPublishers() { 
		if (!CommonHelper.checkPermissions(mActivity, 
				PERMISSION_READ_CONTACT_PUBLISHERS, Manifest.permission.READ_CONTACTS))
			return;
		
		Runnable run = GetRunnablePublisher(FileNameImport, mActivity);
		Thread worker = new Thread(run);
		CommonDialogs.showProgressDialog(mActivity, R.string.loc_publisher_list);
		worker.start(); 
	}
	
	/**
	 * Column layout on sheet 1: 0 code, 1 name (required), 2 text, 3 group name, 4 to 9 ints, 10
	 * birth date, 11 baptism date, 12 sex, 13 to 15 phones, 16 address, 17 to 19 text.
	 */
	private static Runnable GetRunnablePublisher(final String fileName, final Activity mActivity) 
	{
		return new Runnable() 
		{
			@Override
			public void run()
			{
				int imported = 0;
				int notImported = 0;
				
				ReportDatabase db = new ReportDatabase(mActivity, false);
				try
				{
					db.open();
					
					Workbook workbook = new Workbook();  
			        if (workbook.load(fileName))
			        {   
			        	final Workbook.Sheet sheet = workbook.getSheet(1);
			        	
						CommonDialogs.setProgressMax(sheet.rowCount());
						
			        	String groupName = "";
						long groupId = 0;
						
				    	for (Workbook.Sheet.Row row : sheet.getRows())
				    	{
							String name = row.getString(1, "");
							if (!StringUtils.isBlank(name))
							{
								String fullPhone = CommonDialogs.normalizeText(row.getString(13, ""));
								String mobilePhone = CommonDialogs.normalizeText(row.getString(14, ""));
								String fax = CommonDialogs.normalizeText(row.getString(15, ""));
								String address = row.getString(16, "");
								
								String contactLookupKey = CommonDialogs.findContactLookupUri(mActivity, 
										address, fullPhone, mobilePhone, fax);
								String contactUri = CommonDialogs.resolveContactUri(mActivity, 
										contactLookupKey);
								
								CalendarDate birth = CommonDialogs.readCell(mActivity, row, 10);
								CalendarDate bapt = CommonDialogs.readCell(mActivity, row, 11);
								
								String gender = row.getString(12, "");
								Integer sex = null;
								// "M" gives 1, while "F" and "W" give 0. Any other non-blank text
								// goes through parseIntegerOrNull, so a cell holding "1" is stored
								// as 1. A blank cell leaves sex null.
								if (gender.equals("F") || gender.equals("M") || gender.equals("W"))
								{
									sex = gender.equals("M") ? 1 : 0;
								}
								else if (!StringUtils.isBlank(gender))
									sex = CommonHelper.parseIntegerOrNull(gender);

								// Same group caching as the attendance import, using the
								// publishers_groups table and inserting missing names.
								String tmpGroupName = row.getString(3, "");
					    		if (StringUtils.isBlank(tmpGroupName))
					    		{
					    			groupId = 0;
					    			groupName = "";
					    		}
					    		else if (!groupName.equals(tmpGroupName))
					    		{
					    			groupName = tmpGroupName;
									groupId = db.selectLongByName("publishers_groups", groupName);
									if (groupId == 0)
									{
										groupId = db.insertPublisherGroup(groupName);
									}
					    		}
					    		
					    		// A code that does not parse is passed on as null.
					    		Integer code = CommonHelper.parseIntegerOrNull(row.getString(0, ""));
					    		
								if (db.savePublisher(code, name,
										row.getString(2, ""), 
										contactLookupKey,
										contactUri, groupId, 
										row.getInt(4, 0), row.getInt(5, 0), 
										row.getInt(6, 0), birth, sex, bapt,
										row.getInt(7, 0), row.getInt(8, 0), 
										row.getInt(9, 0), fullPhone, 
										mobilePhone, fax,
										address, 
										row.getString(17, ""), 
										row.getString(18, ""), 
										row.getString(19, "")))
									imported++;
								else
									notImported++;
							}
							
							CommonDialogs.sendProgressTick();
				    	}
			        }
				}
				catch (Exception ex) 
				{
					ErrorHandler.handleError(ex, mActivity);
				}
				finally 
				{
					db.close();
					CommonDialogs.updateProgress(imported, notImported);
				}
			}
		};
	}

	/**
	 * Same pattern as the other spreadsheet imports: show progress first, then start the worker.
	 */
	private void importReports() {
		Runnable run = GetRunnableReports(FileNameImport, mActivity);
		Thread worker = new Thread(run);
		CommonDialogs.showProgressDialog(mActivity, R.string.loc_service_details);
		worker.start();
	}
	
	/**
	 * Column layout on sheet 1: 0 publisher name, 1 year, 2 month, 3 placements, 4 video, 5
	 * minutes, 6 credit, 7 extra, 8 courses, 9 hours, 10 and 11 video counts, 12 notes, 13 other.
	 * Hours are read from column 9 and minutes from column 5.
	 */
	private static Runnable GetRunnableReports(final String fileName, final Activity mActivity)
	{
		return new Runnable() {
			@Override
			public void run() {
				int imported = 0;
				int notImported = 0;
				
				ReportDatabase db = new ReportDatabase(mActivity, false);
				try {
					db.open();
					
					Workbook workbook = new Workbook();
					if (workbook.load(fileName))
					{
			        	final Workbook.Sheet sheet = workbook.getSheet(1);
			        	
						CommonDialogs.setProgressMax(sheet.rowCount());
						
			        	String groupName = "";
						long groupId = 0;
						
						// year and month carry over to the following rows when their cells are blank
						Integer year = null;
						Integer month = null;
						
						for (Workbook.Sheet.Row row : sheet.getRows()) {
							String monthText = row.getString(2, "");
							if (!StringUtils.isBlank(monthText))
							{
								month = CommonHelper.parseIntegerOrNull(monthText);
							}
							String yearText = row.getString(1, "");
							if (!StringUtils.isBlank(yearText))
							{
								year = CommonHelper.parseIntegerOrNull(yearText);
							}
							// Optional numbers stay null for blank cells, so "no value" can be
							// told apart from zero. Extra, courses and notes below use getInt with
							// a default of 0 instead.
							Integer placement = null;
							String placementText = row.getString(3, "");
							if (!StringUtils.isBlank(placementText))
							{
								placement = CommonHelper.parseIntegerOrNull(placementText);
							}
							Integer video = null;
							String videoText = row.getString(4, "");
							if (!StringUtils.isBlank(videoText))
							{
								video = CommonHelper.parseIntegerOrNull(videoText);
							}
							Integer hour = null;
							String hourText = row.getString(9, "");
							if (!StringUtils.isBlank(hourText))
							{
								hour = CommonHelper.parseIntegerOrNull(hourText);
							}
							Integer minute = null;
							String minuteText = row.getString(5, "");
							if (!StringUtils.isBlank(minuteText))
							{
								minute = CommonHelper.parseIntegerOrNull(minuteText);
							}
							Integer credit = null;
							String creditText = row.getString(6, "");
							if (!StringUtils.isBlank(creditText))
							{
								credit = CommonHelper.parseIntegerOrNull(creditText);
							}
							Integer extra = row.getInt(7, 0);
							Integer courses = row.getInt(8, 0);
							Integer monthlyWithVideo = null;
							String monthlyWithVideoText = row.getString(10, "");
							if (!StringUtils.isBlank(monthlyWithVideoText))
							{
								monthlyWithVideo = CommonHelper.parseIntegerOrNull(monthlyWithVideoText);
							}
							Integer withoutVideo = null;
							String withoutVideoText = row.getString(11, "");
							if (!StringUtils.isBlank(withoutVideoText))
							{
								withoutVideo = CommonHelper.parseIntegerOrNull(withoutVideoText);
							}
							Integer notes = row.getInt(12, 0);
							String other = row.getString(13, "");

				    		// In this sheet the group column holds a publisher name. groupId here
				    		// is a publisher id, where -1 means no publisher and the row is not
				    		// saved.
				    		String tmpGroupName = row.getString(0, "");
				    		if (StringUtils.isBlank(tmpGroupName))
				    		{
				    			// A blank name with blank columns 7 and 8 clears the current
				    			// publisher. If either column has a value, the previous publisher
				    			// is kept, so a continuation row carrying only extra or courses is
				    			// saved under the last named publisher.
				    			if (StringUtils.isBlank(row.getString(7, "")) && 
				    					StringUtils.isBlank(row.getString(8, "")))
				    			{
				    				groupId = -1;
				    				groupName = "";
				    			}
				    		}
				    		else if (!groupName.equals(tmpGroupName.trim()))
				    		{
				    			groupName = tmpGroupName.trim();
					    		// findPublisherId returns -1 when there is no match. The publisher
					    		// is then created by name and its id is used.
					    		groupId = db.findPublisherId(groupName);
					    		if (groupId == -1)
									groupId = db.insertPublisherByName(groupName);
				    		}
				    		
				    		// Saves only once a month, a year and a publisher are known. The
				    		// sheet's month is one-based and the constructor takes a zero-based
				    		// month: month 3, year 2020 becomes CalendarDate(2020, 2, 1).
				    		if (month != null && year != null && groupId != -1)
				    		{
	    						CalendarDate date = new CalendarDate(year, month - 1, 1);
								
								if (db.saveReport(groupId, date, placement,
										video, hour, minute, credit, extra,
										courses, monthlyWithVideo, withoutVideo, 
										notes, other))
									imported++;
								else
									notImported++;
				    		}
							
							CommonDialogs.sendProgressTick();
						}
					}
				}
				catch (Exception ex) 
				{
					ErrorHandler.handleError(ex, mActivity);
				}
				finally 
				{
					db.close();
					CommonDialogs.updateProgress(imported, notImported);
				}
			}
		};
	}
	
	/**
	 * Tries the S21 layout first and the S4 labels second. A form without fields, or one that
	 * neither recognises, gets the not-recognised message, while a template that fails to open
	 * shows nothing. Each reader copies every value it needs into Bundles before returning, so
	 * closing the form in finally leaves the later dialog callbacks unaffected.
	 */
	public static void importPdfFile(Activity mActivity, File file)
	{
		PdfFormFiller form = new PdfFormFiller(mActivity);
		try
		{
			if (form.openTemplate(file))
			{
				if (form.hasFields())
				{
					S21Layout layout = new S21Layout(mActivity, form);
					if (!layout.isUnrecognized())
					{
						importS21(mActivity, form, layout);
						return;
					}
					
					S4Labels labels = new S4Labels(mActivity, form);
					if (!labels.isUnrecognized())
					{
						importS4(mActivity, form, labels);
						return;
					}
				}
				
				showPdfNotRecognized(mActivity);
			}
		} 
		catch (Exception ex) 
		{
			ErrorHandler.handleError(ex, mActivity);
		}
		finally
		{
			form.closeResources();
		}
	}
	
	/**
	 * Information dialog with a single OK button that does nothing further.
	 */
	private static void showPdfNotRecognized(Context mContext)
	{
		new AlertDialog.Builder(mContext)
	    .setIcon(CommonHelper.resolveAttributeResourceId(mContext, 
	    		R.attr.com_ic_info))
	    .setTitle(R.string.loc_import_pdf)
	    .setMessage(R.string.msg_import_pdf_not_recognized)
	    .setPositiveButton(android.R.string.ok, null).show();
	}
	
	/**
	 * S21-only variant started from the choice list. Unlike importPdfFile, it does not fall back
	 * to S4, and it reports a form without fields as not recognised.
	 */
	private void importS21() {
		PdfFormFiller form = new PdfFormFiller(mActivity);
		try
		{
			if (form.openTemplate(new File(FileNameImport)))
			{
				if (!form.hasFields())
					showPdfNotRecognized(mContext);
				else
				{				
					S21Layout layout = new S21Layout(mContext, form);
					if (!layout.isUnrecognized())
						importS21(mActivity, form, layout);
					else
						showPdfNotRecognized(mContext);
				}
			}
		} 
		catch (Exception ex) 
		{
			ErrorHandler.handleError(ex, mContext);
		}
		finally
		{
			form.closeResources();
		}
	}
	
	/**
	 * Copies the form into two Bundles: publisher details for a possible new publisher, and
	 * service values keyed by part and month. It then lets the user pick the target publisher.
	 * Each outcome of the choice leads to importServiceS21, either directly or after another
	 * activity returns.
	 */
	private static void importS21(final Activity mActivity, PdfFormFiller form, S21Layout layout)
	{
		try
		{
			// -1 while the sex is unknown
			int isMale = -1;
			// Without a separate sex text key, the male field is a state field: a value equal to
			// state 2 means male and state 4 means female, which needs more than four states.
			// Otherwise there are two checkboxes, and the second one wins when both are checked.
			if (StringUtils.isBlank(layout.getSexTextKey()))
			{
				String[] sexUnlocalized = form.getStates(layout.getMaleKey());
				if (sexUnlocalized != null && sexUnlocalized.length > 4)
				{
					String sextText = form.getFieldValue(layout.getMaleKey());
					if (StringUtils.areEqual(sextText, sexUnlocalized[2]))
						isMale = 1;
					else if (StringUtils.areEqual(sextText, sexUnlocalized[4]))
						isMale = 0;
				}
			}
			else
			{
				if (form.isChecked(layout.getMaleKey()))
					isMale = 1;
				
				if (form.isChecked(layout.getSexTextKey()))
					isMale = 0;
			}
			
			String publisherName = form.getFieldValue(layout.getFullNameKey());
			
			// Both dates are parsed from the field text. Each is written to the publisher Bundle
			// only through saveToBundle further down.
			CalendarDate birth = new CalendarDate(
					form.getFieldValue(layout.getBirthKey()), 
					mActivity);
			
			CalendarDate bapt = new CalendarDate(
					form.getFieldValue(layout.getBaptismKey()), 
					mActivity);
			
			String address = null;
			String phone = null;
			String mobile = null;
			
			int isAnointed;
			
			// The isNormal2019 layout has only an anointed checkbox and no address or phone
			// fields, so those stay null. Other layouts read the position field. Plain text is
			// compared with the localised anointed label. A field with states is compared with the
			// state at getAnointedIndex, guarded against an index outside the array.
			if (layout.isNormal2019())
			{
				isAnointed = form.isChecked(layout.getAnointedKey()) ? 1 : 0;
			}
			else
			{
				address = form.getFieldValue(layout.getStreetKey());
				phone = form.getFieldValue(layout.getPhoneHomeKey());
				mobile = form.getFieldValue(layout.getPhoneMobileKey());
				
				if (!form.hasStates(layout.getPositionKey()))
					isAnointed = StringUtils.areEqual(form.getFieldValue(layout.getPositionKey()),
							mActivity.getString(R.string.loc_anointed)) ? 1 : 0;
				else
				{
					String[] postionUnlocalized = form.getStates(layout.getPositionKey());
					int anointedIndex = layout.getAnointedIndex();
					if (postionUnlocalized.length > anointedIndex
							&& StringUtils.areEqual(form.getFieldValue(layout.getPositionKey()),
									postionUnlocalized[anointedIndex]))
						isAnointed = 1;
					else
						isAnointed = 0;
				}
			}
			
			boolean isElder = form.isChecked(layout.getElderKey());
			CommonHelper.boolToInt(isElder);
			boolean isServant = form.isChecked(layout.getServantKey());
			CommonHelper.boolToInt(isServant);
			
			int isPioneer = 0;
			
			// A pioneer is stored as 2, otherwise 0. The same value goes into the service Bundle,
			// where importServiceS21 turns 2 into report type 2.
			if (form.isChecked(layout.getPioneerKey()))
			{
				isPioneer = 2;
			}
			
			// The publisher Bundle is used only as extras for the new-publisher screen.
			Bundle publisher = new Bundle();
			
			NameParts np = new NameParts(mActivity, publisherName, Boolean.TRUE);
			
			publisher.putString("FirstName", np.firstName);
			publisher.putString("MiddleName", np.middleName);
			publisher.putString("LastName", np.lastName);
			
			publisher.putInt("IsMonthly", 1);
			publisher.putInt("SexMF", isMale);
			
			birth.saveToBundle(publisher, "Birth");
			bapt.saveToBundle(publisher, "Bapt");
			
			// Street and city are added only when an address was read, so the 2019 layout leaves
			// both keys out.
			if (!StringUtils.isBlank(address))
			{
				AddressParts auxAddress = new AddressParts(address);
				
				publisher.putString("Street", auxAddress.street);
				publisher.putString("City", auxAddress.city);
			}
			
			if (!StringUtils.isBlank(mobile))
				publisher.putString("PhoneMobile", mobile);

			if (!StringUtils.isBlank(phone))
				publisher.putString("PhoneHome", phone);
			
			publisher.putInt("Anointed", isAnointed);
			publisher.putInt("Elder", isElder ? 1 : 0);
			publisher.putInt("Servant", isServant ? 1 : 0);
			publisher.putInt("Pioneer", isPioneer);

			// Holds YEAR_COLUMN plus the part number, and per month "<Field><part>_<row>". Hours
			// for part 1, row 3 are stored under "Hours1_3". importServiceS21 reads exactly these
			// keys.
			Bundle service = new Bundle();
			
			// Pioneer is left out when it is 0, which reads back the same, because Bundle.getInt
			// returns 0 for a missing key.
			if (isPioneer != 0)
				service.putInt("Pioneer", isPioneer);

			// partNumber is reset here and incremented at the top of each pass, so the first pass
			// works on part 1. The layout getters are called only after the increment.
			// importServiceS21 reads parts 1 and 2 only.
			layout.partNumber = 0;
			
			do
			{
				String partKey = String.valueOf(++layout.partNumber);
				
				String yearText = form.getFieldValue(layout.getPartLabel());
				// A blank part label ends the loop even when needsNextPage would ask for another
				// pass.
				if (StringUtils.isBlank(yearText))
					break;
				
				// A numeric label is used as it is. Otherwise a numeric first four characters are
				// taken, so "2019/20" gives 2019. Anything else falls back to the academic year
				// after today's.
				int year;
				if (!StringUtils.isNumeric(yearText))
				{
					if (!StringUtils.isNumeric(yearText.substring(0, 4)))
					{
						year = DateUtils.today().getAcademicYear() + 1;
					}
					else
					{
						yearText = yearText.substring(0, 4);
						year = CommonHelper.parseIntOrZero(yearText);
					}
				}
				else
					year = CommonHelper.parseIntOrZero(yearText);
				
	    		// Two-digit years are taken as this century: "19" becomes 2019.
	    		if (year < 100)
	    			year += 2000;
				
				service.putInt(ReportDatabase.YEAR_COLUMN.concat(partKey), year);
				
				// Twelve rows per part. Cell column 2 holds hours, 0 placements, 1 video, 3 return
				// visits, 4 Bible studies and 5 notes.
				for (int row = 0; row < 12; row++) 
				{
					String monthsKey = String.valueOf(layout.partNumber).concat("_").concat(String.valueOf(row));
					
					String hourText = form.getFieldValue(layout.getCellText(row, 2));
					int hour = 0;
					int minute = 0;
					
					if (!StringUtils.isBlank(hourText))
					{
						// Comma, dot and "h" all separate hours from minutes. The fractions 25, 50
						// and 75 become quarter hours: "10.75" gives 10 h 45 min, and "3h20" gives
						// 3 h 20 min. Text without a separator is read as whole hours.
						hourText = hourText.toLowerCase().replace(",", "h").replace(".", "h");
						String [] split = hourText.split("h");
						if (split.length > 1)
						{
							hour = CommonHelper.parseIntOrZero(split[0]);
							minute = CommonHelper.parseIntOrZero(split[1]);
							if (minute == 25)
							{
								minute = 15;
							}
							else if (minute == 50)
							{
								minute = 30;
							}
							else if (minute == 75)
							{
								minute = 45;
							}
						}
						else
						{
							hour = CommonHelper.parseIntOrZero(hourText);
						}
					}
					
					String notes = form.getFieldValue(layout.getCellText(row, 5));
					
					// Months with no time and no notes get no keys at all. importServiceS21 relies
					// on the missing "Hours" key to skip them.
					if (hour == 0 && minute == 0 && StringUtils.isBlank(notes))
						continue;
					
					service.putInt("Placements".concat(monthsKey), 
							CommonHelper.parseIntOrZero(form.getFieldValue(layout.getCellText(row, 0))));
					service.putInt("Video".concat(monthsKey), 
							CommonHelper.parseIntOrZero(form.getFieldValue(layout.getCellText(row, 1))));
					service.putInt("Hours".concat(monthsKey), hour);
					service.putInt("Minutes".concat(monthsKey), minute);
					service.putInt("ReturnVisits".concat(monthsKey), 
							CommonHelper.parseIntOrZero(form.getFieldValue(layout.getCellText(row, 3))));
					service.putInt("BibleStudies".concat(monthsKey), 
							CommonHelper.parseIntOrZero(form.getFieldValue(layout.getCellText(row, 4))));
					service.putString("Notes".concat(monthsKey), notes);
				}
			} while(layout.needsNextPage());
			
			// Final references so the anonymous listener can use the Bundles after this method has
			// returned.
			final Bundle publisherAux = publisher;
			final Bundle serviceAux = service;
			
			// The list holds matching publishers by row id, then the search entry (FIND_ID) and
			// the new entry (-1).
			choosePublisher(mActivity, publisherName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SectionItem selected = (SectionItem)CommonHelper.getDialogItem(dialog, which);
					
					Intent intent;
					switch (selected.getGroupId())
					{
					// Opens the publisher list for selection, with the service Bundle attached.
					// The returned Intent is expected to carry the same Bundle and the chosen
					// "_id".
					case FIND_ID:
						intent = new Intent(mActivity, PublisherListActivity.class);
						intent.putExtra("ForSelection", true);
						intent.putExtra(KEY_IMPORT, serviceAux);
						mActivity.startActivityForResult(intent, RESULT_S21_PUBLISHER_FIND);
						break;
					// Pre-fills the new-publisher screen from the form. The saved publisher's id
					// comes back as "_id" under RESULT_S21_PUBLISHER_NEW.
					case -1:
						intent = new Intent(mActivity, 
								PublisherDetailSave.class);
						intent.putExtras(publisherAux);
						intent.putExtra(KEY_IMPORT, serviceAux);
						mActivity.startActivityForResult(intent, RESULT_S21_PUBLISHER_NEW);
						break;
					// An existing publisher was tapped, and its row id is used directly.
					default:
						importServiceS21(mActivity, selected.getGroupId(), serviceAux);
					}
				}
			});
		}
		catch (Exception ex) 
		{
			ErrorHandler.handleError(ex, mActivity);
		}
	}
	
	/**
	 * Public entry for RESULT_S21_REPORT. It takes the service Bundle back out of the returned
	 * Intent and shows the pending report list again.
	 */
	public static void importServiceS21Dialog(Activity mActivity, Intent publisherIntent)
	{
		final Bundle bundle = publisherIntent.getBundleExtra(
				KEY_IMPORT);
		
		importServiceS21Dialog(mActivity, bundle);
	}
	
	/**
	 * Public entry after a publisher search or new-publisher result. The publisher id comes from
	 * the "_id" extra, defaulting to 0.
	 */
	public static void importServiceS21(Activity mActivity, Intent publisherIntent)
	{
		final Bundle bundle = publisherIntent.getBundleExtra(
				KEY_IMPORT);

		importServiceS21(mActivity, publisherIntent.getLongExtra("_id", 
				0L), bundle);
	}
	
	/**
	 * Builds the choice list from publishers whose names match, then shows it as a dialog that
	 * cannot be dismissed by tapping outside. Cancel only closes it, so the form data is dropped.
	 */
	private static void choosePublisher(Context mContext, String publisherName, DialogInterface.OnClickListener click)
	{
		Cursor cursor = null;
		
		ReportDatabase db = new ReportDatabase(mContext, true);
		try
		{
			db.open();

			cursor = db.searchPublishers(publisherName);
			
			List<SectionItem> items = new ArrayList<SectionItem>();
			if (cursor != null && cursor.moveToFirst())
			{
				int rowIdIndex = cursor.getColumnIndex("_id");
				int nameIndex = cursor.getColumnIndex("FullName");
				int thumbUriIndex = cursor.getColumnIndex("thumbnailUri");
				// -1 until the contacts permission has been checked, then 1 or 0
				int displayPhoto = -1;
				do
				{
					// The database id is cast to int to serve as the item's group id, which the
					// listeners read back with getGroupId.
					SectionItem item = new SectionItem((int)cursor.getLong(rowIdIndex),
							cursor.getString(nameIndex));
					if (!cursor.isNull(thumbUriIndex))
					{
						// The permission is checked only for the first row that has a thumbnail.
						// Later rows reuse the answer, and no photo is loaded without
						// READ_CONTACTS.
						if (displayPhoto == -1)
							displayPhoto = CommonHelper.hasPermission(mContext, Manifest.permission.READ_CONTACTS) ? 1 : 0;
						
						if (displayPhoto == 1)
							item.setBitmap(ButtonContact.loadCircleBitmap(mContext, Uri.parse(cursor.getString(thumbUriIndex))));
					}
					items.add(item);
				}
				while (cursor.moveToNext());
			}
			
			// The search and new entries are always appended, so the dialog has choices even when
			// no name matches.
			items.add(new SectionItem(FIND_ID, mContext.getString(android.R.string.search_go),
					R.drawable.com_ic_search_grey));
			items.add(new SectionItem(-1, mContext.getString(R.string.loc_new_meeting),
					R.drawable.com_ic_plus_grey_36dp));
			
			new AlertDialog.Builder(mContext)
			.setTitle(publisherName)
			.setIcon(CommonHelper.resolveAttributeResourceId(mContext, 
					R.attr.com_ic_file_download))
			.setAdapter(new SectionAdapter(mContext, items), click)
			.setCancelable(false)
			.setNegativeButton(android.R.string.cancel, null).show();
		} 
		catch (Exception ex) 
		{
			ErrorHandler.handleError(ex, mContext);
		}
		finally 
		{
			// The rows have already been copied into SectionItems, so the cursor and database can
			// be closed while the dialog is still showing.
			if (cursor != null)
				cursor.close();
			db.close();
		}
	}
	
	/**
	 * Lists the pending service reports for the publisher stored under "idPublisher". Tapping a
	 * row opens its detail under RESULT_S21_REPORT, which comes back here. Save locally keeps the
	 * reports through updateTemporaryService, and cancel discards them.
	 */
	private static void importServiceS21Dialog(final Activity mActivity, Bundle passedService)
	{
		if (passedService == null)
			return;
		
		final long publisherId = passedService.getLong("idPublisher");
		
		final ReportHelper.PublisherInfo info = new ReportHelper.PublisherInfo(mActivity, publisherId, false, true);

		ReportDatabase db = new ReportDatabase(mActivity, true);
		try
		{
			db.open();

			// The cursor stays open for the adapter while the dialog is showing. It is closed on
			// dismiss, but that listener exists only on API 17 and later.
			final Cursor cursor = db.getNewServiceReports();

			if (cursor != null)
			{
				androidx.cursoradapter.widget.SimpleCursorAdapter adapter = ServiceReportFragment2.buildAdapter(
						mActivity, info, 9);
				adapter.swapCursor(cursor);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(StringUtils.join(
						StringUtils.getString(mActivity, R.string.loc_import), 
						info.getName()))
				.setIcon(CommonHelper.resolveAttributeResourceId(mActivity, 
						R.attr.com_ic_file_download))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// List positions match cursor rows, so moving to the tapped position
						// selects the report whose values are copied into the Bundle.
						cursor.moveToPosition(which);
			    		Bundle values = CommonHelper.cursorToBundle(cursor);
						ReportHelper.startServiceDetailIfNeeded(info, 
								mActivity, values, RESULT_S21_REPORT);
					}
				})
				.setCancelable(false)
				.setPositiveButton(R.string.loc_save_locally, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						updateTemporaryService(mActivity, info);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteTemporaryReports(mActivity);
					}
				});
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							cursor.close();
						}
					});
				}
				
				// The dialog is created before it is shown so that its ListView can get the
				// separator colour and a divider of 0.75 dp.
				AlertDialog dialog = builder.create();
				
				ListView listView = dialog.getListView();
				listView.setDivider(
						new ColorDrawable(
								mActivity.getResources().getColor(R.color.loc_separator)));
				listView.setDividerHeight(CommonHelper.dpToPxInt(mActivity, 0.75f));
				dialog.show();
			}
		} 
		catch (Exception ex) 
		{
			ErrorHandler.handleError(ex, mActivity);
		}
		finally 
		{
			db.close();
		}
	}
	
	/**
	 * Turns the service Bundle into monthly reports for the publisher, after clearing any earlier
	 * unsaved new services, and then opens the review dialog. The publisher id is stored in the
	 * Bundle because the dialog and its re-entries read it from there.
	 */
	private static void importServiceS21(final Activity mActivity, final long publisherId, 
			Bundle passedService)
	{
		if (passedService == null)
			return;
		
		try
		{
			passedService.putLong("idPublisher", publisherId);
			
			ReportHelper.PublisherInfo info = new ReportHelper.PublisherInfo(publisherId, 
					"", 1, 0, 0, 0, false, false);

			ReportDatabase db = new ReportDatabase(mActivity, false, info);
			try
			{
				db.open();

				db.clearNewServices();

				// Report type 2 for a pioneer, 1 for 50 or more hours, otherwise 0. A non-pioneer
				// with 55 hours gets type 1.
				boolean pioneer = (passedService.getInt("Pioneer") == 2);
				
				for (int sem = 1; sem <= 2; sem++)
				{
					String keySem = String.valueOf(sem);
					
					int year = passedService.getInt(ReportDatabase.YEAR_COLUMN.concat(keySem));
					
					// A year of 0 means the part was never filled, since getInt returns 0 for a
					// missing key.
					if (year == 0)
						continue;
					
					for (int row = 0; row < 12; row++)
					{
						String keyHours = String.valueOf(sem).concat("_").concat(String.valueOf(row));
						
						if (!passedService.containsKey("Hours".concat(keyHours)))
							continue;
						
						int hour = passedService.getInt("Hours".concat(keyHours));
						
						int reportType;
						
						if (pioneer)
							reportType = 2;
						else if (hour >= 50)
							reportType = 1;
						else
							reportType = 0;

						int applyYear = year;
						
						// rows from index 8 on fall in the previous calendar year
						if (row >= 8)
							applyYear--;
						
						// With year 2020, row 3 gives CalendarDate(2020, 3, 1), and row 9 gives
						// CalendarDate(2019, 9, 1).
						CalendarDate date = new CalendarDate(applyYear, row, 1);
						
						db.insertMonthlyReport(date, hour, 
		        				passedService.getInt("Minutes".concat(keyHours)), 
		        				passedService.getInt("Placements".concat(keyHours)), 
		        				passedService.getInt("Video".concat(keyHours)), 
		        				passedService.getInt("ReturnVisits".concat(keyHours)), 
		        				passedService.getInt("BibleStudies".concat(keyHours)), 
		        				reportType, 
		        				passedService.getString("Notes".concat(keyHours))); 
					}
				}
			} 
			finally 
			{
				// This database is closed before the review dialog opens its own.
				db.close();
			}

			importServiceS21Dialog(mActivity, passedService);
		}
		catch (Exception ex) 
		{
			ErrorHandler.handleError(ex, mActivity);
		}
	}
	
	/**
	 * S4-only variant started from the choice list. It reports a form without fields, or an
	 * unrecognised one, with the same message.
	 */
	private void importS4() {
		PdfFormFiller form = new PdfFormFiller(mActivity);
		try
		{
			if (form.openTemplate(new File(FileNameImport)))
			{
				if (!form.hasFields())
					showPdfNotRecognized(mContext);
				else
				{
					S4Labels labels = new S4Labels(mContext, form);
					if (!labels.isUnrecognized())
						importS4(mActivity, form, labels);
					else
						showPdfNotRecognized(mContext);
				}
			}
		} 
		catch (Exception ex) 
		{
			ErrorHandler.handleError(ex, mContext);
		}
		finally
		{
			form.closeResources();
		}
	}
	
	/**
	 * Reads a single month's report from the labelled fields into a service Bundle, including Year
	 * and Month. It then uses the same publisher choice as S21, and each outcome ends in
	 * importServiceS4.
	 */
	private static void importS4(final Activity mActivity, PdfFormFiller form, S4Labels labels)
	{
		try
		{
			String publisherName = form.getFieldValue(labels.getFifthLabel());
			
			int placements = CommonHelper.parseIntOrZero(form.getFieldValue(labels.getSixthLabel()));
			int videos = CommonHelper.parseIntOrZero(form.getFieldValue(labels.getEighthLabel()));
			int returns = CommonHelper.parseIntOrZero(form.getFieldValue(labels.getSeventhLabel()));
			int studies = CommonHelper.parseIntOrZero(form.getFieldValue(labels.getFirstLabel()));
			
			// The default is last month: in January 2021 it gives December 2020.
			CalendarDate today = DateUtils.today();
			today.addMonths(-1);
			int year = today.year;
			int month = today.month;
			
			// The first word is taken as the month and the last as the year. A numeric last word
			// replaces the default year.
			String monthYear = form.getFieldValue(labels.getFourthLabel());
			String[] monthYearSplit = monthYear.split(" ");

			String monthStr = monthYearSplit[0];
			String yearStr = monthYearSplit[monthYearSplit.length - 1];
			
			if (StringUtils.isNumeric(yearStr))
				year = CommonHelper.parseIntOrZero(yearStr);

			// A month name sets the month to its zero-based position in array_months. A numeric or
			// unknown month word leaves the default month.
			if (!StringUtils.isNumeric(monthStr))
			{
				String []months = mActivity.getResources().getStringArray(R.array.array_months);
				for (int i = 0; i < months.length; i++) 
				{
					if (StringUtils.areEqual(months[i], monthStr))
					{
						month = i;
						break;
					}
				}
			}
			
			// Hours and minutes are parsed from the text into a TimeSpan and written into the
			// service Bundle by saveToBundle.
			TimeSpan time = new TimeSpan(mActivity, form.getFieldValue(labels.getThirdLabel()));
			
			String notes = form.getFieldValue(labels.getSecondLabel());
			
			Bundle publisher = new Bundle();
			
			NameParts np = new NameParts(mActivity, publisherName, Boolean.TRUE);
			
			publisher.putString("FirstName", np.firstName);
			publisher.putString("MiddleName", np.middleName);
			publisher.putString("LastName", np.lastName);
			
			publisher.putInt("IsMonthly", 1);
			
			Bundle service = new Bundle();
			
			time.saveToBundle(service);
			
			service.putInt("Placements", placements);
			service.putInt("Video", videos);
			service.putInt("ReturnVisits", returns);
			service.putInt("BibleStudies", studies);
			
			service.putString("Notes", notes);

			service.putInt("Year", year);
			service.putInt("Month", month);
			
			final Bundle publisherAux = publisher;
			final Bundle serviceAux = service;
			
			// Same routing as the S21 listener, but with the S4 request codes and importServiceS4.
			choosePublisher(mActivity, publisherName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					SectionItem selected = (SectionItem)CommonHelper.getDialogItem(dialog, which);
					
					Intent intent;
					switch (selected.getGroupId())
					{
					case FIND_ID:
						intent = new Intent(mActivity, PublisherListActivity.class);
						intent.putExtra("ForSelection", true);
						intent.putExtra(KEY_IMPORT, serviceAux);
						mActivity.startActivityForResult(intent, RESULT_S4_PUBLISHER_FIND);
						break;
					case -1:
						intent = new Intent(mActivity, 
								PublisherDetailSave.class);
						intent.putExtras(publisherAux);
						intent.putExtra(KEY_IMPORT, serviceAux);
						mActivity.startActivityForResult(intent, RESULT_S4_PUBLISHER_NEW);
						break;
					default:
						importServiceS4(mActivity, selected.getGroupId(), serviceAux);
					}
				
				}
			});
		}
		catch (Exception ex) 
		{
			ErrorHandler.handleError(ex, mActivity);
		}
	}
	
	/**
	 * Public entry after an S4 publisher search or new-publisher result. The publisher id comes
	 * from "_id", defaulting to 0.
	 */
	public static void importServiceS4(Activity mActivity, Intent publisherIntent)
	{
		final Bundle bundle = publisherIntent.getBundleExtra(
				KEY_IMPORT);

		importServiceS4(mActivity, publisherIntent.getLongExtra("_id", 
				0L), bundle);
	}
	
	/**
	 * Does nothing when there is no Bundle, which is what the fall-through from request code 36
	 * relies on. Otherwise it opens the report detail screen pre-filled with the Bundle for the
	 * stored year and month.
	 */
	private static void importServiceS4(Activity mActivity, long publisherId, Bundle report)
	{
		if (report != null)
		{
			ReportHelper.PublisherInfo info = new ReportHelper.PublisherInfo(mActivity, publisherId, false, true);
			
			Intent intent = new Intent(mActivity, ServiceDetailSave.class);
			intent.putExtras(report);
			ReportHelper.startReportIntent(intent, info, mActivity, 
					report.getInt("Year"), 
					report.getInt("Month"), 
					6);
		}
	}
	
	/**
	 * Keeps the imported reports by letting deleteDuplicateServices resolve clashes, and reports
	 * success or failure from its result.
	 */
	private static void updateTemporaryService(final Context mContext, 
			ReportHelper.PublisherInfo info)
	{
		ReportDatabase db = new ReportDatabase(mContext, false, info);
		try
		{
			db.open();
			
			if (db.deleteDuplicateServices())
			{
				ErrorHandler.showMessage(mContext, R.string.msg_import_s21_success);
			}
			else
			{
				ErrorHandler.showMessage(mContext, StringUtils.joinResources(mContext, 
						R.string.msg_import_s21_error,
						2131624055));
			}
		} 
		catch (Exception e) 
		{
			ErrorHandler.handleError(e, mContext);
		}
		finally 
		{
			db.close();
		}
	}

	/**
	 * Clears the temporary new services and then shows a message.
	 */
	private static void deleteTemporaryReports(Context mContext)
	{
		ReportDatabase db = new ReportDatabase(mContext, false);
		try
		{
			db.open();
			
			db.clearNewServices(); 
			
			ErrorHandler.showMessage(mContext, 2131624055);
		} 
		catch (Exception e) 
		{
			ErrorHandler.handleError(e, mContext);
		}
		finally 
		{
			db.close();
		}
	}
	
	@Override
	public void close() {
		dispose();
	}

	/**
	 * RESULT_S21_REPORT is handled before the resultCode check, so returning from a report detail
	 * with any result re-shows the pending list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_S21_REPORT)
		{
			try
			{
				importServiceS21Dialog(mActivity, data);
				return;
			}
			catch (Exception ex) 
			{
				ErrorHandler.handleError(ex, mActivity);
			}
			return;
		}
		
		// Every other request needs RESULT_OK. A cancelled search or new-publisher screen simply
		// ends the import.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		switch (requestCode) {
		case RESULT_S21_PUBLISHER_FIND:
		case RESULT_S21_PUBLISHER_NEW:
			try
			{
				importServiceS21(mActivity, data);
				return;
			}
			catch (Exception ex) 
			{
				ErrorHandler.handleError(ex, mActivity);
			}
			break;
		// Request code 36 is the file list opened in LoadPreferences. The path is stored before
		// handlePdf, because handlePdf and every import method read it from the field.
		case 36:
			try
			{
				FileNameImport = data.getExtras().getString(Key_FileName);
				if (!handlePdf())
				{
					CommonDialogs.showSingleChoiceFileDialog(FileNameImport, mActivity,
							getItensImportar(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Switches on the checked position, so the cases must follow the Item
							// constants, which follow the label order.
							switch (CommonHelper.getCheckedItemPosition(dialog))
							{
							case ItemInterested:
								importInterested();
								break;
							case ItemPublishers:
								importPublishers();
								break;
							case ItemReports:
								importReports();
								break;
							case ItemS21:
								importS21();
								break;
							case ItemS4:
								importS4();
								break;
							case ItemAttendance:
								importAttendance();
								break;
							}
						}
					});
				}
			}
			catch (Exception ex) 
			{
				ErrorHandler.handleError(ex, mActivity);
				return;
			}
			// continues with the S4 import, which does nothing without an import bundle
		case RESULT_S4_PUBLISHER_FIND:
		case RESULT_S4_PUBLISHER_NEW:
			try
			{
				importServiceS4(mActivity, data);
				return;
			}
			catch (Exception ex) 
			{
				ErrorHandler.handleError(ex, mActivity);
			}
			break;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restores the picked path after recreation, so an import started after a permission
		// prompt or another screen still finds its file.
		FileNameImport = state.getString(Key_FileName);
	}

	@Override
	protected void onSaveInstanceState(Bundle map) {
		map.putString(Key_FileName, FileNameImport);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Nothing happens unless the permissions were granted. On a grant, the import that asked
		// is run again from the start.
		if (!CommonHelper.checkPermissionsResult(mActivity, grantResults))
			return;

		switch (requestCode)
		{
		case PERMISSION_READ_CONTACT_INTERESTED:
			importInterested();
			break;
		case PERMISSION_READ_CONTACT_PUBLISHERS:
			importPublishers();
			break;
		// Request code 3 is passed on to runWithStoragePermissionFragment.
		case 3:
			CommonDialogs.runWithStoragePermissionFragment(mActivity, fPreference, 
					null);
			break;
		}
	}
	
	/**
	 * Wires the three preference entries. Each cast assumes the entry exists in the screen,
	 * because findPreference's result is used without a null check.
	 */
	private void LoadPreferences() {
		PreferenceScreen prefImportReports = (PreferenceScreen) findPreference("prefImportReport");
		prefImportReports.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) 
			{
				CallingAppImport();
				return true;
			}
		});
		
		final PreferenceScreen prefImportTables = (PreferenceScreen) findPreference("prefImportTables");
		prefImportTables.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(mContext, FileListActivity.class);
	    		intent.putExtra("FilterTypeFile", 72);
	    		// Request code 36 is the one matched in onActivityResult, where the chosen path
	    		// arrives under Key_FileName.
	    		startActivityForResult(intent, 36);
				return true;
			}
		});
		
		PreferenceScreen prefImportHowTo = (PreferenceScreen) findPreference("prefImportHowTo");
		prefImportHowTo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// The labels and the six builders are passed in the same order as the Item
				// constants, so position i shows builder i. All six are built again on each click.
				CommonDialogs.showChoiceDialog(mActivity, getItensImportar(), GetHowToInterested(), 
						GetHowToPublishers(), GetHowToReports(), GetHowToAttendance(), GetHowToS21(),
						GetHowToS4());
				return true;
			}
		});
	}
}
