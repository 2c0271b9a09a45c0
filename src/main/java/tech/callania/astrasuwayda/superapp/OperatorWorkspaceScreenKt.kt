package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card for the operator's active job: title, back-to-home action, status, route and the next trip action.
@Composable
private fun OperatorJobCard(
    job: R96ActiveJob,
    showActiveJob: MutableState<Boolean>,
    currentScreen: MutableState<String>,
    pendingTripAction: MutableState<Pair<Long, String>?>,
    accepting: Boolean,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("الرحلة الحالية • #" + job.jobId, color = OperatorInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Hides the active-job view and switches currentScreen to HOME in the same click.
        TextButton(onClick = { showActiveJob.value = false; currentScreen.value = "HOME" }) { Text("العودة للرئيسية") }
        Text(
            mobilityStatusAr(job.status),
            color = OperatorBlue,
            fontWeight = FontWeight.Bold,
        )
        // A null pickup or destination shows placeholder text instead of an empty route.
        JourneyRoute(
            job.pickup?.display() ?: "موقع الانطلاق غير متاح",
            job.destination?.display() ?: "الوجهة غير متاحة",
        )
        // A null result means this status has no next step, so no action button is drawn.
        val tripAction = nextTripState(accepting, job.status)
        if (tripAction != null) {
            // The click only stores the job id with the action in pendingTripAction; the action
            // runs elsewhere. The button is disabled while an action is in flight or an error is
            // still set.
            Button(
                onClick = { pendingTripAction.value = job.jobId to tripAction },
                enabled = !actionInFlight.value && actionError.value == null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(tripActionTitle(tripAction)) }
        }
    }
}
