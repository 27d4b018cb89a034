/*
 * Posts a one-off reminder notification a day after scheduleReminder sets an alarm, unless the
 * user has finished first launch by then. scheduleReminder and clearReminder build the same
 * broadcast PendingIntent, so clearing cancels the alarm that was set, and a new schedule replaces
 * the old one. onReceive posts under a fixed id, which dismissNotification later cancels.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.service.FlipboardManager

/** Reminds a user who left the first-launch cover to come back, a day later, by a notification. */
class FirstLaunchReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The check runs when the alarm fires, so a user who finished first launch within the day
        // gets nothing.
        if (!FlipboardManager.instance.shouldShowReminder()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android 8 (API 26), and a notification posted
        // there without one is not shown. Creating the same channel id again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.flipboard_app_title), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // NEW_TASK is needed because a receiver's context has no activity task to start into.
        val open = Intent(context, FirstLaunchCoverActivity::class.java)
            .putExtra("extra_from_reminder_notification", true)
            .putExtra("flipboard_nav_from", "reminder_notification")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.flipboard_app_title))
            .setContentText(context.getString(R.string.first_launch_reminder_text))
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val NOTIFICATION_ID = 1338
        const val CHANNEL_ID = "first_launch_reminder"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        const val DELAY_MILLIS = 24 * 60 * 60 * 1000L

        /**
         * Request code 0 and an equal intent give the same PendingIntent on every call.
         */
        private fun alarmIntent(context: Context) = PendingIntent.getBroadcast(context, 0,
            Intent(context, FirstLaunchReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        @JvmStatic
        fun scheduleReminder(context: Context) {
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC does not wake the device; an alarm that comes due while it sleeps fires at the
            // next wake-up.
            alarms.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MILLIS, alarmIntent(context))
        }

        @JvmStatic
        fun clearReminder(context: Context) {
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarms.cancel(alarmIntent(context))
        }

        @JvmStatic
        fun dismissNotification() {
            (FlipboardApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }
    }
}
