/*
 * Drives three reminder notifications: the monthly report reminder, the newly-baptized publisher
 * reminder and the return-visit reminder. Each notification's buttons send broadcasts back to this
 * same receiver, and onReceive dispatches on the action string. A "notify" action builds and posts
 * a notification, "delay" cancels it and schedules it again later, and "turnoff" cancels it and
 * asks ReportDatabase to disable notifications for that row. Scheduling goes through scheduleJob
 * or scheduleJobWithExtras on Lollipop and later, and through AlarmManager with a broadcast
 * PendingIntent on older versions. Notification ids are computed by ReportHelper from the record
 * id, so the cancel calls must use the same encoder that posted the notification.
 */
package com.service.reports;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import androidx.core.app.TaskStackBuilder;

import lib.common.util.ErrorHandler;
import com.service.common.BackupReceiver;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.notification.NotificationHelper;
import com.service.common.widgets.ButtonContact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BackupReceiver {

  /**
   * Handles the turn-off button of a return-visit notification. It removes the notification using
   * the same encodeId520000 value that showReturnVisitNotification posted it under, then disables
   * notifications for that row in the "returnvisits" table.
   */
  private void handleReturnVisitTurnOff(Context context, Intent intent) {
    long id = intent.getExtras().getLong("idReturnVisit");
    NotificationManager notifyMgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notifyMgr.cancel(ReportHelper.encodeId520000(id));
    updateNotificationStatus(context, "returnvisits", id);
  }

  /**
   * Must mirror scheduleReportReminder. Job id 1 is the fixed id that scheduleReportJob uses.
   * Before Lollipop, AlarmManager.cancel only matches a PendingIntent equal to the one that was
   * set, so buildReportIntent rebuilds it with the same action, category and request code.
   */
  public static void cancelReportReminder(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      JobScheduler js = getJobScheduler(context);
      js.cancel(1);
    } else {
      AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmMgr.cancel(buildReportIntent(context));
    }
  }

  /**
   * Snooze for a newly-baptized reminder: dismisses the notification posted under encodeId400000
   * and re-arms the reminder one week later. For example, a snooze on the 10th at 09:00 targets
   * the 17th at 09:00, passing 6 * 60 = 360 as intervalMinutes on the job path.
   */
  private void delayNewlyBaptizedReminder(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    long id = bundle.getLong("idPublisher");
    NotificationManager notifyMgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notifyMgr.cancel(ReportHelper.encodeId400000(id));

    // Set the alarm here.
    Calendar calendar = Calendar.getInstance();
    // Calendar.add normalises overflow into the next month, so a snooze on 28 January targets 4
    // February.
    calendar.add(Calendar.DAY_OF_MONTH, 7);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      scheduleNewlyBaptizedJob(context, calendar, 6 * 60, id);
    } else {
      AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmMgr.set(AlarmManager.RTC, calendar.getTimeInMillis(),
          PublisherDetailSave.buildAlarmIntent(context, id));
    }
  }

  /**
   * Snooze for the report reminder: removes the notification that showReportNotification posted
   * under constantId300000 and re-arms the reminder one day later, with 60 as intervalMinutes on
   * the job path. Before Lollipop it reuses buildReportIntent, so cancelReportReminder can still
   * find the alarm.
   */
  private void delayReportReminder(Context context, Intent intent) {
    NotificationManager notifyMgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notifyMgr.cancel(ReportHelper.constantId300000());

    // Set the alarm here.
    Calendar calendar = Calendar.getInstance();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      scheduleReportJob(context, calendar, 60);
    } else {
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmMgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), buildReportIntent(context));
    }
  }

  /**
   * Snooze for a return visit. The extras come from the delay intent built in
   * showReturnVisitNotification: isScheduled arrives as int 1 or 0, and "Hours" is the 1 or 4
   * chosen there.
   */
  private void delayReturnVisitReminder(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    long id = bundle.getLong("idReturnVisit");
    long idPublisher = bundle.getLong("idPublisher");
    boolean isScheduled = (bundle.getInt("isScheduled", 0) == 1);

    NotificationManager notifyMgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notifyMgr.cancel(ReportHelper.encodeId520000(id));

    // Set the alarm here.
    int hours = bundle.getInt("Hours");
    Calendar calendar = Calendar.getInstance();
    // Adding hours rolls past midnight when needed. For example, 22:00 plus 4 hours becomes 02:00
    // on the next day.
    calendar.add(Calendar.HOUR, hours);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      scheduleReturnVisitJob(context, calendar, 5, isScheduled, idPublisher, id);
    } else {
      AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmMgr.set(AlarmManager.RTC, calendar.getTimeInMillis(),
          ReturnVisitSaveFragment.buildAlarmIntent(context, isScheduled, id, idPublisher));
    }
  }

  /**
   * Builds the tap target for a newly-baptized notification as a two-entry back stack, so Back
   * from PublisherDetailActivity lands on PublisherListActivity. The request code is derived from
   * the publisher id, so notifications for different publishers do not share one PendingIntent.
   * FLAG_CANCEL_CURRENT replaces any earlier one for the same publisher with fresh extras.
   */
  private static PendingIntent buildContentIntent(Context context, ReportHelper.PublisherInfo arguments) {
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

    // The publisher list goes below the publisher detail screen
    Intent activityIntent = new Intent(context, PublisherListActivity.class);
    activityIntent.putExtra(ReportHelper.optionKey, 19);
    stackBuilder.addNextIntent(activityIntent);

    Intent intent = new Intent(context, PublisherDetailActivity.class);
    arguments.putInIntent(intent);
    intent.putExtra(BaseColumns._ID, arguments.getId());
    stackBuilder.addNextIntent(intent);

    return stackBuilder.getPendingIntent(ReportHelper.encodeId440000(arguments.getId()),
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Shared by scheduling and cancelling. PendingIntent identity depends on component, action,
   * category and request code, not on extras, so both paths must build it exactly this way.
   * FLAG_UPDATE_CURRENT reuses the existing instance.
   */
  private static PendingIntent buildReportIntent(Context context) {
    Intent intentDelay = new Intent(context, AlarmReceiver.class);
    intentDelay.addCategory(Intent.CATEGORY_DEFAULT);
    intentDelay.setAction("com.service.report.notify");

    return PendingIntent.getBroadcast(context, ReportHelper.constantId310000(), intentDelay,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Tap target for a return-visit notification: a single-entry stack opening the detail screen
   * that ReportHelper builds. The request code comes from encodeId570000, so each return visit
   * keeps its own PendingIntent.
   */
  private static PendingIntent buildReturnVisitContentIntent(Context context,
      ReportHelper.PublisherInfo arguments, long idInterested, String publisherName, int isStudent,
      int position, long idReturnVisit, long idService) {
    // Gets a taskStackBuilder that contains the "artificial back stack" for the
    // Activity
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

    stackBuilder.addNextIntent(ReportHelper.buildInterestedDetailIntent(arguments, context, idInterested,
        publisherName, isStudent, position, idReturnVisit, idService, false));

    return stackBuilder.getPendingIntent(ReportHelper.encodeId570000(idReturnVisit),
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Opens the publisher list with a boolean extra keyed by the report action string. The fixed
   * request code means there is only ever one such PendingIntent.
   */
  private static PendingIntent buildMainActivityIntent(Context context) {
    Intent intent = new Intent(context, PublisherListActivity.class);
    intent.putExtra("com.service.report.notify", true);

    return PendingIntent.getActivity(context, ReportHelper.constantId330000(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Does nothing when the publisher bundle cannot be loaded. It posts under encodeId400000, the id
   * that both the delay and turn-off handlers cancel. The two button intents carry only
   * idPublisher as an extra. Without FLAG_UPDATE_CURRENT, a second publisher's buttons would reuse
   * the first publisher's extras if the request codes were equal, which is why each request code
   * is encoded from the publisher id.
   */
  public static void showNewlyBaptizedNotification(Context context, long idPublisher) {
    Bundle bundle = ReportHelper.loadPublisherBundle(idPublisher, context);
    if (bundle != null) {
      ReportHelper.PublisherInfo serviceArguments = new ReportHelper.PublisherInfo(bundle, true);
      // The baptism date is read from the bundle fields that use the "Bapt" prefix, and it fills
      // the content text.
      DateUtils.CalendarDate date = new DateUtils.CalendarDate(bundle, "Bapt");

      Intent intentDelay = new Intent(context, AlarmReceiver.class);
      intentDelay.addCategory(Intent.CATEGORY_DEFAULT);
      intentDelay.setAction("com.service.newlybaptized.delay");
      intentDelay.putExtra("idPublisher", serviceArguments.getId());

      // encodeId420000 for delay and encodeId430000 for turn-off keep the two buttons of the same
      // publisher apart.
      PendingIntent pendingDelay =
          PendingIntent.getBroadcast(context, ReportHelper.encodeId420000(serviceArguments.getId()),
              intentDelay, PendingIntent.FLAG_IMMUTABLE);

      NotificationHelper.NotificationActionWrapper actionDelay =
          new NotificationHelper.NotificationActionWrapper(R.drawable.ic_refresh_white_24px,
              context.getString(2131624660), pendingDelay);

      Intent intentTurnOff = new Intent(context, AlarmReceiver.class);
      intentTurnOff.addCategory(Intent.CATEGORY_DEFAULT);
      intentTurnOff.setAction("com.service.newlybaptized.turnoff");
      intentTurnOff.putExtra("idPublisher", serviceArguments.getId());

      PendingIntent pendingTurnOff =
          PendingIntent.getBroadcast(context, ReportHelper.encodeId430000(serviceArguments.getId()),
              intentTurnOff, PendingIntent.FLAG_IMMUTABLE);

      NotificationHelper.NotificationActionWrapper actionTurnOff =
          new NotificationHelper.NotificationActionWrapper(R.drawable.ic_clear_white_24dp,
              context.getString(2131624782), pendingTurnOff);

      NotificationHelper.NotificationBuilderWrapper notificationBuilder =
          new NotificationHelper.NotificationBuilderWrapper(context,
              NotificationHelper.createHighChannel(context, "ReminderBaptized",
                  2131624718));
      notificationBuilder.setContentTitle(serviceArguments.getName());
      notificationBuilder.setContentText(context.getString(2131624644, date.formatDate(context)));
      notificationBuilder.setTicker(context.getString(2131624717));
      notificationBuilder.setSmallIcon(R.drawable.ic_person_white_24px);
      notificationBuilder.setColor(context.getResources().getColor(R.color.colorAccentPublisher));
      notificationBuilder.addAction(actionDelay);
      notificationBuilder.addAction(actionTurnOff);
      notificationBuilder.setWhen( System.currentTimeMillis());
      notificationBuilder.setGroup("");
      notificationBuilder.setContentIntent(AlarmReceiver.buildContentIntent(context, serviceArguments));

      // The contact photo is read only when READ_CONTACTS is granted. If loading yields null, the
      // notification keeps no large icon.
      Bitmap bitmap = null;
      if (CommonHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
        String contactUri = bundle.getString("thumbnailUri");
        bitmap = ButtonContact.loadCircleBitmapFromString(context, contactUri);
      }

      if (bitmap != null) {
        notificationBuilder.setLargeIcon(bitmap);
      }

      NotificationManager notifyMgr =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      notifyMgr.notify(ReportHelper.encodeId400000(serviceArguments.getId()),
          notificationBuilder.build());
    }
  }

  /**
   * A missing extra yields -1, which is passed through unchanged to showNewlyBaptizedNotification.
   */
  private void handleNewlyBaptizedNotify(Context context, Bundle bundle) {
    long idPublisher = bundle.getLong("idPublisher", -1);
    showNewlyBaptizedNotification(context, idPublisher);
  }

  /**
   * There is only one report reminder, so every id here is a constant rather than derived from a
   * record. It is posted under constantId300000, which delayReportReminder cancels. Auto-cancel
   * removes it when tapped, and the single delay button broadcasts "com.service.report.delay".
   */
  public static void showReportNotification(Context context) {
    Intent intentDelay = new Intent(context, AlarmReceiver.class);
    intentDelay.addCategory(Intent.CATEGORY_DEFAULT);
    intentDelay.setAction("com.service.report.delay");

    PendingIntent pendingDelay =
        PendingIntent.getBroadcast(context, ReportHelper.constantId320000(), intentDelay, PendingIntent.FLAG_IMMUTABLE);

    NotificationHelper.NotificationActionWrapper actionDelay =
        new NotificationHelper.NotificationActionWrapper(R.drawable.ic_add_white_24px,
            context.getString(2131624849), pendingDelay);

    NotificationHelper.NotificationBuilderWrapper notificationBuilder =
        new NotificationHelper.NotificationBuilderWrapper(context, NotificationHelper.createHighChannel(context,
            "ReminderReport", 2131624857));
    notificationBuilder.setContentTitle(context.getString(2131624755));
    notificationBuilder.setContentText(context.getString(2131624870));
    notificationBuilder.setTicker(context.getString(2131624755));
    notificationBuilder.setSmallIcon(R.drawable.ic_export_grey400_24dp);
    notificationBuilder.setColor(context.getResources().getColor(R.color.loc_colorAccent));
    notificationBuilder.addAction(actionDelay);
    notificationBuilder.setWhen(System.currentTimeMillis());
    notificationBuilder.setAutoCancel(true);
    notificationBuilder.setGroup("");
    notificationBuilder.setContentIntent(buildMainActivityIntent(context));

    NotificationManager notifyMgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notifyMgr.notify(ReportHelper.constantId300000(), notificationBuilder.build());
  }

  /**
   * Returns early when the return visit cannot be loaded. The expanded inbox view shows three
   * lines: the description, the next-visit description, and the formatted next date followed by
   * the hour text. A delay button is added only in the cases decided below, while the turn-off
   * button is always present. The notification is posted under encodeId520000, which both the
   * delay and turn-off handlers cancel.
   */
  public static void showReturnVisitNotification(Context context, int isScheduled, long idReturnVisit) {
    Bundle bundle = ReportHelper.loadReturnVisitBundle(idReturnVisit, context);
    if (bundle == null) return;

    ReportHelper.PublisherInfo serviceArguments =
        new ReportHelper.PublisherInfo(context, bundle.getLong("idPublisher", -1), true, true);
    DateUtils.CalendarDate date = new DateUtils.CalendarDate(bundle, "Next");
    long idInterested = bundle.getLong("idInterested");
    String publisherName = bundle.getString("FullName");
    int isStudent = bundle.getInt("Student");
    int position = bundle.getInt("Favorite");
    String text = bundle.getString("DescriptionNext");
    String hour = bundle.getString("HourNext");
    // HourNext may be missing. Using "" avoids a NullPointerException from String.concat and gives
    // parseDurationMillis a non-null argument.
    if(hour == null) {
      hour = "";
    }
    List<String> lines = new ArrayList<>();
    lines.add(bundle.getString("Description"));
    lines.add(bundle.getString("DescriptionNext"));
    lines.add(date.formatDate(context).concat(" ").concat(hour));

    NotificationHelper.NotificationBuilderWrapper notificationBuilder =
        new NotificationHelper.NotificationBuilderWrapper(context, NotificationHelper.createHighChannel(context,
            "ReminderReturnVisit", 2131624583));
    notificationBuilder.setContentTitle(publisherName);
    notificationBuilder.setContentText(text);
    notificationBuilder.setTicker(context.getString(2131624578));
    notificationBuilder.setSmallIcon(R.drawable.ic_local_library_white_24px);
    notificationBuilder.setColor(context.getResources().getColor(R.color.loc_colorAccent));
    notificationBuilder.setWhen(System.currentTimeMillis());
    notificationBuilder
        .setContentIntent(buildReturnVisitContentIntent(context, serviceArguments, idInterested, publisherName, isStudent, position, idReturnVisit, bundle.getLong("idService")));
    notificationBuilder.setGroup("");
    notificationBuilder.setInboxLines(lines);

    Bitmap bitmap = null;
    if (CommonHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
      String contactUri = bundle.getString("thumbnailUri");
      bitmap = ButtonContact.loadCircleBitmapFromString(context, contactUri);
    }

    if (bitmap != null) {
      notificationBuilder.setLargeIcon(bitmap);
    }

    // Scheduled reminders always get a 1-hour delay button. Otherwise a 4-hour delay is offered
    // only when isTooSoon returns true for now plus 4 hours against the target time. That target
    // is the reminder time of the next date plus the duration parsed from HourNext.
    int hours = 4;
    boolean includeDelayAction = false;

    if (isScheduled == 1) {
      hours = 1;
      includeDelayAction = true;
    }
    else {
      long lTargetDate = ReturnVisitSaveFragment.getReminderTimeMillis(date)
              + ReturnVisitSaveFragment.parseDurationMillis(hour);
      Calendar calendarDelay = Calendar.getInstance();
      calendarDelay.add(Calendar.HOUR, hours);
      if (ReturnVisitSaveFragment.isTooSoon(calendarDelay.getTimeInMillis(), lTargetDate)) {
        includeDelayAction = true;
      }
    }

    if (includeDelayAction) {
      Intent intentDelay = new Intent(context, AlarmReceiver.class);
      intentDelay.addCategory(Intent.CATEGORY_DEFAULT);
      intentDelay.setAction("com.service.returnvisit.delay");
      intentDelay.putExtra("idReturnVisit", idReturnVisit);
      intentDelay.putExtra("idPublisher", serviceArguments.getId());
      intentDelay.putExtra("isScheduled", isScheduled);
      // "Hours" is read back by delayReturnVisitReminder as the snooze length. The same count
      // picks the plural form of the button label, so 1 and 4 can render differently.
      intentDelay.putExtra("Hours", hours);

      // FLAG_UPDATE_CURRENT makes a re-posted notification for the same visit carry the current
      // isScheduled and Hours values into the existing PendingIntent.
      PendingIntent pendingDelay =
              PendingIntent.getBroadcast(context, ReportHelper.encodeId550000(idReturnVisit), intentDelay,
                      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationHelper.NotificationActionWrapper actionDelay =
              new NotificationHelper.NotificationActionWrapper(R.drawable.ic_refresh_white_24px,
                      context.getResources().getQuantityString(R.plurals.plurals_delay_hours, hours, hours), pendingDelay);

      notificationBuilder.addAction(actionDelay);
    }

    Intent intentTurnOff = new Intent(context, AlarmReceiver.class);
    intentTurnOff.addCategory(Intent.CATEGORY_DEFAULT);
    intentTurnOff.setAction("com.service.returnvisit.turnoff");
    intentTurnOff.putExtra("idReturnVisit", idReturnVisit);

    // encodeId560000 separates this turn-off request code from the delay code of the same visit.
    PendingIntent pendingTurnOff =
        PendingIntent.getBroadcast(context, ReportHelper.encodeId560000(idReturnVisit), intentTurnOff, PendingIntent.FLAG_IMMUTABLE);

    NotificationHelper.NotificationActionWrapper actionTurnOff =
        new NotificationHelper.NotificationActionWrapper(R.drawable.ic_clear_white_24dp,
            context.getString(2131624782), pendingTurnOff);

    notificationBuilder.addAction(actionTurnOff);

    NotificationManager notifyMgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notifyMgr.notify(ReportHelper.encodeId520000(idReturnVisit), notificationBuilder.build());
  }

  /**
   * Missing extras default to isScheduled 0 (not scheduled) and id -1.
   */
  public static void handleReturnVisitNotify(Context context, Bundle bundle) {
    int isScheduled = bundle.getInt("isScheduled", 0);
    long idReturnVisit = bundle.getLong("idReturnVisit", -1);
    showReturnVisitNotification(context, isScheduled, idReturnVisit);
  }

  /**
   * Database errors are reported through ErrorHandler and not rethrown, so a turn-off still
   * dismisses the notification even if the update fails. close runs in finally, even when open
   * throws.
   */
  private void updateNotificationStatus(Context context, String infoTable, long idInfo) {
    ReportDatabase db = new ReportDatabase(context, false);
    try {
      db.open();
      db.disableNotifications(infoTable, idInfo);
    } catch (Exception e) {
      ErrorHandler.handleError(e, context);
    } finally {
      db.close();
    }
  }

  /**
   * The reminder is on by default when the preference has never been saved.
   */
  public static void scheduleReportFromPreferences(Context context) {
    SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(context);

    scheduleReportReminder(context, prefSettings.getBoolean("prefConfRemindReport", true));
  }

  /**
   * Targets noon on the first day of next month. For example, 15 March 09:30 becomes 15 April
   * after add, then 1 April 12:00:00.000. On 31 January, add clamps to the end of February, and
   * setting day 1 gives 1 February at noon. Passing false cancels instead.
   */
  public static void scheduleReportReminder(Context context, boolean remind) {
    // Set the alarm here.
    if(remind) {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.MONTH, 1);
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      calendar.set(Calendar.HOUR_OF_DAY, 12);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        scheduleReportJob(context, calendar, 60);
      }
      else {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), buildReportIntent(context));
      }
    } else {
      cancelReportReminder(context);
    }
  }

  /**
   * The extras bundle stores _ID value 2 and the publisher id. The job id comes from
   * encodeId410000(idPublisher), so jobs for different publishers get different ids.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void scheduleNewlyBaptizedJob(Context context, Calendar calendar,
      final long intervalMinutes, long idPublisher) {

    final PersistableBundle bundle = new PersistableBundle();
    bundle.putInt(BaseColumns._ID, 2);
    bundle.putLong("idPublisher", idPublisher);

    scheduleJobWithExtras(context, ReportHelper.encodeId410000(idPublisher), calendar,
        intervalMinutes, JobSchedulerService.class, bundle);
  }

  /**
   * Uses fixed job id 1, the same id that cancelReportReminder cancels.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void scheduleReportJob(Context context, Calendar calendar,
      final long intervalMinutes) {
    scheduleJob(context, 1, calendar, intervalMinutes, JobSchedulerService.class);
  }

  /**
   * isScheduled is stored as int 1 or 0, matching how handleReturnVisitNotify reads it with
   * getInt. The job id comes from encodeIdByFlag using both the flag and the visit id.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void scheduleReturnVisitJob(Context context, Calendar calendar,
      final long intervalMinutes, boolean isScheduled, long idPublisher, long idReturnVisit) {

    final PersistableBundle bundle = new PersistableBundle();
    bundle.putLong("idPublisher", idPublisher);
    bundle.putLong("idReturnVisit", idReturnVisit);
    bundle.putInt(BaseColumns._ID, 3);
    bundle.putInt("isScheduled", isScheduled ? 1 : 0);

    scheduleJobWithExtras(context, ReportHelper.encodeIdByFlag(isScheduled, idReturnVisit),
      calendar, intervalMinutes, JobSchedulerService.class, bundle);
  }

  /**
   * Turn-off handler for the newly-baptized notification. It cancels the encodeId400000
   * notification and disables notifications for the row in the "publishers" table.
   */
  private void handlePublisherTurnOff(Context context, Intent intent) {
    long id = intent.getExtras().getLong("idPublisher");
    NotificationManager notifyMgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notifyMgr.cancel(ReportHelper.encodeId400000(id));
    updateNotificationStatus(context, "publishers", id);
  }

  /**
   * Unknown actions fall through without effect. bundle may be null when the intent has no extras,
   * and it is passed as-is to the notify handlers.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    Bundle bundle = intent.getExtras();
    String action = intent.getAction();
    if (action.equals("com.service.newlybaptized.delay")) {
      delayNewlyBaptizedReminder(context, intent);
    } else if (action.equals("com.service.newlybaptized.turnoff")) {
      handlePublisherTurnOff(context, intent);
    } else if (action.equals("com.service.newlybaptized.notify")) {
      handleNewlyBaptizedNotify(context, bundle);
    } else if (action.equals("com.service.returnvisit.delay")) {
      delayReturnVisitReminder(context, intent);
    } else if (action.equals("com.service.returnvisit.turnoff")) {
      handleReturnVisitTurnOff(context, intent);
    } else if (action.equals("com.service.returnvisit.notify")) {
      handleReturnVisitNotify(context, bundle);
    } else if (action.equals("com.service.report.delay")) {
      delayReportReminder(context, intent);
    } else if (action.equals("com.service.report.notify")) {
      // Re-arming right after posting keeps the monthly cycle going, because each AlarmManager.set
      // or scheduled job is a single future trigger.
      showReportNotification(context);
      scheduleReportFromPreferences(context);
    } else if (action.equals("com.service.stop.congregationfile")) {
      // The two stop actions cancel the corresponding export in ReportExporter.
      ReportExporter.cancelS1Export(context);
    } else if (action.equals("com.service.stop.s21")) {
      ReportExporter.cancelS21Export(context);
    }
  }
}
