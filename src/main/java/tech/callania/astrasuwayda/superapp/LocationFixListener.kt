/*
 * Feeds Android location fixes into a coroutine channel and ignores the provider and status
 * callbacks.
 */
package tech.callania.astrasuwayda.superapp

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import kotlinx.coroutines.channels.Channel

class LocationFixListener(private val fixes: Channel<Location>) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // trySend never suspends, so a fix is dropped if the channel is full or closed.
        fixes.trySend(location)
    }

    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
}
