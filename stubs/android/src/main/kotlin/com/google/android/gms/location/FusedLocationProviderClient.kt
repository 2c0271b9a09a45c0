// Stand-in for Google Play services' fused location client (play-services-location), which on a phone is
// served by the separate Play services program. It answers from Android's LocationManager: the GPS provider
// for high accuracy while it is on, else the network provider. Task and CancellationToken are the real
// play-services-tasks classes.
package com.google.android.gms.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest last known fix of the enabled providers, or null; fails without a location permission. */
    val lastLocation: Task<Location>
        get() = try {
            Tasks.forResult(providers(Priority.PRIORITY_HIGH_ACCURACY).mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /** One new fix from the first enabled provider for the priority, or null when none is enabled; a cancelled token cancels the task. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> {
        val result = cancellationToken?.let { TaskCompletionSource<Location>(it) } ?: TaskCompletionSource<Location>()
        val provider = providers(priority).firstOrNull() ?: return result.apply { trySetResult(null) }.task
        val signal = CancellationSignal()
        cancellationToken?.onCanceledRequested { signal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) {
                result.trySetResult(it)
            }
        } catch (e: SecurityException) {
            result.trySetException(e)
        }
        return result.task
    }

    /** The enabled providers in the priority's order; GPS only with the fine-location permission, as coarse callers get network fixes. */
    private fun providers(priority: Int): List<String> =
        (if (priority == Priority.PRIORITY_HIGH_ACCURACY) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)).filter {
            manager.isProviderEnabled(it) && (it != LocationManager.GPS_PROVIDER ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        }
}
