/*
 * Provides a form for recording a visit to an interested person: the visit's date, hour and
 * description, a next-visit date, hour and description, and notes, inserted or updated through
 * ReportDatabase. onCreateView fills the fields from the arguments bundle, or onViewStateRestored
 * fills them from saved state, and wires an autocomplete whose callbacks set interestedId and show
 * that person's latest visit descriptions. saveAndFinish validates, saves, schedules next-visit
 * reminders and returns the record id and flag changes to the calling activity. Static helpers
 * compute reminder times and schedule or cancel them through JobScheduler on API 21 and later, or
 * AlarmManager below that. The shared database is opened lazily by getDatabase and closed in
 * onDestroyView.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.BackupReceiver;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.IdKeyedFragment;
import com.service.common.db.ImageLoader;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.util.Calendar;

public class ReturnVisitSaveFragment extends IdKeyedFragment {
    private EditTextAutoComplete interestedInput;
    private EditText descriptionInput;
    private EditTextHour hourInput;
    private EditTextDate dateInput;
    private EditText nextDescriptionInput;
    private EditTextHour nextHourInput;
    private EditTextDate nextDateInput;
    private CheckBox returnVisitCheck;
    private TextView captionView;
    private TextView previousVisitView;
    private TextView previousVisitNextView;
    private TextView dateView;
    private View previousLayout;
    private EditText notesInput;
    private long interestedId;
    private long serviceId = 0;
    private boolean hasServiceId = false;
    private TextView publisherView;
    private androidx.cursoradapter.widget.SimpleCursorAdapter suggestionAdapter;
    private ReportDatabase database;
    private Activity activity;
    private boolean isServiceMode;
    private ReportHelper.PublisherInfo args3;
    private ImageLoader resourceHolder;

    /**
     * Returns the instant toCalendar gives for the date, minus 300000 ms (five minutes);
     * scheduleNotifications then adds the hour offset to it.
     */
    public static long getReminderTimeMillis(DateUtils.CalendarDate val) {
        return val.toCalendar().getTimeInMillis() - 300000L;
    }

    /**
     * A blank hour string falls back to the fixed TimeSpan(10, 0), so a next visit with no hour
     * still gets an alarm offset.
     */
    public static long parseDurationMillis(String strDuration) {
        DateUtils.TimeSpan duration = StringUtils.isBlank(strDuration)
                ? new DateUtils.TimeSpan(10, 0)
                : new DateUtils.TimeSpan(strDuration);
        return duration.toMillis();
    }

    @Override
    protected void loadData() {

    }

    /**
     * Compares each field with the value the screen was opened with in args: the visit date uses
     * an empty key prefix and the next date uses "Next". A missing "idInterested" key reads as 0.
     */
    public boolean hasUnsavedChanges() {
        return interestedId != args.getLong("idInterested")
                || CommonHelper.textChanged(descriptionInput, "Description", args)
                || CommonHelper.dateChanged(dateInput, "", args)
                || CommonHelper.textChanged(hourInput, "Hour", args)
                || CommonHelper.textChanged(nextDescriptionInput, "DescriptionNext", args)
                || CommonHelper.dateChanged(nextDateInput, "Next", args)
                || CommonHelper.textChanged(nextHourInput, "HourNext", args)
                || CommonHelper.textChanged(notesInput, "Notes", args);
    }

    /*
        Life Cycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context, args and args3 must be set here because onCreateView, getDatabase and the
        // static alarm helpers all read them.
        context = getActivity();
        args = getArguments();
        args3 = new ReportHelper.PublisherInfo(args);
        // resourceHolder is handed to the suggestion adapter and cleared in onDestroyView.
        resourceHolder = new ImageLoader(context);
    }

    /**
     * Receives a selection result through the extras: either a chosen visit record to attach to
     * the current service, or a chosen interested person.
     */
    public void onNewIntent(Intent intent) {
        Bundle args2 = intent.getExtras();

        // In this branch the chosen record id becomes itemId and is linked to serviceId with the
        // ReturnVisit and BibleStudy flags from the arguments, then the screen returns at once
        // without further editing.
        if (args2.getInt("ReturnVisits") == 1) {
            itemId = args2.getLong("_id");
            getDatabase().updateReturnVisit(itemId, serviceId, args.getInt("ReturnVisit"), args.getInt("BibleStudy"));

            finishWithResult();
        } else {
            CommonHelper.showKeyboardFor(descriptionInput, activity);

            // The selected person's id must be set before updatePreviousVisit, which looks up
            // descriptions by it.
            interestedId = args2.getLong("_id");

            updatePreviousVisit();

            interestedInput.setText(args2.getString("FullName"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_returnvisit_save, container, false);

        activity = getActivity();
        captionView = (TextView) rootView.findViewById(R.id.ViewReturnVisitCaption);
        interestedInput = (EditTextAutoComplete) rootView.findViewById(R.id.txtInterested);
        returnVisitCheck = (CheckBox) rootView.findViewById(R.id.chkReturnVisit);
        dateView = (TextView) rootView.findViewById(R.id.txtDateView);
        dateInput = (EditTextDate) rootView.findViewById(R.id.txtDate);
        hourInput = (EditTextHour) rootView.findViewById(R.id.txtHour);
        descriptionInput = (EditText) rootView.findViewById(R.id.txtDescription);
        nextDateInput = (EditTextDate) rootView.findViewById(R.id.txtDateNext);
        nextHourInput = (EditTextHour) rootView.findViewById(R.id.txtHourNext);
        nextDescriptionInput = (EditText) rootView.findViewById(R.id.txtDescriptionNext);
        notesInput = (EditText) rootView.findViewById(R.id.TxtNotes);
        previousLayout = rootView.findViewById(R.id.layoutPrevious);
        previousVisitView = (TextView) rootView.findViewById(R.id.txtPreviousRV);
        previousVisitNextView = (TextView) rootView.findViewById(R.id.txtPreviousRVNext);
        publisherView = (TextView) rootView.findViewById(R.id.txtPublisher);

        // Shared by both previous-description views: tapping one copies its text to the clipboard,
        // labelled with the return-visit title. Empty views and a missing clipboard service return
        // silently, and any exception goes to ErrorHandler.
        View.OnClickListener onPreviousClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TextView view = (TextView) v;
                    if (StringUtils.isEmpty(view))
                        return;

                    ClipboardManager clipboard = (ClipboardManager)
                            context.getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard == null)
                        return;

                    ClipData clip = ClipData.newPlainText(context.getString(R.string.com_return_visit_title),
                            view.getText().toString());
                    clipboard.setPrimaryClip(clip);

                    ErrorHandler.showMessage(context, R.string.com_clipboard_copied);
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex, context);
                }
            }
        };

        previousVisitView.setOnClickListener(onPreviousClick);
        previousVisitNextView.setOnClickListener(onPreviousClick);

        // With InterestedNew set, the caption and person field are hidden, the publisher label is
        // re-anchored to the right on the description caption's baseline, and the description
        // caption gets fresh parameters with zero margins.
        if (args.getBoolean("InterestedNew", false)) {
            captionView.setVisibility(View.GONE);
            interestedInput.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParameters.addRule(RelativeLayout.ALIGN_BASELINE, R.id.ViewDescriptionCaption);
            layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            publisherView.setLayoutParams(layoutParameters);

            RelativeLayout.LayoutParams previousLabelParamaters =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            previousLabelParamaters.setMargins(0, 0, 0, 0);

            TextView previousDescriptionView = ((TextView) rootView.findViewById(R.id.ViewDescriptionCaption));
            previousDescriptionView.setLayoutParams(previousLabelParamaters);
        }

        // An idService key switches to service mode: the editable date is replaced by the
        // read-only dateView, and hasServiceId later decides how the record is inserted and
        // whether previous descriptions load.
        if (args.containsKey("idService")) {
            serviceId = args.getLong("idService");

            dateInput.setVisibility(View.GONE);
            dateView.setVisibility(View.VISIBLE);
            hasServiceId = true;
        }

        // Fields are filled from the arguments only on first creation; after recreation
        // onViewStateRestored restores them from the saved state instead.
        if (savedInstanceState == null) {
            // An "_id" argument means an existing record is being edited, so every stored field is
            // loaded.
            if (args.containsKey("_id")) {
                restoreInterested(args);

                hourInput.setText(args.getString("Hour"));
                descriptionInput.setText(args.getString("Description"));
                nextHourInput.setText(args.getString("HourNext"));
                nextDescriptionInput.setText(args.getString("DescriptionNext"));
                notesInput.setText(args.getString("Notes"));


                // In service mode an empty description takes focus; otherwise the soft keyboard is
                // kept hidden on start.
                if (hasServiceId && StringUtils.isEmpty(descriptionInput))
                    descriptionInput.requestFocus();
                else
                    CommonHelper.hideSoftInputOnStart(activity);

                updatePreviousVisit();
            } else {
                // New record for a preselected person: the name is shown and the cursor goes to
                // the description.
                if (args.containsKey("idInterested")) {
                    interestedId = args.getLong("idInterested");

                    updatePreviousVisit();

                    interestedInput.setText(args.getString("FullName"));
                    descriptionInput.requestFocus();
                } else if (hasServiceId) {
                    openSearch(2);
                }

                if (args.containsKey("Day"))
                    loadDateFromBundle(args);
                else
                    dateInput.clear();

                // The hour is prefilled with the current time only when the visit date is today.
                if (dateInput.getCalendar().isSameDay(DateUtils.today()))
                    hourInput.setToNow();

                showPublisher();
            }
        }

        returnVisitCheck.setChecked(CommonHelper.isOne(args.getInt("ReturnVisit")));

        // Captures whether there was no item id when the view was built; putVisitFlagExtra uses it
        // to choose between absolute and changed-only flag values.
        isServiceMode = hasNoItemId();
        int captionResourceId;
        int titleResourceId;

        // Bible studies get their own title and caption, and show the return-visit checkbox only
        // when RecordService is true.
        if (args.getInt("BibleStudy") == 1) {
            titleResourceId = R.string.com_study_title;
            captionResourceId = R.string.home_study;

            if (args.getBoolean("RecordService", false))
                returnVisitCheck.setVisibility(View.VISIBLE);
        } else {
            captionResourceId = R.string.interested;

            titleResourceId = args.getInt("ReturnVisit") == 1 ? R.string.com_return_visit_title
                    : R.string.home_interested;
        }

        activity.setTitle(titleResourceId);
        captionView.setText(captionResourceId);

        // Runs last, after the arguments have set interestedId, so the autocomplete callbacks
        // start from that value.
        setupInterestedInput();

        return rootView;
    }

    private boolean isBibleStudy() {
        return args.getInt("BibleStudy") == 1;
    }

    /**
     * Reschedules reminders only for a new record or a changed next date or hour, using the record
     * id that saveRecord has set.
     */
    private void scheduleAlarms() {
        if (isNextVisitMissing()) {
            scheduleNotifications(context,
                    itemId,
                    nextDateInput.getCalendar().copy(),
                    nextHourInput.getText().toString(),
                    args3.getId());
        }
    }

    /**
     * Returns true for a new record, or when the next date falls on a different day or the next
     * hour text differs from the values under "Next" and "HourNext" in args. saveRecord passes the
     * same result to saveReturnVisit.
     */
    private boolean isNextVisitMissing() {
        if (hasNoItemId())
            return true;

        return !(nextDateInput.getCalendar().isSameDay(new DateUtils.CalendarDate(args, "Next"))
                && StringUtils.areEqual(nextHourInput.getText().toString(), args.getString("HourNext")));

    }

    /**
     * An unset next date cancels both alarms for the record. Otherwise two times are derived: the
     * day before plus the hour offset, and the visit day minus five minutes plus the offset. Their
     * bases are one addDays(-1) apart, so with a 24-hour day the gap is 86,400,000 − 300,000 =
     * 86,100,000 ms, above the six-hour threshold, and the day-before alarm is requested as well.
     */
    public static void scheduleNotifications(Context context, long itemId, DateUtils.CalendarDate nextDate, String nextHour,
                                             long publisherId) {
        if (nextDate.isUnset()) {
            cancelAlarms(context, publisherId, itemId);
            return;
        }

        long duration = parseDurationMillis(nextHour);
        DateUtils.CalendarDate dayBefore = nextDate.copy();
        dayBefore.addDays(-1);

        long dayBeforeTime = dayBefore.toCalendar().getTimeInMillis() + duration;
        long reminderTime = getReminderTimeMillis(nextDate) + duration;

        if (isTooSoon(dayBeforeTime, reminderTime)) {
            setAlarm(context, dayBeforeTime, false, itemId, publisherId);
        }

        // The visit-day reminder is always requested; setAlarm cancels it instead if its time has
        // already passed.
        setAlarm(context, reminderTime, true, itemId, publisherId);
    }

    /**
     * Times that are not in the future cancel the matching alarm. On API 21 and later a job is
     * scheduled through AlarmReceiver, with 5 for the app notification and minuteDiff (60) for the
     * day-before alarm. Older versions set an RTC alarm with a broadcast PendingIntent.
     */
    private static void setAlarm(Context context, long time, boolean appNotification, long itemId, long publisherId) {
        Calendar nextCalendar = Calendar.getInstance();
        long minuteDiff = 60;

        if (time > nextCalendar.getTimeInMillis()) {
            if (Build.VERSION.SDK_INT >= 21)
            {
                nextCalendar.setTimeInMillis(time);

                AlarmReceiver.scheduleReturnVisitJob(context, nextCalendar, appNotification ? 5 : minuteDiff, appNotification, publisherId, itemId);
            } else {
                AlarmManager alarmmanager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmmanager.set(AlarmManager.RTC, time, buildAlarmIntent(context, appNotification, itemId, publisherId));
            }
        } else {
            cancelAlarm(context, appNotification, publisherId, itemId);
        }
    }

    /**
     * The request code comes from encodeIdByFlag, so each record gets separate intents for the two
     * alarm kinds. FLAG_UPDATE_CURRENT replaces the extras of an existing match. PendingIntent
     * matching ignores extras, so cancelAlarm can rebuild this intent with the same action,
     * category, receiver class and request code to cancel it.
     */
    public static PendingIntent buildAlarmIntent(Context context, boolean appNotification,
                                                 long itemId, long publisherId) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction("com.service.returnvisit.notify");
        alarmIntent.addCategory("android.intent.category.DEFAULT");
        alarmIntent.putExtra("idReturnVisit", itemId);
        alarmIntent.putExtra("idPublisher", publisherId);
        alarmIntent.putExtra("ReturnVisit", true);
        alarmIntent.putExtra("isScheduled", appNotification ? 1 : 0);

        return PendingIntent.getBroadcast(context,
                ReportHelper.encodeIdByFlag(appNotification, itemId),
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The editable date and the read-only label are filled from the same bundle, so whichever one
     * service mode shows agrees with the other.
     */
    private void loadDateFromBundle(Bundle args2) {
        dateInput.setDate(args2);
        DateUtils.CalendarDate date = new DateUtils.CalendarDate(args2);
        dateView.setText(date.formatDate(context));
    }

    /*
        Save
     */

    private boolean saveRecord() {
        // A new record is inserted and its returned id stored in itemId; -1 counts as failure.
        // scheduleAlarms and finishWithResult rely on that id afterwards. An existing record is
        // updated in place. Any exception is reported and treated as a failed save.
        try {
            if (hasNoItemId()) {
                itemId = getDatabase().insertReturnVisit(interestedId, serviceId, hasServiceId,
                        dateInput.getCalendar(),
                        hourInput.getText().toString(),
                        descriptionInput.getText().toString(),
                        CommonHelper.boolToInt(returnVisitCheck.isChecked()),
                        CommonHelper.boolToInt(isBibleStudy()),
                        nextDateInput.getCalendar(),
                        nextHourInput.getText().toString(),
                        nextDescriptionInput.getText().toString(),
                        notesInput.getText().toString());

                return itemId != -1;
            }

            return getDatabase().saveReturnVisit(itemId,
                    interestedId, serviceId, dateInput.getCalendar(),
                    hourInput.getText().toString(),
                    descriptionInput.getText().toString(),
                    CommonHelper.boolToInt(returnVisitCheck.isChecked()),
                    CommonHelper.boolToInt(isBibleStudy()),
                    nextDateInput.getCalendar(),
                    nextHourInput.getText().toString(),
                    nextDescriptionInput.getText().toString(),
                    isNextVisitMissing(),
                    notesInput.getText().toString());
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, context);
            return false;
        }


    }

    /**
     * Returns true for a bible study and null otherwise, never false, as the extra filter passed
     * to queryInterestedSearchAll.
     */
    private Boolean getBibleStudyFlag() {
        if (isBibleStudy())
            return true;

        return null;
    }

    /**
     * All four validators run even after one fails, and the running result is passed into the
     * later ones.
     */
    public boolean isFormValid() {
        Boolean valid = true;

        if (!hourInput.validate(true))
            valid = false;
        if (!dateInput.validate(valid, true))
            valid = false;
        if (!nextHourInput.validate(valid))
            valid = false;
        if (!nextDateInput.checkRequired(valid))
            valid = false;

        return valid;
    }


    /*
        Alarms
     */

    public static void cancelAlarms(Context context, long publisherId, long idReturnVisit) {
        // Both alarm kinds of a record are cancelled: the visit-day reminder and the day-before
        // alarm.
        cancelAlarm(context, true, publisherId, idReturnVisit);
        cancelAlarm(context, false, publisherId, idReturnVisit);
    }

    private static void cancelAlarm(Context context, boolean appNotification, long publisherId, long itemId) {
        // On API 21 and later the job whose id is encodeIdByFlag(appNotification, itemId) is
        // cancelled; below that, the rebuilt PendingIntent identifies the alarm.
        if (Build.VERSION.SDK_INT >= 21) {
            JobScheduler scheduler = BackupReceiver.getJobScheduler(context);
            scheduler.cancel(ReportHelper.encodeIdByFlag(appNotification, itemId));
        } else {
            AlarmManager alarmmanager = (AlarmManager) context.
                    getSystemService(Context.ALARM_SERVICE);

            alarmmanager.cancel(buildAlarmIntent(context, appNotification, itemId, publisherId));
        }
    }

    /*
        Other
     */
    private void updatePreviousVisibility() {
        // Each description view is hidden when empty, and the whole previous section is hidden
        // only when both are empty.
        previousVisitView.setVisibility(StringUtils.isEmpty(previousVisitView) ? View.GONE : View.VISIBLE);
        previousVisitNextView.setVisibility(StringUtils.isEmpty(previousVisitNextView) ? View.GONE : View.VISIBLE);
        previousLayout.setVisibility(StringUtils.isEmpty(previousVisitView) && StringUtils.isEmpty(previousVisitNextView)
                ? View.GONE : View.VISIBLE);
    }

    // New records report the flag itself; existing ones report 1 when it was set, -1 when cleared, 0 when unchanged
    private void putVisitFlagExtra(Intent intent, String name, boolean value) {
        // Example for an existing record: args ReturnVisit 0 with the box now checked gives 1,
        // args 1 with the box unchecked gives -1, and no change gives 0.
        int returnVisitValue = CommonHelper.boolToInt(value);

        if (isServiceMode) {
            returnVisitValue = CommonHelper.boolToInt(value);
        } else {
            if (value && args.getInt(name) == 0)
                returnVisitValue = 1;
            else if (!value && args.getInt(name) == 1)
                returnVisitValue = -1;
            else
                returnVisitValue = 0;
        }

        intent.putExtra(name, returnVisitValue);
    }

    /**
     * Returns the record id and both flag values with RESULT_OK, then closes the activity.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("_id", itemId);
        putVisitFlagExtra(intent, "ReturnVisit", returnVisitCheck.isChecked());
        putVisitFlagExtra(intent, "BibleStudy", isBibleStudy());

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    // True when the day-before alarm lies more than six hours ahead of the reminder
    public static boolean isTooSoon(long fewHoursBeforeNext, long nextVisitReminder) {
        // 21,600,000 ms is six hours; for example, an alarm seven hours before the reminder gives
        // true, and one five hours before gives false.
        return fewHoursBeforeNext < nextVisitReminder - 21600000L;
    }

    /**
     * The instance is reused until onDestroyView closes it and nulls the field, so the next call
     * after that reopens it.
     */
    private ReportDatabase getDatabase() {
        if (database == null) {
            database = new ReportDatabase(context, false, args3);
            database.open();
        }

        return database;
    }

    @Override
    public void onDestroyView() {
        // Closing and nulling together let getDatabase open a fresh instance if the view is
        // recreated.
        if (database != null) {
            database.close();
            database = null;
        }

        resourceHolder.clearAll();

        super.onDestroyView();
    }

    /**
     * Saves only when any of the description, next description, next date or next hour has
     * content, then schedules reminders; unlike saveAndFinish it does not validate or close the
     * screen.
     */
    public void setInterestedId(long interestedId) {
        this.interestedId = interestedId;

        if (!(StringUtils.isEmpty(descriptionInput)
                && StringUtils.isEmpty(nextDescriptionInput)
                && nextDateInput.isEmpty()
                && nextHourInput.isEmpty()))
        {
            if (saveRecord()) {
                scheduleAlarms();
            }
        }
    }

    public void saveAndFinish() {
        // The && order means the form validators run only after the person check passes.
        if (validateInterested() && isFormValid()) {
            if (saveRecord()) {
                // Must follow a successful save, because for a new record itemId is assigned
                // inside saveRecord.
                scheduleAlarms();
                finishWithResult();
            }
            else
                ErrorHandler.showSaveError(context);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The "Description" and "DescriptionNext" keys here hold the previous-visit texts, not the
        // edit fields; onViewStateRestored puts them back into the same views.
        outState.putLong("idInterested", interestedId);
        outState.putString("FullName", interestedInput.getText().toString());
        dateInput.saveToBundle(outState);
        nextDateInput.saveToBundle(outState, "Next");
        outState.putString("Description", previousVisitView.getText().toString());
        outState.putString("DescriptionNext", previousVisitNextView.getText().toString());
    }

    /**
     * Shared by first-time editing (with args) and by recreation (with saved state), so both
     * bundles must use the same keys.
     */
    private void restoreInterested(Bundle args2) {
        interestedId = args2.getLong("idInterested");
        interestedInput.setText(args2.getString("FullName"));

        showPublisher();

        loadDateFromBundle(args2);

        nextDateInput.restoreFromBundle(args2, "Next");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only after recreation; first creation is handled in onCreateView.
        if (savedInstanceState != null) {
            restoreInterested(savedInstanceState);

            previousVisitView.setText(savedInstanceState.getString("Description"));
            previousVisitNextView.setText(savedInstanceState.getString("DescriptionNext"));

            updatePreviousVisibility();
        }
    }

    private void showPublisher() {
        publisherView.setText(args3.getName());
        // The publisher label appears only when more than one publisher exists.
        publisherView.setVisibility(args3.isMultiPublisher() ? View.VISIBLE : View.GONE);
    }

    private boolean validateInterested() {
        // With a selected id or acceptable text, the field's own validation decides. Otherwise a
        // dialog offers to create the person and the method returns false, so the save stops
        // either way.
        if (interestedId != 0 || interestedInput.hasValidText())
            return interestedInput.validate(true, interestedId);

        new AlertDialog.Builder(context)
                .setTitle(interestedInput.getText())
                .setIcon(CommonHelper.resolveAttributeResourceId(context, com.service.reports.R.attr.com_ic_info))
                .setMessage(StringUtils.joinResources(
                        context,
                        R.string.com_interested_new, R.string.com_interested_new_2))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openInterestedDetail();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        return false;
    }

    private void openInterestedDetail() {
        // The typed text is passed as FirstName, and the detail screen opens with request code 1.
        Intent intent = new Intent(context, InterestedDetailSave.class);

        args3.putInIntent(intent);
        intent.putExtra("FirstName", interestedInput.getText().toString());

        activity.startActivityForResult(intent, 1);
    }

    /*
        Interested selection
     */
    private void openSearch(int requestCode) {
        // Request code 1 comes from the search button. Code 2, used for new service-mode records,
        // also marks the search for return visits and adds the date from args.
        Intent intent = ReportHelper.buildStudentSelectionIntent(args3, context);

        if (isBibleStudy())
            intent.putExtra("BibleStudy", true);

        if (requestCode == 2) {
            intent.putExtra("ReturnVisits", true);

            new DateUtils.CalendarDate(args).putExtras(intent);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    private void setupInterestedInput() {
        // Opens the shared database before the adapter's queries need it.
        getDatabase();

        suggestionAdapter = ReportHelper.createInterestedAdapter(context, resourceHolder, "FullName");

        suggestionAdapter.setCursorToStringConverter(new androidx.cursoradapter.widget.SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // A side effect: turning a suggestion into text records its id, which is how
                // picking from the list sets interestedId.
                interestedId = cursor.getLong(cursor.getColumnIndex("_id"));

                return cursor.getString(cursor.getColumnIndex("FullName"));
            }
        });

        suggestionAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                // A null constraint clears the selection and returns no cursor.
                if (charSequence == null) {
                    interestedId = 0;
                    return null;
                }

                return getDatabase().queryInterestedSearchAll("FullName", charSequence.toString(),
                        getBibleStudyFlag());
            }
        });

        interestedInput.setAdapter(suggestionAdapter);

        // AutoCompleteTextView calls fixText when isValid returns false. isValid resolves the id
        // from the typed name; fixText drops the selection. Both refresh the previous
        // descriptions.
        interestedInput.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                interestedId = 0;
                updatePreviousVisit();

                return null;
            }

            @Override
            public boolean isValid(CharSequence text) {
                interestedId = getDatabase().getInterestedId(text.toString());
                updatePreviousVisit();

                return interestedId != 0;
            }
        });

        interestedInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // By this point the converter has already stored the clicked item's id.
                updatePreviousVisit();
            }

        });

        interestedInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch(1);
            }
        });
        interestedInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no person selected, the creation screen opens with the typed name;
                // otherwise that person's detail screen opens.
                if (interestedId == 0)
                    openInterestedDetail();
                else
                    ReportHelper.openInterestedDetail(args3, activity, interestedId, 0);

                // Returning true consumes the long click.
                return true;
            }
        });
    }

    private void updatePreviousVisit() {
        // Runs only for a new record, or in service mode with serviceId -1. It uses its own
        // ReportDatabase, opened and closed within this call and independent of getDatabase.
        if (hasNoItemId() || (hasServiceId && serviceId == -1)) {
            if (interestedId == 0) {
                previousVisitView.setText("");
                previousVisitNextView.setText("");
            } else {
                ReportDatabase database = new ReportDatabase(context, true);

                Cursor cursor = null;
                try {
                    database.open();

                    cursor = database.getReturnVisitDescriptions(interestedId);

                    // A null or empty cursor clears both views; errors are logged only, and the
                    // cursor and database are always closed.
                    if (cursor == null || !cursor.moveToFirst()) {
                        previousVisitView.setText("");
                        previousVisitNextView.setText("");
                    } else {
                        previousVisitView.setText(cursor.getString(cursor.getColumnIndex("Description")));
                        previousVisitNextView.setText(cursor.getString(cursor.getColumnIndex("DescriptionNext")));
                    }

                } catch (Exception ex) {
                    ErrorHandler.logException(ex, activity);
                } finally {
                    if (cursor != null)
                        cursor.close();

                    database.close();
                }
            }

            updatePreviousVisibility();
        }
    }
}
