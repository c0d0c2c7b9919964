/*
 * Edits or creates a single meeting attendance record, holding a date, a main attendance, an
 * optional second attendance and notes. onCreate reads the meeting from the launch Intent and the
 * record's current values from its extras, and those extras also serve as the baseline that
 * hasChanges compares against. Save validates the input, checks that no other record of the same
 * meeting uses that date, then inserts or updates through ReportDatabase. getDataAccess opens the
 * database lazily on first use, and onDestroy closes it. Leaving with unsaved edits asks for
 * confirmation first.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.db.SectionAdapter;
import com.service.common.widgets.EditTextDate;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

public class AttendanceDetailSave extends AppCompatActivity {
  private EditText attendance2Input;
  private EditText attendanceInput;
  private EditTextDate dateInput;
  private EditText notesInput;
  /**
   * -1 means the record is new. After an insert it holds the new row id, which finishWithResult
   * returns to the caller.
   */
  private long recordId;
  private boolean isNew;
  /**
   * The launch extras, or an empty Bundle when none were given, so later reads and the change
   * check never see null.
   */
  private Bundle arguments;
  private Context activityContext;
  private ReportDatabase dataAccess;
  /**
   * Built from the launch Intent. It is passed to the date-uniqueness check and to the insert, and
   * group id 0 hides the hall caption.
   */
  private SectionAdapter.SectionItem meetingInfo;
  private TextView meetingCaption;
  private TextView hallMeetingText;

  public AttendanceDetailSave() {
    isNew = false;
    recordId = -1;
  }

  private void cancelAndFinish() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Any exception counts as a failed delete, so the confirm callback leaves the activity open.
   */
  private boolean deleteAttendance() {
    try {
      return getDataAccess().deleteAttendance(recordId);
    } catch (Exception e) {
      ErrorHandler.handleError(e, this);
      return false;
    }
  }

  /**
   * The activity finishes with RESULT_OK only when the delete reports success.
   */
  private void confirmDelete() {
    CommonHelper.showInfoDialog(this, dateInput.toString(), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (AttendanceDetailSave.this.deleteAttendance()) {
          AttendanceDetailSave.this.setResult(RESULT_OK);
          AttendanceDetailSave.this.finish();
        }
      }
    });
  }

  /**
   * Returns false while the discard dialog is showing, and true once the activity has been
   * cancelled. With no changes, it cancels immediately.
   */
  private boolean handleBackPressed() {
    if (hasChanges()) {
      new AlertDialog.Builder(this).setTitle(getTitle())
          .setIcon(CommonHelper.resolveAttributeResourceId(this, R.attr.com_ic_warning))
          .setMessage(2131624174)
          .setPositiveButton(2131624362, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              cancelAndFinish();
            }
          }).setNegativeButton(2131624295, null).show();
      return false;
    } else {
      cancelAndFinish();
    }

    return true;
  }

  /**
   * Runs three stages in order: field validation, the date-uniqueness check (excluding recordId
   * itself), and then insert or update. A false result makes onOptionsItemSelected show a save
   * error and keep the screen open.
   */
  private boolean saveAttendance() {
    try {
      if (validateInput()) {
        if (!getDataAccess().validateUniqueDate(dateInput, meetingInfo, recordId)) {
          ErrorHandler.showMessage(this, 2131624655);
          return false;
        }

        if (isNew) {
          // The second attendance uses parseIntegerField while the main one uses parseIntField,
          // since that field may be left empty.
          recordId = getDataAccess().saveServiceEntry(meetingInfo, dateInput.getDate(),
            CommonHelper.parseIntField(attendanceInput),
                  CommonHelper.parseIntegerField(attendance2Input), notesInput.getText().toString());

          if (recordId != -1)
            return true;
        } else {
          return getDataAccess().saveAttendance(recordId, dateInput.getDate(),
            CommonHelper.parseIntField(attendanceInput),
              CommonHelper.parseIntegerField(attendance2Input), notesInput.getText().toString());
        }
      }
    } catch (Exception e) {
      ErrorHandler.handleError(e, this);
    }

    return false;
  }

  private void restoreDate(Bundle savedInstanceState) {
    dateInput.setDate(savedInstanceState);
  }

  /**
   * The date check runs even when attendance has already failed, and it receives the current
   * validity as its first argument.
   */
  private boolean validateInput() {
    Boolean isValid = true;

    if (!CommonHelper.validateRequired(attendanceInput, this, true))
      isValid = false;

    if (!dateInput.validate(isValid, true))
      isValid = false;

    return isValid;
  }

  /**
   * Opens the database on first use only, so a screen that never saves or deletes never opens it.
   */
  private ReportDatabase getDataAccess() {
    if (dataAccess == null) {
      dataAccess = new ReportDatabase(this, false);
      dataAccess.open();
    }
    return dataAccess;
  }

  private void finishWithResult() {
    Intent resultIntent = new Intent();
    resultIntent.putExtra(BaseColumns._ID, recordId);
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  /**
   * Compares each field against the launch extras. The date uses the empty prefix, and the other
   * fields use their column-named keys.
   */
  public boolean hasChanges() {
    return CommonHelper.dateChanged(dateInput, "", arguments)
      || CommonHelper.intFieldChanged(attendanceInput, "Attendance", arguments)
          || CommonHelper.intFieldChanged(attendance2Input, "Attendance2", arguments)
          || CommonHelper.textChanged(notesInput, "Notes", arguments);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CommonHelper.setTitleWithLanguage(this, 2131624696);
    setContentView(R.layout.activity_attendance_save);
    activityContext = this;

    meetingCaption = (TextView) findViewById(R.id.ViewMeetingCaption);
    hallMeetingText = (TextView) findViewById(R.id.txtHallMeeting);
    dateInput = (EditTextDate) findViewById(R.id.txtDate);
    attendanceInput = (EditText) findViewById(R.id.txtAttendance);
    attendance2Input = (EditText) findViewById(R.id.txtAttendance2);
    notesInput = (EditText) findViewById(R.id.TxtNotes);
    TextView attendanceCaptionInput = (TextView) findViewById(R.id.txtAttendanceCaption);
    TextView attendance2CaptionInput = (TextView) findViewById(R.id.txtAttendance2Caption);

    attendanceCaptionInput.setText(StringUtils.joinWithLabel(this, 2131624641,
        " "));

    // The caption switches whenever the date changes, depending on whether isWeekendFlag returns 1
    // for the new date.
    dateInput.setOnChangedListener(new CommonHelper.ViewBinder() {
      @Override
      public void bindView(View view) {
        if (ReportDatabase.isWeekendFlag(dateInput.getDate()) == 1) {
          meetingCaption.setText(2131624701);
        } else {
          meetingCaption.setText(2131624700);
        }
      }
    }
    );

    Intent intent = getIntent();
    meetingInfo = new SectionAdapter.SectionItem(intent);
    if (meetingInfo.getGroupId() == 0) {
      hallMeetingText.setVisibility(View.GONE);
    } else {
      hallMeetingText.setText(meetingInfo.getTitle());
      hallMeetingText.setVisibility(View.VISIBLE);
    }

    arguments = intent.getExtras();
    if (arguments == null) {
      arguments = new Bundle();
    } else {
      final String idKey = BaseColumns._ID;
      if (arguments.containsKey(idKey))
        recordId = arguments.getLong(idKey);
    }

    // This is the only place isNew is set. It depends solely on whether the extras contained an
    // _ID.
    isNew = (recordId == -1);
    // On recreation only the date is restored here. The EditText fields restore their own text
    // through saved view state.
    if (savedInstanceState != null) {
      restoreDate(savedInstanceState);
    } else {
      if (isNew) {
        // For a new record, a date in the current month is replaced by today and focus moves to
        // attendance. Any other month keeps the given date and focuses the date input.
        DateUtils.CalendarDate value = new DateUtils.CalendarDate(arguments);

        if (value.isSameMonth(DateUtils.today())) {
          dateInput.setToday();
          attendanceInput.requestFocus();
        } else {
          dateInput.setDate(value);
          dateInput.requestInputFocus();
        }
      } else {
        restoreDate(arguments);
        attendanceInput.setText(String.valueOf(arguments.getInt("Attendance")));
        // -1 marks an absent second attendance, so the field is left empty instead of showing
        // "-1".
        if (arguments.getInt("Attendance2", -1) == -1) {
          attendance2Input.getText().clear();
        } else {
          attendance2Input.setText(String.valueOf(arguments.getInt("Attendance2")));
        }
        notesInput.setText(arguments.getString("Notes"));
        CommonHelper.hideSoftInputOnStart(this);
      }
    }

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
            activityContext);
    String attendance2Title = "";

    // The second-attendance row appears when the preference enables it, or when the field already
    // holds a value, so existing data stays visible.
    if (preferences.getBoolean("prefSecretaryAttendance2", false)
            || !StringUtils.isEmpty(attendance2Input)) {
      TableRow tr4 = (TableRow) findViewById(R.id.tableRow3);
      tr4.setVisibility(View.VISIBLE);

      attendance2Title = preferences.getString(
              "prefTitleAttendance2",
              activityContext.getString(2131624697));

      attendance2CaptionInput.setText(StringUtils.joinWithLabel(activityContext, attendance2Title, " "));
    }

    // The caller can set the "Error" extra to show an error dialog on top of the form.
    if (arguments.getBoolean("Error")) {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

      alertDialog.setTitle("Error").setMessage(
          StringUtils.joinResources(this, 2131624208, 2131624301))
          .setPositiveButton(android.R.string.ok, null).show();
    }

    final ActionBar actionBar = getSupportActionBar();
    if (isNew)
      actionBar.setTitle(2131624293);
    else
      actionBar.setTitle(getResources().getString(2131624261, ""));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);

    MenuItem deleteMenu = menu.findItem(R.id.com_menu_delete);
    // A new record has nothing to delete, so the delete item is hidden.
    if (isNew) {
      deleteMenu.setVisible(false);
    } else {
      deleteMenu.setTitle(getString(2131624259,
          getString(2131624641)));
    }

    return true;
  }

  /**
   * Releases the connection opened lazily by getDataAccess and clears the field.
   */
  @Override
  public void onDestroy() {
    if (dataAccess != null) {
      dataAccess.close();
      dataAccess = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    // The back key goes through the same unsaved-changes check as the cancel menu item.
    case KeyEvent.KEYCODE_BACK:
      return handleBackPressed();

    default:
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.com_menu_save:
      // On success the activity finishes with the record id. On failure it stays open with an
      // error shown.
      if (saveAttendance())
        finishWithResult();
      else {
        ErrorHandler.showSaveError(this);
      }
      return true;

    case R.id.com_menu_delete:
      confirmDelete();
      return true;

    case R.id.com_menu_cancel:
      handleBackPressed();
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Only the date is written explicitly, and restoreDate reads it back in onCreate.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    dateInput.saveState(outState);
  }
}
