/*
 * Edit form for one interested person, used both to insert a new record and to update an existing
 * one. onCreateView fills the fields from saved state, from arguments holding an "_id", or from
 * defaults for a new entry, then setupSpinner starts loader 0, whose cursor of groups fills the
 * group spinner, and onLoadFinished selects the row whose _id equals groupId. save validates and
 * calls insertInterested or saveInterested on a ReportDatabase that getRepository opens on first
 * use and onDestroy closes. The host activity must be an InterestedDetailSave: onAttach casts it,
 * and the code reads its favorite flag, action bar and loader manager.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.IdKeyedFragment;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.EditTextPlace;

public class InterestedSaveFragment extends IdKeyedFragment implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
	private EditText mobileEdit, homeEdit, workEdit, emailEdit, notesEdit;
	private EditText firstNameEdit, lastNameEdit;
	private CheckBox disabledCheck;
	private Spinner groupSpinner;
	private androidx.cursoradapter.widget.SimpleCursorAdapter cursorAdapter;
	private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

	private ReportDatabase repository;
	private ButtonContact contactButton;

	private EditTextPlace placePicker;
	private CheckBox studentCheck;
	private InterestedDetailSave detailActivity;
	/**
	 * 0 means no group to preselect; onLoadFinished then clears the spinner selection.
	 */
	private long groupId = 0L;

	/**
	 * Works on saved state or on arguments alike; getLong yields 0 when "idGroup" is absent.
	 */
	private void restoreGroupId(Bundle savedInstanceState) {
		this.groupId = savedInstanceState.getLong("idGroup");
	}

	/**
	 * Opens the database once and keeps it for the fragment's life; InterestedCursorLoader reuses
	 * this same instance. onDestroy closes it and sets the field back to null.
	 */
	private ReportDatabase getRepository() {
		if (this.repository == null) {
			this.repository = new ReportDatabase(this.context, false,
					this.reportArgs);
			this.repository.open();
		}

		return this.repository;
	}

	private String getFullName() {
		return CommonHelper.formatTwoFields(this.context, this.firstNameEdit,
				this.lastNameEdit);
	}

	/**
	 * Runs when the spinner row with id -2 is chosen: opens the new-group dialog and clears the
	 * selection so that row does not stay selected.
	 */
	private void clearGroupSelection() {
		CommonHelper.showNewGroupDialog(this.detailActivity);
		this.groupSpinner.setSelection(Spinner.INVALID_POSITION);
	}

	/**
	 * Built in onCreate from the arguments; getRepository passes it to ReportDatabase, so it must
	 * exist before the first database call.
	 */
	private ReportHelper.PublisherInfo reportArgs;

	public void onPlaceActivityResult(int result, Intent relay)
	{
		this.placePicker.handleActivityResult(result, relay);
	}

	/**
	 * Without an item id it inserts, stores the new id in itemId so a later save updates the same
	 * record, and returns true only when that id is not -1. With an id it returns the result of
	 * saveInterested. Failed validation returns false without touching the database, and any
	 * exception is reported and also yields false.
	 */
	public boolean save() {
		try {
			if (!this.validate()) {
				return false;
			}

			if (this.hasNoItemId()) {
				ReportDatabase db = this.getRepository();

				this.itemId = db.insertInterested(this.firstNameEdit.getText().toString(),
				                         this.lastNameEdit.getText().toString(),
				                         this.contactButton.getContactUri(),
				                         this.contactButton.getThumbnailUri(),
				                         CommonHelper
								.getSelectedItemIdOrZero(this.groupSpinner),
						  				CommonHelper.boolToInt(this.studentCheck
						  				.isChecked()), CommonHelper
								.boolToInt(this.detailActivity.favorite),
						  		CommonHelper.boolToInt(this.disabledCheck
								.isChecked()), this.mobileEdit.getText().toString(),
								this.homeEdit.getText().toString(),
								this.workEdit.getText().toString(),
								this.emailEdit.getText().toString(),
										this.placePicker, this.notesEdit.getText()
										.toString());
				// -1 from insertInterested is taken as a failed insert.
				return this.itemId != -1;
			}
			else {
				ReportDatabase db = this.getRepository();
					long id = this.itemId;
				String txtFirstName = this.firstNameEdit.getText().toString();
				String txtLastName = this.lastNameEdit.getText().toString();
				String contactUri = this.contactButton.getContactUri();
				String thumbnailUri = this.contactButton.getThumbnailUri();
				Long idgroup = CommonHelper.getSelectedItemIdOrZero(this.groupSpinner);
				Integer student = CommonHelper.checkboxToInt(this.studentCheck);
				int fav = CommonHelper.boolToInt(this.detailActivity.favorite);
				Integer disabled = CommonHelper.checkboxToInt(this.disabledCheck);
				String mobile = this.mobileEdit.getText().toString();
				String home = this.homeEdit.getText().toString();
				String work = this.workEdit.getText().toString();
				String email = this.emailEdit.getText().toString();
				EditTextPlace placeInfo = this.placePicker;
				String notes = this.notesEdit.getText().toString();
				return db.saveInterested(id,  txtFirstName,  txtLastName,  contactUri,
						  thumbnailUri,  idgroup,  student,  fav,  disabled,mobile,
						  home,  work, email, placeInfo, notes);
			}
		} catch (Exception ex) {
			ErrorHandler.handleError(ex, this.context);
			return false;
		}

	}

	/**
	 * Only the first name is required; every other field may be empty.
	 */
	public boolean validate() {
		if (!CommonHelper.validateRequired(this.firstNameEdit,
				this.context, true)) {
			return false;
		}

		return true;
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(final int id,
			final Bundle args) {
		return new InterestedCursorLoader(this.context, this.getRepository(),
				args);
	}

	/**
	 * Puts the id, the full name formatted from the first and last name fields and favorite as 0
	 * or 1 into the result intent, then finishes the activity. Call it after a successful save so
	 * itemId holds the saved record's id.
	 */
	public void finishWithResult() {
		Intent intentResult = this.detailActivity.buildResultIntent();
		intentResult.putExtra("_id", this.itemId);
		intentResult.putExtra("FullName", this.getFullName());
		intentResult.putExtra("Favorite",
				CommonHelper.boolToInt(this.detailActivity.favorite));

		this.detailActivity.setResult(Activity.RESULT_OK, intentResult);
		this.detailActivity.finish();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// A host of any other type throws ClassCastException here.
		this.detailActivity = (InterestedDetailSave) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this.getActivity();
		this.args = this.getArguments();
		// Built before any view or database work because getRepository depends on it.
		this.reportArgs = new ReportHelper.PublisherInfo(this.args);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_interested_save,
				container, false);
		this.firstNameEdit = (EditText) rootView.findViewById(R.id.txtFirstName);
		this.lastNameEdit = (EditText) rootView.findViewById(R.id.txtLastName);
		this.contactButton = (ButtonContact) rootView.findViewById(R.id.BtnContact);
		this.groupSpinner = (Spinner) rootView.findViewById(R.id.spinnerBox);
		this.disabledCheck = (CheckBox) rootView.findViewById(R.id.chkDisabled);
		this.studentCheck = (CheckBox) rootView.findViewById(R.id.chkStudent);
		this.mobileEdit = (EditText) rootView.findViewById(R.id.txtMobile);
		this.homeEdit = (EditText) rootView.findViewById(R.id.txtHome);
		this.workEdit = (EditText) rootView.findViewById(R.id.txtWork);
		this.emailEdit = (EditText) rootView.findViewById(R.id.txtEmail);
		this.placePicker = (EditTextPlace) rootView.findViewById(R.id.editTextPlace);
		this.notesEdit = (EditText) rootView.findViewById(R.id.TxtNotes);

		// For each phone number and the email, a value from the picked contact overwrites the
		// field; otherwise a non-empty field is copied back into current. Example: contact has no
		// mobile and the field holds "555", so current.mobilePhone becomes "555".
		this.contactButton.attach(this.detailActivity, new ButtonContact.ContactMergeListener() {
			public void onMerge(final ButtonContact.ContactData value, final ButtonContact.ContactData current) {
				ButtonContact.bindContactFields(value, current, InterestedSaveFragment.this.firstNameEdit, InterestedSaveFragment.this.lastNameEdit);
				if (value.mobilePhone != null) {
					InterestedSaveFragment.this.mobileEdit.setText(value.mobilePhone);
				} else if (StringUtils.isEmpty(InterestedSaveFragment.this.mobileEdit) == false) {
					current.mobilePhone = InterestedSaveFragment.this.mobileEdit.getText().toString();
				}

				if (value.homePhone != null) {
					InterestedSaveFragment.this.homeEdit.setText(value.homePhone);
				} else if (StringUtils.isEmpty(InterestedSaveFragment.this.homeEdit) == false) {
					current.homePhone = InterestedSaveFragment.this.homeEdit.getText().toString();
				}

				if (value.workPhone != null) {
					InterestedSaveFragment.this.workEdit.setText(value.workPhone);
				} else if (StringUtils.isEmpty(InterestedSaveFragment.this.workEdit) == false) {
					current.workPhone = InterestedSaveFragment.this.workEdit.getText().toString();
				}

				if (value.email != null) {
					InterestedSaveFragment.this.emailEdit.setText(value.email);
				} else if (StringUtils.isEmpty(InterestedSaveFragment.this.emailEdit) == false) {
					current.email = InterestedSaveFragment.this.emailEdit.getText().toString();
				}

				InterestedSaveFragment.this.placePicker.exchangeAddress(value, current);
			}
		});
		// Switches the action bar title between two string resources as the checkbox changes.
		this.studentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				InterestedSaveFragment.this.detailActivity.getSupportActionBar().setTitle(isChecked ? 2131624613 : 2131624539);
			}
		});
		// Three starting cases: recreation restores only group id and contact state, an "_id" in
		// the arguments loads an existing record, anything else starts a new entry.
		if (savedInstanceState != null) {
			this.restoreGroupId(savedInstanceState);
			this.contactButton.restoreState(savedInstanceState);
		}
		else if (this.args.containsKey("_id")) {
			this.restoreGroupId(this.args);
			this.contactButton.setContactFromStrings(this.args.getString("IdContact"), this.args.getString("thumbnailUri"));
			this.firstNameEdit.setText(this.args.getString("FirstName"));
			this.lastNameEdit.setText(this.args.getString("LastName"));
			this.disabledCheck.setChecked(CommonHelper.isOne(this.args.getInt("Disabled")));
			this.studentCheck.setChecked(CommonHelper.isOne(this.args.getInt("Student")));
			this.groupId = this.args.getLong("idGroup");
			this.mobileEdit.setText(this.args.getString("PhoneMobile"));
			this.homeEdit.setText(this.args.getString("PhoneHome"));
			this.workEdit.setText(this.args.getString("PhoneWork"));
			this.emailEdit.setText(this.args.getString("Email"));
			this.placePicker.setText(this.args);
			this.notesEdit.setText(this.args.getString("Notes"));
			CommonHelper.hideSoftInputOnStart(this.detailActivity);
		}
		else {
			this.contactButton.reset();
			this.groupId = this.args.getLong("idGroup");

			// For a new entry favorite becomes true only when the arguments carry "Student", and
			// the student box then takes that value.
			if (this.args.containsKey("Student")) {
				this.studentCheck.setChecked(CommonHelper.isOne(this.args.getInt("Student")));
				this.detailActivity.favorite = true;
			}
			else {
				this.detailActivity.favorite = false;
			}

			if (this.args.containsKey("FirstName")) {
				this.firstNameEdit.setText(this.args.getString("FirstName"));
			}
		}

		this.setupSpinner();
		// For a new record the disabled box cannot be changed and the student box is hidden.
		if (this.hasNoItemId()) {
			this.disabledCheck.setEnabled(false);
			this.studentCheck.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		if (this.repository != null) {
			this.repository.close();
			this.repository = null;
		}

		// Loader 0 was registered on the activity's loader manager in setupSpinner, so it is
		// removed there.
		this.detailActivity.getSupportLoaderManager().destroyLoader(0);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.detailActivity = null;
	}

	@Override
	protected void loadData() {
		// nothing to do. Use loader to populate cursor
	}

	/**
	 * Looks up the group id by name, restarts loader 0 so the spinner list is requeried, and
	 * onLoadFinished then selects the row matching the new groupId. A running loader is destroyed
	 * first.
	 */
	public long createGroupAndReload(final String groupName) {
		ReportDatabase db = this.getRepository();
		this.groupId = db.getInterestedGroupId(groupName);
		androidx.loader.app.LoaderManager loader = this.detailActivity.getSupportLoaderManager();
		if (loader.hasRunningLoaders()) {
			loader.destroyLoader(0);
		}

		loader.restartLoader(0, null, this.loaderCallbacks);
		return this.groupId;
	}

	public void clearContact() {
		this.contactButton.resolveContactId();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the spinner's current selection rather than the groupId field, so a group the user
		// picked is restored after recreation.
		outState.putLong("idGroup", CommonHelper.getSelectedItemIdOrZero(this.groupSpinner));
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> cursorLoader, Cursor data) {
		// Only loader 0 feeds the spinner; other ids are ignored.
		if (cursorLoader.getId() == 0) {
			this.cursorAdapter.swapCursor(data);

			// Scans rows for an _id equal to groupId and selects that position, stopping at the
			// first match; a non-zero groupId with no match returns without changing the
			// selection. A groupId of 0, a null cursor or an empty cursor clears the selection
			// instead.
			if (this.groupId != 0 && data != null && data.moveToFirst()) {
				do {
					if (this.groupId == data.getLong(data.getColumnIndex("_id"))) {
						this.groupSpinner.setSelection(data.getPosition());
						return;
					}
				} while (data.moveToNext());

				return;
			}

			this.groupSpinner.setSelection(AdapterView.INVALID_POSITION);
		}
	}

	public void resetContact() {
		this.contactButton.applyPickedContact();
	}

	public void onContactActivityResult(int result, Intent relay) {
		this.contactButton.onActivityResult(result, relay);
	}

	public void setupSpinner() {
		try {
			this.cursorAdapter = CommonHelper.createSpinnerAdapter(this.context, null);
			this.groupSpinner.setAdapter(this.cursorAdapter);
			this.groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Id -2 marks the row that starts creating a new group rather than a real
					// group.
					if (id == -2L) {
						InterestedSaveFragment.this.clearGroupSelection();
						return;
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// The fragment itself is the callback object; the field is kept so
			// createGroupAndReload can restart the same loader.
			this.loaderCallbacks = this;
			this.detailActivity.getSupportLoaderManager().initLoader(0, null, this.loaderCallbacks);
		} catch (Exception ex) {
			ErrorHandler.handleError(ex, this.context);
		}
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		// Releases the adapter's cursor when the loader is reset.
		this.cursorAdapter.swapCursor(null);
	}

	/**
	 * Short-circuit OR: returns true at the first field that differs from the arguments, comparing
	 * in this order and skipping the rest.
	 */
	public boolean hasChanges() {
		return CommonHelper.textChanged(this.firstNameEdit, "FirstName", this.args) ||
				CommonHelper.textChanged(this.lastNameEdit, "LastName", this.args) ||
				this.contactButton.isStateChanged(this.args) ||
				CommonHelper.checkboxChanged(this.disabledCheck, "Disabled", this.args) ||
				CommonHelper.spinnerChanged(this.groupSpinner, "idGroup", this.args) ||
				CommonHelper.checkboxChanged(this.studentCheck, "Student", this.args) ||
				CommonHelper.textChanged(this.mobileEdit, "PhoneMobile", this.args) ||
				CommonHelper.textChanged(this.homeEdit, "PhoneHome", this.args) ||
				CommonHelper.textChanged(this.workEdit, "PhoneWork", this.args) ||
				CommonHelper.textChanged(this.emailEdit, "Email", this.args) ||
				this.placePicker.hasUnsavedChanges(this.args) ||
				CommonHelper.textChanged(this.notesEdit, "Notes", this.args);
	}

	/**
	 * Queries all groups through the fragment's already open repository rather than opening its
	 * own; the args bundle is not used.
	 */
	public static final class InterestedCursorLoader extends androidx.loader.content.CursorLoader {
		private ReportDatabase repository;

		public InterestedCursorLoader(final Context context, final ReportDatabase repository,
				final Bundle args) {
			super(context);
			this.repository = repository;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = this.repository.queryInterestedGroups();
			if (cursor != null) {
				// Forces the query to run on the loader's background thread before the cursor is
				// delivered.
				cursor.getCount();
			}

			return cursor;
		}
	}
}
