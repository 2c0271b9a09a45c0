package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.launch

internal val FareAccent = Color(0xFF9A5B00)

/** A server without the fare endpoints (the legacy flow, where the fare is not negotiated in the app). */
internal fun r111FareUnsupported(error: R79Result.Error): Boolean =
    error.code == "ENDPOINT_UNAVAILABLE" || error.httpStatus == 405 || error.httpStatus == 501

/** The Arabic text for a failed fare call. */
internal fun r111Error(error: R79Result.Error): String = when {
    error.httpStatus == -1 -> "تعذر الاتصال بالخادم؛ لم يتأكد الرد. أعد التحقق."
    error.httpStatus == -2 -> "لم يتأكد رد الخادم على الأجرة (${error.code}). أعد التحقق من الطلب."
    error.httpStatus == 401 -> "انتهت جلسة الدخول. سجّل الدخول مجدداً."
    error.httpStatus == 403 -> "لا يملك هذا الحساب صلاحية الأجرة لهذا الطلب."
    error.httpStatus == 409 -> "تغيّرت حالة العرض أو انتهت صلاحيته."
    error.code == "INVALID_SYP_AMOUNT" -> "المبلغ غير صالح: أدخل مبلغاً موجباً بالليرة السورية بخانتين عشريتين على الأكثر."
    error.httpStatus == 422 -> "رفض الخادم بيانات الأجرة (${error.code})."
    error.httpStatus >= 500 -> "خدمة الأجرة غير متاحة حالياً. أعد المحاولة لاحقاً."
    else -> "تعذر إتمام العملية (${error.code})."
}

private fun fareStatusAr(status: String) = when (status) {
    "ACCEPTED" -> "تمت الموافقة"
    "REJECTED" -> "مرفوض"
    "EXPIRED" -> "انتهت صلاحيته"
    "SUPERSEDED" -> "استُبدل بعرض أحدث"
    else -> status
}

/**
 * The fares drivers proposed for the rider's request, read every 6 s while shown; an open one can be
 * approved or rejected. Hidden on a server without fares (LEGACY).
 */
@Composable
fun R111RiderFarePanel(operations: R79MobilityOperations, jobId: Long, status: String?) {
    val scope = rememberCoroutineScope()
    val mode = remember(jobId) { mutableStateOf("LOADING") }
    val fares = remember(jobId) { mutableStateOf<R111RiderFares?>(null) }
    val message = remember(jobId) { mutableStateOf<String?>(null) }
    val revision = remember(jobId) { mutableStateOf(0) }
    val busyQuote = remember(jobId) { mutableStateOf<Long?>(null) }
    LaunchedEffect(jobId, status, revision.value) { pollRiderFares(operations, jobId, mode, fares, message) }
    if (mode.value == "LEGACY") return
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(17.dp), Color(0xFFFFF8EC)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text("الأجرة", color = JourneyInk, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            val quotes = fares.value?.quotes.orEmpty()
            when {
                mode.value == "LOADING" -> Text("جارٍ جلب عروض الأجرة…", color = JourneyMuted, fontSize = 12.sp)
                mode.value == "ERROR" -> TextButton({ revision.value++ }, content = ComposableSingletonsR111FareScreens.lambda_1540772140)
                quotes.isEmpty() -> Text("لم يقترح السائق أجرة بعد.", color = JourneyMuted, fontSize = 12.sp)
            }
            if (mode.value == "ACTIVE") quotes.forEach { quote ->
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                    Text("${quote.amountSyp} ل.س", Modifier.weight(1f), color = FareAccent, fontWeight = FontWeight.Bold)
                    if (quote.status == "PROPOSED") {
                        fun decide(approve: Boolean) {
                            busyQuote.value = quote.quoteId
                            scope.launch {
                                r111RiderDecisionAndUpdate(operations, jobId, quote, approve, UUID.randomUUID(), message, revision, busyQuote)
                            }
                        }
                        Button({ decide(true) }, enabled = busyQuote.value == null, colors = ButtonDefaults.buttonColors(JourneyGreen),
                            content = ComposableSingletonsR111FareScreens.lambda_1413897993)
                        OutlinedButton({ decide(false) }, enabled = busyQuote.value == null, content = ComposableSingletonsR111FareScreens.lambda_1264418937)
                    } else Text(fareStatusAr(quote.status), color = JourneyMuted, fontSize = 12.sp)
                }
            }
            message.value?.let { Text(it, color = JourneyInk, fontSize = 12.sp) }
        }
    }
}
