/*
 * Edits one goal record for a monthly or yearly period: a whole-number hours target, an optional
 * publisher or pioneer type, on/off flags and hours for each weekday, and notes. The period and
 * publisher come from the fragment arguments. On a fresh start the record is read from a lazily
 * opened ReportDatabase. After recreation, only the weekday flags and hours come back from the
 * saved bundle. Weekday values live in plain fields and are edited in a dialog of EditGoal views;
 * they are copied back only when the dialog is confirmed. The host activity must implement
 * GoalChangeListener and is notified on each change, while validateInput and saveReport are public
 * so the host can check and persist the form.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.IdKeyedFragment;

import java.util.ArrayList;
import java.util.List;

public class GoalSaveFragment extends IdKeyedFragment {
    /**
     * Implemented by the host activity; onAttach rejects any activity that does not implement it.
     * notifyListener passes the fragment's goalType read from the arguments, not the selected
     * pioneer type.
     */
    public interface GoalChangeListener {
        void onGoalTypeSelected(int goalType);
    }
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached and
     * notifyListener then does nothing.
     */
    public GoalChangeListener listener;

    /**
     * Publisher info built from the fragment arguments in onCreateView; getReportHelper hands it
     * to ReportDatabase, so it must be set before the first database access.
     */
    private ReportHelper.PublisherInfo args2;

    private EditText hoursInput;
    private TextView hourBaseText;
    private Button scheduleButton;
    private EditText notesInput;

    /**
     * Opened lazily by getReportHelper, then closed and nulled in onDestroyView; always reach it
     * through getReportHelper so that a recreated view reopens it.
     */
    private ReportDatabase reportHelper;

    private RadioGroup pioneerGroup;
    private RadioButton publisherRadio;
    private RadioButton pioneerAuxRadio;
    private RadioButton pioneerRegRadio;
    private RadioButton pioneerSpecialRadio;
    private Button clearPioneerButton;

    /**
     * Bound only in showGoalDialog, to the views of the newly inflated dialog, so they stay null
     * until the first dialog and afterwards point at the latest one. The total calculations read
     * hours from these views, not from the day fields.
     */
    private EditGoal mondayGoal;
    private EditGoal tuesdayGoal;
    private EditGoal wednesdayGoal;
    private EditGoal thursdayGoal;
    private EditGoal fridayGoal;
    private EditGoal saturdayGoal;
    private EditGoal sundayGoal;

    /**
     * Total labels inside the day dialog, rebound with each dialog and updated by its change
     * listener.
     */
    private TextView totalCaption;
    private TextView weekTotalText;
    private TextView periodTotalText;

    /**
     * Shows the regular-month caption only for a regular pioneer on a non-yearly period. When no
     * type is selected, the pioneer clear button becomes INVISIBLE rather than GONE, so the layout
     * keeps its space.
     */
    private void updateHourBaseText() {
        int labelRes = isRegularPioneerMonth()
                ? R.string.caption_hourField_regularMonth
                : R.string.caption_hourField_base;

        hourBaseText.setText(labelRes);
        clearPioneerButton.setVisibility(
                hasNoPioneerType() ? View.INVISIBLE : View.VISIBLE
        );
    }

    /**
     * Long-pressing a day sets that day and every later day through Sunday to the opposite of the
     * pressed day's current state; earlier days are left alone. For example, a long press on a
     * checked Thursday unchecks Thursday to Sunday, while Monday to Wednesday keep their state.
     * Must run after showGoalDialog binds the day views, because each listener reads those fields.
     */
    private void setupLongClickListeners() {
        mondayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !mondayGoal.isDayChecked();
                mondayGoal.setChecked(checked);
                tuesdayGoal.setChecked(checked);
                wednesdayGoal.setChecked(checked);
                thursdayGoal.setChecked(checked);
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        tuesdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !tuesdayGoal.isDayChecked();
                tuesdayGoal.setChecked(checked);
                wednesdayGoal.setChecked(checked);
                thursdayGoal.setChecked(checked);
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });

        wednesdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !wednesdayGoal.isDayChecked();
                wednesdayGoal.setChecked(checked);
                thursdayGoal.setChecked(checked);
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });

        thursdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !thursdayGoal.isDayChecked();
                thursdayGoal.setChecked(checked);
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });

        fridayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !fridayGoal.isDayChecked();
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });

        saturdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !saturdayGoal.isDayChecked();
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });

        sundayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !sundayGoal.isDayChecked();
                sundayGoal.setChecked(checked);
                return true;
            }
        });
    }

    /**
     * Builds the schedule button caption from the stored day flags, not from the dialog views. The
     * flags are summed, so all seven days or none give the everyday caption. Otherwise, labels are
     * collected Monday to Sunday from an array whose index 0 is Sunday, which is why Monday reads
     * index 1 and Sunday reads index 0 last.
     */
    private String describeDays() {
        int total = mondayChecked + tuesdayChecked + wednesdayChecked + thursdayChecked
                + fridayChecked + saturdayChecked + sundayChecked;

        if (total == 7 || total == 0) {
            return getString(R.string.description_everyday);
        } else {
            List<String> labels = new ArrayList<>();
            String[] weekDays = context.getResources().getStringArray(R.array.array_weekDaysLong);

            if (mondayChecked == 1) { labels.add(weekDays[1]); }
            if (tuesdayChecked == 1) { labels.add(weekDays[2]); }
            if (wednesdayChecked == 1) { labels.add(weekDays[3]); }
            if (thursdayChecked == 1) { labels.add(weekDays[4]); }
            if (fridayChecked == 1) { labels.add(weekDays[5]); }
            if (saturdayChecked == 1) { labels.add(weekDays[6]); }
            if (sundayChecked == 1) { labels.add(weekDays[0]); }

            // A single label is returned as is. For more labels, every label but the last gets a
            // leading comma, and the last is joined with the localized "and". For labels A, B and
            // C, this builds ", A, B and C", and substring(2) drops the first ", " to return "A, B
            // and C".
            int count = labels.size();

            if (count == 1) {
                return labels.get(0);
            } else {
                StringBuilder builder = new StringBuilder();
                for (int index = 0; index < count - 1; index++) {
                    builder.append(", ");
                    builder.append(labels.get(index));
                }
                builder.append(" ").append(context.getString(R.string.caption_and)).append(" ")
                        .append(labels.get(count - 1));
                return builder.substring(2);
            }
        }
    }

    /**
     * Day flags return to all checked and per-day hours return to zero, which matches the field
     * defaults. The listener is told only when notify is true.
     */
    private void clearForm(boolean notify) {
        hoursInput.getText().clear();
        // clearPioneerSelection also refreshes the hour caption and hides the pioneer clear
        // button, since no type is left selected.
        clearPioneerSelection();
        sundayChecked = 1;
        mondayChecked = 1;
        tuesdayChecked = 1;
        wednesdayChecked = 1;
        thursdayChecked = 1;
        fridayChecked = 1;
        saturdayChecked = 1;
        mondayHours = 0;
        tuesdayHours = 0;
        wednesdayHours = 0;
        thursdayHours = 0;
        fridayHours = 0;
        saturdayHours = 0;
        sundayHours = 0;
        notesInput.getText().clear();

        if (notify) {
            notifyListener();
        }
    }

    /**
     * Maps the checked radio to the stored code: pioneerAuxRadio gives 1, pioneerRegRadio 2,
     * pioneerSpecialRadio 3 and publisherRadio 0, with null when none is checked. restoreState
     * reverses the same mapping from the Pioneer column, so the two must change together.
     */
    private Integer getSelectedPioneerType() {
        if (pioneerAuxRadio.isChecked()) {
            return 1;
        } else if (pioneerRegRadio.isChecked()) {
            return 2;
        } else if (pioneerSpecialRadio.isChecked()) {
            return 3;
        } else if (publisherRadio.isChecked()) {
            return 0;
        } else {
            return null;
        }
    }

    /**
     * Creates and opens the database on first use, then reuses it until onDestroyView closes it.
     */
    private ReportDatabase getReportHelper() {
        if (reportHelper == null) {
            reportHelper = new ReportDatabase(context, false, args2);
            reportHelper.open();
        }
        return reportHelper;
    }

    /**
     * Adds the dialog's hours for each day of dateRange's month, stepping one day at a time from
     * day 1 until the month changes. Example: a 30-day month starting on a Monday, with only
     * Monday at 2 hours, has Mondays on days 1, 8, 15, 22 and 29. That gives 10 hours, returned as
     * a span of 600 minutes. The cast to int drops any fraction of a minute.
     */
    private DateUtils.TimeSpan calculateMonthTotal() {
        DateUtils.CalendarDate current = new DateUtils.CalendarDate(
                dateRange.year, dateRange.month, 1);

        double totalHours = 0;

        while (current.month == dateRange.month) {
            // Weekday index 0 is Sunday, 1 is Monday and so on
            switch (current.getWeekdayIndex()) {
                case 0:
                    totalHours += sundayGoal.getHours();
                    break;
                case 1:
                    totalHours += mondayGoal.getHours();
                    break;
                case 2:
                    totalHours += tuesdayGoal.getHours();
                    break;
                case 3:
                    totalHours += wednesdayGoal.getHours();
                    break;
                case 4:
                    totalHours += thursdayGoal.getHours();
                    break;
                case 5:
                    totalHours += fridayGoal.getHours();
                    break;
                case 6:
                    totalHours += saturdayGoal.getHours();
                    break;
            }

            current.addDays(1);
        }

        return new DateUtils.TimeSpan(0, (int) (totalHours * 60.0));
    }

    /**
     * True only when no radio is checked; publisher counts as a selected type.
     */
    private boolean hasNoPioneerType() {
        return getSelectedPioneerType() == null;
    }

    /**
     * Same day-by-day summation as calculateMonthTotal, but over every day whose academic year
     * equals dateRange.year. If the starting date already lies outside that academic year, the
     * loop never runs and the span is zero.
     */
    private DateUtils.TimeSpan calculatePeriodTotal() {
        // Walks day by day from month 8 while getAcademicYear() still matches
        DateUtils.CalendarDate current = new DateUtils.CalendarDate(dateRange.year, 8, 1);
        double totalHours = 0;

        while (current.getAcademicYear() == dateRange.year) {
            switch (current.getWeekdayIndex()) {
                case 0:
                    totalHours += sundayGoal.getHours();
                    break;
                case 1:
                    totalHours += mondayGoal.getHours();
                    break;
                case 2:
                    totalHours += tuesdayGoal.getHours();
                    break;
                case 3:
                    totalHours += wednesdayGoal.getHours();
                    break;
                case 4:
                    totalHours += thursdayGoal.getHours();
                    break;
                case 5:
                    totalHours += fridayGoal.getHours();
                    break;
                case 6:
                    totalHours += saturdayGoal.getHours();
                    break;
            }

            current.addDays(1);
        }

        return new DateUtils.TimeSpan(0, (int) (totalHours * 60.0));
    }

    /**
     * Yearly periods never count as a regular pioneer month, so the regular-month caption and the
     * year total in the dialog apply only to non-yearly periods.
     */
    private boolean isRegularPioneerMonth() {
        return pioneerRegRadio.isChecked() && !dateRange.isYearly();
    }

    /**
     * Day flags, 1 for a selected day and 0 otherwise. describeDays both sums them and compares
     * them with 1, so other values would break its caption. Together with the hours below, these
     * fields are the form's weekday state; the dialog views only mirror them while open.
     */
    private int mondayChecked = 1;
    private int tuesdayChecked = 1;
    private int wednesdayChecked = 1;
    private int thursdayChecked = 1;
    private int fridayChecked = 1;
    private int saturdayChecked = 1;
    private int sundayChecked = 1;
    /**
     * Per-day hours, read with getFloat from both the cursor and the bundle. They are changed only
     * by the dialog's OK button, restoreState or clearForm.
     */
    private float mondayHours = 0;
    private float tuesdayHours = 0;
    private float wednesdayHours = 0;
    private float thursdayHours = 0;
    private float fridayHours = 0;
    private float saturdayHours = 0;
    private float sundayHours = 0;

    /**
     * A null bundle means a fresh load, so the goal row for dateRange is read from the database. A
     * non-null bundle restores only the fourteen day fields that onSaveInstanceState writes, under
     * the same keys. Both paths end by refreshing the schedule button caption.
     */
    private void restoreState(Bundle savedState) {
        if (savedState == null) {
            Cursor cursor = null;

            try {
                cursor = getReportHelper().queryGoals(dateRange);

                // The row is read only when the cursor already sits on a row. An empty cursor, or
                // one still before its first row, leaves the current form values untouched, which
                // is why loadPeriod clears the form first.
                if (cursor != null && !cursor.isBeforeFirst()) {
                    int hours = cursor.getInt(cursor.getColumnIndex("Hours"));

                    // A stored 0 or less leaves the hours field empty rather than showing the
                    // number.
                    if (hours > 0) {
                        hoursInput.setText(String.valueOf(hours));
                    }

                    int pioneerColumn = cursor.getColumnIndex("Pioneer");

                    // A null Pioneer column, or a code outside 0 to 3, leaves no radio checked.
                    if (!cursor.isNull(pioneerColumn)) {
                        switch (cursor.getInt(pioneerColumn)) {
                            case 0:
                                publisherRadio.setChecked(true);
                                break;
                            case 1:
                                pioneerAuxRadio.setChecked(true);
                                break;
                            case 2:
                                pioneerRegRadio.setChecked(true);
                                break;
                            case 3:
                                pioneerSpecialRadio.setChecked(true);
                                break;
                        }
                    }

                    // Runs after the radio is set, so the hour caption and the pioneer clear
                    // button reflect the loaded type.
                    updateHourBaseText();

                    mondayChecked = cursor.getInt(cursor.getColumnIndex("Monday"));
                    tuesdayChecked = cursor.getInt(cursor.getColumnIndex("Tuesday"));
                    wednesdayChecked = cursor.getInt(cursor.getColumnIndex("Wednesday"));
                    thursdayChecked = cursor.getInt(cursor.getColumnIndex("Thursday"));
                    fridayChecked = cursor.getInt(cursor.getColumnIndex("Friday"));
                    saturdayChecked = cursor.getInt(cursor.getColumnIndex("Saturday"));
                    sundayChecked = cursor.getInt(cursor.getColumnIndex("Sunday"));
                    mondayHours = cursor.getFloat(cursor.getColumnIndex("MondayHours"));
                    tuesdayHours = cursor.getFloat(cursor.getColumnIndex("TuesdayHours"));
                    wednesdayHours = cursor.getFloat(cursor.getColumnIndex("WednesdayHours"));
                    thursdayHours = cursor.getFloat(cursor.getColumnIndex("ThursdayHours"));
                    fridayHours = cursor.getFloat(cursor.getColumnIndex("FridayHours"));
                    saturdayHours = cursor.getFloat(cursor.getColumnIndex("SaturdayHours"));
                    sundayHours = cursor.getFloat(cursor.getColumnIndex("SundayHours"));
                    notesInput.setText(cursor.getString(cursor.getColumnIndex("Notes")));
                }
            } catch (Exception error) {
                // A failure during the query or the reads is reported through ErrorHandler instead
                // of propagating, and any fields already filled keep their values; the finally
                // block still closes the cursor.
                ErrorHandler.handleError(error, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            mondayChecked = savedState.getInt("Monday");
            tuesdayChecked = savedState.getInt("Tuesday");
            wednesdayChecked = savedState.getInt("Wednesday");
            thursdayChecked = savedState.getInt("Thursday");
            fridayChecked = savedState.getInt("Friday");
            saturdayChecked = savedState.getInt("Saturday");
            sundayChecked = savedState.getInt("Sunday");
            mondayHours = savedState.getFloat("MondayHours");
            tuesdayHours = savedState.getFloat("TuesdayHours");
            wednesdayHours = savedState.getFloat("WednesdayHours");
            thursdayHours = savedState.getFloat("ThursdayHours");
            fridayHours = savedState.getFloat("FridayHours");
            saturdayHours = savedState.getFloat("SaturdayHours");
            sundayHours = savedState.getFloat("SundayHours");
        }

        updateScheduleButton();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onGoalTypeSelected(goalType);
        }
    }

    /**
     * Inflates a fresh dialog each time, binds the day views and total labels to it, and seeds
     * each day from the stored flag and hours. Edits stay in these views until OK copies them
     * back.
     */
    private void showGoalDialog() {
        final View dialogView = CommonHelper.inflateLayout(context, R.layout.dialog_goal);

        mondayGoal = dialogView.findViewById(R.id.goalMonday);
        tuesdayGoal = dialogView.findViewById(R.id.goalTuesday);
        wednesdayGoal = dialogView.findViewById(R.id.goalWednesday);
        thursdayGoal = dialogView.findViewById(R.id.goalThursday);
        fridayGoal = dialogView.findViewById(R.id.goalFriday);
        saturdayGoal = dialogView.findViewById(R.id.goalSaturday);
        sundayGoal = dialogView.findViewById(R.id.goalSunday);

        totalCaption = dialogView.findViewById(R.id.txtTotalCaption);
        weekTotalText = dialogView.findViewById(R.id.txtTotalValueWeek);
        periodTotalText = dialogView.findViewById(R.id.txtTotalValuePeriod);

        mondayGoal.setValues(mondayChecked, mondayHours);
        tuesdayGoal.setValues(tuesdayChecked, tuesdayHours);
        wednesdayGoal.setValues(wednesdayChecked, wednesdayHours);
        thursdayGoal.setValues(thursdayChecked, thursdayHours);
        fridayGoal.setValues(fridayChecked, fridayHours);
        saturdayGoal.setValues(saturdayChecked, saturdayHours);
        sundayGoal.setValues(sundayChecked, sundayHours);

        // Must follow the binding above, because the long-click listeners read the day view
        // fields.
        setupLongClickListeners();

        // Recomputes the totals whenever any day changes. Only days whose hasHours is true count
        // toward the week total and the active-day count. Example: Monday at 2 hours and Wednesday
        // at 1.5 give a week total of 3.5 hours, a span of 210 minutes, with two active days.
        EditGoal.OnChangeListener changeListener = new EditGoal.OnChangeListener() {
            @Override
            public void onGoalChanged(EditGoal source) {
                double weekTotal = 0;
                int activeDays = 0;

                if (mondayGoal.hasHours()) {
                    activeDays++;
                    weekTotal += mondayGoal.getHours();
                }
                if (tuesdayGoal.hasHours()) {
                    activeDays++;
                    weekTotal += tuesdayGoal.getHours();
                }
                if (wednesdayGoal.hasHours()) {
                    activeDays++;
                    weekTotal += wednesdayGoal.getHours();
                }
                if (thursdayGoal.hasHours()) {
                    activeDays++;
                    weekTotal += thursdayGoal.getHours();
                }
                if (fridayGoal.hasHours()) {
                    activeDays++;
                    weekTotal += fridayGoal.getHours();
                }
                if (saturdayGoal.hasHours()) {
                    activeDays++;
                    weekTotal += saturdayGoal.getHours();
                }
                if (sundayGoal.hasHours()) {
                    activeDays++;
                    weekTotal += sundayGoal.getHours();
                }

                DateUtils.TimeSpan timeSpan = new DateUtils.TimeSpan(0, (int) (weekTotal * 60.0));

                // With a non-zero total, the week line is shown only when more than one day has
                // hours. Goal type 1 adds the month total, and a regular pioneer on a non-yearly
                // period adds the academic-year total. Otherwise the week line carries the plain
                // total without the appendix_total wrapper. A zero total hides all three labels.
                if (!timeSpan.isZero() && activeDays >= 1) {
                    weekTotalText.setVisibility(activeDays > 1 ? View.VISIBLE : View.GONE);
                    totalCaption.setVisibility(View.VISIBLE);

                    if (goalType == 1) {
                        weekTotalText.setText(StringUtils.formatString(context, R.string.appendix_total, timeSpan.formatWithLabel(context, true)));
                        periodTotalText.setText(StringUtils.formatString(context, R.string.appendix_monthTotal, calculateMonthTotal().formatWithLabel(context, true)));
                        periodTotalText.setVisibility(View.VISIBLE);
                    } else if (isRegularPioneerMonth()) {
                        weekTotalText.setText(StringUtils.formatString(context, R.string.appendix_total, timeSpan.formatWithLabel(context, true)));
                        periodTotalText.setText(StringUtils.formatString(context, R.string.appendix_yearTotal, calculatePeriodTotal().formatWithLabel(context, true)));
                        periodTotalText.setVisibility(View.VISIBLE);
                    } else {
                        weekTotalText.setText(timeSpan.formatWithLabel(context, true));
                    }
                } else {
                    weekTotalText.setVisibility(View.GONE);
                    periodTotalText.setVisibility(View.GONE);
                    totalCaption.setVisibility(View.GONE);
                }
            }
        };

        mondayGoal.setOnChangeListener(changeListener);
        tuesdayGoal.setOnChangeListener(changeListener);
        wednesdayGoal.setOnChangeListener(changeListener);
        thursdayGoal.setOnChangeListener(changeListener);
        fridayGoal.setOnChangeListener(changeListener);
        saturdayGoal.setOnChangeListener(changeListener);
        sundayGoal.setOnChangeListener(changeListener);

        // Called once by hand so the labels match the seeded values before the dialog appears; the
        // source argument is not read.
        changeListener.onGoalChanged(sundayGoal);

        new AlertDialog.Builder(context)
                .setTitle(R.string.caption_daySelection)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies every day back into the fields before refreshing the caption and
                        // notifying the listener, so both see the new values. The dialog is not
                        // cancelable and Cancel has no handler, so Cancel is the only other way
                        // out and leaves the fields unchanged.
                        mondayChecked = mondayGoal.getChecked();
                        mondayHours = mondayGoal.getHours();

                        tuesdayChecked = tuesdayGoal.getChecked();
                        tuesdayHours = tuesdayGoal.getHours();

                        wednesdayChecked = wednesdayGoal.getChecked();
                        wednesdayHours = wednesdayGoal.getHours();

                        thursdayChecked = thursdayGoal.getChecked();
                        thursdayHours = thursdayGoal.getHours();

                        fridayChecked = fridayGoal.getChecked();
                        fridayHours = fridayGoal.getHours();

                        saturdayChecked = saturdayGoal.getChecked();
                        saturdayHours = saturdayGoal.getHours();

                        sundayChecked = sundayGoal.getChecked();
                        sundayHours = sundayGoal.getHours();

                        updateScheduleButton();
                        notifyListener();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Period being edited, built from a start date and goalType. It is package-private and
     * replaced by loadPeriod. The database query, the save and both total calculations read it.
     */
    ReportHelper.Period dateRange;
    /**
     * Goal type read from the arguments under ReportHelper.optionKey. It selects the Period kind
     * and is passed to the listener; a value of 1 makes the dialog show a month total.
     */
    private int goalType;

    /**
     * Reads the stored day flags, so call it after any change to them.
     */
    private void updateScheduleButton() {
        scheduleButton.setText(describeDays());
    }

    /**
     * Writes the form for dateRange's year and month; the pioneer type is null when none is
     * selected. Day values come from the fields, so dialog edits count only once confirmed.
     * Returns the result of saveGoals, or false after any exception has been reported through
     * ErrorHandler.
     */
    public boolean saveReport() {
        try {
            return getReportHelper().saveGoals(dateRange.year, dateRange.month,
                    CommonHelper.parseIntField(hoursInput), getSelectedPioneerType(),
                    mondayChecked, tuesdayChecked, wednesdayChecked, thursdayChecked,
                    fridayChecked, saturdayChecked, sundayChecked,
                    mondayHours, tuesdayHours, wednesdayHours, thursdayHours,
                    fridayHours, saturdayHours, sundayHours, notesInput.getText().toString());
        } catch (Exception error) {
            ErrorHandler.handleError(error, context);
            return false;
        }
    }

    /**
     * Entered hours require a pioneer type. When StringUtils.isEmpty reports the hours field as
     * non-empty and no radio is checked, the error is shown on the publisher radio, which takes
     * focus, and false is returned. Otherwise any earlier error is cleared. Empty hours with no
     * type is valid.
     */
    public boolean validateInput() {
        Boolean valid = true;
        String errorMessage = getString(R.string.error_noPioneerType);

        if (!StringUtils.isEmpty(hoursInput) && hasNoPioneerType()) {
            publisherRadio.setError(errorMessage);
            publisherRadio.requestFocus();
            valid = false;
        } else {
            publisherRadio.setError(null);
        }

        return valid;
    }

    /**
     * Switches the form to the period built from fromDate with the current goalType. The form is
     * cleared first, without notifying, so a period with no stored row shows defaults rather than
     * the previous period's values. dateRange is replaced before restoreState(null) because the
     * database query uses it.
     */
    public void loadPeriod(DateUtils.CalendarDate fromDate) {
        clearForm(false);
        dateRange = new ReportHelper.Period(fromDate, goalType);
        restoreState(null);
    }

    /**
     * Fails fast with IllegalStateException when the activity does not implement
     * GoalChangeListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof GoalChangeListener) {
            listener = (GoalChangeListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle; publisher info, start date and
        // goal type are all read from it before any view work.
        View view = inflater.inflate(R.layout.fragment_goal_save, container, false);
        Bundle arguments = getArguments();

        args2 = new ReportHelper.PublisherInfo(arguments);

        DateUtils.CalendarDate fromDate = new DateUtils.CalendarDate(arguments);

        goalType = arguments.getInt(ReportHelper.optionKey);
        dateRange = new ReportHelper.Period(fromDate, goalType);

        hoursInput = view.findViewById(R.id.txtHours);
        hourBaseText = view.findViewById(R.id.txtHourBase);
        pioneerGroup = view.findViewById(R.id.rdoGroup);
        publisherRadio = view.findViewById(R.id.rdoPublisher);
        pioneerAuxRadio = view.findViewById(R.id.rdoPioneerAux);
        pioneerRegRadio = view.findViewById(R.id.rdoPioneerReg);
        pioneerSpecialRadio = view.findViewById(R.id.rdoPioneerSpe);
        clearPioneerButton = view.findViewById(R.id.btnPioneerClear);
        scheduleButton = view.findViewById(R.id.btnSchedule);
        notesInput = view.findViewById(R.id.TxtNotes);

        // The tag holds the hours filled in when this option is clicked
        if (!dateRange.isYearly()) {
            // Only non-yearly periods get this tag, so in a yearly period choosing the regular
            // option clears the hours like any untagged radio.
            pioneerRegRadio.setTag("840");
        }

        // Runs after all views are bound, since both restore paths write into them.
        restoreState(savedInstanceState);

        // A tagged radio puts its tag text into the hours field, and an untagged one clears it;
        // the caption is then refreshed and the listener notified. The cast assumes the tag is a
        // CharSequence, as the String set above is.
        View.OnClickListener pioneerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton button = (RadioButton) v;
                Object tag = button.getTag();

                if (tag != null) {
                    hoursInput.setText((CharSequence) tag);
                } else {
                    hoursInput.getText().clear();
                }

                updateHourBaseText();
                notifyListener();
            }
        };

        publisherRadio.setOnClickListener(pioneerClickListener);
        pioneerAuxRadio.setOnClickListener(pioneerClickListener);
        pioneerRegRadio.setOnClickListener(pioneerClickListener);
        pioneerSpecialRadio.setOnClickListener(pioneerClickListener);

        hoursInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the hour caption whenever the hours field is empty.
                hourBaseText.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageButton clearButton = view.findViewById(R.id.btnClear);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the hours; the pioneer selection stays.
                hoursInput.getText().clear();
                notifyListener();
            }
        });

        clearPioneerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both hours and type. Through updateHourBaseText, this also hides this
                // button again.
                hoursInput.getText().clear();
                clearPioneerSelection();
                notifyListener();
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGoalDialog();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes the database before the base class runs, and nulls it so getReportHelper opens a
        // new one if the view is recreated.
        if (reportHelper != null) {
            reportHelper.close();
            reportHelper = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected void loadData() {
    }

    public void resetAndSave() {
        // Only clears the form and notifies the listener; nothing is written to the database here.
        clearForm(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the fourteen day fields, under the keys restoreState reads back.
        super.onSaveInstanceState(outState);
        outState.putInt("Monday", mondayChecked);
        outState.putInt("Tuesday", tuesdayChecked);
        outState.putInt("Wednesday", wednesdayChecked);
        outState.putInt("Thursday", thursdayChecked);
        outState.putInt("Friday", fridayChecked);
        outState.putInt("Saturday", saturdayChecked);
        outState.putInt("Sunday", sundayChecked);
        outState.putFloat("MondayHours", mondayHours);
        outState.putFloat("TuesdayHours", tuesdayHours);
        outState.putFloat("WednesdayHours", wednesdayHours);
        outState.putFloat("ThursdayHours", thursdayHours);
        outState.putFloat("FridayHours", fridayHours);
        outState.putFloat("SaturdayHours", saturdayHours);
        outState.putFloat("SundayHours", sundayHours);
    }

    public void clearPioneerSelection() {
        // With no type left selected, updateHourBaseText then shows the base caption and hides the
        // clear button.
        pioneerGroup.clearCheck();
        updateHourBaseText();
    }

}
