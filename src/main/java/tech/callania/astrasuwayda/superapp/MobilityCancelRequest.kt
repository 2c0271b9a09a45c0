package tech.callania.astrasuwayda.superapp

/** A rider's cancel of one request, by its numeric job id. */
data class MobilityCancelRequest(val jobId: Long)
