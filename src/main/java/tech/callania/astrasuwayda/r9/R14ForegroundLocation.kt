/*
 * Gets a single location fix while the app is in the foreground, trying one provider at a time
 * under a timeout. oneFix picks the providers from the granted permission and calls requestOnce
 * for each enabled one. requestOnce turns the platform callback into a suspending call and keeps
 * only recent fixes that report an accuracy. A timeout and a rejected fix both come back as null,
 * and either one moves oneFix on to the next provider.
 */
package tech.callania.astrasuwayda.r9

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** One-shot foreground location fix. */
object R14ForegroundLocation {
    data class Fix(
        val coordinate: R14NearbyRanking.Coordinate,
        val accuracyMeters: Float,
    )

    suspend fun oneFix(context: Context): Fix? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        /**
         * With fine permission GPS is tried first and network second. Without it, only the network
         * provider is used.
         */
        val providers = if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER)

        for (provider in providers) {
            if (!manager.isProviderEnabled(provider)) continue
            val timeout = if (provider == LocationManager.GPS_PROVIDER) 7_000L else 6_000L
            // On expiry, withTimeoutOrNull cancels requestOnce, which runs its cancellation
            // handler and stops the pending request. The first non-null fix is returned at once.
            withTimeoutOrNull(timeout) { requestOnce(context, manager, provider) }?.let { return it }
        }
        return null
    }

    @Suppress("DEPRECATION")
    private suspend fun requestOnce(
        context: Context,
        manager: LocationManager,
        provider: String,
    ): Fix? = suspendCancellableCoroutine { continuation ->
        // Accepts only fresh (at most 120 s old) fixes with a known accuracy.
        fun deliver(location: Location?) {
            // Guards against resuming twice, for example when a callback arrives after the timeout
            // has already cancelled the coroutine.
            if (!continuation.isActive) return
            // A fix taken 30 s ago gives an age of 30 and passes. One taken 150 s ago gives 150,
            // and the result is null. A null location yields a very large age but is rejected
            // anyway.
            val ageSeconds = (SystemClock.elapsedRealtimeNanos() -
                (location?.elapsedRealtimeNanos ?: 0L)) / 1_000_000_000L
            val coordinate = location?.let {
                R14NearbyRanking.coordinate(it.latitude, it.longitude)
            }
            continuation.resume(
                location?.takeIf {
                    coordinate != null && ageSeconds in 0..120 &&
                        it.hasAccuracy() && it.accuracy <= 10_000f
                }?.let { Fix(coordinate!!, it.accuracy) }
            )
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val signal = CancellationSignal()
                continuation.invokeOnCancellation { signal.cancel() }
                manager.getCurrentLocation(
                    provider,
                    signal,
                    context.mainExecutor,
                    Consumer<Location?> { location -> deliver(location) },
                )
            } else {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) = deliver(location)
                    // Resuming with null when the provider is switched off lets oneFix move on
                    // without waiting out the timeout.
                    override fun onProviderDisabled(provider: String) = deliver(null)
                    override fun onProviderEnabled(provider: String) = Unit

                    @Deprecated("Legacy Android listener")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                }
                continuation.invokeOnCancellation { manager.removeUpdates(listener) }
                manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }
        } catch (_: SecurityException) {
            continuation.resume(null)
        } catch (_: IllegalArgumentException) {
            continuation.resume(null)
        }
    }
}
