package tech.callania.astrasuwayda.superapp

/** Outcome of a rider operation on a request, as the tracking screen tells it apart. */
sealed class MobilityOperationResult {
    data class Success(val status: String) : MobilityOperationResult()
    data object Unavailable : MobilityOperationResult()
    data class Failed(val httpStatus: Int, val code: String) : MobilityOperationResult()
}
