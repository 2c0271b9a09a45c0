/*
 * Sends a safety report for the job using the current category, details and key values, then
 * writes a receipt message from the result; the reporting flag is cleared whatever happens.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState

internal suspend fun r100SafetyActionReport(
    operations: R79MobilityOperations,
    jobId: Long,
    category: MutableState<String>,
    details: MutableState<String>,
    key: MutableState<String>,
    receipt: MutableState<String?>,
    reporting: MutableState<Boolean>
) {
    try {
        when (
            val result = operations.sendSafetyReport(
                jobId,
                category.value,
                details.value,
                key.value
            )
        ) {
            is R79Result.Ok -> {
                // A missing report_id still counts as a success, but the receipt then says the
                // report number was not confirmed rather than showing one.
                val reportId = result.value.field("report_id")
                receipt.value = if (reportId == null) {
                    "لم يتأكد رقم البلاغ."
                } else {
                    "تم تسجيل البلاغ #$reportId. لم يتم تأكيد استجابة طارئة."
                }
            }
            is R79Result.Error -> receipt.value = when (result.httpStatus) {
                // 401 and 403 share one message; any status other than 401, 403 or 404 gets the
                // retry message.
                401, 403 -> "الخادم لم يسمح بتسجيل البلاغ بهذا الحساب. استخدم الاتصال الهاتفي في الطوارئ."
                404 -> "خدمة تسجيل البلاغ غير متاحة لهذه الرحلة. استخدم الاتصال الهاتفي في الطوارئ."
                else -> "لم يتأكد التسجيل. يمكنك إعادة المحاولة بنفس البلاغ. استخدم الاتصال الهاتفي في الطوارئ."
            }
        }
    } finally {
        // This runs even when the send throws; the exception then propagates and the receipt is
        // left unchanged.
        reporting.value = false
    }
}
