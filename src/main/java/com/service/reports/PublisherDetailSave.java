/*
 * Activity screen that creates or edits one publisher record. It fills its form from the launching
 * intent's extras, lets the user edit it, and on save writes a ContentValues row through
 * ReportDatabase, then returns the record id to the caller. The extras bundle also serves as the
 * baseline for hasUnsavedChanges and for deciding whether the baptism date moved, so it must hold
 * the record's original values. A loader fills the group spinner from the same lazily opened
 * database and reselects groupId after each load, including after a group is added from the
 * spinner. After a successful save, the static scheduleBaptismAlarm helpers set or cancel a
 * one-off notification keyed by the publisher id, through JobScheduler on API 21 and above and
 * through AlarmManager below that.
 */
package com.service.reports;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.BackupReceiver;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.shape.Tooltip;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextNumber;
import com.service.placepicker.EditTextPlace;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.util.Calendar;

/**
 * Implements the loader callbacks for the group spinner cursor, and GroupCreateListener so that
 * the new-group dialog can call back into onNewGroup.
 */
public class PublisherDetailSave extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, CommonHelper.GroupCreateListener
{
    private Context context;
    private SimpleCursorAdapter groupAdapter;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private SharedPreferences prefs;
    /**
     * Values the screen was opened with. A missing extras bundle becomes an empty Bundle in
     * onCreate, so reads here never see null. These values are the baseline for change detection
     * and for the baptism-date comparison.
     */
    private Bundle extras;

    /**
     * Opened lazily by getReportStore and closed in onDestroy. The group loader uses this same
     * instance.
     */
    private ReportDatabase reportStore;

    private EditText firstName;
    private EditText middleName;
    private EditText lastName;

    private ButtonContact contactButton;

    private Spinner groupSpinner;

    private CheckBox pioneerAuxBox;
    private CheckBox pioneerRegBox;
    private CheckBox pioneerSpecialBox;
    private CheckBox servantBox;
    private CheckBox elderBox;
    private CheckBox anointedBox;
    private CheckBox disfellowshippedBox;
    private EditTextDate birthDate;
    private EditTextDate baptismDate;
    private EditTextNumber numberInput;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private CheckBox deafBox;
    private CheckBox blindBox;
    private CheckBox disabledBox;
    private CheckBox monthlyBox;
    private CheckBox report15Box;

    private EditText phoneMobile;
    private EditText phoneHome;
    private EditText phoneWork;
    private EditText email;
    private EditTextPlace place;
    private EditText notes;

    private MenuItem favoriteMenuItem;

    /**
     * Set in onCreate from publisherId == -1; it decides between insert and update in saveRecord.
     */
    private boolean isNewRecord = false;
    private boolean hasS21Layout;
    private boolean favorite;
    /**
     * -1 means the record is not stored yet. A successful insert replaces it with the new row id.
     */
    private long publisherId = -1L;
    /**
     * Group to select once the spinner cursor loads; 0 means no group.
     */
    private long groupId = 0L;
    /**
     * Set once a group is created on this screen, and sent back under ActionBarRefresh in every
     * result intent.
     */
    private boolean actionBarRefresh = false;

    /**
     * Non-null only while the one-time monthly hint is showing.
     */
    private Tooltip hintPopup = null;

    /**
     * Used by every exit that does not save. The result still carries the ActionBarRefresh flag,
     * so a group added before cancelling is reported to the caller.
     */
    private void closeWithResult()
    {
        setResult(RESULT_CANCELED, buildResultIntent());
        finish();
    }

    /**
     * Runs when the spinner's -2 entry is picked. Clearing the selection keeps that entry from
     * being left as the chosen group.
     */
    private void clearGroupSelection()
    {
        CommonHelper.showNewGroupDialog(this);
        groupSpinner.setSelection(-1);
    }

    /**
     * Returns true only when the screen closes at once. If there are unsaved edits, it shows a
     * confirm dialog and returns false. The dialog's positive button closes without saving, and
     * its negative button leaves the form open.
     */
    private boolean handleBackPressed()
    {
        if (hasUnsavedChanges())
        {
            AlertDialog.Builder bld = new AlertDialog.Builder(this)

                    .setTitle(getTitle())
                    .setIcon(CommonHelper.resolveAttributeResourceId(this, R.attr.com_ic_warning))
                    .setMessage(2131624174)
                    .setPositiveButton(2131624362, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    closeWithResult();
                }
            })
                    .setNegativeButton(2131624295, null);
            bld.show();
        }
        else
        {
            closeWithResult();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the row was written, and saves nothing if validateName fails. An insert
     * stores the new id in publisherId, which scheduleAlarm and the result intent then use; -1
     * from insertPublisher counts as failure. Any exception goes to ErrorHandler and yields false.
     */
    private boolean saveRecord()
    {
        try
        {
            if (validateName())
            {
                String lastNameStr = lastName.getText().toString();
                String firstNameStr = firstName.getText().toString();
                String middleNameStr = middleName.getText().toString();
                String photoUri = contactButton.getContactUri();
                String thumbUri = contactButton.getThumbnailUri();
                // An unselected spinner gives 0, the same value that stands for no group.
                Long groupIdValue = CommonHelper.getSelectedItemIdOrZero(groupSpinner);

                int favoriteInt = CommonHelper.boolToInt(favorite);

                ContentValues values = getReportStore().buildPublisherValues(firstNameStr,
                        middleNameStr,
                        lastNameStr,
                        photoUri,
                        thumbUri,
                        groupIdValue,
                        favoriteInt,
                        getPioneerType(),
                        CommonHelper.checkboxToInt(servantBox),
                        CommonHelper.checkboxToInt(elderBox),
                        birthDate.getDate(),
                        maleRadio.isChecked(),
                        femaleRadio.isChecked(),
                        CommonHelper.checkboxToInt(deafBox),
                        CommonHelper.checkboxToInt(blindBox),
                        baptismDate.getDate(),
                        CommonHelper.checkboxToInt(anointedBox),
                        CommonHelper.checkboxToInt(disfellowshippedBox),
                        CommonHelper.checkboxToInt(disabledBox),
                        CommonHelper.checkboxToInt(monthlyBox),
                        CommonHelper.checkboxToInt(report15Box),
                        phoneMobile.getText().toString(),
                        phoneHome.getText().toString(),
                        phoneWork.getText().toString(),
                        email.getText().toString(),
                        place,
                        numberInput.getText().toString(),
                        notes.getText().toString());

                if (isNewRecord)
                {
                    publisherId = getReportStore().insertPublisher(values);
                    return publisherId != -1L;
                }
                else
                {
                    // For an update, shouldScheduleAlarm is passed along so the store knows
                    // whether the baptism date differs from the one in extras.
                    return getReportStore().updatePublisher(publisherId, shouldScheduleAlarm(), values);
                }
            }
        }
        catch (Exception e)
        {
            ErrorHandler.handleError(e, this);
        }
        return false;
    }

    /**
     * Reads the keys that onSaveInstanceState writes, so the same code can fill these fields from
     * launch extras or from saved state.
     */
    private void readCommonFields(Bundle savedInstanceState)
    {
        this.favorite = CommonHelper.isOne(savedInstanceState.getInt("Favorite"));
        groupId = savedInstanceState.getLong("idGroup");
        this.birthDate.loadDate(savedInstanceState, "Birth");
        this.baptismDate.loadDate(savedInstanceState, "Bapt");
    }

    /**
     * Fills every form field from a bundle, using the same keys that hasUnsavedChanges compares
     * against. Integer flags are 1 for checked. A missing Numero clears the field rather than
     * showing a number.
     */
    private void populateFields(Bundle savedInstanceState)
    {
        readCommonFields(savedInstanceState);

        contactButton.setContactFromStrings(savedInstanceState.getString("IdContact"),
                savedInstanceState.getString("thumbnailUri"));

        this.firstName.setText(savedInstanceState.getString("FirstName"));
        this.middleName.setText(savedInstanceState.getString("MiddleName"));
        this.lastName.setText(savedInstanceState.getString("LastName"));
        setPioneerType(savedInstanceState.getInt("Pioneer"));
        servantBox.setChecked((CommonHelper.isOne(savedInstanceState.getInt("Servant"))));
        elderBox.setChecked((CommonHelper.isOne(savedInstanceState.getInt("Elder"))));
        anointedBox.setChecked((CommonHelper.isOne(savedInstanceState.getInt("Anointed"))));
        disfellowshippedBox.setChecked((CommonHelper.isOne(savedInstanceState.getInt("disfellowshipped"))));
        if (savedInstanceState.containsKey("Numero"))
        {
            numberInput.setText(String.valueOf(savedInstanceState.getInt("Numero")));
        }
        else
        {
            numberInput.getText().clear();
        }

        // SexMF is 1 for male and 0 for female. When the key is absent, the default -1 leaves both
        // radios unchecked.
        maleRadio.setChecked(savedInstanceState.getInt("SexMF", -1) == 1);
        femaleRadio.setChecked(savedInstanceState.getInt("SexMF", -1) == 0);
        deafBox.setChecked((CommonHelper.isOne(savedInstanceState.getInt("Deaf"))));
        blindBox.setChecked((CommonHelper.isOne(savedInstanceState.getInt("Blind"))));
        disabledBox.setChecked((CommonHelper.isOne(savedInstanceState.getInt("Disabled"))));
        monthlyBox.setChecked((CommonHelper.isOne(savedInstanceState.getInt("IsMonthly"))));
        report15Box.setChecked((CommonHelper.isOne(savedInstanceState.getInt("Report15Increments"))));

        this.phoneMobile.setText(savedInstanceState.getString("PhoneMobile"));
        this.phoneHome.setText(savedInstanceState.getString("PhoneHome"));
        this.phoneWork.setText(savedInstanceState.getString("PhoneWork"));
        this.email.setText(savedInstanceState.getString("Email"));
        this.place.setText(savedInstanceState);
        this.notes.setText(savedInstanceState.getString("Notes"));
    }

    /**
     * Only the first name is required.
     */
    private boolean validateName()
    {
        return CommonHelper.validateRequired(firstName, this, true);
    }

    /**
     * Cancels whatever scheduleBaptismAlarm set for this publisher. It uses the same
     * encodeId410000 value as the job id on API 21 and above, and as the PendingIntent request
     * code below that.
     */
    @TargetApi(21)
    public static void cancelNotification(Context context, long publisherId)
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            JobScheduler jobScheduler = BackupReceiver.getJobScheduler(context);
            jobScheduler.cancel(ReportHelper.encodeId410000(publisherId));
        }
        else
        {
            AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            PendingIntent pendingIntent = buildAlarmIntent(context, publisherId);
            am.cancel(pendingIntent);
        }
    }

    /**
     * New records always count as changed. For an existing record, it compares the current baptism
     * date with the Bapt date in extras; for example, an unchanged date gives false, so no alarm
     * is scheduled on save.
     */
    private boolean shouldScheduleAlarm()
    {
        if (isNewRecord) return true;
        CalendarDate origBaptismDate = new CalendarDate(this.extras, "Bapt");
        CalendarDate newBaptismDate = this.baptismDate.getDate();
        return !newBaptismDate.isSameDay(origBaptismDate);
    }

    /**
     * Clearing the reference makes a second call do nothing.
     */
    private void dismissHint()
    {
        if (hintPopup != null)
        {
            hintPopup.dismiss();
            hintPopup = null;
        }
    }

    private Intent buildResultIntent()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ActionBarRefresh", actionBarRefresh);
        return returnIntent;
    }

    /**
     * Builds the broadcast that AlarmManager fires below API 21. The action and request code
     * depend only on the publisher id, so cancelNotification gets a matching PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    public static PendingIntent buildAlarmIntent(Context context, long publisherId)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.service.newlybaptized.notify");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("idPublisher", publisherId);
        return PendingIntent.getBroadcast(context, ReportHelper.encodeId410000(publisherId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns 0 for none, 1 for pioneerAuxBox, 2 for pioneerRegBox and 3 for pioneerSpecialBox. If
     * several boxes are checked, the first in this order wins.
     */
    private int getPioneerType()
    {
        if (pioneerAuxBox.isChecked()) return 1;
        if (pioneerRegBox.isChecked()) return 2;
        if (pioneerSpecialBox.isChecked()) return 3;
        return 0;
    }

    /**
     * Creates and opens the database on first use, so the save path and the loader share one
     * instance.
     */
    private ReportDatabase getReportStore()
    {
        if (this.reportStore == null)
        {
            this.reportStore = new ReportDatabase(this, false);
            this.reportStore.open();
        }
        return this.reportStore;
    }

    /**
     * Called only after saveRecord succeeds, so publisherId already holds the id of a newly
     * inserted record.
     */
    private void scheduleAlarm()
    {
        if (shouldScheduleAlarm())
        {
            CalendarDate bapDate = baptismDate.getDate();
            // scheduleBaptismAlarm overwrites the day and month of the date it receives, so the
            // widget's own date object is not handed over.
            scheduleBaptismAlarm(this, publisherId, bapDate.copy(), disabledBox.isChecked());
        }
    }

    /**
     * Aims at the first of the month before the baptism month. Example: a baptism on the 15th of
     * month M first becomes the 1st of M+1. If that is not after today, or disabled is true, any
     * pending notification is cancelled. Otherwise the date moves to the 1st of M-1, and if that
     * time has already passed, the alarm fires five seconds from now.
     */
    public static void scheduleBaptismAlarm(Context context, long publisherId, CalendarDate baptDate, boolean disabled)
    {
        baptDate.day = 1;
        baptDate.addMonths(1);
        if (!baptDate.isAfter(DateUtils.today()) || disabled)
        {
            cancelNotification(context, publisherId);
        }
        else
        {
            baptDate.addMonths(-2);
            long timeMilliSec = baptDate.toCalendar().getTimeInMillis();
            Calendar now = Calendar.getInstance();
            if (timeMilliSec < now.getTimeInMillis())
            {
                timeMilliSec = now.getTimeInMillis() + 5 * 1000;
            }
            if (Build.VERSION.SDK_INT >= 21)
            {
                // Reuses now as the Calendar that carries the chosen time to the job scheduler.
                now.setTimeInMillis(timeMilliSec);
                AlarmReceiver.scheduleNewlyBaptizedJob(context, now, 360L, publisherId);
            } else
            {
                AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
                am.set(AlarmManager.RTC, timeMilliSec, buildAlarmIntent(context, publisherId));
            }
        }
    }

    /**
     * Dereferences favoriteMenuItem, so it can only run after onCreateOptionsMenu has created the
     * item.
     */
    private void updateFavoriteIcon()
    {
        favoriteMenuItem.setIcon(favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
    }

    /**
     * Clears all three boxes first, so a value outside 1 to 3 leaves none checked.
     */
    private void setPioneerType(int pioneerType)
    {
        this.pioneerAuxBox.setChecked(false);
        this.pioneerRegBox.setChecked(false);
        this.pioneerSpecialBox.setChecked(false);
        switch (pioneerType)
        {
            case 1:
                this.pioneerAuxBox.setChecked(true);
                break;
            case 2:
                this.pioneerRegBox.setChecked(true);
                break;
            case 3:
                this.pioneerSpecialBox.setChecked(true);
                break;
        }
    }

    /**
     * Attaches an adapter with no cursor yet. Loader 0 supplies the group rows, and onLoadFinished
     * selects groupId once they arrive.
     */
    public void setupGroupSpinner()
    {
        try
        {
            groupAdapter = CommonHelper.createSpinnerAdapter(this, null);

            groupSpinner.setAdapter(groupAdapter);
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // -2 is the "new group" entry
                    if (id == -2L)
                    {
                        clearGroupSelection();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {}
            });

            loaderCallbacks = this;
            getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        }
        catch (Exception e)
        {
            ErrorHandler.handleError(e, this);
        }
    }

    /**
     * Compares each widget with its value in extras and stops at the first difference. The pioneer
     * type and the two sex radios are compared by value. The SexMF default of -1 means a bundle
     * without that key expects both radios unchecked.
     */
    public boolean hasUnsavedChanges()
    {
        return
                CommonHelper.textChanged(this.firstName, "FirstName", extras) ||
                CommonHelper.textChanged(this.middleName, "MiddleName", extras) ||
                CommonHelper.textChanged(this.lastName, "LastName", extras) ||
                this.contactButton.isStateChanged(extras) ||
                CommonHelper.checkboxChanged(this.disabledBox, "Disabled", extras)  ||
                CommonHelper.checkboxChanged(this.monthlyBox, "IsMonthly", extras)  ||
                CommonHelper.checkboxChanged(this.report15Box, "Report15Increments", extras)  ||
                getPioneerType() != extras.getInt("Pioneer")  ||
                CommonHelper.spinnerChanged(this.groupSpinner, "idGroup", extras)  ||
                CommonHelper.checkboxChanged(this.servantBox, "Servant", extras)  ||
                CommonHelper.checkboxChanged(this.elderBox, "Elder", extras)  ||
                CommonHelper.checkboxChanged(this.anointedBox, "Anointed", extras)  ||
                CommonHelper.checkboxChanged(this.disfellowshippedBox, "disfellowshipped", extras)  ||
                CommonHelper.dateChanged(this.birthDate, "Birth", extras)  ||
                CommonHelper.dateChanged(this.baptismDate, "Bapt", extras)  ||
                CommonHelper.intFieldChanged(this.numberInput, "Numero", extras)  ||
                this.maleRadio.isChecked() != (extras.getInt("SexMF", -1) == 1) ||
                this.femaleRadio.isChecked() != (extras.getInt("SexMF", -1) == 0) ||
                CommonHelper.checkboxChanged(this.deafBox, "Deaf", extras)  ||
                CommonHelper.checkboxChanged(this.blindBox, "Blind", extras)  ||
                CommonHelper.textChanged(this.phoneMobile, "PhoneMobile", extras) ||
                CommonHelper.textChanged(this.phoneHome, "PhoneHome", extras) ||
                CommonHelper.textChanged(this.phoneWork, "PhoneWork", extras) ||
                CommonHelper.textChanged(this.email, "Email", extras) ||
                this.place.hasUnsavedChanges(extras) ||
                CommonHelper.textChanged(this.notes, "Notes", extras) ;
    }

    /**
     * Selects the row whose _id equals groupId; for example, rows with _id 3 and 7 and groupId 7
     * select position 1. With groupId 0, or a null or empty cursor, the selection is cleared. If
     * no row matches, the selection is left unchanged.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        if (loader.getId() == 0)
        {
            this.groupAdapter.swapCursor(cursor);

            int position = -1;
            if (groupId == 0L || cursor == null || !cursor.moveToFirst())
            {
                groupSpinner.setSelection(-1);
            }
            else do
            {
                if (this.groupId == cursor.getLong(cursor.getColumnIndex("_id")))
                {
                    position = cursor.getPosition();
                    groupSpinner.setSelection(position);
                    break;
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Routes each result by its request code to the contact button or the place picker; other
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode)
        {
            case 78:
                contactButton.onActivityResult(resultCode, intent);
                break;

            case 627:
                place.handleActivityResult(resultCode, intent);
                break;
        }
    }

    /**
     * The order of steps matters. Views are looked up first, then the profile decides which
     * optional sections show, then extras set the record id and fill the form, and only after that
     * are the spinner loader and the checkbox listeners attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CommonHelper.setTitleWithLanguage(this, 2131624834);
        setContentView(R.layout.activity_publisher_save);

        context = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        this.firstName = (EditText) findViewById(R.id.txtFirstName);
        this.middleName = (EditText) findViewById(R.id.txtMiddleName);
        this.lastName = (EditText) findViewById(R.id.txtLastName);
        this.contactButton = (ButtonContact) findViewById(R.id.BtnContact);
        this.groupSpinner = (Spinner) findViewById(R.id.spinnerBox);
        this.pioneerAuxBox = (CheckBox) findViewById(R.id.chkPioneerAux);
        this.pioneerRegBox = (CheckBox) findViewById(R.id.chkPioneerReg);
        this.pioneerSpecialBox = (CheckBox) findViewById(R.id.chkPioneerSpe);
        this.servantBox = (CheckBox) findViewById(R.id.chkServant);
        this.elderBox = (CheckBox) findViewById(R.id.chkElder);
        this.anointedBox = (CheckBox) findViewById(R.id.chkAnointed);
        this.disfellowshippedBox = (CheckBox) findViewById(R.id.chkDisfellowshipped);
        this.birthDate = (EditTextDate) findViewById(R.id.txtDateBirth);
        this.baptismDate = (EditTextDate) findViewById(R.id.txtDateBapt);
        this.numberInput = (EditTextNumber)findViewById(R.id.txtNumber);
        this.maleRadio = (RadioButton) findViewById(R.id.rdoMale);
        this.femaleRadio = (RadioButton) findViewById(R.id.rdoFemale);
        this.deafBox = (CheckBox) findViewById(R.id.chkDeaf);
        this.blindBox = (CheckBox) findViewById(R.id.chkBlind);
        this.disabledBox = (CheckBox) findViewById(R.id.chkDisabled);
        this.monthlyBox = (CheckBox) findViewById(R.id.chkIsMonthly);
        this.report15Box = (CheckBox) findViewById(R.id.chkReport15Increments);
        this.phoneMobile = (EditText) findViewById(R.id.txtMobile);
        this.phoneHome = (EditText) findViewById(R.id.txtHome);
        this.phoneWork = (EditText) findViewById(R.id.txtWork);
        this.email = (EditText) findViewById(R.id.txtEmail);
        this.place = (EditTextPlace) findViewById(R.id.editTextPlace);
        this.notes = (EditText) findViewById(R.id.TxtNotes);

        String profileName = ReportHelper.getProfileName(this);
        // When hasS21Layout is true, the layoutS21 section is hidden. Otherwise the monthly hint
        // may show, and the deaf and blind boxes appear only for a secondary profile.
        this.hasS21Layout = ReportHelper.isDefaultProfileName(this, profileName);
        if (this.hasS21Layout)
        {
            findViewById(R.id.layoutS21).setVisibility(View.GONE);
        }
        else
        {
            // The hint shows on each start until the report_monthly_hint3 preference is true.
            // Tapping the hint opens a dialog keyed by that same preference.
            if (!prefs.getBoolean("report_monthly_hint3", false))
            {
                Tooltip.Builder bld = new Tooltip.Builder(this);
                bld.setAnchorView(this.monthlyBox);
                bld.setText(2131624282);
                // Places the tooltip beside the box in landscape and below it otherwise.
                bld.setGravity(getResources().getBoolean(R.bool.com_isLandscape) ? Gravity.END : Gravity.BOTTOM);
                bld.setAnimated(false);
                bld.setDismissOnInsideTouch(true);
                bld.setDismissOnOutsideTouch(true);
                bld.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        CommonHelper.showDontAskDialog(PublisherDetailSave.this, 2131624722,
                                StringUtils.joinResources(PublisherDetailSave.this, 2131624723, 2131624724),
                                "report_monthly_hint3");
                    }
                }
                );
                hintPopup = bld.build();
                hintPopup.show();
                CommonHelper.hideSoftInputOnStart(this);
            }
            if (!ReportHelper.isSecondaryProfileName(this, profileName))
            {
                this.deafBox.setVisibility(View.GONE);
                this.blindBox.setVisibility(View.GONE);
            }
        }

        // On a contact merge, the names are always synced. For the other fields, a value from the
        // contact overwrites the form. If the contact has no value but the form does, the form
        // value is copied into originalContactData instead. With hasS21Layout, only the names are
        // merged.
        this.contactButton.attach(this, new ButtonContact.ContactMergeListener()
        {
            @Override
            public void onMerge(ButtonContact.ContactData contactData, ButtonContact.ContactData originalContactData)
            {
                ButtonContact.bindThreeContactFields(contactData, originalContactData, firstName, middleName, lastName);
                if (hasS21Layout) return;

                if (contactData.mobilePhone != null)
                    phoneMobile.setText(contactData.mobilePhone);
                else if(!StringUtils.isEmpty(phoneMobile))
                {
                    originalContactData.mobilePhone = phoneMobile.getText().toString();
                }
                if (contactData.homePhone != null)
                    phoneHome.setText(contactData.homePhone);
                else if(!StringUtils.isEmpty(phoneHome))
                { originalContactData.homePhone = phoneHome.getText().toString();}

                if (contactData.workPhone != null)
                    phoneWork.setText(contactData.workPhone);
                else if(!StringUtils.isEmpty(phoneWork))
                { originalContactData.workPhone = phoneWork.getText().toString();}

                if (contactData.email != null)
                    email.setText(contactData.email);
                else if(!StringUtils.isEmpty(email))
                { originalContactData.email = email.getText().toString();}

                place.exchangeAddress(contactData, originalContactData);

                CalendarDate cal = contactData.birthday;
                if (cal != null && !cal.isUnset())
                {
                    birthDate.setDate(contactData.birthday);
                }
                else if (!birthDate.isEmpty())
                {
                    originalContactData.birthday = birthDate.getDate();
                }
            }
        });

        // A missing extras bundle becomes empty, so later reads return defaults: publisherId stays
        // -1 and the screen opens as a new record.
        this.extras = this.getIntent().getExtras();
        if (this.extras == null)
        {
            this.extras = new Bundle();
        }
        publisherId = this.extras.getLong("_id", publisherId);
        this.isNewRecord = publisherId == -1L;
        // When savedInstanceState is present, the form is not refilled from extras; restoration
        // and onRestoreInstanceState supply the values instead.
        if (savedInstanceState == null)
        {
            if (this.isNewRecord)
            {
                this.contactButton.reset();
                populateFields(this.extras);
                // A new record starts as favorite exactly when hasS21Layout is true.
                favorite = hasS21Layout;
                // -2 is the id of the spinner's new-group entry, so it must not be kept as the
                // selected group.
                if (this.groupId == -2L)
                {
                    this.groupId = 0L;
                }
            }
            else
            {
                populateFields(this.extras);
                CommonHelper.hideSoftInputOnStart(this);
            }
        }
        setupGroupSpinner();

        // These listeners are attached after the form is filled, so loading a stored record does
        // not fire them. Checking servant or elder forces male and unchecks the other box.
        servantBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    maleRadio.setChecked(true);
                    elderBox.setChecked(false);
                }
            }
        });

        elderBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    maleRadio.setChecked(true);
                    servantBox.setChecked(false);
                }
            }
        });

        // Makes the three pioneer boxes mutually exclusive while still allowing none to be
        // checked. Unchecking a box changes nothing else.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    if (buttonView != pioneerAuxBox)
                        pioneerAuxBox.setChecked(false);
                    if (buttonView != pioneerRegBox)
                        pioneerRegBox.setChecked(false);
                    if (buttonView != pioneerSpecialBox)
                        pioneerSpecialBox.setChecked(false);
                }
            }
        };
        pioneerAuxBox.setOnCheckedChangeListener(listener);
        pioneerRegBox.setOnCheckedChangeListener(listener);
        pioneerSpecialBox.setOnCheckedChangeListener(listener);

        if (this.isNewRecord)
        {
            this.getSupportActionBar().setTitle(2131624293);
            // The disabled box stays locked until the record has been saved once.
            disabledBox.setEnabled(false);
        }
        else
        {
            this.getSupportActionBar().setTitle(getResources().getString(2131624261, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.com_save_cancel, menu);
        // Item id 2 is handled by the matching case in onOptionsItemSelected. The 2 passed to
        // setShowAsAction equals MenuItem.SHOW_AS_ACTION_ALWAYS.
        favoriteMenuItem = menu.add(Menu.NONE, 2, Menu.NONE, 2131624214);
        MenuItemCompat.setShowAsAction(favoriteMenuItem, 2);
        updateFavoriteIcon();
        return true;
    }

    /**
     * Closes the lazily opened store and drops loader 0, whose loader holds that same store.
     */
    @Override
    public void onDestroy()
    {
        dismissHint();
        if (this.reportStore != null)
        {
            this.reportStore.close();
            this.reportStore = null;
        }
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                return handleBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by the new-group dialog. It stores the new id in groupId and restarts loader 0, so
     * onLoadFinished selects the new group. The result is set at once, so even a later cancel
     * reports ActionBarRefresh.
     */
    @Override
    public long onNewGroup(String groupName, View listView)
    {
        groupId = getReportStore().insertPublisherGroup(groupName);
        LoaderManager manager = getSupportLoaderManager();
        if (manager.hasRunningLoaders())
        {
            manager.destroyLoader(0);
        }
        manager.restartLoader(0, null, loaderCallbacks);
        actionBarRefresh = true;
        setResult(RESULT_CANCELED, buildResultIntent());
        return groupId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // On success, the result carries the id, a PublisherInfo summary and any import bundle
            // from the launching intent. On failure, an error is shown and the screen stays open.
            case R.id.com_menu_save:
                if (saveRecord())
                {
                    scheduleAlarm();
                    Intent returnIntent = buildResultIntent();
                    returnIntent.putExtra("_id", publisherId);
                    ReportHelper.PublisherInfo publisherInfo = new ReportHelper.PublisherInfo(publisherId,
                            CommonHelper.formatThreeFields(context, this.firstName, this.middleName, this.lastName),
                            CommonHelper.boolToInt(monthlyBox.isChecked()),
                            getPioneerType(),
                            CommonHelper.boolToInt(report15Box.isChecked()),
                            CommonHelper.boolToInt(favorite), false, true);
                    publisherInfo.putInIntent(returnIntent);
                    Bundle returnBundle = getIntent().getExtras();
                    if (returnBundle != null && returnBundle.containsKey("import"))
                    {
                        returnIntent.putExtra("import", returnBundle.getBundle("import"));
                    }
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                else
                {
                    ErrorHandler.showSaveError(this);
                }
                return true;

            // Cancel goes through the same unsaved-changes check as the back key.
            case R.id.com_menu_cancel:
                handleBackPressed();
                return true;

            // Toggles favorite only in memory; the value is written by saveRecord.
            case 2:
                favorite = !favorite;
                updateFavoriteIcon();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Once permissions are granted, retries the contact action for that request code; a denied
     * request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (CommonHelper.checkPermissionsResult(this, grantResults))
        {
            switch (requestCode)
            {
                case 78:
                    this.contactButton.applyPickedContact();
                    break;

                case 780:
                    this.contactButton.resolveContactId();
                    break;
            }
        }
    }

    /**
     * Runs after onCreate, so values read here replace those set from extras.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            readCommonFields(savedInstanceState);
            this.contactButton.restoreState(savedInstanceState);
            this.place.restorePlace(savedInstanceState);
            this.actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
        }
    }

    /**
     * Writes the keys that readCommonFields and onRestoreInstanceState read back. The group id
     * comes from the spinner's current selection rather than from groupId.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Favorite", CommonHelper.boolToInt(favorite));
        outState.putLong("idGroup", CommonHelper.getSelectedItemIdOrZero(this.groupSpinner));
        outState.putBoolean("ActionBarRefresh", this.actionBarRefresh);
        this.contactButton.saveState(outState);
        this.place.saveState(outState);
        this.birthDate.saveDate(outState, "Birth");
        this.baptismDate.saveDate(outState, "Bapt");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        return new ReportCursorLoader(this, getReportStore(), bundle);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        this.groupAdapter.swapCursor(null);
    }

    /**
     * Loads every publisher group from the given store on the loader's background thread.
     */
    public static final class ReportCursorLoader extends CursorLoader
    {
        private ReportDatabase reportStore;

        public ReportCursorLoader(Context context, ReportDatabase reportStore, Bundle bundle)
        {
            super(context);
            this.reportStore = reportStore;
        }

        @Override
        public Cursor loadInBackground()
        {
            Cursor reportCursor = reportStore.getAllPublisherGroups();
            if (reportCursor != null)
            {
                // Ensure the cursor window is filled
                reportCursor.getCount();
            }
            return reportCursor;
        }
    }
}
