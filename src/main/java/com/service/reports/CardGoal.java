/*
 * Card that shows a publisher's goal progress and opens the goal editor when tapped. It shows time
 * so far, the goal text coloured by status, what remains due and the averages needed, the advance,
 * credit hours and notes. bind stores the chart data and its publisher info, then hides the card
 * when there is no goal. Otherwise it fills each row and hides rows whose value is missing or out
 * of range. openEditor reads what bind stored, so bind must run before the card is tapped.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DateUtils;

import lib.common.util.StringUtils;

public class CardGoal extends LinearLayout {

    private TextView timeText;
    private TextView goalText;
    private TextView dueHoursText;
    private TextView dueDaysText;
    private TextView dueMonthsText;
    private TextView dueAverageDayText;
    private TextView dueAverageMonthText;
    private TextView advanceTimeText;
    private TextView creditHoursText;
    private TextView notesText;

    /**
     * Set by bind; the editor takes its date and period from goalData.goal.
     */
    public ReportDatabase.ChartData goalData;
    private ReportHelper.PublisherInfo goalSettings;

    private Context context;

    public CardGoal(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.card_goal, this, true);

        this.context = context;

        timeText = (TextView) findViewById(R.id.txtTime);
        goalText = (TextView) findViewById(R.id.txtGoal);
        dueHoursText = (TextView) findViewById(R.id.txtDueHours);
        dueDaysText = (TextView) findViewById(R.id.txtDueDays);
        dueMonthsText = (TextView) findViewById(R.id.txtDueMonths);
        dueAverageDayText = (TextView) findViewById(R.id.txtDueAverageDay);
        dueAverageMonthText = (TextView) findViewById(R.id.txtDueAverageMonth);
        advanceTimeText = (TextView) findViewById(R.id.txtAdvanceTime);
        creditHoursText = (TextView) findViewById(R.id.txtCreditHours);
        notesText = (TextView) findViewById(R.id.txtNotes);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });
    }

    /**
     * Maps a status to a text colour: 1, 2 and 3 pick the three pioneer colours, -1 the irregular
     * colour, and any other value, including 0, the default goal colour.
     */
    public static void setStatusColor(TextView txt, int regStatus, Context context) {
        int colorId = R.color.loc_publisher_goal;
        switch (regStatus) {
            case 1:
                colorId = R.color.loc_pioneerAux;
                break;
            case 2:
                colorId = R.color.loc_pioneerReg;
                break;
            case 3:
                colorId = R.color.loc_pioneerSpe;
                break;
            case -1:
                colorId = R.color.loc_irregular;
        }
        txt.setTextColor(context.getResources().getColor(colorId));
    }

    private String formatLabelInt(int resId, int value) {
        return context.getString(resId) +
                context.getString(2131624335) +
                " " +
                value;
    }

    private String formatLabelText(int resId, String text) {
        return context.getString(resId) +
                context.getString(2131624335) +
                " " +
                text;
    }

    private void openEditor() {
        startEditor(goalSettings, (Activity) context, goalData.goal.date, goalData.goal.period);
    }

    /**
     * Returns without opening anything when checkAccess refuses. Otherwise it packs publisher,
     * date and period into an intent for GoalSave and starts it for a result with request code 11,
     * which the calling activity has to match when the result comes back.
     */
    public static void startEditor(ReportHelper.PublisherInfo pubInfo, Activity act, DateUtils.CalendarDate reportDate, int reportPeriod) {
        if (!pubInfo.checkAccess(act)) {
            return;
        }

        Intent editor = new Intent(act, GoalSave.class);
        pubInfo.putInIntent(editor);
        reportDate.putExtras(editor);
        editor.putExtra(ReportHelper.optionKey, reportPeriod);
        act.startActivityForResult(editor, 11);
    }

    /**
     * Data and publisher are stored before the goal check, so the fields hold the latest call even
     * when the card ends up hidden.
     */
    public void bind(ReportDatabase.ChartData goal) {
        goalData = goal;
        goalSettings = goal.publisher;

        if (goal.goal.hasGoal()) {
            setVisibility(VISIBLE);
            timeText.setText(goal.goal.time.format3(context));
            dueHoursText = (TextView) findViewById(R.id.txtDueHours);
            dueDaysText = (TextView) findViewById(R.id.txtDueDays);
            dueMonthsText = (TextView) findViewById(R.id.txtDueMonths);
            dueAverageDayText = (TextView) findViewById(R.id.txtDueAverageDay);
            dueAverageMonthText = (TextView) findViewById(R.id.txtDueAverageMonth);
            creditHoursText = (TextView) findViewById(R.id.txtCreditHours);

            dueHoursText.setText(formatLabelText(2131624667, goal.goal.dueHours.format3(context)));

            int vis = View.VISIBLE;
            // getIsMonthly returns an int flag; 1 marks a monthly goal, which switches between the
            // day row and the month row below.
            boolean monthly = (goalSettings.getIsMonthly() == 1);
            // Due days show only for non-monthly goals with at least one day left; a monthly goal
            // or 0 days due hides the row.
            if (monthly || goal.goal.dueDays <= 0) vis = View.GONE;
            else {
                dueDaysText.setText(formatLabelInt(2131624666, goal.goal.dueDays));
            }
            dueDaysText.setVisibility(vis);

            vis = View.VISIBLE;
            // The per-day average needs both a value and at least one day remaining.
            if (goal.goal.dueDayAverage == null || goal.goal.dueDays <= 0) vis = View.GONE;
            else {
                dueAverageDayText.setText(formatLabelText(2131624664, goal.goal.dueDayAverage.format3(context)));
            }
            dueAverageDayText.setVisibility(vis);

            vis = View.VISIBLE;
            // Due months show only for monthly goals with more than one month left and when
            // showDueMonths allows it; e.g. 1 month left hides the row.
            if (!monthly || goal.goal.dueMonths <= 1 || !goal.goal.showDueMonths()) vis = View.GONE;
            else {
                dueMonthsText.setText(formatLabelInt(2131624669, goal.goal.dueMonths));
            }
            dueMonthsText.setVisibility(vis);

            vis = View.VISIBLE;
            if (goal.goal.dueMonthAverage == null) vis = View.GONE;
            else {
                dueAverageMonthText.setText(formatLabelText(2131624665, goal.goal.dueMonthAverage.format3(context)));
            }
            dueAverageMonthText.setVisibility(vis);

            vis = View.VISIBLE;
            // Zero credit hours are hidden just like a missing value.
            if (goal.goal.creditHours == null || goal.goal.creditHours.isZero()) vis = View.GONE;
            else {
                creditHoursText.setText(formatLabelText(2131624654, goal.goal.creditHours.format3(context)));
            }
            creditHoursText.setVisibility(vis);

            vis = View.VISIBLE;
            if (goal.goal.advance == null) vis = View.GONE;
            else {
                // A negative advance picks a different label resource from a positive or zero one;
                // the value is formatted as given.
                advanceTimeText.setText(formatLabelText(goal.goal.advance.isNegative() ? 2131624872 : 2131624871, goal.goal.advance.format3(context)));
            }
            advanceTimeText.setVisibility(vis);

            goalText.setText(goal.goal.getGoalText(context));
            // The status colour applies to the goal text only.
            setStatusColor(goalText, goal.goal.status, context);

            notesText.setText(goal.goal.notes);
            vis = View.VISIBLE;
            // Notes are set first, then hidden when StringUtils.isEmpty reports them empty.
            if (StringUtils.isEmpty(goal.goal.notes)) vis = View.GONE;
            notesText.setVisibility(vis);
        } else {
            // Without a goal the card is hidden and the rows keep their old text.
            setVisibility(GONE);
        }

    }
}
