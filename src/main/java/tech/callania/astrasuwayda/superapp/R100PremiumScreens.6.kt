package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmergencyShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * All state is keyed by jobId, so a different job starts fresh. confirmed uses remember, not
 * rememberSaveable, so it falls back to false on recreation while requestId and the inputs
 * survive.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
fun R100SafetyAction(operations: R79MobilityOperations, jobId: Long, state: String) { val scope = rememberCoroutineScope(); val context = LocalContext.current; var dialogOpen by rememberSaveable(jobId) { mutableStateOf(false) }; var nameInput by rememberSaveable(jobId) { mutableStateOf("") }; var codeInput by rememberSaveable(jobId) { mutableStateOf("") }; var confirmed by remember(jobId) { mutableStateOf(false) }; var selection by rememberSaveable(jobId) { mutableStateOf<String?>(null) }; var requestId by rememberSaveable(jobId) { mutableStateOf(UUID.randomUUID().toString()) }
    OutlinedButton({ dialogOpen = true }, Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB42318))) { Icon(Icons.Filled.EmergencyShare, null); Spacer(Modifier.width(8.dp)); Text("Real Integrations / Safety") }
    // Once confirmed, Cancel and outside taps no longer close the dialog. Confirm stays enabled,
    // and every tap launches another request with the same requestId for this job.
    if (dialogOpen) AlertDialog({ if (!confirmed) dialogOpen = false }, confirmButton = { Button({ scope.launch { confirmed = true; operations.requestSafetyAction(jobId, registerR82ExecutionRequest(context, selection, nameInput, codeInput, requestId)) } }, enabled = selection != null) { Text(if (confirmed) "Processing..." else "Confirm") } }, dismissButton = { TextButton({ if (!confirmed) dialogOpen = false }) { Text("Cancel") } }, title = { Text("Safety") }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // REQUESTED and ACCEPTED jobs get a pre-trip note. Every other state gets the
                // generic one.
                Text(
                    if (state in listOf("REQUESTED", "ACCEPTED")) {
                        "Safety tracking becomes searchable after the driver starts the trip."
                    } else {
                        "Safety sharing calls the server upstream endpoint, then writes audit/checklist. Any real SMS/push/ETA provider must exist in the backend proof."
                    }
                )
                // The first string of each pair is the action code stored in selection and sent.
                // The second is only the chip label. A chip can't be cleared, so once one is
                // picked Confirm stays enabled.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("SHARE_RIDE_LINK" to "Real share link","EMERGENCY_CALL_INITIATED" to "Backend call audit","DRIVER_LOCATION_CHECKED" to "Nominatim reverse geocode","CLOSE_TRIP_HELP_REQUESTED" to "Live trip/help endpoint","SUPPORT_ESCALATION_REQUESTED" to "Live support endpoint").forEach { x -> FilterChip(selection == x.first, { selection = x.first }, { Text(x.second) }) } }
                OutlinedTextField(nameInput, { nameInput = it }, label = { Text("Trusted contact name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Keeps only digits, then the first two, so typing "+963" stores "96".
                OutlinedTextField(codeInput, { codeInput = it.filter(Char::isDigit).take(2) }, label = { Text("Country code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }}) }
