package tech.callania.astrasuwayda.superapp

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

// Safety report content: emergency dial, trip sharing, report category chips and a details field.
// Declared elsewhere and used here:
//   @Composable fun dialButtonLabel()
//   @Composable fun shareButtonLabel()
//   @Composable fun detailsLabel()
//   fun mobilityStatusAr(status: String): String?

private val ink = Color(0xFF10243E)

@Composable
private fun SafetyActionContent(
    context: Context,
    tripId: Long,
    tripStatus: String?,
    category: MutableState<String>,
    reportId: MutableState<String>,
    error: MutableState<String?>,
    details: MutableState<String>,
    sending: MutableState<Boolean>
) {
    // The height is capped at 390dp, and taller content scrolls.
    Column(Modifier.fillMaxWidth().heightIn(max = 390.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("في خطر مباشر؟ اتصل بالطوارئ المحلية. البلاغ داخل التطبيق لا يستدعي الشرطة أو الإسعاف ولا يضمن استجابة فورية.", color = Color(0xFF9C322A), fontSize = 13.sp)
        // ACTION_DIAL only opens the dialer and places no call. runCatching ignores the failure
        // when no app can handle it.
        OutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_DIAL)) } }, Modifier.fillMaxWidth()) { dialButtonLabel() }
        // Status text falls back when tripStatus is null or mobilityStatusAr returns null.
        OutlinedButton({ runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "AstraGo • رحلة #$tripId • ${tripStatus?.let { mobilityStatusAr(it) } ?: "حالة غير مؤكدة"}") }, "مشاركة تفاصيل الرحلة")) } }, Modifier.fillMaxWidth()) { shareButtonLabel() }
        Text("إرسال بلاغ إلى سجل CallaNia", color = ink, fontWeight = FontWeight.Bold)
        // Chips store the English key in category and show only the Arabic label. Every chip is
        // disabled while sending.
        listOf(listOf("ACCIDENT" to "حادث", "UNSAFE_DRIVING" to "قيادة غير آمنة"), listOf("MISCONDUCT" to "سلوك غير لائق", "OTHER" to "بلاغ آخر")).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) { row.forEach { (k, l) -> FilterChip(category.value == k, { category.value = k; reportId.value = UUID.randomUUID().toString(); error.value = null }, { Text(l, fontSize = 12.sp) }, Modifier.weight(1f), !sending.value) } }
        }
        // Any edit to category or details gets a fresh reportId and clears the old error, so an id
        // never covers changed content. Details are cut to 1000 characters, so longer pasted text
        // is truncated.
        OutlinedTextField(details.value, { details.value = it.take(1000); reportId.value = UUID.randomUUID().toString(); error.value = null }, Modifier.fillMaxWidth(), enabled = !sending.value, label = { detailsLabel() }, maxLines = 3, minLines = 2)
        error.value?.let { Text(it, color = ink, fontSize = 13.sp) }
    }
}
