// Stand-in for Google Play services' location API (play-services-location): the priority constant the app
// passes, with the real value.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
