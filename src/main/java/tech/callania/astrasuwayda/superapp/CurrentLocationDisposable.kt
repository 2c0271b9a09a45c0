/*
 * Ends a lifecycle-bound Compose effect by detaching the observer from the owner's lifecycle and
 * cancelling whatever job the shared pending state holds.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class CurrentLocationDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val pending: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // A null pending value means there is no job to cancel.
        pending.value?.cancel()
    }
}
