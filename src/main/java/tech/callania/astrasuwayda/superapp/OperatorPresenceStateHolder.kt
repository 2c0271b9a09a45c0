/*
 * Process-wide MutableStateFlow of OperatorPresenceState. reset returns every field to its default
 * and keeps only the given notice.
 */
package tech.callania.astrasuwayda.superapp

import kotlinx.coroutines.flow.MutableStateFlow

object OperatorPresenceStateHolder {
    val status = MutableStateFlow(OperatorPresenceState())

    fun reset(message: String = "تم إيقاف تتبع الموقع.") {
        status.value = OperatorPresenceState(notice = message)
    }
}
