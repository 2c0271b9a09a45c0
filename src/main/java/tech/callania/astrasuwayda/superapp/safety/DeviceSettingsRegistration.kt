/*
 * Fetches client capabilities, then passes them with the account id to registerIfPermitted.
 */
package tech.callania.astrasuwayda.superapp.safety

suspend fun registerDeviceSettings(client: R11SafetyClient, accountId: String) {
    client.registerIfPermitted(client.capabilities(), accountId)
}
