package tech.callania.astrasuwayda.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import tech.callania.astrasuwayda.MainViewModel
import tech.callania.astrasuwayda.StartupState
import tech.callania.astrasuwayda.UpdateUiState
import tech.callania.astrasuwayda.superapp.AstraSuperAppRoot
import tech.callania.astrasuwayda.ui.theme.AstraNavy

/**
 * The app's root: the first-sync gate over MainViewModel, then the CallaNia shell; the view model's
 * notices show as a snackbar and an available release as a dialog.
 */
@Composable
fun AstraSuwaydaRoot(viewModel: MainViewModel = viewModel()) {
    val startup by viewModel.startupState.collectAsStateWithLifecycle()
    val notice by viewModel.notice.collectAsStateWithLifecycle()
    val update by viewModel.updateState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val updateDismissed = remember { mutableStateOf(false) }
    val context = LocalContext.current

    LaunchedEffect(notice) {
        notice?.let {
            snackbar.showSnackbar(it)
            viewModel.consumeNotice()
        }
    }

    // The app is Arabic: right-to-left whatever the device's language, as its screens set it too.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Box(Modifier.fillMaxSize()) {
            when (val state = startup) {
                is StartupState.Loading -> StartupMessage(state.messageAr) {
                    LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                }
                is StartupState.Error -> StartupMessage(state.messageAr) {
                    Button(onClick = viewModel::retryFirstSync) { Text("إعادة المحاولة") }
                }
                StartupState.Ready -> AstraSuperAppRoot()
            }
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
        }

        val available = update as? UpdateUiState.Available
        if (available != null && !updateDismissed.value) {
            val release = available.release
            AlertDialog(
                onDismissRequest = { updateDismissed.value = true },
                title = { Text("تحديث متوفر: ${release.versionName}") },
                text = { Text(release.notesAr ?: "يتوفر إصدار أحدث من التطبيق.") },
                confirmButton = {
                    TextButton(onClick = {
                        updateDismissed.value = true
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl)))
                    }) { Text("تنزيل") }
                },
                dismissButton = { TextButton(onClick = { updateDismissed.value = true }) { Text("لاحقاً") } },
            )
        }
    }
}

@Composable
private fun StartupMessage(message: String, action: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(AstraNavy).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Color.White, textAlign = TextAlign.Center)
        action()
    }
}
