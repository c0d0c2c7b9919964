/*
 * Runs scheduled jobs on Lollipop and later by posting one of three AlarmReceiver notifications,
 * chosen by the job id unless the extras override that id with BaseColumns._ID.
 */
package com.service.reports;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.provider.BaseColumns;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        int notificationNumber = jobParameters.getJobId();

        if (jobParameters.getExtras() != null) {
            notificationNumber = jobParameters.getExtras().getInt(BaseColumns._ID, notificationNumber);
        }

        // Id 1 also schedules the next report reminder. Ids 2 and 3 read their record ids from the
        // extras, with -1 as the default. Any other id does nothing.
        switch (notificationNumber) {
            case 1:

                AlarmReceiver.showReportNotification(this);
                // Next month's reminder, as the receiver does below Lollipop.
                AlarmReceiver.scheduleReportFromPreferences(this);

                break;
            case 2:

                AlarmReceiver.showNewlyBaptizedNotification(this, jobParameters.getExtras().getLong("idPublisher", -1));

                break;
            case 3:
                int isScheduled = jobParameters.getExtras().getInt("isScheduled", -1);
                long returnVisitId = jobParameters.getExtras().getLong("idReturnVisit", -1);

                AlarmReceiver.showReturnVisitNotification(this, isScheduled, returnVisitId);

                break;
        }

        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        return false; // Answers the question: "Should this job be retried?"

    }
}
