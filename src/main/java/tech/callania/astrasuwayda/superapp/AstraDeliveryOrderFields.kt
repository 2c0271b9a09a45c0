/*
 * Renders a stateless delivery-order form in Compose. Every field value comes in as a parameter,
 * and every edit goes back out through a matching callback, so the caller owns all state and must
 * recompose with the new values for typing to show. The selected order kind decides which sections
 * appear: a shop pickup shows merchant fields, an order reference and ready-time chips, while a
 * personal parcel shows sender fields instead. The description, recipient and notes fields appear
 * for both kinds, and each text callback receives input already cut to a fixed maximum length.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The function never changes the kind or any value itself. Tapping a chip only calls onKind,
 * onReadyDelay or onCustomReadyTime, and the caller decides what the new state becomes.
 */
@Composable
fun AstraDeliveryOrderFields(
    kind: DeliveryOrderKind,
    onKind: (DeliveryOrderKind) -> Unit,
    merchantName: String,
    onMerchantName: (String) -> Unit,
    merchantPhone: String,
    onMerchantPhone: (String) -> Unit,
    senderName: String,
    onSenderName: (String) -> Unit,
    senderPhone: String,
    onSenderPhone: (String) -> Unit,
    recipientName: String,
    onRecipientName: (String) -> Unit,
    recipientPhone: String,
    onRecipientPhone: (String) -> Unit,
    orderDescription: String,
    onDescription: (String) -> Unit,
    orderReference: String,
    onReference: (String) -> Unit,
    readyDelayMin: Int,
    onReadyDelay: (Int) -> Unit,
    customReadyLabel: String,
    onCustomReadyTime: () -> Unit,
    notes: String,
    onNotes: (String) -> Unit,
) {
    // Any kind other than SHOP_PICKUP is treated as a parcel, so the second chip shows as selected
    // and the parcel layout is rendered for it.
    val shopPickup = kind == DeliveryOrderKind.SHOP_PICKUP
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(11.dp)) {
        Text("ماذا تريد أن نوصل؟", color = Color(0xFF13263E), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = shopPickup,
                onClick = { onKind(DeliveryOrderKind.SHOP_PICKUP) },
                label = { Text("طلب من محل", fontSize = 11.sp) }
            )
            FilterChip(
                selected = !shopPickup,
                onClick = { onKind(DeliveryOrderKind.PERSONAL_PARCEL) },
                label = { Text("طرد شخصي", fontSize = 11.sp) }
            )
        }
        Text(
            if (shopPickup) "طلبك جاهز لدى مطعم أو متجر؛ نرسل مندوباً لاستلامه." else "أرسل طرداً من شخص إلى شخص داخل السويداء.",
            color = Color(0xFF5F7083),
            fontSize = 12.sp
        )
        // Merchant values stay in the parameters when the kind switches to parcel; they are only
        // hidden, so clearing them is up to the caller.
        if (shopPickup) {
            Text("بيانات المتجر", fontWeight = FontWeight.SemiBold, color = Color(0xFF13263E))
            // take(120) trims on every edit, so a paste longer than the limit is cut to its first
            // 120 characters rather than rejected. The other take calls work the same way with
            // their own limits: 24 for phones, 100 for names, 80 for the reference and 500 for the
            // description and notes.
            OutlinedTextField(merchantName, { onMerchantName(it.take(120)) }, label = { Text("اسم المحل أو المطعم") }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp))
            OutlinedTextField(merchantPhone, { onMerchantPhone(it.take(24)) }, label = { Text("رقم المحل *") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), shape = RoundedCornerShape(15.dp))
        }
        if (!shopPickup) {
            Text("بيانات المرسل", fontWeight = FontWeight.SemiBold, color = Color(0xFF13263E))
            // weight(1f) on both fields splits the row evenly between the sender's name and phone.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(senderName, { onSenderName(it.take(100)) }, label = { Text("اسم المرسل") }, singleLine = true, modifier = Modifier.weight(1f), shape = RoundedCornerShape(15.dp))
                OutlinedTextField(senderPhone, { onSenderPhone(it.take(24)) }, label = { Text("رقم المرسل") }, singleLine = true, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), shape = RoundedCornerShape(15.dp))
            }
        }
        Text("تفاصيل الطلب", fontWeight = FontWeight.SemiBold, color = Color(0xFF13263E))
        // Only the label changes with the kind; both kinds write to the same description value
        // through onDescription.
        OutlinedTextField(
            orderDescription,
            { onDescription(it.take(500)) },
            label = { Text(if (shopPickup) "ماذا طلبت؟ *" else "محتويات الطرد *") },
            minLines = 2,
            maxLines = 3,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp)
        )
        // The custom chip at the end of this block passes no value. The caller must choose the
        // time, set readyDelayMin to -1 and supply customReadyLabel as that chip's text.
        if (shopPickup) {
            OutlinedTextField(orderReference, { onReference(it.take(80)) }, label = { Text("رقم طلبك (اختياري)") }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp))
            Text("متى سيكون الطلب جاهزاً؟", fontWeight = FontWeight.SemiBold, color = Color(0xFF13263E))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each pair is a minute count and its chip text. A chip is selected only when
                // readyDelayMin equals its count exactly, so a value such as 45 leaves all four
                // preset chips and the custom chip unselected.
                listOf(0 to "جاهز الآن", 15 to "15 د", 30 to "30 د", 60 to "ساعة").forEach { (minutes, text) ->
                    FilterChip(selected = readyDelayMin == minutes, onClick = { onReadyDelay(minutes) }, label = { Text(text, fontSize = 11.sp) })
                }
            }
            // A delay of -1 marks a custom ready time
            FilterChip(selected = readyDelayMin == -1, onClick = onCustomReadyTime, label = { Text(customReadyLabel, fontSize = 11.sp) })
        }
        Text("بيانات التسليم", fontWeight = FontWeight.SemiBold, color = Color(0xFF13263E))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The recipient fields fill the delivery section for both kinds. For a shop pickup the
            // name label asks for the user's own name, because the user receives the order.
            OutlinedTextField(recipientName, { onRecipientName(it.take(100)) }, label = { Text(if (shopPickup) "اسمك *" else "اسم المستلم *") }, singleLine = true, modifier = Modifier.weight(1f), shape = RoundedCornerShape(15.dp))
            OutlinedTextField(recipientPhone, { onRecipientPhone(it.take(24)) }, label = { Text("رقم المستلم *") }, singleLine = true, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), shape = RoundedCornerShape(15.dp))
        }
        // The notes field is not singleLine, so newlines are accepted. With maxLines 2 and no
        // minLines, it starts at one line, grows to two and scrolls beyond that.
        OutlinedTextField(
            notes,
            { onNotes(it.take(500)) },
            label = { Text("ملاحظات للمندوب (اختياري)") },
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp)
        )
    }
}
