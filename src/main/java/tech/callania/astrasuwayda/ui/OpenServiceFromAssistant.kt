/*
 * Adapts openService into a function object over ServiceEntity, forwarding each service together
 * with the selected-service state holder given at construction.
 */
package tech.callania.astrasuwayda.ui

import androidx.compose.runtime.MutableState
import tech.callania.astrasuwayda.data.local.ServiceEntity

internal class OpenServiceFromAssistant(
    private val selectedServiceId: MutableState<String?>
) : (ServiceEntity) -> Unit {
    override fun invoke(service: ServiceEntity) {
        openService(selectedServiceId, service)
    }
}
