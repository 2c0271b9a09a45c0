package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The main column of the operator workspace screen: the driver status row with the start or
// finish button, the error line and the row of shortcuts.

private val OperatorMuted = Color(0xFF607187)
private val OperatorDivider = Color(0xFFE7EBF0)
private val OperatorAmber = Color(0xFF92621D)

/**
 * Takes the tab, sheet and error holders as MutableState, but only the shortcuts write to any of
 * them. The error holders are only read here.
 */
@Composable
private fun OperatorWorkspaceContent(
    isOnline: Boolean,
    isUpdatingServiceStatus: Boolean,
    waitsForServiceLocation: Boolean,
    onFinishServiceToggleFollowUp: () -> Unit,
    onStartServiceToggle: () -> Unit,
    readyForRides: Boolean,
    serviceSet: Boolean?,
    serviceUpdateError: MutableState<String?>,
    operationsError: MutableState<String?>,
    liveLocationError: MutableState<String?>,
    screenTab: MutableState<String>,
    sheetOpen: MutableState<Boolean>,
    allowsHistory: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 17.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(
                        if (isOnline) Color(0xFFE2F7EC) else Color(0xFFF1F4F8),
                        RoundedCornerShape(15.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isOnline) Icons.Rounded.CheckCircle else Icons.Rounded.GpsFixed,
                    contentDescription = null,
                    modifier = Modifier.size(23.dp),
                    tint = if (isOnline) Color(0xFF087D59) else OperatorMuted
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    when {
                        // Being online outranks waiting for the location, so a pending location
                        // confirmation is not shown once online.
                        isOnline -> "أنت متصل"
                        waitsForServiceLocation -> "بانتظار تأكيد موقعك"
                        else -> "أنت غير متصل"
                    },
                    color = OperatorInk,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1
                )
                Text(
                    when {
                        // A null serviceSet counts as ready. Only an explicit false shows the
                        // unavailable line while online.
                        isOnline && readyForRides && serviceSet != false ->
                            "جاهز لاستقبال الرحلات"
                        isOnline ->
                            "الرحلات غير متاحة حالياً"
                        else ->
                            "ابدأ العمل عندما تصبح جاهزاً"
                    },
                    color = OperatorMuted,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }

            Button(
                onClick = {
                    if (waitsForServiceLocation) {
                        onFinishServiceToggleFollowUp()
                    } else {
                        onStartServiceToggle()
                    }
                },
                modifier = Modifier.heightIn(min = 47.dp),
                enabled = !isUpdatingServiceStatus,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isOnline) OperatorInk else OperatorBlue
                )
            ) {
                Text(
                    when {
                        // The updating label outranks the waiting label, matching the disabled
                        // state above.
                        isUpdatingServiceStatus -> "جارٍ التحديث"
                        waitsForServiceLocation -> "إنهاء"
                        else -> "بدء العمل"
                    },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // At most one error line is shown, even when several holders are set.
        if (
            serviceUpdateError.value != null || operationsError.value != null || liveLocationError.value != null
        ) {
            Text(
                liveLocationError.value ?: operationsError.value ?: serviceUpdateError.value ?: "تعذّر التحديث",
                color = OperatorAmber,
                fontSize = 11.sp,
                maxLines = 2
            )
        }

        HorizontalDivider(color = OperatorDivider)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Tab keys are plain strings, so whatever reads screenTab must match these exact
            // values. Each shortcut sets the tab and then opens the sheet.
            R106DriverShortcut("الطلبات", Icons.Rounded.Assignment, {
                screenTab.value = "REQUESTS"
                sheetOpen.value = true
            })
            // When history is not allowed, the shortcut is left out entirely, and SpaceEvenly
            // spreads the remaining three across the row.
            if (allowsHistory) R106DriverShortcut("السجل", Icons.Rounded.History, {
                screenTab.value = "HISTORY"
                sheetOpen.value = true
            })
            R106DriverShortcut("الأرباح", Icons.Rounded.Payments, {
                screenTab.value = "EARNINGS"
                sheetOpen.value = true
            })
            R106DriverShortcut("الحساب", Icons.Rounded.AccountCircle, {
                screenTab.value = "PROFILE"
                sheetOpen.value = true
            })
        }
    }
}
