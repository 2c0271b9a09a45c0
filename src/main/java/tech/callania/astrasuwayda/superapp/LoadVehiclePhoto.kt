/*
 * Downloads a vehicle or driver photo and decodes it into a Bitmap, returning null on any failure.
 * The URL is resolved against a fixed base and must stay on its HTTPS host and default port. A
 * bearer token is added only for matching photo paths.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import tech.callania.astrasuwayda.AstraSuwaydaApp
import java.net.HttpURLConnection
import java.net.URL

/**
 * Any exception, including a failed require, becomes null through getOrNull.
 */
internal suspend fun loadVehicleBitmap(rawUrl: String, context: Context): Bitmap? = runCatching {
    val base = URL("https://app.example/")
    val url = URL(base, rawUrl)
    require(url.protocol == "https" && url.host.equals(base.host, ignoreCase = true))
    // A port of -1 means none was given.
    require(url.port == -1 || url.port == 443)
    (url.openConnection() as HttpURLConnection).run {
        // Redirects are not followed, so the request stays on the checked host.
        instanceFollowRedirects = false
        // For example, /api/v1/mobility/r100/vehicles/42/photo matches, but an id with a leading
        // zero does not, so no token is sent.
        if (url.path.matches(Regex("^/api/v1/mobility/r100/(?:vehicles|drivers)/[1-9][0-9]*/photo$"))) {
            (context.applicationContext as AstraSuwaydaApp).container.sessionStore.accessToken?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
        }
        connectTimeout = 4_000; readTimeout = 5_000
        try {
            if (responseCode != HttpURLConnection.HTTP_OK || !contentType.orEmpty().startsWith("image/")) {
                null
            } else {
                val bytes = inputStream.use { it.readAstraBounded(300_000) } ?: return@run null
                // This first pass reads only the dimensions and allocates no pixels.
                val checked = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, checked)
                // A width or height of 0 means the bounds decode failed, and 3000x2000 is too
                // large.
                if (checked.outWidth !in 1..2_500 || checked.outHeight !in 1..2_500) return@run null
                // A sample size of 2 halves each side, so 2000x1000 decodes to 1000x500.
                BitmapFactory.Options().apply { inSampleSize = 2 }
                    .let { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
            }
        } finally { disconnect() }
    }
}.getOrNull()
