// Stand-in for Google Play services' location API (play-services-location), which on a phone is served by
// the separate Play services program: only what the app calls, answered from Android's LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
