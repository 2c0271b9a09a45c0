/*
 * Holds how the assistant engine produced a reply: its provider, optional model, whether AI was
 * used or why it fell back, and candidate, timeout and fast-path details.
 */
package tech.callania.astrasuwayda.data.remote

/**
 * Fields without defaults, including the nullable model, fallbackReason and candidateStrategy,
 * must always be passed explicitly.
 */
data class AssistantEngineDto(
    val provider: String,
    val model: String?,
    val aiUsed: Boolean,
    val fallbackReason: String?,
    val candidateServiceCount: Int = 0,
    val candidateStrategy: String?,
    val timeoutSeconds: Int = 0,
    val deterministicConstraints: List<String> = emptyList(),
    val locationGrounded: Boolean = false,
    val promptCatalogBounded: Boolean = false,
    val fastPathUsed: Boolean = false,
    val fastPathReason: String? = null
)
