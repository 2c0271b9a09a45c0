/*
 * Maps service keys to operator capabilities, detects QA accounts by a case-insensitive "[TEST
 * ONLY]" name marker, and renders account states as Arabic labels. humanState upper-cases its
 * input, while operationalActionAllowed compares exact "VERIFIED" strings and refuses any QA
 * account.
 */
package tech.callania.astrasuwayda.superapp

object OperatorRolePolicy {
    fun capabilityFor(serviceKey: String): String? = when (serviceKey) {
        "astrago" -> "TAXI"
        "astradelivery" -> "DELIVERY"
        else -> null
    }

    fun isQa(name: String): Boolean = name.contains("[TEST ONLY]", ignoreCase = true)

    fun humanState(state: String, qa: Boolean): String = when (state.uppercase()) {
        "VERIFIED" -> if (qa) "معتمد للاختبار فقط" else "معتمد إدارياً"
        "PENDING" -> "قيد المراجعة"
        "REJECTED" -> "مرفوض"
        "SUSPENDED" -> "موقوف"
        else -> "الحالة غير معروفة"
    }

    fun operationalActionAllowed(
        dispatchEnabled: Boolean,
        fleetState: String,
        pilotState: String,
        qa: Boolean
    ): Boolean = dispatchEnabled && fleetState == "VERIFIED" && pilotState == "VERIFIED" && !qa
}
