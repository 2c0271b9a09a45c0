/*
 * Immutable email state that starts idle at ENTRY, with an empty email and no error or notice.
 */
package tech.callania.astrasuwayda.r9

data class R90JEmailState(
    val busy: Boolean = false,
    val stage: R90JEmailStage = R90JEmailStage.ENTRY,
    val email: String = "",
    val error: String? = null,
    val notice: String? = null,
)
