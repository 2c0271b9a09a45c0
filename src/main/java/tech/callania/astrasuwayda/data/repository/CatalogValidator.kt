/*
 * Checks a bootstrap catalog payload before it is used, and throws IllegalArgumentException at the
 * first broken rule. validate runs its checks in order: the version format and non-empty lists,
 * then unique non-blank ids for each entity, then each category's stored hierarchy fields against
 * a walk up its parent chain. After that it checks service counts summed over subtrees, and
 * finally that link rows reference known ids. No state is kept between calls.
 */
package tech.callania.astrasuwayda.data.repository

import tech.callania.astrasuwayda.data.remote.CategoryDto
import tech.callania.astrasuwayda.data.remote.MobileBootstrapDto

object CatalogValidator {
    fun validate(payload: MobileBootstrapDto) {
        // matches requires the whole string to fit the pattern, so the version must be "m2-"
        // followed by exactly 32 lowercase hex digits.
        require(payload.datasetVersion.matches(Regex("m2-[0-9a-f]{32}"))) { "unsupported dataset_version" }
        require(payload.categories.isNotEmpty()) { "catalog contains no categories" }
        require(payload.services.isNotEmpty()) { "catalog contains no services" }
        requireUnique(payload.categories, { it.id }, "category")
        requireUnique(payload.services, { it.id }, "service")
        requireUnique(payload.providers, { it.id }, "provider")
        requireUnique(payload.organizations, { it.id }, "organization")
        requireUnique(payload.branches, { it.id }, "branch")
        val categoriesById = payload.categories.associateBy { it.id }
        // Roots are filtered out before grouping, so checkNotNull cannot fail here.
        val childrenByParent = payload.categories.filter { it.parentId != null }.groupBy { checkNotNull(it.parentId) }
        require(payload.categories.any { it.isRoot }) { "catalog contains no root categories" }
        payload.categories.forEach { category ->
            require((category.parentId == null) == category.isRoot) { "is_root mismatch" }
            // A category with no children gets an empty list from orEmpty, so its childCount must
            // be 0.
            require(category.childCount == childrenByParent[category.id].orEmpty().size) { "child_count mismatch" }
            category.parentId?.let { require(it in categoriesById) { "category references unknown parent" } }
            // Walk up to the root, collecting names for the breadcrumb and detecting cycles.
            val seen = mutableSetOf<String>()
            var current = category
            val rootFirstNames = mutableListOf<String>()
            // When the loop breaks, current holds the root, which the root check below compares
            // against.
            while (true) {
                require(seen.add(current.id)) { "category hierarchy cycle" }
                rootFirstNames += current.nameAr
                val parentId = current.parentId ?: break
                current = requireNotNull(categoriesById[parentId]) { "unknown category parent" }
            }
            rootFirstNames.reverse()
            // Example: a grandchild of a root collects three names, so its depth must be 2.
            require(category.depth == rootFirstNames.size - 1) { "category depth mismatch" }
            require(category.rootId == current.id) { "category root mismatch" }
            require(category.breadcrumbAr == rootFirstNames.joinToString(" \u203a ")) { "category breadcrumb mismatch" }
        }
        // Services are checked against known categories before counting, so no service is dropped
        // silently from the subtree sums.
        require(payload.services.all { it.categoryId in categoriesById.keys }) { "service references unknown category" }
        val directServices = payload.services.groupingBy { it.categoryId }.eachCount()
        // serviceCount covers the category and all its descendants. For example, 2 direct services
        // plus one child holding 3 gives 5.
        payload.categories.forEach { category ->
            require(category.serviceCount == subtreeServiceCount(directServices, childrenByParent, category.id)) { "service_count mismatch" }
        }

        val knownServices = payload.services.mapTo(mutableSetOf()) { it.id }
        val knownProviders = payload.providers.mapTo(mutableSetOf()) { it.id }
        val knownBranches = payload.branches.mapTo(mutableSetOf()) { it.id }
        val knownOrganizations = payload.organizations.mapTo(mutableSetOf()) { it.id }
        payload.providerServices.forEach { link ->
            require(link.providerId in knownProviders && link.serviceId in knownServices) { "provider service relation references unknown row" }
        }
        payload.branches.forEach { branch ->
            require(branch.organizationId in knownOrganizations) { "branch references unknown organization" }
        }
        payload.branchServices.forEach { link ->
            require(link.branchId in knownBranches && link.serviceId in knownServices) { "branch service relation references unknown row" }
        }
    }
    private fun <T> requireUnique(items: List<T>, idOf: (T) -> String, label: String) {
        val ids = items.map(idOf)
        // A duplicate id is reported before a blank one, even when both occur.
        require(ids.size == ids.toSet().size) { "duplicate $label id" }
        require(ids.all(String::isNotBlank)) { "blank $label id" }
    }

    private fun subtreeServiceCount(
        directServices: Map<String, Int>,
        childrenByParent: Map<String, List<CategoryDto>>,
        categoryId: String,
        visited: Set<String> = emptySet()
    ): Int {
        // visited holds only the ancestors on the current path, so a category reached through a
        // cycle fails here instead of recursing forever.
        require(categoryId !in visited) { "category hierarchy cycle while counting services" }
        return (directServices[categoryId] ?: 0) + (childrenByParent[categoryId].orEmpty().sumOf {
            subtreeServiceCount(directServices, childrenByParent, it.id, visited + categoryId)
        })
    }
}
