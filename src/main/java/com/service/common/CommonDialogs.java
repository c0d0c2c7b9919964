/*
 * Static helpers for an import flow and its dialogs: a file-choice dialog, a permission-gated
 * restore from the import file, an ordered broadcast that asks another package for data before
 * starting that restore, and a progress dialog driven through a Handler. The progress helpers
 * share the static progressDialog and progressHandler, so showProgressDialog must run before
 * setProgressMax, sendProgressTick or updateProgress. MessageBuilder composes lettered item text
 * that showInfoDialog and showChoiceDialog place inside numbered guide dialogs. Other helpers find
 * contact lookup URIs and thumbnails by email or phone, normalize text, and turn workbook row
 * cells into CalendarDate values.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;

import app.export2.Workbook.Sheet.Row;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.db.DatabaseHelper;
import com.service.common.widgets.ButtonContact;

import java.io.File;
import java.util.Date;

public class CommonDialogs {
	/**
	 * Nothing is preselected (-1) and item taps have no listener, so clickListener on OK must read
	 * the checked position from the dialog itself; the title shows only the file's name, on its
	 * own line.
	 */
	public static void showSingleChoiceFileDialog(String filePath, final Activity act, CharSequence[] items, DialogInterface.OnClickListener clickListener) {
		new AlertDialog.Builder(act)
			.setIcon(CommonHelper.resolveAttributeResourceId(act, AttrRes.iconImport))
			.setTitle(StringUtils.formatString(act, StringRes.importFileTitle, "\n"+ (new File(filePath)).getName()))
			.setSingleChoiceItems(items, -1, null)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(true)
			.show();
	}
	
	/**
	 * Returns the result of DatabaseHelper.restoreFromFile on BackupReceiver's import file when
	 * CommonHelper.checkPermissionsFragment reports read-storage access (request code 3), and
	 * false otherwise; fragment may be null, as runWithStoragePermission passes.
	 */
	public static boolean runWithStoragePermissionFragment(final Activity activity, final PreferenceFragment fragment, final DatabaseHelper.ActionListener listener) {
		boolean access = false;
		
		if (CommonHelper.checkPermissionsFragment(activity, fragment, 3, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			access = DatabaseHelper.restoreFromFile(activity, listener, BackupReceiver.getImportFile(activity));
		}
		
		return access;
	}
	public static boolean runWithStoragePermission(final Activity activity, final DatabaseHelper.ActionListener listener) {
		boolean access = runWithStoragePermissionFragment(activity, null, listener);
		
		return access;
	}

	/**
	 * Accepts only an 8-digit numeric yyyyMMdd string with year 1900 to 2199, month 1 to 12 and
	 * day 1 to 31; the day is not checked against the month, so day 31 passes for every month.
	 */
	private static boolean isValidDate(String date) {
		boolean isValid = false;
		
		if (StringUtils.isNumeric(date) && (date.length() == 8)) {
			int year = Integer.parseInt( date.substring(0,4) );
			int month = Integer.parseInt( date.substring(4,6) );
			int day = Integer.parseInt( date.substring(6) );
			
			// Range check
			if (year < 1900 || year > 2199 || month < 1 || month > 12 || day < 1 || day > 31)
				isValid = false;
			else
				isValid = true;
		}
		
		return isValid;
	}

	public static ProgressDialog progressDialog;
	private static Handler progressHandler;
	
	public static void showProgressDialog(final Activity act, int progressTitle) {
		progressDialog = new ProgressDialog(act);
		progressDialog.setIcon(CommonHelper.resolveAttributeResourceId(act, AttrRes.iconImport));
		progressDialog.setTitle(progressTitle);
		progressDialog.setMessage(act.getString(StringRes.progressMessage));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.show();
		
		// The Handler binds to the looper of the thread calling showProgressDialog, so ticks and
		// the final result sent from a worker thread are handled there. A message with arg1 of 0
		// is a tick; arg1 above 0 marks the end, with the error count in arg2.
		progressHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 > 0) {
					// Finished
					String text = "";
					// Example: arg1 1 and arg2 0 shows only the nothing-added text; arg1 6 and
					// arg2 2 shows the two-errors line, then a line for 5 added.
					int errCount = msg.arg2;
					if (errCount > 0) {
						// Display any errors encountered
						Resources resources = act.getResources();
						text = resources.getQuantityString(PluralRes.errorCount, errCount, Integer.valueOf(errCount));
					}
					else if (msg.arg1 - 1 == 0) {
						text = act.getString(StringRes.nothingAdded);
					}
					
					int addCount = msg.arg1 - 1;		// arg1 carries the added count plus one
					if (addCount > 0) {
						if (text.length() > 0) {
							text += "\n";
						}
						Resources resources = act.getResources();
						text += resources.getQuantityString(PluralRes.addedCount, addCount, Integer.valueOf(addCount));
					}
					ErrorHandler.showMessage(act, text);
					
					// Callback with next action
					if (act instanceof OnFinishListener) {
						// Only an Activity that implements OnFinishListener learns that the import
						// finished; other activities just see the message.
						OnFinishListener ofl = (OnFinishListener) act;
						ofl.onFinished();
					}
				}
				else {
					// Update progress
					progressDialog.incrementProgressBy(1);
				}
			}
		};
	}
	
	public static void sendProgressTick() {
		// Posts a message whose arg1 is 0, which the handler counts as one progress step.
		progressHandler.sendMessage(progressHandler.obtainMessage());
	}
	
	/**
	 * Opens the installed app of the package, or its store page when it is not installed.
	 */
	public static void openApp(Activity activity, String packageName) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			CommonHelper.openStoreListing(activity, packageName);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Builds the item text for the info dialogs: addItem starts a bulleted line labelled with the
	 * next letter, addLine and addDefaultNote close the current text with a semicolon and add an
	 * indented line, and appendNote adds a parenthesized note to the same line.
	 */
	public static class MessageBuilder {
		private Context context;
		private StringBuilder text;
		private int count;
		private boolean showDetailed = false;
		private String letters;
		
		public MessageBuilder(Context context) {
			this.context = context;
			text = new StringBuilder();
			count = 0;
			letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}
		private String currentLetter() {
			// count indexes letters, so labels run A to Z and a 27th item would index past the
			// string and throw.
			return context.getString(StringRes.itemLetter, letters.charAt(count));
		}
		public MessageBuilder addItem(int string_res_id) {
			return addItem(context.getString(string_res_id));
		}
		public MessageBuilder addItem(String item) {
			text.append("\n \u2022 ").append(currentLetter()).append(context.getString(StringRes.itemSeparator)).append(" ").append(item);
			count++;
			return this;
		}
		public MessageBuilder appendNote(int string_res_id) {
			text.append(" (").append(context.getString(string_res_id)).append(")");
			return this;
		}
		public MessageBuilder addLine(int string_res_id) {
			return addLine(context.getString(string_res_id));
		}
		public MessageBuilder addLine(String line) {
			text.append(";\n   ").append(line);
			return this;
		}
		public MessageBuilder addDefaultLine() {
			return addLine(StringRes.defaultLine);
		}
		public MessageBuilder appendResource(int string_res_id) {
			// Appends the text and the item separator with no leading break, so it continues the
			// current line.
			text.append(context.getString(string_res_id)).append(context.getString(StringRes.itemSeparator));
			return this;
		}
		public MessageBuilder addDefaultNote() {
			return addLine(StringRes.defaultNote);
		}
		public MessageBuilder setShowDetailed(boolean showDetailed) {
			this.showDetailed = showDetailed;
			return this;
		}
		public String toString() {
			return text.toString();
		}
	}
	
	public static void showInfoDialog(final Context context, MessageBuilder messageB) {
		// A detailed builder puts its text before a four-step guide; otherwise the text sits
		// between steps 2 and 3 of the eight-step guide.
		boolean showDetailed = messageB.showDetailed;
		String message = messageB.toString();
		if (showDetailed)
			showMessageInfoDialog(context, message);
		else
			showNumberedInfoDialog(context, message);
	}

	public static void showNumberedInfoDialog(final Context context, String prompt) {
		String guide = context.getString(StringRes.infoGuide);
		String capitalOrSmall = StringUtils.joinResources(context, StringRes.infoStepOne, StringRes.infoStepOneAlt);
		String radioButtons = context.getString(StringRes.infoStepTwo);
		String score = context.getString(StringRes.infoStepThree);
		String assessBtns = context.getString(StringRes.infoStepFour);
		String teacherMenu = context.getString(StringRes.infoStepFive);
		String handwritingSupport = context.getString(StringRes.infoStepSix);
		String helpChecking = context.getString(StringRes.infoStepSeven);
		String rewarding = context.getString(StringRes.infoStepEight);
		
		new AlertDialog.Builder(context)
			.setTitle(StringRes.infoTitle)
			.setIcon(CommonHelper.resolveAttributeResourceId(context, AttrRes.iconInfo))
			.setMessage(guide + "\n\n"
					+ "1- " + capitalOrSmall + "\n\n"
					+ "2- " + radioButtons + "\n\n"
					+ prompt + "\n\n"
					+ "3- " + score + "\n\n"
					+ "4- " + assessBtns + "\n\n"
					+ "5- " + teacherMenu + "\n\n"
					+ "6- " + handwritingSupport + "\n\n"
					+ "7- " + helpChecking + "\n\n"
					+ "8- " + rewarding
					)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(true)
			.show();
	}

	private static void showMessageInfoDialog(Context context, String prompt) {
		String guide = context.getString(StringRes.infoGuide);
		String assessBtns = context.getString(StringRes.infoStepFour);
		String teacherMenu = context.getString(StringRes.infoStepFive);
		String handwritingSupport = context.getString(StringRes.infoStepSix);
		String helpChecking = context.getString(StringRes.infoStepSeven);
		
		new AlertDialog.Builder(context)
			.setTitle(StringRes.infoTitle)
			.setIcon(CommonHelper.resolveAttributeResourceId(context, AttrRes.iconInfo))
			.setMessage(prompt + "\n\n"
					+ guide + "\n\n"
					+ "1- " + assessBtns + "\n\n"
					+ "2- " + teacherMenu + "\n\n"
					+ "3- " + handwritingSupport + "\n\n"
					+ "4- " + helpChecking
					)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(true)
			.show();
	}
	
	public static void showChoiceDialog(final Activity activity, CharSequence[] choices, final MessageBuilder... builders) {
		// The first choice is preselected, and the checked position indexes builders directly, so
		// builders must match choices in number and order.
		new AlertDialog.Builder(activity)
			.setTitle(StringRes.infoTitle)
			.setIcon(CommonHelper.resolveAttributeResourceId(activity, AttrRes.iconInfo))
			.setSingleChoiceItems(choices, 0, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int index = CommonHelper.getCheckedItemPosition(dialog);
					MessageBuilder messageB = builders[index];
					CommonDialogs.showInfoDialog(activity, messageB);
				}
			})
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	public static void sendImportBroadcast(final Activity activity, final PreferenceFragment fragment, String packageName) {
		// Sends an ordered broadcast with action com.service.import to packageName's
		// AlarmReceiver; the anonymous receiver runs last with the result extras left by the
		// chain, and only a non-empty "data" string in them starts the permission-gated restore.
		Intent intent = new Intent();
		String broadcastReceiverClassname = packageName + ".AlarmReceiver";
		intent.setClassName(packageName, broadcastReceiverClassname);
		intent.setAction("com.service.import");
		intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);		// Replace any pending broadcast of the same intent
		activity.sendOrderedBroadcast(
				intent,
				null,		// Permission
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// getResultExtras(true) creates an empty bundle when no receiver set one,
						// so bundle is never null here.
						Bundle bundle = getResultExtras(true);
						
						if (StringUtils.isEmpty( bundle.getString("data") ))
							return;		// Nothing to import
						
						DatabaseHelper.ActionListener listener;
						// The activity doubles as the restore listener when it implements
						// DatabaseHelper.ActionListener; otherwise null is passed on.
						if (activity instanceof DatabaseHelper.ActionListener)
							listener = (DatabaseHelper.ActionListener) activity;
						else
							listener = null;
						CommonDialogs.runWithStoragePermissionFragment(activity, fragment, listener);
					}
				},
				null,		// Handler
				Activity.RESULT_OK,		// Initial code
				null,		// Initial data
				null		// Initial extras
				);
	}
	public static void sendImportRequest(final Activity activity, String propPackage) {
		sendImportBroadcast(activity, null, propPackage);
	}
	
	public static void updateProgress(int totalSteps, int errCount) {
		if (progressDialog != null)
			progressDialog.dismiss();
		Message msg = progressHandler.obtainMessage();
		// Adding one makes a total of 0 still read as finished rather than as a tick; the dialog
		// is dismissed before the result is posted.
		msg.arg1 = totalSteps + 1;
		msg.arg2 = errCount;
		progressHandler.sendMessage(msg);
	}
	
	public static interface OnFinishListener {
		public void onFinished();
	}

	/**
	 * A non-empty emails value is tried first; if it finds nothing, each non-empty phone is tried
	 * in order and the first hit wins, so null means no match or no usable argument.
	 */
	public static String findContactLookupUri(Context context, String emails, String... phones) {
		String contactLookupUri = null;
		
		boolean isEmail = StringUtils.isEmpty(emails);
		if (!isEmail) {
			contactLookupUri = findContactByEmail(emails, context);
		}
		if (contactLookupUri == null) {
			for (String phone : phones) {
				if (StringUtils.isEmpty(phone))
					continue;
				contactLookupUri = findContactByPhone(phone, context);
				if (contactLookupUri != null)
					break;
			}
		}
		
		return contactLookupUri;
	}
	
	/**
	 * Builds CONTENT_LOOKUP_URI/key/id from the first matching row; any exception is logged and
	 * yields null, and the finally block closes the cursor.
	 */
	private static String queryContactLookupUri(Uri contactsFilterUri, Context context) {
		String contactLookupUri = null;

		Cursor cursor = null;
		try {
			String[] projection = {
					ContactsContract.Contacts.LOOKUP_KEY,
					ContactsContract.Contacts._ID,
			};
			cursor = context.getContentResolver().query(contactsFilterUri, projection, null, null, null);
			if (cursor.moveToFirst()) {
				String lookupKey = cursor.getString(0);
				int lookupId = cursor.getInt(1);
				Uri lookupUri = ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), lookupId);
				contactLookupUri = lookupUri.toString();
			}
		}
		catch (Exception ex) {
			ErrorHandler.logException(ex, context);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return contactLookupUri;
	}
	
	public static String findContactByEmail(String email, Context context) {
		String contactLookupUri = null;
		
		Uri contactEmailUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
		contactLookupUri = queryContactLookupUri(contactEmailUri, context);
		
		return contactLookupUri;
	}

	public static String findContactByPhone(String phone, Context context) {
		String contactLookupUri = null;
		
		Uri contactPhoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		contactLookupUri = queryContactLookupUri(contactPhoneUri, context);
		
		return contactLookupUri;
	}

	/**
	 * For example " a.b-c " becomes "a b c" and "..-" becomes null; values StringUtils.isEmpty
	 * accepts are returned as given.
	 */
	public static String normalizeText(String text) {
		String normalizedText;
		if (StringUtils.isEmpty(text))
			normalizedText = text;
		else {
			// Replace dots and dashes with spaces
			normalizedText = text.replace(".", " ").replace("-", " ");
			normalizedText = normalizedText.trim();
			if (normalizedText.equals(""))
				normalizedText = null;
		}
		
		return normalizedText;
	}
	
	/**
	 * Returns the contact's thumbnail URI as a string, or null when the lookup URI is empty or has
	 * no thumbnail.
	 */
	public static String resolveContactUri(Context context, String contactLookupUri) {
		if (!StringUtils.isEmpty(contactLookupUri)) {
			Uri uri = Uri.parse(contactLookupUri);
			Uri uriThumbnail = ButtonContact.queryThumbnailUri(context, uri);
			if (uriThumbnail != null) {
				return uriThumbnail.toString();
			}
		}
		return null;
	}

	/**
	 * A null row, a zero number, a zero-time Date or a Boolean cell yields a default CalendarDate.
	 * Numbers and strings that pass isValidDate are read as yyyyMMdd; other numbers count days
	 * from the base day below, so 45000 (five digits) means 45000 days after it, and other strings
	 * go to CalendarDate's string parser.
	 */
	public static DateUtils.CalendarDate readCell(Context context, Row row, int index) {
		if (row == null)
			return new DateUtils.CalendarDate();
		
		DateUtils.CalendarDate cDate;
		String sdate;
		switch (row.getType(index)) {
		case Number:
			int dateNo = row.getInt(index, 0);
			if (dateNo == 0) {
				cDate = new DateUtils.CalendarDate();
			}
			else {
				sdate = String.valueOf(dateNo);
				if (!isValidDate(sdate)) {
					// Appears to be a numeric value that can be interpreted as a day offset
					cDate = new DateUtils.CalendarDate(1899, 12 - 1, 30);		// i.e. 30 Dec 1899
					cDate.addDays(dateNo);
				}
				else {
					cDate = parseDate(sdate);
				}
			}
			break;
		case Date:
        	Date date = row.getDate(index);
        	if (date.getTime() == 0)
        		cDate = new DateUtils.CalendarDate();
        	else
        		cDate = new DateUtils.CalendarDate(row.getDate(index));
        	break;
		case Boolean:
			cDate = new DateUtils.CalendarDate();
			break;
		default:
			sdate = row.getString(index, "");
			if (!isValidDate(sdate)) {
				cDate = new DateUtils.CalendarDate(sdate, context);
			}
			else {
				// Appears to be a date in yyyyMMdd format
				cDate = parseDate(sdate);
			}
			break;
		}
		return cDate;
	}
	
	/**
	 * Expects a string that passed isValidDate; the month is lowered by one to match the
	 * zero-based month that readCell's 12 - 1 also uses.
	 */
	private static DateUtils.CalendarDate parseDate(String sdate) {
		DateUtils.CalendarDate cDate;
		int year = Integer.parseInt( sdate.substring(0,4) );
		int month = Integer.parseInt( sdate.substring(4,6) ) - 1;
		int day = Integer.parseInt( sdate.substring(6) );
		cDate = new DateUtils.CalendarDate(year, month, day);
		
		return cDate;
	}
	
	public static void setProgressMax(int maxProgressValue) {
		// With no dialog shown this does nothing; call it after showProgressDialog and before the
		// ticks.
		if (progressDialog != null)
			progressDialog.setMax(maxProgressValue);
	}
}
