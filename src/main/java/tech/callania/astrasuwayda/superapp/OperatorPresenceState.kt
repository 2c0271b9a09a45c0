/*
 * Immutable snapshot of a location-sharing session, whose defaults describe an idle operator with
 * no point, no acknowledgement and a start prompt.
 */
package tech.callania.astrasuwayda.superapp

data class OperatorPresenceState(
    val operatorId: Long? = null,
    val capability: String? = null,
    val running: Boolean = false,
    val starting: Boolean = false,
    val confirmedOnline: Boolean = false,
    val lastPoint: GeoPoint? = null,
    val lastAckElapsedMs: Long = 0L,
    val notice: String = "اضغط ابدأ لبدء مشاركة الموقع أثناء العمل."
)
