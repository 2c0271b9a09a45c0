/*
 * Keeps session tokens and the signed-in user's name and email in a private preferences file. The
 * getters read the file on every access and treat blank values as absent. The repository writes
 * tokens after login and refresh, and clears them on logout or on a failed restore.
 */
package tech.callania.astrasuwayda.r9

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import tech.callania.astrasuwayda.superapp.OperatorPresenceService

class R9SessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences("astra_r9_session", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString("access_token", null)?.takeIf { it.isNotBlank() }
    val refreshToken: String? get() = prefs.getString("refresh_token", null)?.takeIf { it.isNotBlank() }
    val userName: String? get() = prefs.getString("user_name", null)?.takeIf { it.isNotBlank() }
    val userEmail: String? get() = prefs.getString("user_email", null)?.takeIf { it.isNotBlank() }

    fun saveTokens(access: String, refresh: String?) {
        prefs.edit {
            putString("access_token", access)
            // A null or blank refresh token leaves the stored one untouched.
            if (!refresh.isNullOrBlank()) putString("refresh_token", refresh)
        }
    }

    fun saveIdentity(name: String?, email: String?) {
        prefs.edit {
            putString("user_name", name)
            putString("user_email", email)
        }
    }

    fun clear() {
        // The presence service is stopped before every key, including the saved identity, is
        // removed.
        OperatorPresenceService.stopForSessionChange(appContext)
        prefs.edit { clear() }
    }
}
