/*
 * A sync outcome is either UpToDate or Updated, and both expose datasetVersion through the shared
 * interface property.
 */
package tech.callania.astrasuwayda.data.repository

sealed interface SyncResult {
    val datasetVersion: String

    data class UpToDate(override val datasetVersion: String) : SyncResult
    data class Updated(override val datasetVersion: String) : SyncResult
}
