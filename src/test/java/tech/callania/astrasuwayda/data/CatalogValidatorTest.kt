/*
 * Checks CatalogValidator.validate against one small consistent bootstrap, and against copies of
 * it that each break a single rule. The base payload has a root category r with one child c, one
 * service under each, and one provider, organization and branch linked to those services, so every
 * count the categories claim matches the rows. rejects compares the exception message word for
 * word, so renaming a validator message breaks these tests.
 */
package tech.callania.astrasuwayda.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import tech.callania.astrasuwayda.data.remote.BranchDto
import tech.callania.astrasuwayda.data.remote.BranchServiceDto
import tech.callania.astrasuwayda.data.remote.CategoryDto
import tech.callania.astrasuwayda.data.remote.MobileBootstrapDto
import tech.callania.astrasuwayda.data.remote.OrganizationDto
import tech.callania.astrasuwayda.data.remote.ProviderDto
import tech.callania.astrasuwayda.data.remote.ProviderServiceDto
import tech.callania.astrasuwayda.data.remote.ServiceDto
import tech.callania.astrasuwayda.data.repository.CatalogValidator

class CatalogValidatorTest {
    /**
     * The root's service count of 2 covers s1 directly under r and s2 through its child c. The
     * copy with a count of 1 is rejected.
     */
    private val root = CategoryDto("r", null, "r", 0, true, "health", "صحة", null, 1, 1, 2, "صحة", true, null)
    private val child = CategoryDto("c", "r", "r", 1, false, "clinics", "عيادات", null, 1, 0, 1, "صحة › عيادات", true, null)
    private val valid = MobileBootstrapDto(
        datasetVersion = "m2-" + "0123456789abcdef".repeat(2),
        generatedAt = null,
        categories = listOf(root, child),
        services = listOf(
            ServiceDto("s1", "r", "صيدلية", null, null, null, null, true, null),
            ServiceDto("s2", "c", "طبيب", null, null, null, null, true, null),
        ),
        providers = listOf(ProviderDto("p", "د. سامر", null, null, null, null, null, null, null, imageUrl = null, updatedAt = null)),
        organizations = listOf(OrganizationDto("o", "مشفى", null, null, updatedAt = null)),
        branches = listOf(BranchDto("b", "o", "فرع", null, null, null, null, null, updatedAt = null)),
        providerServices = listOf(ProviderServiceDto("p", "s2", null, null)),
        branchServices = listOf(BranchServiceDto("b", "s1", null)),
    )

    /**
     * Fails unless validate throws IllegalArgumentException whose message is exactly the given
     * text.
     */
    private fun rejects(message: String, payload: MobileBootstrapDto) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { CatalogValidator.validate(payload) }.message)

    @Test
    fun aConsistentBootstrapPasses() = CatalogValidator.validate(valid)

    @Test
    fun versionListsAndIdsAreChecked() {
        rejects("unsupported dataset_version", valid.copy(datasetVersion = "m2-" + "0123456789ABCDEF".repeat(2)))
        rejects("catalog contains no services", valid.copy(services = emptyList()))
        // Concatenating the list with itself yields the same provider id twice.
        rejects("duplicate provider id", valid.copy(providers = valid.providers + valid.providers))
        // A space-only id counts as blank, not only an empty one.
        rejects("blank branch id", valid.copy(branches = listOf(valid.branches[0].copy(id = " "))))
    }

    @Test
    fun hierarchyMustMatchWhatItClaims() {
        // A child alone does not satisfy the rule: at least one category must be marked as a root.
        rejects("catalog contains no root categories", valid.copy(categories = listOf(root.copy(isRoot = false), child)))
        rejects("child_count mismatch", valid.copy(categories = listOf(root.copy(childCount = 0), child)))
        // A child's depth, root id and breadcrumb must follow its parent. Here that means depth 1,
        // root "r", and the parent's breadcrumb followed by " › عيادات".
        rejects("category depth mismatch", valid.copy(categories = listOf(root, child.copy(depth = 0))))
        rejects("category root mismatch", valid.copy(categories = listOf(root, child.copy(rootId = "c"))))
        rejects("category breadcrumb mismatch", valid.copy(categories = listOf(root, child.copy(breadcrumbAr = "عيادات"))))
        rejects("service_count mismatch", valid.copy(categories = listOf(root.copy(serviceCount = 1), child)))
        // a and b name each other as parent. The root is given a child count of 0, a service count
        // of 1 and only s1, so the cycle is the only fault the validator can find.
        val a = CategoryDto("a", "b", "a", 1, false, "a", "أ", null, 0, 1, 0, "ب › أ", true, null)
        val b = CategoryDto("b", "a", "a", 1, false, "b", "ب", null, 0, 1, 0, "أ › ب", true, null)
        rejects("category hierarchy cycle", valid.copy(categories = listOf(root.copy(childCount = 0, serviceCount = 1), a, b), services = valid.services.take(1)))
    }

    @Test
    fun linksMustPointAtKnownRows() {
        // s3 points at category "x", which no category row defines.
        rejects("service references unknown category", valid.copy(services = valid.services + ServiceDto("s3", "x", "س", null, null, null, null, true, null)))
        rejects("provider service relation references unknown row", valid.copy(providerServices = listOf(ProviderServiceDto("p", "s9", null, null))))
        // The branch's organization id must match a known organization row.
        rejects("branch references unknown organization", valid.copy(branches = listOf(valid.branches[0].copy(organizationId = "x"))))
        rejects("branch service relation references unknown row", valid.copy(branchServices = listOf(BranchServiceDto("x", "s1", null))))
    }
}
