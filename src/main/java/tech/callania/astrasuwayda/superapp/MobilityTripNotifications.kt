/*
 * Posts high-priority alerts for trip events: new offers, and job state changes seen from the
 * customer or the driver side. Each public method checks its input and builds a key from the
 * service key, the id and, for state changes, the state. It then hands off to post. post checks
 * that alerts can be shown and creates the channel. It skips keys already stored in shared
 * preferences, shows the alert, and then records the key. Tapping an alert opens the app's launch
 * activity.
 */
package tech.callania.astrasuwayda.superapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object MobilityTripNotifications {
    private const val CHANNEL = "astra_mobility_trip_updates_v1"
    /**
     * Both the customer and the driver paths accept only these states. Any other state is dropped
     * without a notification.
     */
    private val customerStates = setOf(
        "ACCEPTED", "DRIVER_EN_ROUTE", "DRIVER_ARRIVED", "PASSENGER_ONBOARD", "COURIER_EN_ROUTE_TO_PICKUP", "AT_PICKUP", "PICKED_UP", "IN_TRANSIT", "AT_DROPOFF", "COMPLETED", "DELIVERED", "CANCELLED", "EXPIRED", "FAILED", "FAILED_DELIVERY"
    )

    fun enabled(context: Context): Boolean {
        // From API 33 on, alerts need the runtime POST_NOTIFICATIONS grant. Without it nothing is
        // posted.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A channel that doesn't exist yet gives null here and passes. Only a channel the user
            // has set to none blocks alerts.
            if (manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    fun newOffer(context: Context, service: AstraService, offerId: Long) {
        // Ids of zero or below are ignored.
        if (offerId <= 0) return
        post(
            context,
            "offer-${service.key}-$offerId",
            service,
            if (service == AstraService.GO) "طلب رحلة جديد" else "طلب توصيل جديد",
            "افتح لوحة التشغيل لمراجعة العرض قبل انتهاء صلاحيته."
        )
    }

    fun customerState(context: Context, service: AstraService, jobId: String, state: String) {
        // The job id must pass safeJobId because it becomes part of the key.
        if (state !in customerStates || !LiveJobTrackingClient.safeJobId(jobId)) return
        post(
            context,
            "customer-${service.key}-$jobId-$state",
            service,
            mobilityStatusAr(state),
            "افتح التطبيق لمتابعة حالة طلبك."
        )
    }

    fun driverState(context: Context, service: AstraService, jobId: Long, state: String) {
        if (jobId <= 0 || state !in customerStates) return
        post(
            context,
            "driver-${service.key}-$jobId-$state",
            service,
            mobilityStatusAr(state),
            "افتح لوحة التشغيل لمتابعة المهمة."
        )
    }

    /**
     * Synchronized so that the read of the seen keys, the check and the write run as one step. Two
     * calls with the same key therefore can't both notify.
     */
    @Synchronized
    private fun post(context: Context, key: String, service: AstraService, title: String, body: String) {
        if (!enabled(context)) return
        val app = context.applicationContext
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists keeps the importance the user chose, which is
            // why importance is checked again below.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "تنبيهات رحلات CallaNia", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "عروض الرحلات وتحديثات الطلبات المؤكدة من الخادم"
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
            )
            if (manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return
        }
        // Keys of alerts already shown, so each event notifies only once
        val prefs = app.getSharedPreferences("astra_trip_alert_events", Context.MODE_PRIVATE)
        // When nothing is stored, splitting the empty string yields one blank entry, and the
        // filter removes it.
        val seen = prefs.getString("keys", "").orEmpty().split('|').filter { it.isNotBlank() }
        if (key in seen) return
        // Without a launch intent no alert is shown.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
        // Every alert uses request code 0, so they all share one PendingIntent.
        val intent = PendingIntent.getActivity(app, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("${if (service == AstraService.GO) "AstraGo" else "AstraDelivery"} — $title")
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .build()
        try {
            manager.notify(key.hashCode(), notification)
            // The key is recorded only after notify succeeds. Only the newest 256 are kept: with
            // 256 stored, adding one drops the oldest, and an event with that dropped key can
            // notify again.
            prefs.edit().putString("keys", (seen + key).takeLast(256).joinToString("|")).apply()
        } catch (_: SecurityException) {
        }
    }
}
