// Build-only placeholder, not app code. superapp/OperatorPresenceService.kt cannot join the build before
// AstraSuwaydaApp does (it reads app.container), and AppContainer builds every area; r9/R9SessionStore calls
// its stopForSessionChange. This placeholder lets the r9 data layer and the areas using R9SessionStore compile
// meanwhile. Delete this file (and the app/pending source root in app/pom.xml) when the real service joins
// the build: the two then clash as a redeclaration.
package tech.callania.astrasuwayda.superapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class OperatorPresenceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stopForSessionChange(context: Context) = Unit
    }
}
