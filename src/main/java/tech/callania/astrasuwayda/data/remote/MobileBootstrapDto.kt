/*
 * Carries one bootstrap dataset as plain values: a required version string, a generation time that
 * may be null, entity lists, and provider- and branch-to-service link lists, each defaulting to
 * empty.
 */
package tech.callania.astrasuwayda.data.remote

data class MobileBootstrapDto(
    val datasetVersion: String,
    val generatedAt: String?,
    val categories: List<CategoryDto> = emptyList(),
    val services: List<ServiceDto> = emptyList(),
    val providers: List<ProviderDto> = emptyList(),
    val organizations: List<OrganizationDto> = emptyList(),
    val branches: List<BranchDto> = emptyList(),
    val providerServices: List<ProviderServiceDto> = emptyList(),
    val branchServices: List<BranchServiceDto> = emptyList(),
)
