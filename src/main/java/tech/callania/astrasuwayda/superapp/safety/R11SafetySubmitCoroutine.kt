/*
 * Sends the SOS report through the client and writes the outcome into Compose state holders the
 * caller owns. Success stores the incident id and a receipt message; failure stores a warning and
 * marks the report unconfirmed.
 */
package tech.callania.astrasuwayda.superapp.safety

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Submits the SOS report and records whether the server confirmed receipt.
// Sending and confirmation flags are always reset at the end.
suspend fun R11SafetySubmitCoroutine(
    client: R11SafetyClient,
    accountId: String,
    category: MutableState<String>,
    description: MutableState<String>,
    shareLocation: MutableState<Boolean>,
    capability: MutableState<R11Capability>,
    incidentId: MutableState<String>,
    receipt: MutableState<String>,
    unconfirmed: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    warning: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        try {
            // The form fields are read at call time. Values changed while the request is in flight
            // are not sent.
            val submitted = client.submit(accountId, category.value, description.value, shareLocation.value, capability.value)
            incidentId.value = submitted.incidentId
            receipt.value = "أكد الخادم استلام الطلب: ${submitted.incidentId}. لا يعني ذلك تأكيد الاستجابة."
            // Clears any unconfirmed flag left by an earlier failed attempt.
            unconfirmed.value = false
            confirm.value = false
        } catch (cause: CancellationException) {
            // Rethrown so the broad Exception catch below cannot swallow coroutine cancellation.
            // The finally block still runs.
            throw cause
        } catch (failure: R11SafetyException) {
            // Reason codes not listed fall to the generic retry message.
            warning.value = when (failure.reason) {
                "SIGN_IN_REQUIRED", "SESSION_EXPIRED", "NOT_AUTHORIZED" ->
                    "يرجى تسجيل الدخول من جديد. قد تكون محاولة سابقة وصلت؛ لا تفترض فشل الاستلام."
                "PENDING_BELONGS_TO_ANOTHER_ACCOUNT" ->
                    "يوجد بلاغ غير مؤكد يخص حساباً آخر على هذا الهاتف."
                "SOS_NOT_ENABLED" ->
                    "خدمة SOS غير متاحة حالياً. استخدم الاتصال الهاتفي المباشر."
                else ->
                    "لم يؤكد الخادم وصول SOS. حاول مجدداً بنفس الطلب واتصل بالطوارئ مباشرة إذا كان الخطر فورياً."
            }
            // On any failure, incidentId and receipt keep their previous values.
            unconfirmed.value = true
        } catch (error: Exception) {
            warning.value = "لم يصل تأكيد من الخادم. استخدم الاتصال الهاتفي وأعد المحاولة بنفس الطلب."
            unconfirmed.value = true
        }
    } finally {
        sending.value = false
        confirm.value = false
    }
}
