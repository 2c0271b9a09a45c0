package tech.callania.astrasuwayda.superapp.safety

/** Why an SOS activation failed, one case per message the safety screen shows. */
sealed class R11FinalFailure : Exception() {
    data object SignInRequired : R11FinalFailure()
    data object ConsentRequired : R11FinalFailure()
    data object DeviceRegistrationRequired : R11FinalFailure()
    data object BackendReused : R11FinalFailure()
    data object UnknownActivation : R11FinalFailure()
    data object EmptyMedia : R11FinalFailure()
    data object LocationRequired : R11FinalFailure()
    data object RequestRejected : R11FinalFailure()
}
