/*
 * Links a branch to a service by their ids, with optional price text and descriptions.
 */
package tech.callania.astrasuwayda.data.remote

data class BranchServiceDto(
    val branchId: String,
    val serviceId: String,
    val priceTextAr: String?,
    val descriptionAr: String? = null,
    val descriptionEn: String? = null,
    val active: Boolean = true,
)
