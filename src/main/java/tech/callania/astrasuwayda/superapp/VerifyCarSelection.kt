/*
 * Calls r111ExactBookingEligible for the chosen car at the current pickup and acts on the answer.
 * An eligible result, or an HTTP 404, opens review with a new booking key. An ineligible result
 * clears the selection, records an error and reloads the fleet. Any other error only records an
 * error. verifyingCar is reset however the call ends.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import java.util.UUID
import tech.callania.astrasuwayda.AppContainer

internal class VerifyCarSelection(
    private val appContainer: AppContainer,
    private val chosenId: Long,
    private val currentPickup: GeoPoint,
    private val pickup: GeoPoint,
    private val selectedCarId: MutableState<String?>,
    private val gpsMayCommit: MutableState<Boolean>,
    private val bookingKey: MutableState<String>,
    private val review: MutableState<Boolean>,
    private val riderChoiceMade: MutableState<Boolean>,
    private val validationError: MutableState<String?>,
    private val fleetResult: MutableState<PublicFleetResult?>,
    private val verifyingCar: MutableState<Boolean>,
) {
    suspend operator fun invoke() { try {
                    val eligibility = appContainer.mobilityOperations.r111ExactBookingEligible(
                        chosenId,
                        currentPickup,
                    )
                    // The call suspends, so the answer is applied only if the selected id still
                    // parses to chosenId and the pickup is unchanged. For example, "42" matches
                    // 42, while a non-numeric id gives null and the answer is dropped.
                    if (selectedCarId.value?.toLongOrNull() == chosenId && pickup == currentPickup) {
                        when (eligibility) {
                            is R79Result.Ok -> {
                                if (eligibility.value) {
                                    gpsMayCommit.value = false
                                    bookingKey.value = UUID.randomUUID().toString()
                                    review.value = true
                                } else {
                                    // Reset so the rider must choose again; the reload runs before
                                    // the finally clears verifyingCar.
                                    riderChoiceMade.value = false
                                    selectedCarId.value = null
                                    validationError.value = "SELECTED_VEHICLE_PICKUP_UNAVAILABLE"
                                    fleetResult.value = PublicFleetClient.load()
                                }
                            }

                            is R79Result.Error -> if (eligibility.httpStatus == 404) {
                                // A 404 is treated like an eligible car and goes on to review.
                                gpsMayCommit.value = false
                                bookingKey.value = UUID.randomUUID().toString()
                                review.value = true
                            } else validationError.value = "VEHICLE_ELIGIBILITY_CHECK_FAILED"
                        }
                    }
                } finally { verifyingCar.value = false } }
}
