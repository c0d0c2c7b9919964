package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.service.common.CommonHelper;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.IdKeyedFragment;
import com.service.common.PopupMenuHelper;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

public class ServiceReportFragment extends IdKeyedFragment implements EditPlacement.OnButtonClickListener {
    // ── State ─────────────────────────────────────────────────────────────────
    private ReportDatabase reportRepository;
    private ReportHelper.PublisherInfo args4;
    private boolean isMonthly;        // monthly vs daily service layout
    private boolean negativeMinutes;  // true when the loaded minutes value is negative
    private CalendarDate serviceDate;

    // ── Field views ───────────────────────────────────────────────────────────
    private EditPlacement hoursField;
    private EditPlacement minutesField;
    private EditPlacement milesField;
    private EditPlacement booksField;
    private EditPlacement tractsField;
    private EditPlacement magazinesField;
    private EditPlacement placementsField;
    private EditPlacement videoField;
    private EditPlacement returnVisitsField;
    private EditPlacement bibleStudiesField;
    private TextView publisherText;          // shows the publisher's name
    private EditText notesField;

    // ── Monthly-mode-only views ───────────────────────────────────────────────
    private TextView creditText;            // credit hours granted for LDC time
    private EditPlacement hoursLdcField;    // LDC hours
    private RadioGroup serviceRadioGroup;   // service-type radio group
    private RadioButton radioPublisher;
    private RadioButton radioPioneerAux;
    private RadioButton radioPioneerReg;
    private RadioButton radioPioneerSpe;
    private TextView serviceCaption;        // label above the service-type radio group
    private RadioButton irregularRadio;     // Irregular (-1)

    // ── Daily-mode-only views ─────────────────────────────────────────────────
    private CheckBox ldcCheckBox;           // when checked, hours and minutes count as LDC time

    // ── Callback interface to the hosting Activity ────────────────────────────
    private static ServiceCallbacks NO_OP_CALLBACKS = new ServiceCallbacks() {
        @Override
        public void onDateChanged(CalendarDate date) {
        }

        @Override
        public void onTimeChanged(int hours, int minutes) {
        }

        @Override
        public void onSaved() {
        }

        @Override
        public void onDataUpdated(Bundle args) {
        }

        @Override
        public void onDirtyChanged(boolean dirty) {
        }
    };
    /**
     * A non-null no-op default lets callbacks fire before attach or after detach, such as from a
     * dialog that closes late, without a null check.
     */
    private ServiceCallbacks callbacks = NO_OP_CALLBACKS;

    // =========================================================================
    // Click / long-click listeners – time adjustment buttons
    // =========================================================================

    /** Plus: increment hours. */
    private final View.OnClickListener hoursPlusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hoursField.increment();
            notifyTotalsChanged();
            notifyChanged();
        }
    };

    /** Long-press plus: add 10 hours. */
    private final View.OnLongClickListener hoursPlusLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            hoursField.adjustBy(10);
            notifyTotalsChanged();
            notifyChanged();
            return true;
        }
    };

    /** Minus: decrement hours; notifies only when decrement() reports success. */
    private final View.OnClickListener hoursMinusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hoursField.decrement()) {
                notifyTotalsChanged();
                notifyChanged();
            }
        }
    };

    /** Long-press minus: clear hours entirely. */
    private final View.OnLongClickListener hoursMinusLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            hoursField.clearValue();
            notifyTotalsChanged();
            notifyChanged();
            return true;
        }
    };

    /** Long-press plus on minutes (daily mode): add one minute. */
    private final View.OnLongClickListener minutesPlusLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            addMinutes(1);
            return true;
        }
    };

    /** Long-press minus: clear minutes entirely. */
    private final View.OnLongClickListener minutesMinusLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            minutesField.clearValue();
            notifyTotalsChanged();
            notifyChanged();
            return true;
        }
    };

    /** Daily mode minutes plus button: add 5 minutes. */
    private final View.OnClickListener ldcPlusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addMinutes(5);
        }
    };

    /** Monthly mode minutes plus button: add 15 minutes. */
    private final View.OnClickListener minutesPlusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addMinutes(15);
        }
    };

    /** Daily mode minutes minus button: subtract 5 minutes. */
    private final View.OnClickListener ldcMinusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            decrementMinutes(5);
        }
    };

    /** Monthly mode minutes minus button: subtract 15 minutes. */
    private final View.OnClickListener minutesMinusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            decrementMinutes(15);
        }
    };

    // =========================================================================
    // Click / long-click listeners – return-visit & Bible-study buttons
    // =========================================================================

    /**
     * Plus button on bibleStudiesField (daily mode only):
     * opens the interested-person menu rather than just incrementing.
     */
    private final View.OnClickListener bibleStudiesPlusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showReturnVisitMenu(bibleStudiesField.getButtonPlus(), 1);
        }
    };

    /**
     * Minus button on bibleStudiesField (daily mode only):
     * removes an entry, but only if the counter is above zero.
     */
    private final View.OnClickListener bibleStudiesMinusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing to remove at zero, so the click is ignored.
            if (bibleStudiesField.getValue() > 0)
                deleteEntry(true);
        }
    };

    /**
     * Long-press minus on bibleStudiesField (daily mode only):
     * after confirmation, calls applyBibleStudies(true).
     */
    private final View.OnLongClickListener bibleStudiesMinusLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The long click is consumed even at zero, so no regular click follows it.
            if (bibleStudiesField.getValue() > 0)
                CommonHelper.showConfirmDialog(context, buildTimeCaption(),
                        2131624648, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyBibleStudies(true);
                            }
                        });
            // Returning true consumes the long press, so the regular click listener does not also
            // fire.
            return true;
        }
    };

    // =========================================================================
    // Helper properties – conditional value getters
    // =========================================================================

    /**
     * Hours to save to the main report.
     * Monthly mode: always hoursField.
     * Daily mode: 0 if ldcCheckBox is checked.
     */
    private int getHours() {
        // isMonthly is tested first because ldcCheckBox exists only in the daily layout. Reversing
        // the operands would dereference null in monthly mode.
        if (!isMonthly && ldcCheckBox.isChecked())
            return 0;
        return hoursField.getValue();
    }

    /** LDC hours: the LDC field in monthly mode, the hours when the LDC box is checked in daily mode. */
    private int getHoursLdc() {
        if (isMonthly)
            return hoursLdcField.getValue();
        // In daily mode the same hours field feeds either the main or the LDC column, never both.
        // When one getter returns the value, the other returns 0.
        return ldcCheckBox.isChecked() ? hoursField.getValue() : 0;
    }

    /** Minutes to save to the main report; 0 in LDC mode, negated when negativeMinutes is set. */
    private int getMinutes() {
        if (!isMonthly && ldcCheckBox.isChecked())
            return 0;
        // negativeMinutes is fixed when the record is loaded (loadFromBundle). While it is set,
        // the saved minutes are the negation of the field value, and the hours field stays
        // disabled.
        return negativeMinutes ? -minutesField.getValue() : minutesField.getValue();
    }

    /** LDC minutes; minutesField only in daily LDC mode. */
    private int getMinutesLdc() {
        return !isMonthly && ldcCheckBox.isChecked() ? minutesField.getValue() : 0;
    }

    // =========================================================================
    // Time-adjustment helpers
    // =========================================================================

    /**
     * Subtract {@code step} minutes from {@code minutesField}; a negative
     * result wraps around by adding 60. Hours are not changed.
     */
    private void decrementMinutes(int step) {
        try {
            int newMinutes = minutesField.getValue() - step;
            if (newMinutes < 0) {
                // A single +60 covers any step up to 60: 10 - 15 = -5 becomes 55. Hours are not
                // reduced.
                newMinutes += 60;
            }
            minutesField.setValue(newMinutes);
            notifyTotalsChanged();
            notifyChanged();
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
    }

    /** Open the interested-person menu for return visits (0) or bible studies (1). */
    private void showReturnVisitMenu(View anchor, final int studentType) {
        try {
            PopupMenuHelper popup = buildReturnVisitMenu(anchor, studentType);
            // Without any interested persons there is no menu. The detail screen opens with both
            // the ReturnVisit and BibleStudy extras equal to studentType.
            if (popup == null) {
                startSimpleReturnVisit(studentType, studentType, 1);
                return;
            }

            popup.setOnMenuItemClickListener(new PopupMenuHelper.MenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // "Add" item: create a new interested person.
                        case R.id.com_menu_add:
                            Intent in = new Intent(context, InterestedDetailSave.class);
                            args4.putInIntent(in);
                            in.putExtra("Student", studentType);
                            // Request codes: 7 adds a person for a study, 6 for a return visit, 8
                            // opens the list, and 1 opens the detail screen.
                            getActivity().startActivityForResult(in, studentType == 1 ? 7 : 6);
                            break;

                        // "Search" item: open the interested list.
                        case R.id.menu_search:
                            if (studentType == 0) {
                                startSimpleReturnVisit(studentType, studentType, 1);
                            } else {
                                Intent intent = ReportHelper.buildStudentSelectionIntent(args4, context);

                                if (studentType == 1)
                                    intent.putExtra("BibleStudy", true);
                                intent.putExtra("ReturnVisits", true);
                                serviceDate.putExtras(intent);
                                getActivity().startActivityForResult(intent, 8);
                            }
                            break;

                        default:
                            Intent intent = item.getIntent();
                            if (intent == null) {
                                // Person without a pending return visit.
                                if (studentType == 0) {
                                    // The id is negated back from the menu item id.
                                    startReturnVisitDetail(studentType, studentType, -item.getItemId(), item.getTitle().toString(), 1);
                                } else {
                                    addReturnVisit(-item.getItemId());
                                }
                            } else {
                                // The intent carries the id of the pending return visit.
                                linkReturnVisit(intent.getExtras().getLong("ReturnVisit"), studentType);
                            }
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
    }

    /** Add {@code step} minutes to {@code minutesField}, wrapping at 60. Hours are not changed. */
    private void addMinutes(int step) {
        try {
            // Wraps without carrying into hours: 50 + 15 gives 65 % 60 = 5, and hours keep their
            // value.
            int newMinutes = (minutesField.getValue() + step) % 60;
            minutesField.setValue(newMinutes);
            notifyTotalsChanged();
            notifyChanged();
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
    }

    // =========================================================================
    // Date-range helpers
    // =========================================================================

    /** Update the stored date and refresh UI; in monthly mode also reload related data. */
    private void applyDate(CalendarDate date) {
        setServiceDate(date);
        if (isMonthly) {
            if (isNewRecord())
                prefillFromPrevious();
            loadPreviousValues();
        }
    }

    // =========================================================================
    // Record-persistence helpers
    // =========================================================================

    /**
     * Insert or update the current service record.
     *
     * @return true if the insert or update succeeded, false otherwise.
     */
    private boolean saveRecord() {
        try {
            if (isNewRecord()) {
                // New record: the repository returns the new row id.
                itemId = getRepository().insertService(serviceDate, getHours(),
                        getMinutes(), getHoursLdc(),
                        getMinutesLdc(), milesField.getValue(),
                        booksField.getValue(), tractsField.getValue(),
                        magazinesField.getValue(), placementsField.getValue(),
                        videoField.getValue(), returnVisitsField.getValue(),
                        bibleStudiesField.getValue(), CommonHelper.boolToInt(isMonthly), getPioneerType(),
                        notesField.getText().toString());
                // Still new when the insert failed.
                return !isNewRecord();
            } else {
                return getRepository().updateService(itemId, serviceDate, getHours(),
                        getMinutes(), getHoursLdc(), getMinutesLdc(),
                        milesField.getValue(), booksField.getValue(),
                        tractsField.getValue(), magazinesField.getValue(),
                        placementsField.getValue(), videoField.getValue(),
                        returnVisitsField.getValue(), bibleStudiesField.getValue(),
                        CommonHelper.boolToInt(isMonthly), getPioneerType(), notesField.getText().toString());
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
            return false;
        }
    }

    // =========================================================================
    // UI update methods
    // =========================================================================

    /** Show the credit hours in {@code creditText}, or hide it when there is no credit. */
    private void updateCreditVisibility() {
        int credit = calculateCredit(serviceDate, hoursField.getValue(), minutesField.getValue(), hoursLdcField.getValue());
        if (credit > 0) {
            creditText.setText(StringUtils.formatString(context, 2131624654, String.valueOf(credit)));
            creditText.setVisibility(View.VISIBLE);
        } else {
            creditText.setText("");
            creditText.setVisibility(View.GONE);
        }
    }

    /**
     * Credit hours: the LDC time, limited to what is still missing up to 75 hours
     * (70 hours before the 2019 year), in whole hours.
     */
    public static int calculateCredit(CalendarDate date, int hours, int minutes, int hoursLdc) {
        // Credit only exists when LDC hours were entered; zero or negative LDC hours return 0
        // before the year or the logged time is looked at. LDC time counts in whole hours only, so
        // 10 LDC hours become 600 minutes.
        int ldcMinutes = hoursLdc * 60;
        if (ldcMinutes <= 0) return 0;

        int totalLoggedMonthly = minutes + (hours * 60);
        // The cap follows getAcademicYear(), not the calendar year field that isAfter2016() reads.
        int capThisYear = date.getAcademicYear() >= 2019
                ? 75 * 60   // 2019 and later: 75 h
                : 70 * 60;  // before 2019: 70 h

        // Credit only fills the gap up to the cap and never exceeds the LDC time. Example for 2019
        // or later: 70 h 30 min logged is 4230 minutes, the cap is 4500, the gap is 270, and
        // min(270, 600) = 270 minutes, which is 4 whole hours. At or above the cap the result is
        // 0.
        if (totalLoggedMonthly < capThisYear) {
            int remainingCredit = capThisYear - totalLoggedMonthly;
            return new TimeSpan(0, Math.min(remainingCredit, ldcMinutes)).hours;
        }
        return 0;
    }

    // =========================================================================
    // Save / cancel prompts
    // =========================================================================

    /** Show or hide the publisher name label. */
    private void updatePublisherText() {
        publisherText.setVisibility(args4.hasId() ? View.VISIBLE : View.GONE);
        publisherText.setText(args4.getName());
    }

    /** Build the intent that opens AdjustmentsDetailSave for the current record. */
    private Intent createSaveIntent() {
        return buildResultIntent(getActivity(), args, isNewRecord());
    }

    /**
     * Show the prompt offered when a report already exists for the date.
     */
    public static void showConfirmDialog(Context context, CalendarDate date,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context).setTitle(2131624758)
                .setIcon(CommonHelper.resolveAttributeResourceId(context, R.attr.com_ic_warning))
                .setMessage(StringUtils.joinLines(context.getString(2131624630, date.getMonthYearLabel(context)),
                        context.getString(2131624631)))
                .setPositiveButton(2131624362, positiveListener).setNegativeButton(2131624295, negativeListener)
                .setNeutralButton(android.R.string.cancel, null).show();
    }

    // =========================================================================
    // Build intent for the adjustments editor
    // =========================================================================

    /**
     * Build an intent for AdjustmentsDetailSave. For an existing record whose date
     * already has a report, the stored values are added as negative amounts.
     *
     * @param activity   host activity
     * @param bundle     arguments bundle from the service record
     * @param isNew      true if this is a fresh entry, false for an update
     */
    public static Intent buildResultIntent(final Activity activity, final Bundle bundle,
                                           final boolean isNew) {
        // This uses its own repository rather than the fragment's, because the method is static.
        // The finally block closes it even when a lookup throws, and the exception then reaches
        // the caller.
        ReportDatabase repo = new ReportDatabase(activity, true);
        Intent result;
        try {
            repo.open();
            result = new Intent(activity, AdjustmentsDetailSave.class);
            repo.getLastLockedMonth().putExtras(result);

            // Old values are only subtracted when editing a record whose date already has a
            // report. The prefix comes from the pioneer type stored in the bundle. The caller in
            // hasUnsavedChanges then adds the current values under the current type's prefix, so
            // the editor receives the net difference. With the same type, Hours -10 + 12 = 2. With
            // a changed type, one category gets -1 report and the other +1.
            if (!isNew && repo.isMonthLocked(new CalendarDate(bundle))) {
                int pioneerType = bundle.getInt("PioneerReport");

                // A null prefix (type 3) adds no adjustment extras at all, so the intent carries
                // only the current date.
                final String prefix = getPioneerPrefix(pioneerType);
                if (prefix != null) {
                    // An irregular report (-1) shares the "" prefix with publishers but does not
                    // count as a report.
                    int count = pioneerType != -1 ? 1 : 0;
                    result.putExtra("ReportCount" + prefix, -count);

                    result.putExtra("Placements" + prefix, -bundle.getInt("Placements"));
                    result.putExtra("Video" + prefix, -bundle.getInt("Video"));
                    result.putExtra("Hours" + prefix, -bundle.getInt("Hours"));
                    result.putExtra("Minutes" + prefix, -bundle.getInt("Minutes"));
                    result.putExtra("ReturnVisits" + prefix, -bundle.getInt("ReturnVisits"));
                    result.putExtra("BibleStudies" + prefix, -bundle.getInt("BibleStudies"));
                    result.putExtra("HasData", true);
                }
            }
        } finally {
            // The intent is built before the close, and nothing built into it depends on the open
            // repository after this point.
            repo.close();
        }
        return result;
    }

    // =========================================================================
    // Pioneer-type helpers
    // =========================================================================

    /**
     * @return true when saving can go on right away; false while the adjustments
     * prompt is shown instead.
     */
    private boolean hasUnsavedChanges() {
        // Despite the name, true means "save now" and false means a dialog now owns the rest of
        // the flow. New records skip the comparison unless they are monthly special-pioneer
        // reports. An existing record whose stored and current type are both special pioneer is
        // treated as unchanged. Only hours, minutes, placements, video, visits, studies, type and
        // month are compared; miles, books, tracts, magazines and notes are not.
        boolean changed = isNewRecord()
                ? (!isMonthly || !radioPioneerSpe.isChecked())
                : ((!isMonthly || !radioPioneerSpe.isChecked() || args.getInt("PioneerReport") != 3) &&
                (args.getInt("Hours") != getHours() || args.getInt("Minutes") != getMinutes() ||
                        args.getInt("Placements") != placementsField.getValue() ||
                        args.getInt("Video") != videoField.getValue() ||
                        args.getInt("ReturnVisits") != returnVisitsField.getValue() ||
                        args.getInt("BibleStudies") != bibleStudiesField.getValue() ||
                        // Monthly only: pioneer status may have changed.
                        (isMonthly && args.getInt("PioneerReport") != getPioneerType()) ||
                        // The date changed.
                        (!serviceDate.isSameMonth(new CalendarDate(args)))));

        // Unchanged records save directly without asking about adjustments.
        if (!changed)
            return true;

        // The prompt only appears when a report already exists for serviceDate. "Continue" opens
        // the adjustments editor (request 4) instead of saving, "No" saves, and the neutral button
        // does neither.
        return confirmUnsaved(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = createSaveIntent();

                // Add the current values on top of those already in the intent.
                int pioneerType = getPioneerType();
                // The prefix here is from the current selection, while buildResultIntent used the
                // stored one. See the net-difference example there.
                final String prefix = getPioneerPrefix(pioneerType);
                if (prefix != null) {
                    int count = pioneerType != -1 ? 1 : 0;
                    // Values are added to whatever buildResultIntent already put under the same
                    // key. A missing key counts as 0.
                    intent.putExtra("ReportCount" + prefix,
                            count + intent.getIntExtra("ReportCount" + prefix, 0));

                    intent.putExtra("Placements" + prefix,
                            placementsField.getValue() + intent.getIntExtra("Placements" + prefix, 0));
                    intent.putExtra("Video" + prefix,
                            videoField.getValue() + intent.getIntExtra("Video" + prefix, 0));
                    intent.putExtra("Hours" + prefix, getHours() + intent.getIntExtra("Hours" + prefix, 0));
                    intent.putExtra("Minutes" + prefix, getMinutes() + intent.getIntExtra("Minutes" + prefix, 0));
                    intent.putExtra("ReturnVisits" + prefix,
                            returnVisitsField.getValue() + intent.getIntExtra("ReturnVisits" + prefix, 0));
                    intent.putExtra("BibleStudies" + prefix,
                            bibleStudiesField.getValue() + intent.getIntExtra("BibleStudies" + prefix, 0));
                    intent.putExtra("HasData", true);
                }
                getActivity().startActivityForResult(intent, 4);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });
    }

    /** True while the report has not been stored yet. */
    private boolean isNewRecord() {
        return hasNoItemId();
    }

    /** Map the radio-button selection to the pioneer-report value (-1 to 3). */
    private int getPioneerType() {
        // Daily entries are always saved as type 0. In monthly mode 0 also means no selection,
        // which only hasPioneerOption tells apart.
        if (!isMonthly)
            return 0;
        if (radioPioneerAux.isChecked())
            return 1;
        if (radioPioneerReg.isChecked())
            return 2;
        if (radioPioneerSpe.isChecked())
            return 3;
        if (irregularRadio.isChecked())
            return -1;
        return 0;
    }

    /** Hours from which a publisher report needs explicit confirmation. */
    private static final int MAX_HOURS_BEFORE_CONFIRM = 50;

    /**
     * Show a warning when a publisher enters an unusually high number of hours;
     * saving continues only after confirmation.
     */
    private boolean validateHours() {
        // Only monthly publisher reports with 50 or more hours are questioned. Daily entries and
        // pioneer types pass.
        if (!isMonthly || !radioPublisher.isChecked()
                || hoursField.getValue() < MAX_HOURS_BEFORE_CONFIRM)
            return true;

        // Confirming goes on through the same adjustments check as a normal save.
        CommonHelper.showMessageDialog(context, context.getString(2131624758), StringUtils.joinLines(
                context.getString(2131624764, hoursField.getValue()),
                context.getString(2131624182)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasUnsavedChanges())
                    save();
            }
        });
        // False keeps validateAndSave from saving a second time while the dialog is open.
        return false;
    }

    /**
     * Build the "return visit / bible study" menu.
     *
     * @param anchor      button that triggered this (menu anchor)
     * @param studentType 0 = return visits, 1 = bible studies
     * @return a menu listing the interested persons, or null when there are none
     */
    private PopupMenuHelper buildReturnVisitMenu(View anchor, int studentType) {
        Cursor cursor = null;
        PopupMenuHelper result = null;
        try {
            cursor = getRepository().queryInterestedWithReturnVisits(studentType == 1, serviceDate);
            // A null or empty cursor yields a null menu, and the caller then opens the detail
            // screen directly. On an error the menu built so far is returned.
            if (cursor != null && cursor.getCount() > 0) {
                result = new PopupMenuHelper(context, anchor, R.menu.service, 81);
                int idIndex = cursor.getColumnIndex("_id");
                int nameIndex = cursor.getColumnIndex("FullName");
                int visitIndex = cursor.getColumnIndex("ReturnVisit");
                int position = 0;
                // The do-while reads the current row before moveToNext, so queryPublishers must
                // return a cursor already on its first row.
                do {
                    // Menu item ids are negated person ids, which keeps them apart from the fixed
                    // menu entries' resource ids. The long id is cast to int, and the click
                    // handler negates it back.
                    MenuItem item = result.getMenu().add(Menu.NONE, (int) -cursor.getLong(idIndex), position++, cursor.getString(nameIndex));
                    // Icon & intent depend on whether the person has a pending return visit.
                    if (cursor.isNull(visitIndex)) {
                        item.setIcon(R.drawable.ic_star_grey_24px);
                    } else {
                        item.setIcon(R.drawable.ic_calendar_clock_grey600_24dp);
                        Intent intent = new Intent();
                        intent.putExtra("ReturnVisit", cursor.getLong(visitIndex));
                        item.setIntent(intent);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    // =========================================================================
    // Validation
    // =========================================================================

    /**
     * Run the field validators, showing inline errors or an error dialog.
     *
     * <p>Returns true only when every check passes.
     */
    private boolean validateFields() {
        boolean valid = true;

        // Rule 1: bible studies cannot exceed return visits.
        if (bibleStudiesField.getValue() > returnVisitsField.getValue()) {
            // The bible studies rule marks the return visits field, not the studies field.
            returnVisitsField.setError(context.getString(2131624072));
            valid = false;
        } else {
            returnVisitsField.setError(null);
        }

        // Each later check runs only while valid is still true, so at most one error is shown at a
        // time.
        if (isMonthly) {
            // Irregular: hours/minutes must be zero.
            if (valid && irregularRadio.isChecked()
                    && (hoursField.getValue() > 0 || minutesField.getValue() > 0)) {
                serviceCaption.setError(context.getString(2131624072));
                valid = false;
            } else {
                serviceCaption.setError(null);
            }

            // Every monthly record must have a service type.
            if (valid && !hasPioneerOption()) {
                serviceCaption.setError(context.getString(2131624072));
                valid = false;
            } else if (valid) {
                serviceCaption.setError(null);
            }
        }

        // Rule 3: check for a conflicting report when IsNew is 0.
        if (valid && args.getInt("IsNew") == 0 && getRepository().hasDuplicateService(serviceDate, isMonthly, itemId)) {
            // A missing "IsNew" key reads as 0 and so also triggers the conflict check.
            new AlertDialog.Builder(context).setTitle(2131624758)
                    .setMessage(StringUtils.concat(context.getString(2131624760),
                            " " + context.getString(2131624761, args4.getName()),
                            " " + context.getString(2131624762, serviceDate.getMonthYearLabel(context))))
                    .setIcon(CommonHelper.resolveAttributeResourceId(context, R.attr.com_ic_warning))
                    .setPositiveButton(android.R.string.ok, null).show();
            valid = false;
        }

        return valid;
    }

    /** Build a Bundle containing the publisher values and the current service field states. */
    private Bundle collectState() {
        Bundle bundle = new Bundle();
        args4.saveToBundle(bundle);
        saveToBundle(bundle);
        return bundle;
    }

    /**
     * When a report already exists for the service date, show the adjustments
     * prompt and return false; otherwise return true.
     */
    private boolean confirmUnsaved(final DialogInterface.OnClickListener continueListener,
                                   final DialogInterface.OnClickListener cancelListener) {
        if (!getRepository().isMonthLocked(serviceDate))
            return true;
        showConfirmDialog(context, serviceDate, continueListener, cancelListener);
        return false;
    }

    // =========================================================================
    // Repository helper (lazy-initialised per fragment)
    // =========================================================================

    private ReportDatabase getRepository() {
        // The repository is opened on first use and reused. It needs context and args4, which are
        // set in onCreate.
        if (reportRepository == null) {
            reportRepository = new ReportDatabase(context, false, args4);
            reportRepository.open();
        }
        return reportRepository;
    }

    // =========================================================================
    // UI helper methods
    // =========================================================================

    /** True in daily mode or when a service type is selected. */
    private boolean hasPioneerOption() {
        return !isMonthly ||
                radioPublisher.isChecked() ||
                radioPioneerAux.isChecked() ||
                radioPioneerReg.isChecked() ||
                radioPioneerSpe.isChecked() ||
                irregularRadio.isChecked();
    }

    // =========================================================================
    // Data restoration
    // =========================================================================

    private void restoreFromArgs() {
        if (!isMonthly) {
            // The checkbox must be set before loadFromBundle runs, because the daily branch there
            // picks the Hours/Minutes or HoursLDC/MinutesLDC keys from ldcCheckBox.isChecked().
            ldcCheckBox.setChecked(args.getInt("HoursLDC") > 0 || args.getInt("MinutesLDC") > 0);
        } else {
            if (args.containsKey("PioneerReport"))
                selectPioneerType(args.getInt("PioneerReport"));
        }
        // This also sets serviceDate through setServiceDate. Listeners that fire before this point
        // must cope with a null serviceDate.
        loadFromBundle();
        notesField.setText(args.getString("Notes"));
    }

    private void setServiceDate(CalendarDate date) {
        serviceDate = date;
        callbacks.onDateChanged(date);
        // From 2016 on: placements/video fields; before: books/tracts/magazines fields.
        boolean fields2016 = isAfter2016();
        if (fields2016) {
            placementsField.setVisibility(View.VISIBLE);
            videoField.setVisibility(View.VISIBLE);
            booksField.setVisibility(View.GONE);
            tractsField.setVisibility(View.GONE);
            magazinesField.setVisibility(View.GONE);
        } else {
            booksField.setVisibility(View.VISIBLE);
            tractsField.setVisibility(View.VISIBLE);
            magazinesField.setVisibility(View.VISIBLE);
            placementsField.setVisibility(View.GONE);
            videoField.setVisibility(View.GONE);
        }

        // Daily mode: LDC checkbox visibility depends on the publisher and date.
        if (!isMonthly) {
            // Called on every date change, so the LDC option can appear or disappear with the
            // date.
            boolean canLdc = ReportHelper.isLdcEnabledDefault(context, args4, serviceDate, 1);
            ldcCheckBox.setVisibility(canLdc ? View.VISIBLE : View.GONE);
        }
    }

    // =========================================================================
    // Notify callbacks & UI updates
    // =========================================================================

    private void notifyTotalsChanged() {
        callbacks.onTimeChanged(hoursField.getValue(), minutesField.getValue());
    }

    /** Make the hours and minutes fields editable again. */
    public void enableEditing() {
        hoursField.setTextReadonly(false);
        minutesField.setTextReadonly(false);
        // Minutes lose the zero allowance that setReadonlyMode grants.
        minutesField.allowZero = false;
    }

    /**
     * Select the service type from an existing report (queries with 1, then 5),
     * falling back to the publisher's status.
     */
    private void prefillFromPrevious() {
        if (loadPreviousReport(new ReportHelper.Period(serviceDate, 1)))
            return;
        if (loadPreviousReport(new ReportHelper.Period(serviceDate, 5)))
            return;
        // A plain publisher with no time entered gets no preselected type. validateFields then
        // insists on an explicit choice.
        if (args4.getPioneer() == 0 && hoursField.getValue() == 0 &&
                minutesField.getValue() == 0)
            serviceRadioGroup.clearCheck();
        else
            selectPioneerType(args4.getPioneer());
    }

    /** @return true when a report was found and its service type could be selected. */
    private boolean loadPreviousReport(ReportHelper.Period query) {
        Cursor cursor = null;
        try {
            cursor = getRepository().queryGoals(query);
            // A cursor still before its first row counts as no report. The repository must
            // position the cursor on the row it found.
            if (cursor == null || cursor.isBeforeFirst())
                return false;
            // Only fill notes if the editor is empty – never overwrite user input.
            if (StringUtils.isEmpty(notesField))
                notesField.setText(cursor.getString(cursor.getColumnIndex("Notes")));
            // An unknown stored type returns false so the caller tries the next query, but the
            // notes may already have been copied.
            return selectPioneerType(cursor.getInt(cursor.getColumnIndex("Pioneer")));
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /** Load the previous period's values as "previous value" hints into the fields. */
    private void loadPreviousValues() {
        Cursor cursor = null;
        try {
            CalendarDate previousDate = serviceDate.copy();
            previousDate.addMonths(-1);
            cursor = getRepository().getFirstServiceRecord(previousDate);
            // With no previous record, every field drops its previous-value hint.
            if (cursor == null || cursor.isBeforeFirst()) {
                // No data: clear all previous-value displays.
                hoursField.reset();
                minutesField.reset();
                hoursLdcField.reset();
                milesField.reset();
                booksField.reset();
                tractsField.reset();
                magazinesField.reset();
                placementsField.reset();
                videoField.reset();
                returnVisitsField.reset();
                bibleStudiesField.reset();
            } else {
                hoursField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("Hours")));
                minutesField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("Minutes")));
                hoursLdcField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("HoursLDC")));
                milesField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("Miles")));
                booksField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("Books")));
                tractsField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("Brochures")));
                magazinesField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("Magazines")));
                placementsField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("Placements")));
                videoField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("Video")));
                returnVisitsField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("ReturnVisits")));
                bibleStudiesField.setPreviousValue(cursor.getInt(cursor.getColumnIndex("BibleStudies")));
            }
            // Minutes row visible from October 2020 on, or in mode 1.
            minutesField.setVisibility(isAfter2020Oct() || args4.getMode() == 1
                    ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Write all field values into {@code bundle}.
     * Called from onSaveInstanceState and via collectState().
     */
    private void saveToBundle(Bundle bundle) {
        bundle.putLong("_id", itemId);
        serviceDate.saveToBundle(bundle);

        // Hours are left out while the field is empty.
        if (!hoursField.isEmpty())
            bundle.putInt("Hours", getHours());
        bundle.putInt("Minutes", getMinutes());
        bundle.putInt("HoursLDC", getHoursLdc());
        bundle.putInt("MinutesLDC", getMinutesLdc());

        // ldcCheckBox is null in the monthly layout, so monthly state saves false.
        bundle.putBoolean("IsLDC", ldcCheckBox != null && ldcCheckBox.isChecked());

        bundle.putInt("Miles", milesField.getValue());
        bundle.putInt("Books", booksField.getValue());
        bundle.putInt("Brochures", tractsField.getValue());
        bundle.putInt("Magazines", magazinesField.getValue());
        bundle.putInt("Placements", placementsField.getValue());
        bundle.putInt("Video", videoField.getValue());
        bundle.putInt("ReturnVisits", returnVisitsField.getValue());
        bundle.putInt("BibleStudies", bibleStudiesField.getValue());

        // PioneerReport is left out when no type is chosen. onViewStateRestored then clears the
        // radio group instead of selecting a publisher.
        if (hasPioneerOption())
            bundle.putInt("PioneerReport", getPioneerType());

        bundle.putString("Notes", notesField.getText().toString());
    }

    /**
     * Save the EditPlacement field states into {@code status}, keyed by field name.
     * Called from onSaveInstanceState.
     */
    private void saveEditPlacements(Bundle status) {
        hoursField.saveState(status, "Hours");
        minutesField.saveState(status, "Minutes");
        hoursLdcField.saveState(status, "HoursLDC");
        milesField.saveState(status, "Miles");
        booksField.saveState(status, "Books");
        tractsField.saveState(status, "Brochures");
        magazinesField.saveState(status, "Magazines");
        placementsField.saveState(status, "Placements");
        videoField.saveState(status, "Video");
        returnVisitsField.saveState(status, "ReturnVisits");
        bibleStudiesField.saveState(status, "BibleStudies");
    }

    /**
     * Populate the form from the arguments Bundle.
     * Sources of the hours and minutes:
     * <ul>
     *   <li>Monthly: Hours/Minutes</li>
     *   <li>Chronometer running: elapsed time since the start time</li>
     *   <li>Daily: Hours/Minutes, or HoursLDC/MinutesLDC when LDC is checked</li>
     * </ul>
     */
    private void loadFromBundle() {
        setServiceDate(new CalendarDate(args));

        int hours, minutes;
        boolean hasValue;

        if (isMonthly) {
            minutes = args.getInt("Minutes");
            // saveToBundle leaves "Hours" out while the field is empty. Its absence here restores
            // the empty field instead of showing 0.
            if (args.containsKey("Hours")) {
                hours = args.getInt("Hours");
                // A stored non-publisher type counts as a value, so 0 hours are then shown as 0
                // rather than left empty.
                hasValue = hours != 0 || minutes != 0 || args.getInt("PioneerReport") != 0;
            } else {
                hours = 0;
                hasValue = false;
            }

            int hoursLdc = args.getInt("HoursLDC");
            hoursLdcField.setValue(hoursLdc);
            if (hoursLdc > 0)
                hoursLdcField.setVisibility(View.VISIBLE);
        } else {
            // Daily with the chronometer running: show the elapsed time.
            if (args.getBoolean("ChronoStarted2", false)) {
                // With no start time the default 0 is used, so the elapsed time is measured from
                // the epoch.
                long startTime = args.getLong("ChronoStartTime2", 0L);
                TimeSpan span = Stopwatch.toDuration(
                        System.currentTimeMillis() - startTime);
                hours = span.hours;
                minutes = span.minutes;
                // This writes the seconds back into args. It changes the bundle that later saves
                // and comparisons read.
                args.putInt("Seconds", span.seconds);
                hasValue = true;
            } else if (!ldcCheckBox.isChecked()) {
                // Standard mode: read main (non-LDC) hour/minute values.
                hours = args.getInt("Hours");
                minutes = args.getInt("Minutes");
                // A new daily record with no time keeps an empty hours field. An existing one
                // shows its 0.
                hasValue = !isNewRecord();
            } else {
                // LDC mode: read LDC-specific hour/minute columns.
                hours = args.getInt("HoursLDC");
                minutes = args.getInt("MinutesLDC");
                hasValue = true;
            }
        }

        // Leave the hours field empty when there is nothing to show.
        if (hours > 0 || hasValue)
            hoursField.setValue(hours);
        else
            hoursField.clearValue();

        minutesField.setValue(minutes);
        // A negative minutes value is kept as loaded. The flag makes getMinutes negate the field
        // value on save, and hours cannot be edited in that state.
        negativeMinutes = minutes < 0;
        hoursField.setEnabled(!negativeMinutes);
        if (minutes > 0 && isMonthly)
            minutesField.setVisibility(View.VISIBLE);

        int miles = args.getInt("Miles");
        milesField.setValue(miles);
        // This can show the miles field even when onCreateView hid it because no distance unit is
        // set, since loading runs after that check.
        if (miles > 0)
            milesField.setVisibility(View.VISIBLE);

        booksField.setValue(args.getInt("Books"));
        tractsField.setValue(args.getInt("Brochures"));
        magazinesField.setValue(args.getInt("Magazines"));
        placementsField.setValue(args.getInt("Placements"));
        videoField.setValue(args.getInt("Video"));
        returnVisitsField.setValue(args.getInt("ReturnVisits"));
        bibleStudiesField.setValue(args.getInt("BibleStudies"));
    }

    /** Restore EditPlacement field states from the arguments. Called from onViewStateRestored. */
    private void restoreEditPlacements() {
        hoursField.restoreState(args, "Hours");
        minutesField.restoreState(args, "Minutes");
        hoursLdcField.restoreState(args, "HoursLDC");
        milesField.restoreState(args, "Miles");
        booksField.restoreState(args, "Books");
        tractsField.restoreState(args, "Brochures");
        magazinesField.restoreState(args, "Magazines");
        placementsField.restoreState(args, "Placements");
        videoField.restoreState(args, "Video");
        returnVisitsField.restoreState(args, "ReturnVisits");
        bibleStudiesField.restoreState(args, "BibleStudies");
    }

    /**
     * Delete a visit entry of this record and decrement the matching counters.
     *
     * @param returnVisit passed to the visit query; also selects the confirmation message
     */
    private void deleteEntry(boolean returnVisit) {
        Cursor cursor = null;
        try {
            cursor = getRepository().getReturnVisits(itemId, returnVisit);
            // A cursor with no rows shows a message and deletes nothing.
            if (cursor.getCount() == 0) {
                ErrorHandler.showMessage(getActivity(), 2131624087);
            } else {
                // Deletion reads the first row without moving the cursor, so queryVisit must
                // return it positioned there. The IsNew column decides which repository delete is
                // used.
                boolean result = cursor.getInt(cursor.getColumnIndex("IsNew")) == 1
                        ? getRepository().deleteReturnVisit(cursor.getLong(cursor.getColumnIndex("_id")))
                        : getRepository().clearReturnVisits(cursor.getLong(cursor.getColumnIndex("_id")));
                if (result) {
                    // Counters follow the deleted row's own flags, not the returnVisit argument.
                    if (cursor.getInt(cursor.getColumnIndex("ReturnVisit")) == 1)
                        returnVisitsField.decrement();
                    if (cursor.getInt(cursor.getColumnIndex("BibleStudy")) == 1)
                        bibleStudiesField.decrement();

                    notifyChanged();
                    ErrorHandler.showMessage(getActivity(),
                            returnVisit ? 2131624526 : 2131624580);
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // This runs on every path, including no row found and errors.
        callbacks.onDirtyChanged(false);
    }

    /**
     * Select the radio button that corresponds to the given pioneer-report value.
     * Returns false if the value is not recognized.
     */
    private boolean selectPioneerType(int type) {
        RadioButton button;
        switch (type) {
            case 0:
                button = radioPublisher;
                break;
            case 1:
                button = radioPioneerAux;
                break;
            case 2:
                button = radioPioneerReg;
                break;
            case 3:
                button = radioPioneerSpe;
                break;
            case -1:
                button = irregularRadio;
                break;
            default:
                return false;   // unknown value – no-op
        }
        // Checking one button in the group leaves only that type selected.
        checkButton(button);
        return true;
    }

    /** Check a single RadioButton. */
    private void checkButton(RadioButton button) {
        button.setChecked(true);
    }

    /** Open ReturnVisitDetailSave without a preselected interested person. */
    private void startSimpleReturnVisit(int studentType, int recordIncremented,
                                        int bibleStudyInc) {
        startReturnVisitDetail(studentType, recordIncremented, 0, null, bibleStudyInc);
    }

    // =========================================================================
    // Notify callbacks
    // =========================================================================

    /** Build a fresh service-field Bundle and pass it to the host activity. */
    private void notifyChanged() {
        callbacks.onDataUpdated(collectState());
    }

    /** @return true if the service year is 2016 or later. */
    private boolean isAfter2016() {
        // Uses the calendar year field only. Any date in 2016 switches to the placements/video
        // fields.
        return serviceDate.year >= 2016;
    }

    /** True if the service date is on or after October 2020. */
    private boolean isAfter2020Oct() {
        // Inclusive: October 1, 2020 itself counts.
        return serviceDate.isAfterOrEqual(new CalendarDate(2020, 9, 1));
    }

    // =========================================================================
    // Bible-study operations
    // =========================================================================

    /**
     * Decrement one counter by the repository's visit count, clear the other,
     * then update the visits of this record in the repository.
     */
    private void applyBibleStudies(boolean toBibleStudy) {
        try {
            if (toBibleStudy) {
                // Both counts are read before setBibleStudy updates the visits.
                returnVisitsField.decrementBy(getRepository().countReturnVisits(itemId, true));
                bibleStudiesField.clearValue();
            } else {
                bibleStudiesField.decrementBy(getRepository().countReturnVisits(itemId, !toBibleStudy));
                returnVisitsField.clearValue();
            }

            // The repository change runs only after the counters were adjusted. An exception in
            // between leaves the repository unchanged.
            getRepository().setBibleStudy(itemId, toBibleStudy);
            notifyChanged();
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
        callbacks.onDirtyChanged(false);
    }

    /**
     * Delete the current record from the repository.
     *
     * @return whether the deletion succeeded
     */
    private boolean canDelete() {
        boolean result = false;

        try {
            result = getRepository().deleteService(serviceDate, itemId);
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
        return result;
    }

    /** @return key suffix for the pioneer category, or null for special pioneers. */
    private static String getPioneerPrefix(int type) {
        switch (type) {
            case 1:
                return ReportDatabase.PA_SUFFIX;
            case 2:
                return ReportDatabase.PR_SUFFIX;
            case 3:
                // Type 3 has no adjustment category. Callers then skip all adjustment extras.
                return null;
            default:
                // Publisher (0), irregular (-1) and unknown values share the unprefixed keys.
                return "";
        }
    }

    // =========================================================================
    // Public operations
    // =========================================================================

    /** Build the caption text for the service date and the entered time. */
    public String buildTimeCaption() {
        return ReportHelper.formatServiceTime(serviceDate, isMonthly,
                hoursField.getValue(), minutesField.getValue(), context);
    }

    /** Show a date picker for the service date. */
    public void pickDate() {
        com.service.common.DateUtils.showDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // serviceDate is also set again through onServiceDateSet, which refreshes the
                // fields and notifies the host.
                serviceDate = new CalendarDate(year, month, dayOfMonth);
                onServiceDateSet(serviceDate);
            }
        }, serviceDate);
    }

    /** Links the pending return visit to this report. */
    public void linkReturnVisit(long returnVisitId, int studentType) {
        getRepository().updateReturnVisit(returnVisitId,
                itemId, 1, studentType);
        // This adds studentType to both counters: 0 leaves them unchanged,
        // and 1 raises return visits and studies by one each.
        resetCounters(studentType, studentType);

        ErrorHandler.showMessage(context,
                studentType == 0 ? 2131624579 : 2131624525);
        callbacks.onDirtyChanged(true);
    }

    public void addReturnVisit(long recordId) {
        getRepository().insertReturnVisit(recordId, itemId, true, serviceDate, null,
                null, 1, 1, new CalendarDate(), null,
                null, null);
        // A directly added visit always counts as a bible study: both counters rise by one.
        resetCounters(1, 1);
        ErrorHandler.showMessage(context, 2131624525);
        callbacks.onDirtyChanged(true);
    }

    /** Add the given amounts to the return-visit and bible-study counters. */
    public void resetCounters(int recordIncremented, int bibleStudyInc) {
        returnVisitsField.adjustBy(recordIncremented);
        bibleStudiesField.adjustBy(bibleStudyInc);
        notifyChanged();
    }

    /** Open the return-visit menu anchored at {@code anchorView}. */
    public void showHoursMenu(View anchorView) {
        showReturnVisitMenu(anchorView, 0);
    }

    /** Click the placements field, if present. */
    public void clickPlacements() {
        EditPlacement placements = placementsField;
        if (placements != null) {
            placements.performClick();
        }
    }

    /** Save the record and tell the host, or show an error. */
    public void save() {
        if (saveRecord()) {
            callbacks.onSaved();
        } else {
            ErrorHandler.showSaveError(context);
        }
    }

    /** Click the video field, if present. */
    public void clickVideo() {
        EditPlacement video = videoField;
        if (video != null) {
            video.performClick();
        }
    }

    /**
     * Validate and save.
     *
     * @return true if the record was saved right away
     */
    public boolean validateAndSave() {
        try {
            if (!validateFields()) {
                ErrorHandler.showSaveError(context);
            } else if (validateHours() && hasUnsavedChanges()) {
                // Saving happens here only when neither check opened a dialog.
                save();
                return true;
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
        // False also covers a save that a dialog will finish later, not only a failure.
        return false;
    }

    // =========================================================================
    // Navigation helpers – return-visit / bible-study details
    // =========================================================================

    /**
     * Open ReturnVisitDetailSave for this service record.
     *
     * @param studentType    value for the "ReturnVisit" extra
     * @param incValue       value for the "BibleStudy" extra
     * @param detailId       id of an existing interested person (0 for none)
     * @param publisherName  display name of that person
     * @param adjustItemId   request code passed to startActivityForResult
     */
    public void startReturnVisitDetail(int studentType, int incValue, long detailId,
                                       String publisherName, int adjustItemId) {
        Intent intent = new Intent(context, ReturnVisitDetailSave.class);
        args4.putInIntent(intent);

        intent.putExtra("idService", itemId);
        intent.putExtra("RecordService", true);

        intent.putExtra("ReturnVisit", studentType);
        intent.putExtra("BibleStudy", incValue);

        if (detailId != 0) {
            intent.putExtra("idInterested", detailId);
            intent.putExtra("FullName", publisherName);
        }

        serviceDate.putExtras(intent);  // always carry the date

        getActivity().startActivityForResult(intent, adjustItemId);
    }

    /**
     * Lock the time fields against typing.
     *
     * <ul>
     *   <li>Hours and minutes become text-readonly.</li>
     *   <li>Empty fields are set to zero.</li>
     * </ul>
     *
     * @param readonly when true, the host is notified of the current values
     * @param unused   not used
     */
    public void setReadonlyMode(boolean readonly, Bundle unused) {
        // Empty fields become 0 so that the values passed to the host are defined.
        hoursField.setTextReadonly(true);
        minutesField.setTextReadonly(true);
        minutesField.allowZero = true;

        if (hoursField.isEmpty())
            hoursField.setValue(0);

        if (minutesField.isEmpty())
            minutesField.setValue(0);

        if (readonly) {
            callbacks.onTimeChanged(hoursField.getValue(), minutesField.getValue());
            notifyChanged();
        }
    }

    /**
     * Replace the arguments bundle and reload the field values from it.
     */
    public void setArgs(Bundle bundle) {
        args = bundle;
        restoreFromArgs();
    }

    /**
     * Set the hours and minutes from a TimeSpan.
     *
     * @param span hours and minutes to show
     */
    public void setHoursMinutes(TimeSpan span) {
        hoursField.setValue(span.hours);
        minutesField.setValue(span.minutes);
    }

    @Override
    protected void loadData() {
    }

    // =========================================================================
    // Fragment lifecycle
    // =========================================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity without ServiceCallbacks fails immediately instead of at the
        // first event.
        if (!(activity instanceof ServiceCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (ServiceCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        args = getArguments();
        args4 = new ReportHelper.PublisherInfo(args);
    }

    /** Notify the host whenever a placement button was used. */
    @Override
    public void onButtonClick(View v) {
        notifyChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isMonthly is only known here, after inflation starts. Every view that belongs to one
        // layout stays null in the other, which is why methods test isMonthly before touching
        // them.
        isMonthly = getArguments().getInt("IsMonthly", 0) == 1;
        View view = inflater.inflate(isMonthly ? R.layout.fragment_service_monthly_save
                : R.layout.fragment_service_save, container, false);
        hoursField = (EditPlacement) view.findViewById(R.id.reportHours);
        minutesField = (EditPlacement) view.findViewById(R.id.reportMinutes);
        milesField = (EditPlacement) view.findViewById(R.id.placementMiles);
        placementsField = (EditPlacement) view.findViewById(R.id.placementValue);
        videoField = (EditPlacement) view.findViewById(R.id.placementVideo);
        booksField = (EditPlacement) view.findViewById(R.id.placementBooks);
        tractsField = (EditPlacement) view.findViewById(R.id.placementTracts);
        magazinesField = (EditPlacement) view.findViewById(R.id.placementMagazines);
        returnVisitsField = (EditPlacement) view.findViewById(R.id.reportReturnVisits);
        bibleStudiesField = (EditPlacement) view.findViewById(R.id.reportBibleStudies);
        publisherText = (TextView) view.findViewById(R.id.txtPublisher);
        notesField = (EditText) view.findViewById(R.id.TxtNotes);
        int distanceUnit = ReportHelper.getDistancePref(PreferenceManager.getDefaultSharedPreferences(context));
        boolean showMiles = distanceUnit != 0;
        if (isMonthly) {
            hoursLdcField = (EditPlacement) view.findViewById(R.id.placementHoursLDC);
            hoursLdcField.setCaption(ReportHelper.getUserTitle(context, true));
            creditText = (TextView) view.findViewById(R.id.txtCredit);
            irregularRadio = (RadioButton) view.findViewById(R.id.rdoIrregular);
            radioPublisher = (RadioButton) view.findViewById(R.id.rdoPublisher);
            radioPioneerAux = (RadioButton) view.findViewById(R.id.rdoPioneerAux);
            radioPioneerReg = (RadioButton) view.findViewById(R.id.rdoPioneerReg);
            radioPioneerSpe = (RadioButton) view.findViewById(R.id.rdoPioneerSpe);
            serviceCaption = (TextView) view.findViewById(R.id.ViewServiceCaption);
            serviceRadioGroup = (RadioGroup) view.findViewById(R.id.rdoGroupService);
            EditPlacement.OnPlacementChangeListener timeChangeListener = new EditPlacement.OnPlacementChangeListener() {
                @Override
                public void onPlacementChanged(EditPlacement placement) {
                    updateCreditVisibility();
                    // Entering any time auto-selects publisher when no type is chosen yet.
                    if (!hasPioneerOption()) {
                        radioPublisher.setChecked(true);
                    }
                }
            };
            hoursLdcField.setOnChangeListener(timeChangeListener);
            hoursField.setOnChangeListener(timeChangeListener);
            minutesField.setOnChangeListener(timeChangeListener);
            minutesField.setOnBtnPlusClickListener(minutesPlusClick);
            minutesField.setOnBtnPlusLongClickListener(null);
            minutesField.setOnBtnMinusClickListener(minutesMinusClick);
            // This start visibility is overridden later: loadFromBundle shows the row for positive
            // minutes, and loadPreviousValues sets it from the date and mode.
            minutesField.setVisibility(args4.getMode() == 1 ? View.VISIBLE : View.GONE);
            bibleStudiesField.setOnButtonClickListener(this);
            View.OnClickListener serviceTypeClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (serviceDate != null) {
                        notifyChanged();
                    }
                }
            };
            irregularRadio.setOnClickListener(serviceTypeClick);
            radioPublisher.setOnClickListener(serviceTypeClick);
            radioPioneerAux.setOnClickListener(serviceTypeClick);
            radioPioneerReg.setOnClickListener(serviceTypeClick);
            radioPioneerSpe.setOnClickListener(serviceTypeClick);
            // Regular pioneers see the LDC hours field and the credit text.
            CompoundButton.OnCheckedChangeListener regularCheckedChange = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    hoursLdcField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // The credit line shows only for regular pioneers and only when
                    // updateCreditVisibility has put text in it.
                    creditText.setVisibility(!isChecked || StringUtils.isEmpty(creditText) ? View.GONE : View.VISIBLE);
                }
            };
            radioPioneerReg.setOnCheckedChangeListener(regularCheckedChange);
        } else {
            minutesField.setOnBtnPlusClickListener(ldcPlusClick);
            minutesField.setOnBtnPlusLongClickListener(minutesPlusLongClick);
            minutesField.setOnBtnMinusClickListener(ldcMinusClick);
            ldcCheckBox = (CheckBox) view.findViewById(R.id.ChkLDC);
            ldcCheckBox.setText(ReportHelper.getUserTitle(context, false));
            // LDC time: the placement and visit counters are disabled.
            ldcCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    booksField.setEnabled(!isChecked);
                    tractsField.setEnabled(!isChecked);
                    magazinesField.setEnabled(!isChecked);
                    placementsField.setEnabled(!isChecked);
                    videoField.setEnabled(!isChecked);
                    returnVisitsField.setEnabled(!isChecked);
                    bibleStudiesField.setEnabled(!isChecked);
                    // This listener can fire from restoreFromArgs before any date is set.
                    // notifyChanged would then reach serviceDate.saveToBundle with a null
                    // serviceDate.
                    if (serviceDate != null) {
                        notifyChanged();
                    }
                    // A checked box is forced visible, so a loaded LDC entry stays editable even
                    // where the date makes the box hidden by default.
                    if (isChecked) {
                        ldcCheckBox.setVisibility(View.VISIBLE);
                    }
                }
            });
            bibleStudiesField.setOnBtnPlusClickListener(bibleStudiesPlusClick);
            bibleStudiesField.setOnBtnMinusClickListener(bibleStudiesMinusClick);
            bibleStudiesField.setOnBtnPlusLongClickListener(null);
            bibleStudiesField.setOnBtnMinusLongClickListener(bibleStudiesMinusLongClick);
        }
        // The miles visibility is set before the data is loaded, so loaded miles can still make
        // the field visible.
        if (!showMiles) {
            milesField.setVisibility(View.GONE);
        } else {
            milesField.setVisibility(View.VISIBLE);
            milesField.setOnButtonClickListener(this);
            milesField.setCaption(ReportHelper.getDistanceUnitLabel(distanceUnit));
        }
        booksField.setOnButtonClickListener(this);
        tractsField.setOnButtonClickListener(this);
        magazinesField.setOnButtonClickListener(this);
        placementsField.setOnButtonClickListener(this);
        videoField.setOnButtonClickListener(this);
        returnVisitsField.setOnButtonClickListener(this);
        hoursField.setOnBtnPlusClickListener(hoursPlusClick);
        hoursField.setOnBtnPlusLongClickListener(hoursPlusLongClick);
        hoursField.setOnBtnMinusClickListener(hoursMinusClick);
        hoursField.setOnBtnMinusLongClickListener(hoursMinusLongClick);
        // Hours accept 0, whereas minutes accept it only while locked by a running chronometer or
        // setReadonlyMode.
        hoursField.allowZero = true;
        minutesField.setOnBtnMinusLongClickListener(minutesMinusLongClick);
        // This is a different key from the ChronoStarted2 key that loadFromBundle reads for the
        // elapsed time.
        if (args.getBoolean("chronoStarted", false)) {
            hoursField.setTextReadonly(true);
            minutesField.setTextReadonly(true);
            minutesField.allowZero = true;
        }
        notesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Programmatic setText during restore does not notify the host. Only typing in the
                // focused field does.
                if (notesField.isFocused()) {
                    notifyChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        // On recreation, onViewStateRestored loads the fields from the saved state instead.
        if (savedInstanceState == null) {
            restoreFromArgs();
            // Only new monthly records without a given type get a prefilled type. Focus goes to
            // the first counter shown for the date's era.
            if (!args.containsKey("_id") && isMonthly) {
                if (!args.containsKey("PioneerReport")) {
                    prefillFromPrevious();
                }
                (isAfter2016() ? placementsField : booksField).requestFocus();
            }
            if (isMonthly) {
                loadPreviousValues();
            }
        }
        updatePublisherText();
        return view;
    }

    /** Close the repository. */
    @Override
    public void onDestroyView() {
        if (reportRepository != null) {
            // Nulling the field lets the next getRepository call open a fresh one if the view is
            // recreated.
            reportRepository.close();
            reportRepository = null;
        }
        super.onDestroyView();
    }

    /** Apply a new service date and notify the host. */
    public void onServiceDateSet(CalendarDate date) {
        applyDate(date);
        notifyChanged();
    }

    /** Replace the host callbacks with no-ops. */
    @Override
    public void onDetach() {
        super.onDetach();
        // Events after detach go to the no-op callbacks instead of the old activity.
        callbacks = NO_OP_CALLBACKS;
    }

    /**
     * Delete the record. When a report exists for the date, a prompt first
     * offers to record adjustments.
     */
    public void promptAndSave() {
        // True means no report exists for the date and the record is deleted at once. Otherwise
        // "continue" opens the adjustments editor (request 5) with only the old record's values
        // subtracted, and "No" deletes.
        if (confirmUnsaved(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = createSaveIntent();
                // The record is not deleted on this path.
                getActivity().startActivityForResult(intent, 5);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteConfirmed();
            }
        }))
            onDeleteConfirmed();       // no dialog needed – delete directly
    }

    /** Discard pending changes of this record in the repository. */
    public void cancelChanges() {
        getRepository().resetReturnVisitNew(itemId);
    }

    /** Delete the record and tell the host when it succeeded. */
    public void onDeleteConfirmed() {
        if (canDelete())
            callbacks.onSaved();
    }

    /**
     * Write the field values into the saved state; monthly mode also saves
     * the EditPlacement states.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        saveToBundle(outBundle);
        if (isMonthly)
            saveEditPlacements(outBundle);
    }

    /**
     * Reload the field values from a saved state, if there is one.
     */
    @Override
    public void onViewStateRestored(Bundle outBundle) {
        super.onViewStateRestored(outBundle);
        if (outBundle != null) {
            // The saved state replaces args, so later comparisons in hasUnsavedChanges and
            // validateFields read the saved values, not the original arguments.
            args = outBundle;
            loadFromBundle();
            if (isMonthly) {
                if (args.containsKey("PioneerReport"))
                    selectPioneerType(args.getInt("PioneerReport"));
                else
                    serviceRadioGroup.clearCheck();
                // The EditPlacement states are only written in monthly mode (onSaveInstanceState),
                // so they are only read back then.
                restoreEditPlacements();
            }
        }
    }

    /** Host Activity must implement this interface to receive all fragment events. */
    public interface ServiceCallbacks {
        /** Called after the service date was set. */
        void onDateChanged(CalendarDate date);

        /** Called after the hours or minutes changed. */
        void onTimeChanged(int hours, int minutes);

        /** Called after the record was saved or deleted. */
        void onSaved();

        /** Receives the current field values. */
        void onDataUpdated(Bundle args);

        /** Called after visit entries were added or changed. */
        void onDirtyChanged(boolean dirty);
    }
}
