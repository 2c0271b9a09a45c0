package tech.callania.astrasuwayda.superapp.safety

/** A safety call that did not succeed, with its reason code (SIGN_IN_REQUIRED, SOS_NOT_ENABLED, …). */
class R11SafetyException(val reason: String) : Exception(reason)
