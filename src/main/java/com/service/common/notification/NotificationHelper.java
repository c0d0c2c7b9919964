/*
 * Builds notifications through a single API on both sides of Android O. Each builder wrapper holds
 * either a NotificationCompat builder (below O) or a framework Notification builder tied to a
 * channel id (O and up), chosen once in the constructor by isLegacyApi(). Every setter forwards
 * the same call to whichever builder is non-null and returns the wrapper for chaining, and build()
 * produces the Notification from that builder. Action wrappers use the same split, so addAction
 * can pass the matching action type to the matching builder. The static channel helpers create and
 * register channels on O and up and return null below it.
 */
package com.service.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class NotificationHelper {
    /**
     * The lint suppression covers framework calls that are reached only after the runtime
     * isLegacyApi() check.
     */
    @SuppressLint("NewApi")
    public static class NotificationBuilderWrapper {
        /**
         * After construction exactly one of these two fields is non-null, and every method
         * branches on which one it is.
         */
        private NotificationCompat.Builder compatBuilder = null;
        private Notification.Builder builder = null;

        public NotificationBuilderWrapper(Context context, NotificationChannel channel) {
            // Below O the channel is never read, so a null from createLowChannel is accepted; on O
            // and up the channel must be non-null for getId().
            if (isLegacyApi()) {
                compatBuilder = new NotificationCompat.Builder(context);
            } else {
                builder = new Notification.Builder(context, channel.getId());
            }
        }
        public NotificationBuilderWrapper(Context context, String channelId, int channelNameResId) {
            // Each call creates a low-importance channel and registers it before delegating to the
            // channel constructor.
            this(context, NotificationHelper.createLowChannel(context, channelId, channelNameResId));
        }

        /**
         * Both wrapper classes use this one test, so an action and the builder it is added to are
         * created for the same branch.
         */
        public static boolean isLegacyApi() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        }

        public NotificationBuilderWrapper addAction(int icon, CharSequence title, PendingIntent intent) {
            // Wrapping the raw parts in an action wrapper keeps the version split for actions in
            // one place.
            addAction(new NotificationActionWrapper(icon, title, intent));
            return this;
        }
        @SuppressLint("NewApi")
        public NotificationBuilderWrapper addAction(NotificationActionWrapper action) {
            if (builder != null) {
                // The framework action exists only when the action wrapper was also created on O
                // or later; that is the same condition that created this builder.
                builder.addAction(action.frameworkAction);
            } else {
                compatBuilder.addAction(action.compatAction);
            }
            return this;
        }
        public NotificationBuilderWrapper setInboxLines(List<String> inboxLines) {
            // A null list leaves any style already set untouched, while an empty list installs an
            // inbox style with no lines.
            if (inboxLines != null) {
                if (builder != null) {
                    // Framework and compat styles are separate class trees, so each builder gets
                    // its own style type filled with the same lines.
                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                    for (String inboxLine : inboxLines) {
                        inboxStyle.addLine(inboxLine);
                    }
                    builder.setStyle(inboxStyle);
                } else {
                    NotificationCompat.InboxStyle modelInboxStyle = new NotificationCompat.InboxStyle();
                    for (String inboxLine : inboxLines) {
                        modelInboxStyle.addLine(inboxLine);
                    }
                    compatBuilder.setStyle(modelInboxStyle);
                }
            }
            return this;
        }
        /**
         * Any setter that was not called falls back to that builder's own default.
         */
        public Notification build() {
            if (builder != null) {
                return builder.build();
            } else {
                return compatBuilder.build();
            }
        }
        public NotificationBuilderWrapper setAutoCancel(boolean b) {
            if (builder != null) {
                builder.setAutoCancel(b);
            } else {
                compatBuilder.setAutoCancel(b);
            }
            return this;
        }
        public NotificationBuilderWrapper setCategory(String c) {
            if (builder != null) {
                builder.setCategory(c);
            } else {
                compatBuilder.setCategory(c);
            }
            return this;
        }
        @SuppressLint("NewApi")
        public NotificationBuilderWrapper setColor(int color) {
            if (builder != null) {
                builder.setColor(color);
            } else {
                compatBuilder.setColor(color);
            }
            return this;
        }
        public NotificationBuilderWrapper setContentIntent(PendingIntent intent) {
            if (builder != null) {
                builder.setContentIntent(intent);
            } else {
                compatBuilder.setContentIntent(intent);
            }
            return this;
        }
        public NotificationBuilderWrapper setSubText(String text) {
            if (builder != null) {
                builder.setSubText(text);
            } else {
                compatBuilder.setSubText(text);
            }
            return this;
        }
        @SuppressLint("NewApi")
        public NotificationBuilderWrapper setContentText(String text) {
            if (builder != null) {
                builder.setContentText(text);
            } else {
                compatBuilder.setContentText(text);
            }
            return this;
        }
        @SuppressLint("NewApi")
        public NotificationBuilderWrapper setContentTitle(CharSequence title) {
            if (builder != null) {
                builder.setContentTitle(title);
            } else {
                compatBuilder.setContentTitle(title);
            }
            return this;
        }
        public NotificationBuilderWrapper setGroup(String group) {
            if (builder != null) {
                builder.setGroup(group);
            } else {
                compatBuilder.setGroup(group);
            }
            return this;
        }
        public NotificationBuilderWrapper setLargeIcon(Bitmap icon) {
            if (builder != null) {
                builder.setLargeIcon(icon);
            } else {
                compatBuilder.setLargeIcon(icon);
            }

            return this;
        }
        public NotificationBuilderWrapper setOngoing(boolean ongoing) {
            if (builder != null) {
                builder.setOngoing(ongoing);
            } else {
                compatBuilder.setOngoing(ongoing);
            }
            return this;
        }
        /**
         * On O and up the channel importance governs how the notification interrupts, so this
         * value mostly matters on the compat path.
         */
        public NotificationBuilderWrapper setPriority(int priority) {
            if (builder != null) {
                builder.setPriority(priority);
            } else {
                compatBuilder.setPriority(priority);
            }
            return this;
        }
        /**
         * The arguments pass through unchanged; for example (100, 40, false) shows a bar 40% full
         * on either path.
         */
        public NotificationBuilderWrapper setProgress(int progressMax, int progress, boolean indeterminate) {
            if (builder != null) {
                builder.setProgress(progressMax, progress, indeterminate);
            } else {
                compatBuilder.setProgress(progressMax, progress, indeterminate);
            }
            return this;
        }
        public NotificationBuilderWrapper setShowWhen(boolean show) {
            if (builder != null) {
                builder.setShowWhen(show);
            } else {
                compatBuilder.setShowWhen(show);
            }
            return this;
        }
        @SuppressLint("NewApi")
        public NotificationBuilderWrapper setSmallIcon(int icon) {
            if (builder != null) {
                builder.setSmallIcon(icon);
            } else {
                compatBuilder.setSmallIcon(icon);
            }
            return this;
        }
        @SuppressLint("NewApi")
        public NotificationBuilderWrapper setTicker(CharSequence tickerText) {
            if (builder != null) {
                builder.setTicker(tickerText);
            } else {
                compatBuilder.setTicker(tickerText);
            }
            return this;
        }
        public NotificationBuilderWrapper setUsesChronometer(boolean b) {
            if (builder != null) {
                builder.setUsesChronometer(b);
            } else {
                compatBuilder.setUsesChronometer(b);
            }
            return this;
        }
        public NotificationBuilderWrapper setWhen(long when) {
            if (builder != null) {
                builder.setWhen(when);
            } else {
                compatBuilder.setWhen(when);
            }
            return this;
        }
    }

    @SuppressLint("NewApi")
    public static class NotificationActionWrapper {
        /**
         * Like the builder wrapper, the constructor sets exactly one of these two fields.
         */
        private NotificationCompat.Action compatAction;
        private Notification.Action frameworkAction;

        public NotificationActionWrapper(int icon, CharSequence title, PendingIntent intent) {
            if (NotificationBuilderWrapper.isLegacyApi()) {
                compatAction = new NotificationCompat.Action(icon, title, intent);
            } else {
                frameworkAction = new Notification.Action(icon, title, intent);
            }
        }

        /**
         * Writes the public icon field of whichever action exists; the null checks only pick which
         * one it is.
         */
        public void setIcon(int i) {
            if (compatAction != null) {
                compatAction.icon = i;
            } else if (frameworkAction != null) {
                frameworkAction.icon = i;
            }
        }
        public void setTitle(CharSequence text) {
            if (compatAction != null) {
                compatAction.title = text;
            } else if (frameworkAction != null) {
                frameworkAction.title = text;
            }
        }
    }

    /**
     * Below O this returns null without touching the system. On O and up it builds a
     * low-importance channel that is visible on the lock screen, with its name resolved from the
     * string resource, and registers it.
     */
    public static NotificationChannel createLowChannel(Context c, String channelId, int channelNameResId) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, c.getString(channelNameResId), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // If the service lookup yields null, the channel is still returned but has not been
            // registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channel;
    }

    /**
     * Follows the same path as createLowChannel but uses high importance and turns on lights and
     * vibration.
     */
    public static NotificationChannel createHighChannel(Context c, String channelId, int channelNameResId) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, c.getString(channelNameResId), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channel;
    }
}
