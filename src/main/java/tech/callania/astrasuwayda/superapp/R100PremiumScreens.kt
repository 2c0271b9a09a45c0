package tech.callania.astrasuwayda.superapp

import android.os.Build
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonObject
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ink = Color(0xFF10243E)
private val soft = Color(0xFFF0F5FA)
private val blue = Color(0xFF155DB0)

// Reads a primitive field as a string; missing, non-primitive or blank values give null.
internal fun JsonObject.field(name: String): String? =
  get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

/**
 * Null or unrecognised statuses fall through to the generic label.
 */
private fun historyLabel(status: String?) = when (status) {
  "PENDING" -> "قيد الانتظار"
  "ASSIGNED" -> "مسندة"
  "COMPLETED" -> "مكتملة"
  "CANCELLED" -> "ملغاة"
  "REJECTED" -> "اعتذر السائق"
  "RETRACTED" -> "عرض مسحوب"
  "MISSED" -> "فات موعد العرض"
  else -> "غير محدد"
}

private fun r108HistoryDate(raw: String): String =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) runCatching {
    // java.time needs API 26, so on older devices or when parsing fails the raw timestamp is shown
    // with its 'T' replaced by a space.
    OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.of("Asia/Damascus"))
      .format(DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm", Locale.US)) + " · توقيت سوريا"
  }.getOrElse { raw.replace('T', ' ') } else raw.replace('T', ' ')

/**
 * Both branches truncate, so 59.9 gives 59 seconds and 125 gives 2 minutes.
 */
private fun r108Duration(seconds: Double): String = if (seconds < 60.0) "${seconds.toInt()} ثانية" else "${(seconds / 60.0).toInt()} دقيقة"
